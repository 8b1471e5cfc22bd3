/*
 * Lets the user name a newly bound watch and pick members to share it with, then returns to
 * HomeActivity with the watch uid and nickname. onCreate reads the watch uid, and onBridgeCreated
 * fills WatchSetShareAdapter once the bridge is bound. onTopBtnClick sends the nickname and, when
 * any member is checked, the share list. onWatchParamSet collects the replies and leaves once
 * every request it expects has answered. mIsHaveShare decides whether one reply or two are
 * expected.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.UidNickname;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

import java.util.List;

public class WatchSetNickActivity extends CompatActivity {

    private EditText mEdtWatchNick;//昵称
    private ListView mListViewWatchShare;//分享列表
    private WatchSetShareAdapter mWatchSetShareAdapter;
    
    
    private long mWatchId;
    private String mWatchNick = "";
    /**
     * Set only when a share list was sent; it switches onWatchParamSet from waiting for one reply
     * to waiting for both.
     */
    private boolean mIsHaveShare = false;
    private boolean mIsSetNickOk = false;
    private boolean mIsSetShareOk = false;
    /**
     * Record that each reply has arrived, separately from whether it succeeded, so the screen
     * leaves only after both replies.
     */
    private boolean mIsSetNickReturn = false;
    private boolean mIsSetShareReturn = false;

    @Override
    protected int getLayoutId() {
        return R.layout.watch_set_nick;
    }

    @Override
    protected View getCustomView() {
        LayoutInflater inflater = getLayoutInflater();
        return inflater.inflate(R.layout.watch_set_nick_top_bar, null);
    }

    @Override
    protected void onBridgeCreated() {
        // The adapter exists only after this runs; until then onTopBtnClick sends the nickname
        // alone.
        List<UidNickname> userList = getMembersNoWatch();
        mLog.e("onBridgeCreated userList size = " + userList.size());
        mWatchSetShareAdapter = new WatchSetShareAdapter(this, userList);
        mListViewWatchShare.setAdapter(mWatchSetShareAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService();
        
        // Defaults to 0 when the "uid" extra is missing.
        mWatchId = getIntent().getLongExtra("uid", 0);
        
        mEdtWatchNick = (EditText) findViewById(R.id.input_nick);
        mListViewWatchShare = (ListView) findViewById(R.id.list_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected IBridgeCallback getBridgeCallback() {
        return new WatchBindCallback();
    }

    @Override
    public final void onBackPressed() {
        openHomeActivity();
        finish();
    }
    
    /**
     * Hands the watch uid and the nickname just submitted to HomeActivity.
     */
    private void toHomeActivity() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, HomeActivity.class);
        
        intent.putExtra("watchuid", mWatchId);
        intent.putExtra("watchnick", mWatchNick);
        
        startActivity(intent);
    }

    @Override
    public void onTopBtnClick(View view) {
        MobclickAgent.onEvent(getApplicationContext(), "AW01010103");
        // 确定
        hideInputMethod(mEdtWatchNick);
        mWatchNick = mEdtWatchNick.getText().toString();
        // Only an empty field is rejected; a single space passes as a nickname.
        if (mWatchNick == null || mWatchNick.length() < 1) {
            syncShowToast(R.string.msg_input_error_nikname);
            return;
        }
        
        showWaitingDialog(true, R.string.msg_later);
        
        //先设置昵称 
        performSetWatchBase(mWatchId, 1, mWatchNick);
        
        //再设置分享列表
        if (mWatchSetShareAdapter == null) {
            return;
        }
        // Holds the uids, as strings, of checked members. An empty list sends nothing and leaves
        // mIsHaveShare false, so the nickname reply alone decides the outcome.
        List<String> userList = mWatchSetShareAdapter.getShareList();
        
        if (userList.size() > 0){
            String[] rets = new String[userList.size()];
            for (int i = 0; i < userList.size(); i++){
                rets[i] = userList.get(i);
            }
            
            mIsHaveShare = true;
            performSetWatchShareList(mWatchId, rets);
        }
    }
    
    private class WatchBindCallback extends IBridgeActivity.IbridgeCallbackImpl {
        @Override
        public void popupCommonMsgDialog(String msg) throws RemoteException {
            super.popupCommonMsgDialog(msg);
        }

        @Override
        public void onRecvChatMessagesLoad(int state, boolean isCloudMsg,
                long haveLoadMsgCount, List<ChatMessage> listMsg)
                throws RemoteException {
            super.onRecvChatMessagesLoad(state, isCloudMsg, haveLoadMsgCount, listMsg);
        }

        @Override
        public void onMsgNeedHandle(Imsg imsg) throws RemoteException {
            super.onMsgNeedHandle(imsg);
        }
        
        @Override
        public void onWatchParamSet(int type, int code) throws RemoteException {
            hideWaitingDialog();
            if(!isFinishing() && !mIsPause){
                if (mIsHaveShare){
                    if (type == Donsonim.Cmd.CMD_SetWatchBase_VALUE){
                        //昵称设置结果
                        mIsSetNickReturn = true;
                        if (code == 200){
                            mIsSetNickOk = true;
                        }
                    }
                    
                    if (type == Donsonim.Cmd.CMD_SetWatchShareList_VALUE){
                        //分享列表设置结果
                        mIsSetShareReturn = true;
                        if (code == 200){
                            mIsSetShareOk = true;
                        }
                    }
                    
                    // Example where the nickname reply succeeds first: no toast yet. If the share
                    // reply then succeeds, the success toast shows and the screen leaves. If the
                    // nickname reply fails first, both flags are false, so the failure toast shows
                    // at once. A mixed final result shows no toast.
                    if (mIsSetNickOk && mIsSetShareOk){
                        asyncShowToast(R.string.watch_set_success);
                    } else if (!mIsSetNickOk && !mIsSetShareOk) {
                        asyncShowToast(R.string.watch_set_fail);
                    }
                    
                    if (mIsSetNickReturn && mIsSetShareReturn){
                        toHomeActivity();
                        finish();
                    }
                    
                } else {
                    // Without a share list, success leaves at once. On failure the screen stays so
                    // the user can submit again.
                    if (code == 200){
                        asyncShowToast(R.string.watch_set_success);
                        
                        toHomeActivity();
                        finish();
                        
                    } else {
                        asyncShowToast(R.string.watch_set_fail);
                    }
                }
            }
            
        }
    }
}
