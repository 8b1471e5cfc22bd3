/*
 * Lets the user change the account nickname. Once the service bridge is ready, the field is filled
 * with the current name; Done/Send on the keyboard or onModifyCommit then runs Modify. Modify
 * trims the input, rejects blank or unchanged names, keeps the candidate in mNickNameTemp and
 * sends it with performModifyAccount while a waiting dialog is shown. The callback's rsp for
 * CMD_SetUserInfo_VALUE commits the candidate and returns it to the caller under "modifynickname";
 * the other callback methods only delegate to the base implementation.
 */
package dorlavo.solomo.qinmi.account;

import android.app.Activity;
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

import java.util.List;

public final class ModifyNickNameActivity extends CompatActivity implements TextView.OnEditorActionListener {

    EditText mEdtNickName;
    /**
     * Current nickname, set to "" when the user has none so comparisons and cursor placement can
     * use it directly.
     */
    private String mMyNickName;
    /**
     * Name sent to the server; copied into mMyNickName only when rsp reports result 200.
     */
    private String mNickNameTemp;

    @Override
    protected void onBridgeCreated() {
        mLog.v("onBridgeCreated");

        hideWaitingDialog();

        final User user = getHostUser();

        if (user != null) {
            mMyNickName = user.getNickname();
            if (mMyNickName == null) {
                mMyNickName = "";
            }
            mEdtNickName.setText(mMyNickName);
            mEdtNickName.setSelection(mMyNickName.length());
            // Keyboard actions are wired only after a host user is loaded.
            mEdtNickName.setOnEditorActionListener(this);
            mLog.v("onBridgeCreated mMyNickName = " + mMyNickName);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_modify_nickname;
    }

    @Override
    protected IBridgeCallback getBridgeCallback() {
        return new IBridgeActivity.IbridgeCallbackImpl() {

            @Override
            public void popupCommonMsgDialog(String msg) throws RemoteException {
                super.popupCommonMsgDialog(msg);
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
            public void rsp(int cmd, int result) {

                // Closes the waiting dialog for any command before the reply is checked.
                hideWaitingDialog();

                switch (cmd) {
                    case Donsonim.Cmd.CMD_SetUserInfo_VALUE:
                        if (result == 200) {// 表示成功
                            asyncShowToast(R.string.modify_success);

                            mMyNickName = mNickNameTemp;

                            // 返回修改后的昵称，并回收此界面
                            Intent intent = new Intent();
                            // The caller reads the new nickname from this extra when the result is
                            // RESULT_OK.
                            intent.putExtra("modifynickname",
                                    mMyNickName);
                            ModifyNickNameActivity.this.setResult(Activity.RESULT_OK,
                                    intent);

                            ModifyNickNameActivity.this.finish();

                            mLog.v("CMD_SetUserInfo_VALUE 修改昵称成功");
                        } else {
                            mLog.v("CMD_SetUserInfo_VALUE 修改昵称失败");
                            asyncShowToast(R.string.modify_fail);
                        }
                        break;
                    default:
                        break;
                }

            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindService();
        showWaitingDialog(true, 0, R.string.msg_loading);

        mEdtNickName = (EditText) findViewById(R.id.input_nick);
        // The waiting dialog shown above stays until onBridgeCreated hides it.
        mEdtNickName.requestFocus();
    }

    private void Modify(TextView v) {

        String nickname = v.getText().toString();

        // Trimming happens inside the blank check, so whitespace-only input such as "  " returns
        // silently with no toast.
        if (nickname == null || nickname.trim().length() == 0) {
            return;
        }

        nickname = nickname.trim();

        // The name is compared after trimming: " Tom " against a stored "Tom" counts as unchanged
        // and shows the error toast.
        if (nickname.equals(mMyNickName)) {
            syncShowToast(R.string.msg_input_error_nikname);
            return;
        }

        mNickNameTemp = nickname;
        hideInputMethod(mEdtNickName);

        if (isBridgeNonnull()) {
            showWaitingDialog(true, 0, R.string.msg_sending);
            // The trimmed name is sent; mNickNameTemp holds the same value for rsp to commit.
            performModifyAccount(MsgBody.NICKNAME, nickname);
        } else {
            onBridgeIsNull();
        }

    }

    public void onModifyCommit(View view) {
        Modify(mEdtNickName);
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
