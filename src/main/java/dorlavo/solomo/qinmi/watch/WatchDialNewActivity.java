/*
 * Lets the user step through four built-in watch dials in one ImageView and send the chosen dial's
 * code to the watch. Two parallel lists hold the codes and the drawables, matched by index, and
 * mPicIndex selects from both. onBridgeCreated shows the dial passed in the intent, and the left
 * and right buttons wrap around. onSaveClick sends the code; a reply of 200 sets mIsSetDialOk,
 * which decides whether back returns the new code.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

import java.util.ArrayList;
import java.util.List;

public class WatchDialNewActivity extends CompatActivity {
	private ImageView mImgWatchDial;
	private List<Integer> mWatchDialImageList = null;
	private List<String> mWatchDialNameList = null;
    private int mPicIndex = 0;
    private long mWatchId;
    private String mWatchDial;
    private boolean mIsSetDialOk = false;
	@Override
	protected int getLayoutId() {
		return R.layout.watch_dial_set_new;
	}

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.watch_top_bar,null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		Intent intent = getIntent();
		mWatchId = intent.getLongExtra("uid", 0);
		mWatchDial = intent.getStringExtra("watchdial");
		mImgWatchDial = (ImageView)findViewById(R.id.watch_dial);
		// Entry i of this list is the code for image i of mWatchDialImageList, so both must keep
		// the same length and order.
		mWatchDialNameList = new ArrayList<String>();
		mWatchDialNameList.add("020001");
		mWatchDialNameList.add("020002");
		mWatchDialNameList.add("030001");
		mWatchDialNameList.add("030101");
		
		mWatchDialImageList = new ArrayList<Integer>();
		mWatchDialImageList.add(R.drawable.watch_dial_01);
		mWatchDialImageList.add(R.drawable.watch_dial_02);
		mWatchDialImageList.add(R.drawable.watch_dial_03);
		mWatchDialImageList.add(R.drawable.watch_dial_04);
	}
	
	@Override
	protected void onBridgeCreated() {
		// An incoming code not in the list leaves mPicIndex at 0 and the layout's own image; for
		// example, 030001 selects index 2 and watch_dial_03.
		if(mWatchDialNameList.contains(mWatchDial)){
			mPicIndex = mWatchDialNameList.indexOf(mWatchDial);
			mImgWatchDial.setImageResource(mWatchDialImageList.get(mPicIndex));
		}
		mLog.e("onBridgeCreated mWatchDial = "+mWatchDial+" mPicIndex = "+mPicIndex);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		if(mIsSetDialOk){
			intent.putExtra("watchdial", mWatchDial);
		}
		this.setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	private class WatchSetCallback extends IBridgeActivity.IbridgeCallbackImpl {

		@Override
		public void popupCommonMsgDialog(String msg) throws RemoteException {
			super.popupCommonMsgDialog(msg);
		}

		@Override
		public void onRecvChatMessagesLoad(int result, boolean more, long uid,
				List<ChatMessage> msgs) throws RemoteException {
			super.onRecvChatMessagesLoad(result, more, uid, msgs);
		}

		@Override
		public void onMsgNeedHandle(Imsg msg) throws RemoteException {
			super.onMsgNeedHandle(msg);
		}
		
		@Override
		public void onWatchParamSet(int type, int result)
				throws RemoteException {
			super.onWatchParamSet(type, result);
			// Only a result of 200 marks the save as confirmed.
			if(result == 200){
				mIsSetDialOk = true;
			}
		}

	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchSetCallback();
	}

	public void onClickWatchDialLeft(View view){
		if(mWatchDialImageList==null||mWatchDialImageList.size()==0){
			mPicIndex = 0;
		}else{
			// Wraps: from index 0 it moves to the last one, 3 with four dials.
			if(mPicIndex == 0){
				mPicIndex = mWatchDialImageList.size() -1;
			}else{
				mPicIndex -= 1;
			}
			mLog.e("onClickWatchDialLeft mPicIndex = "+mPicIndex);
			mImgWatchDial.setImageResource(mWatchDialImageList.get(mPicIndex));
		}
	}
	public void onClickWatchDialRight(View view){
		if(mWatchDialImageList==null||mWatchDialImageList.size()==0){
			mPicIndex = 0;
		}else{
			// Wraps: from the last index, 3, back to 0.
			if(mPicIndex == mWatchDialImageList.size() -1){
				mPicIndex =0;
			}else{
				mPicIndex += 1;
			}
			mLog.e("onClickWatchDialLeft mPicIndex = "+mPicIndex);
			mImgWatchDial.setImageResource(mWatchDialImageList.get(mPicIndex));
		}
	}
	
    public void onSaveClick(View view){
    	MobclickAgent.onEvent(getApplicationContext(), "AW02");
    	showWaitingDialog(true, R.string.msg_later);
    	// Fallback code, used only when the name list is empty.
    	String dial = "020101";
    	if(mWatchDialNameList!=null&&mWatchDialNameList.size()>0){
    		dial = mWatchDialNameList.get(mPicIndex);
    	}
    	// mWatchDial takes the new code before any reply arrives, and the flag is cleared so an
    	// earlier success cannot make back report this code unconfirmed.
    	mWatchDial = dial;
    	mIsSetDialOk = false;
    	performSetWatchBase(mWatchId, 3, dial);
    }
	

}
