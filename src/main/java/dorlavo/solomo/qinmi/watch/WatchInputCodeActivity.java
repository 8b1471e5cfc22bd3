/*
 * Lets the user type a watch code and asks the service to bind that watch to the account. onCreate
 * binds the service and finds the views, but the OK button gets its listener only in
 * onBridgeCreated, so taps before the bridge is up do nothing. An empty code, or one that is not
 * exactly eight digits, gets an alert; a valid one shows a waiting dialog and calls
 * performWatchBind. The reply arrives in WatchBindCallback.onWatchBind, which either offers to
 * invite the account that already owns the watch, or opens nickname setup for the new device uid
 * and closes this screen, recording the outcome on the application object.
 */
package dorlavo.solomo.qinmi.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.InviteFriendActivity;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

import java.util.List;
import java.util.regex.Pattern;

public class WatchInputCodeActivity extends CompatActivity {

	private EditText mEdtWatchID;
	private Button mBtnOk;
	private String mScanResult = "";
	/**
	 * With matches() the whole input must be eight digits: "12345678" passes, while "1234567" and
	 * "1234 5678" fail.
	 */
	private Pattern mCodePattern = Pattern.compile("\\d{8}");
	
	@Override
	protected int getLayoutId() {
		return R.layout.watch_input_code;
	}

	@Override
	protected void onBridgeCreated() {
		mLog.v("onBridgeCreated");
		
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The analytics event is reported on every tap, before the input is checked.
				MobclickAgent.onEvent(getApplicationContext(), "AW01010202");
				hideInputMethod(mEdtWatchID);
				mScanResult = mEdtWatchID.getText().toString();
				// Empty input shows the first alert message; non-empty but malformed input shows
				// the second.
				if (mScanResult == null || mScanResult.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WatchInputCodeActivity.this);
					builder.setTitle(R.string.dialog_title_common)
							.setMessage(
									getString(R.string.dialog_watch_bind_edit1))
							.setNegativeButton(R.string.ok_single,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
				} else {
					// the watch code is exactly eight digits
					if(mCodePattern.matcher(mScanResult).matches()) {
						processWatchBind();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								WatchInputCodeActivity.this);
						builder.setTitle(R.string.dialog_title_common)
								.setMessage(
										getString(R.string.dialog_watch_bind_edit2))
								.setNegativeButton(R.string.ok_single,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mEdtWatchID = (EditText)findViewById(R.id.input_barcode);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		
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
	
	private void processWatchBind()
	{
		showWaitingDialog(true, 0, R.string.msg_watch_binding, 30);
		// Sends the code the user last confirmed, kept in mScanResult.
		performWatchBind(mScanResult);
	}
	
	private class WatchBindCallback extends IBridgeActivity.IbridgeCallbackImpl {
		
		/**
		 * These three overrides only delegate to the base callback and change nothing.
		 */
		@Override
		public void popupCommonMsgDialog(String msg) throws RemoteException {
			
			super.popupCommonMsgDialog(msg);
		}

		@Override
		public void onRecvChatMessagesLoad(final int code, boolean isonline,
				long uid, final List<ChatMessage> msgs) throws RemoteException {
			
			super.onRecvChatMessagesLoad(code, isonline, uid, msgs);
		}

		@Override
		public void onMsgNeedHandle(Imsg msg) throws RemoteException {
			
			super.onMsgNeedHandle(msg);
		}
		
		@Override
		public void onWatchBind(final int code, final long dUid, final int state, 
				final long userUid, final String account, final int type) throws RemoteException {
			// While mIsPause is set the reply is dropped entirely, so the waiting dialog is not
			// hidden by it.
			if(!mIsPause)
			{
				mLog.v("onWatchBind code = " + code + " dUid = " + dUid + " state = " + state);
				hideWaitingDialog();
				if (code == 200) {
					// the watch is already bound to another account
					if (userUid > 0 && account != null && account.length() > 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										WatchInputCodeActivity.this);
								builder.setTitle(R.string.dialog_title_common);
								builder.setMessage(getString(R.string.dialog_watch_bind_fail_binded,
										account));
								// The positive button opens the invite screen, prefilled with the
								// owner's account as "phone" or "mail" depending on type; any
								// other type opens it with no extra.
								builder.setPositiveButton(
										R.string.dialog_watch_bind_add,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												Intent intent = new Intent(
														WatchInputCodeActivity.this,
														InviteFriendActivity.class);
												if (type == MsgBody.ACCOUNT_PHONE) {
													intent.putExtra("phone",
															account);
												} else if (type == MsgBody.ACCOUNT_MAIL) {
													intent.putExtra("mail",
															account);
												}
												startActivity(intent);
											}
										})
										.setNegativeButton(
												R.string.cancel,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();

													}
												}).show();
							}
						});

					} else {
						// State 2 and state 3 pick their own success messages; any other state
						// uses the default one.
						int resid = R.string.msg_watch_bind_success;
						if(state == 2)
						{
							resid = R.string.msg_watch_bind_success_2;
						}
						else if(state == 3)
						{
							resid = R.string.msg_watch_bind_success_3;
						}
						
						asyncShowToast(resid);
						Intent intent = new Intent(WatchInputCodeActivity.this, WatchSetNickActivity.class);
						intent.putExtra("uid", dUid);
						startActivity(intent);
						((QinmiApplication) getApplication())
						.setWatchBindFail(1);
						// Closing this screen means backing out of nickname setup does not return
						// to code entry.
						WatchInputCodeActivity.this.finish();
					}
				} else {
					((QinmiApplication) getApplication())
					.setWatchBindFail(2);
					// Any code other than 200 is reported as a failed bind.
					asyncShowToast(R.string.msg_watch_bind_fail);
				}
			}
		}
	}
}
