/*
 * Lets the user replace the account mail address. Once the service bridge is ready, the field is
 * filled with the current address, and Done/Send on the keyboard or onModifyCommit runs Modify.
 * Modify trims the input, checks it against the current address and a pattern, stores it in
 * mMailTemp and asks checkIsRegistered whether an account already uses it. The callback's
 * onAccountChecked either warns and refocuses the field or sends the change with
 * performModifyAccount. rsp for CMD_SetUserInfo_VALUE then copies mMailTemp into mMyMail, updates
 * user info and returns the address to the caller; mMailTemp is the state shared between the
 * submit and these asynchronous callbacks.
 */
package dorlavo.solomo.qinmi.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;
import java.util.regex.Pattern;

public final class ModifyMailActivity extends CompatActivity implements TextView.OnEditorActionListener {

    EditText mEdtMail;
    /**
     * Current address; set to "" rather than null when the user has none, so the equality check
     * and setSelection in this class can use it directly.
     */
    private String mMyMail;
    /**
     * Candidate address waiting for the registration check and the server reply; it only becomes
     * mMyMail when rsp reports success.
     */
    private String mMailTemp;
    private Pattern mMailPattern = Pattern
            .compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE);

    @Override
    protected void onBridgeCreated() {
        mLog.v("onBridgeCreated");

        // Closes the loading dialog opened in onCreate.
        hideWaitingDialog();

        final User user = getHostUser();

        if (user != null) {
            mMyMail = user.getMail();
            if (mMyMail == null) {
                mMyMail = "";
            }
            mEdtMail.setText(mMyMail);
            // Puts the cursor after the last character so typing appends to the existing address.
            mEdtMail.setSelection(mMyMail.length());
            // Keyboard actions are wired only here, so they do nothing until a host user has been
            // loaded.
            mEdtMail.setOnEditorActionListener(this);

            mLog.v("onBridgeCreated mMyMail = " + mMyMail);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_modify_mail;
    }

    @Override
    protected IBridgeCallback getBridgeCallback() {
        return new IBridgeActivity.IbridgeCallbackImpl() {

            @Override
            public void popupCommonMsgDialog(final String msg) throws RemoteException {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCommonMsgDialog(msg);
                    }
                });

            }

            @Override
            public void onRecvChatMessagesLoad(int destmask,
                                               boolean isOfflineMsg, long validsendid,
                                               final List<ChatMessage> cmsglist)
                    throws RemoteException {

                // Chat notifications are raised only while this screen is not paused, for destmask
                // 200, and only when there are messages to show.
                if (!mIsPause) {
                    if (destmask == 200 && cmsglist != null
                            && cmsglist.size() != 0) {

                        ModifyMailActivity.this.showChatNotification(
                                validsendid, cmsglist, true);
                    }
                }

            }

            @Override
            public void onMsgNeedHandle(final Imsg msg) throws RemoteException {

                // The callback may arrive off the UI thread, so the invite handling is posted to
                // it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        switch (msg.type()) {

                            case 1:// 当收到好友邀请时
                            case 9:
                                handleInvited(msg);
                                break;

                            default:
                                break;
                        }
                    }
                });

            }

            @Override
            public void rsp(int cmd, int result) {

                // Runs before the switch, so the waiting dialog closes whichever command replied.
                hideWaitingDialog();

                switch (cmd) {
                    case Donsonim.Cmd.CMD_SetUserInfo_VALUE:
                        if (result == 200) {// 表示成功
                            asyncShowToast(R.string.modify_success);

                            mMyMail = mMailTemp;

                            // Keeps the stored user info in step with the address just accepted by
                            // the server.
                            updateUserInfo(MsgBody.MAIL, mMyMail);

                            // 返回修改后的邮箱，并回收此界面
                            Intent intent = new Intent();
                            intent.putExtra("modifymail",
                                    mMyMail);
                            ModifyMailActivity.this.setResult(Activity.RESULT_OK,
                                    intent);

                            ModifyMailActivity.this.finish();

                            mLog.v("CMD_SetUserInfo_VALUE 修改密码成功");
                        } else {
                            mLog.v("CMD_SetUserInfo_VALUE 修改密码失败");
                            asyncShowToast(R.string.modify_fail);
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onAccountChecked(boolean isExisted) throws RemoteException {
                super.onAccountChecked(isExisted);
                hideWaitingDialog();
                mLog.d("onAccountChecked exist = " + isExisted);
                if (isExisted) {
                    // 此邮箱已注册
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ModifyMailActivity.this);
                            builder.setTitle(R.string.dialog_title_common);
                            // The registration check found the address in use, so nothing is sent;
                            // the dialog sends the user back to the field to type another.
                            builder.setMessage(getString(R.string.msg_bind_has_register));
                            builder.setPositiveButton(R.string.ok_single,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();

                                            mEdtMail.requestFocus();
                                            showInputMethod(mEdtMail);
                                        }
                                    });
                            builder.show();
                        }
                    });

                } else {
                    // 此邮箱未注册
                    performModifyAccount(MsgBody.MAIL, mMailTemp);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindService is followed by a loading dialog that stays until onBridgeCreated hides it.
        super.onCreate(savedInstanceState);

        bindService();
        showWaitingDialog(true, 0, R.string.msg_loading);

        mEdtMail = (EditText) findViewById(R.id.input_nick);
        mEdtMail.requestFocus();

        // The tip view is hidden unless Helper.CheckIsInChina returns true.
        if(!Helper.CheckIsInChina()){
            findViewById(R.id.modify_mail_tip).setVisibility(View.GONE);
        }

    }

    private void Modify(TextView v) {

        String mail = v.getText().toString();

        // Empty input returns without a message; the check comes before trimming, so "   " gets
        // through, trims to "" and fails the pattern with a toast.
        if (mail == null || mail.length() == 0) {
            return;
        }

        mail = mail.trim();

        // Resubmitting the unchanged address gets the same error toast as a malformed one.
        if (mail.equals(mMyMail)) {
            syncShowToast(R.string.msg_input_error_mail);
            return;
        }

        if (!mMailPattern.matcher(mail).matches()) {
            syncShowToast(R.string.msg_input_error_mail);
            return;
        }

        // Must be set before checkIsRegistered, because onAccountChecked and rsp both read
        // mMailTemp.
        mMailTemp = mail;
        hideInputMethod(mEdtMail);

        if (isBridgeNonnull()) {
            showWaitingDialog(true, 0, R.string.msg_sending);
            checkIsRegistered(MsgBody.ACCOUNT_MAIL, mMailTemp);
        } else {
            onBridgeIsNull();
        }

    }

    public void onModifyCommit(View view) {
        Modify(mEdtMail);
        mLog.v("onModifyCommit");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        mLog.v("onEditorAction    actionId = " + actionId);

        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)) {
            Modify(v);
            return true;
        }

        return false;
    }

}
