/*
 * Lets the user change the account password by typing the old one and a new one. Once the bridge
 * is ready, the stored password is read into mStrOldPass, and the typed old password is checked
 * only against that local copy. Done/Send in either field or onModifyPassCommit runs ModifyPass.
 * ModifyPass validates in a fixed order, shows the first failure in a dialog, and otherwise sends
 * only the new password with performModifyAccount. The callback's rsp for CMD_SetUserInfo_VALUE
 * closes the screen with RESULT_OK on result 200, without extras.
 */
package dorlavo.solomo.qinmi.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.util.List;
import java.util.regex.Pattern;

public final class ModifyPassActivity extends CompatActivity {

    EditText mEdtOldPass;
    EditText mEdtNewPass;

    /**
     * Stored password from the host user; stays null if no user was loaded, and then any typed old
     * password fails the comparison.
     */
    String mStrOldPass;
    /**
     * New password taken from the field on each submit and committed into mStrOldPass on success.
     */
    String mStrNewPass;

    /**
     * One leading character plus 5 to 16 more of letters, digits or underscore, so 6 to 17
     * characters: "abc123" passes, "abc12" and any 18-character string fail.
     */
    private Pattern mPassPattern = Pattern.compile("^[a-zA-Z_0-9][a-zA-Z_0-9]{5,16}$");


    @Override
    protected void onBridgeCreated() {
        mLog.v("onBridgeCreated");

        hideWaitingDialog();

        final User user = getHostUser();

        if (user != null) {
            mStrOldPass = user.getPassword();
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_modify_pass;
    }

    @Override
    protected IBridgeCallback getBridgeCallback() {
        mLog.e("getBridgeCallback");
        return new IBridgeActivity.IbridgeCallbackImpl() {
            @Override
            public void rsp(int cmd, int result) {

                // Closes the waiting dialog for any command before the reply is checked.
                hideWaitingDialog();

                switch (cmd) {
                    case Donsonim.Cmd.CMD_SetUserInfo_VALUE:
                        if (result == 200) {// 表示成功
                            asyncShowToast(R.string.modify_success);

                            // Keeps the local copy in step so a later comparison in this instance
                            // uses the new password.
                            mStrOldPass = mStrNewPass;

                            // Only the result code is returned; the new password is not passed
                            // back in an Intent.
                            setResult(Activity.RESULT_OK);
                            ModifyPassActivity.this.finish();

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
            public void onRecvChatMessagesLoad(int destmask,
                                               boolean isOfflineMsg, long validsendid,
                                               List<ChatMessage> cmsglist)
                    throws RemoteException {
                super.onRecvChatMessagesLoad(destmask, isOfflineMsg, validsendid, cmsglist);
            }

            @Override
            public void onMsgNeedHandle(Imsg msg) throws RemoteException {
                super.onMsgNeedHandle(msg);
            }

            @Override
            public void popupCommonMsgDialog(final String msg) throws RemoteException {
                super.popupCommonMsgDialog(msg);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindService();

        showWaitingDialog(true, 0, R.string.msg_loading);

        mEdtOldPass = (EditText) findViewById(R.id.old_pass);
        mEdtNewPass = (EditText) findViewById(R.id.new_pass);

        // Hints are set from string resources here, not from the layout.
        mEdtOldPass.setHint(getString(R.string.input_old_pass));
        mEdtNewPass.setHint(getString(R.string.input_new_pass));

        // Both fields get the same listener logic, so Done/Send in either one submits the whole
        // form.
        mEdtOldPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mLog.v("onEditorAction    actionId = " + actionId);

                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)) {
                    ModifyPass(v);
                    return true;
                }

                return false;
            }
        });

        mEdtNewPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mLog.v("onEditorAction    actionId = " + actionId);

                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)) {
                    ModifyPass(v);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * 判断密码格式是否正确
     */
    private boolean CheckPass(String pass) {

        // Empty input is rejected before the pattern is tried.
        if (pass == null || pass.length() < 1) {
            return false;
        } else if (!mPassPattern.matcher(pass).matches()) {
            return false;
        }

        return true;
    }

    private void ModifyPass(View view) {

        // Both fields are hidden from the keyboard, since submission can start in either one.
        hideInputMethod(mEdtNewPass);
        hideInputMethod(mEdtOldPass);

        // Both values are trimmed, so surrounding spaces never reach the comparison or the server.
        final String strPass = mEdtOldPass.getText().toString().trim();
        mStrNewPass = mEdtNewPass.getText().toString().trim();


        boolean iserror = false;
        int resid = 0;
        // Only the first failing rule is reported, in this order: empty new password, wrong old
        // password, new equal to old, bad format. With the old password "abc123" typed correctly
        // and "abc123" as the new one, the third rule fires.
        if (mStrNewPass.equals("")) {
            iserror = true;
            resid = R.string.msg_input_error_null;
        } else if (!strPass.equals(mStrOldPass)) {
            iserror = true;
            resid = R.string.msg_input_error_old_pass;
        } else if (mStrNewPass.equals(mStrOldPass)) {
            iserror = true;
            resid = R.string.msg_input_error_new_old;
        } else if (!CheckPass(mStrNewPass)) {
            iserror = true;
            resid = R.string.tip_input_error_password;
        }

        if (iserror) {
            // The dialog only dismisses; the fields keep their text for correction.
            AlertDialog.Builder builder = new AlertDialog.Builder(ModifyPassActivity.this);
            builder.setTitle(R.string.dialog_title_common);
            builder.setMessage(resid);
            builder.setPositiveButton(R.string.ok_single,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).show();
        } else {
            if (isBridgeNonnull()) {
                showWaitingDialog(true, 0, R.string.msg_sending);
                // Only the new password is sent; the old one was checked locally against
                // mStrOldPass.
                performModifyAccount(MsgBody.PASSWORD, mStrNewPass);
            } else {
                onBridgeIsNull();
            }

        }
    }

    public void onModifyPassCommit(View view) {
        ModifyPass(view);
    }

}
