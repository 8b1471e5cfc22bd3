/*
 * Lets the signed-in user change the account phone number through a bound service bridge. onCreate
 * binds the service and shows a loading dialog, and onBridgeCreated fills the field with the
 * current number. A commit, from the keyboard action or onModifyCommit, validates the input, keeps
 * it in mPhoneTemp and asks whether the number is registered. onAccountChecked then warns or sends
 * the change, and rsp returns the new number as the result when the server answers 200.
 */
package dorlavo.solomo.qinmi.account;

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

import java.util.List;
import java.util.regex.Pattern;

public final class ModifyPhoneActivity extends CompatActivity implements
		TextView.OnEditorActionListener {

	/**
	 * Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits. The doubled
	 * brackets in a Java class still mean just 0-9. For example 13812345678 matches, while
	 * 12812345678 and 1381234567 do not.
	 */
	private Pattern mPhonePattern = Pattern
			.compile("^((13[0-9])|(14[0-9])|(15[[0-9]])|(16[[0-9]])|(17[[0-9]])|(18[[0-9]])|(19[[0-9]]))\\d{8}$");

	EditText mEdtPhone;

	/**
	 * Number currently saved for the user; an absent phone becomes the empty string, so length and
	 * equals work on it.
	 */
	private String mMyPhone;

	/**
	 * Candidate number kept from a passed check until the server confirms it, when it is copied
	 * into mMyPhone.
	 */
	private String mPhoneTemp;

	@Override
	protected void onBridgeCreated() {
		mLog.v("onBridgeCreated");
		hideWaitingDialog();
		User u = getHostUser();
		// Without a host user the field stays empty and no editor listener is attached.
		if (u != null) {
			mMyPhone = u.getPhone();
			if (mMyPhone == null) {
				mMyPhone = "";
			}
			mEdtPhone.setText(mMyPhone);
			mEdtPhone.setSelection(mMyPhone.length());
			mEdtPhone.setOnEditorActionListener(this);
			mLog.v("onBridgeCreated mMyPhone = " + mMyPhone);
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.account_modify_phone;
	}

	private boolean CheckPhone(String phone) {
		boolean ret = true;
		if (phone == null || phone.length() < 1 || !mPhonePattern.matcher(phone).matches()) {
			ret = false;
		}
		return ret;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new IBridgeActivity.IbridgeCallbackImpl() {
			@Override
			public void popupCommonMsgDialog(final String msg)
					throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCommonMsgDialog(msg);
					}
				});
			}

			@Override
			public void onRecvChatMessagesLoad(int type, boolean isFriend,
					long uid, List<ChatMessage> messages) throws RemoteException {
				// Chat loads are dropped while paused, when type is not 200, or when the list is
				// null or empty.
				if (mIsPause) {
					return;
				}
				if (type != 200) {
					return;
				}
				if (messages == null || messages.size() == 0) {
					return;
				}
				showChatNotification(uid, messages, true);
			}

			@Override
			public void onMsgNeedHandle(final Imsg m) throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only message types 1 and 9 are handled, as invitations.
						switch (m.type()) {
						case 1:
						case 9:
							handleInvited(m);
							break;
						}
					}
				});
			}

			@Override
			public void rsp(int cmd, int status) {
				// The waiting dialog closes for every command, but only CMD_SetUserInfo_VALUE is
				// acted on.
				hideWaitingDialog();
				mLog.e("getBridgeCallback rsp code = " + status);

				switch (cmd) {
				case Donsonim.Cmd.CMD_SetUserInfo_VALUE:
					// Any status other than 200 leaves mMyPhone unchanged and only shows a failure
					// toast.
					if (status == 200) {
						asyncShowToast(R.string.modify_success);
						mMyPhone = mPhoneTemp;
						updateUserInfo(MsgBody.PHONE, mMyPhone);
						Intent intent = new Intent();
						intent.putExtra("modifyphone", mMyPhone);
						// With RESULT_OK the caller can read the new number from
						// "modifyphone".
						setResult(RESULT_OK, intent);
						finish();
						mLog.v("CMD_SetUserInfo_VALUE 修改手机成功");
					} else {
						mLog.v("CMD_SetUserInfo_VALUE 修改手机失败");
						asyncShowToast(R.string.modify_fail);
					}
					break;
				}
			}

			@Override
			public void onAccountChecked(boolean flag) throws RemoteException {
				super.onAccountChecked(flag);
				hideWaitingDialog();
				mLog.d("onAccountChecked exist = " + flag);
				// true means the number already has an account, so a dialog says so and returns
				// focus and keyboard to the field. false sends the change for mPhoneTemp, whose
				// reply arrives in rsp.
				if (flag) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ModifyPhoneActivity.this);
							builder.setTitle(R.string.dialog_title_common);
							builder.setMessage(getString(
									R.string.msg_bind_has_register));
							builder.setPositiveButton(R.string.ok_single,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.dismiss();
											mEdtPhone.requestFocus();
											showInputMethod(mEdtPhone);
										}
									});
							builder.show();
						}
					});
				} else {
					performModifyAccount(MsgBody.PHONE, mPhoneTemp);
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		showWaitingDialog(true, 0, R.string.msg_loading);
		mEdtPhone = (EditText) findViewById(R.id.input_nick);
		mEdtPhone.requestFocus();
	}

	/**
	 * Trimming comes after the empty check, so input of only spaces becomes "" and is then
	 * compared and validated. A valid new number is checked for registration only while the bridge
	 * exists; otherwise a failure toast and onBridgeIsNull follow.
	 */
	private void Modify(TextView v) {
		String phone = v.getText().toString();
		if (phone == null || phone.length() == 0) {
			return;
		}
		phone = phone.trim();
		if (phone.equals(mMyPhone)) {
			syncShowToast(R.string.msg_input_not_same_phone);
			return;
		} else if (CheckPhone(phone)) {
			mPhoneTemp = phone;
			hideInputMethod(mEdtPhone);
			if (isBridgeNonnull()) {
				showWaitingDialog(true, 0,
						R.string.msg_sending);
				checkIsRegistered(MsgBody.ACCOUNT_PHONE, phone);
			} else {
				hideWaitingDialog();
				syncShowToast(R.string.modify_fail);
				onBridgeIsNull();
			}
		} else {
			syncShowToast(R.string.msg_input_error_phone);
			return;
		}
	}

	public void onModifyCommit(View btn) {
		Modify(mEdtPhone);
		mLog.v("onModifyCommit");
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		mLog.v("onEditorAction    actionId = " + actionId);
		// Send and done both commit and consume the event; other actions return false so default
		// handling continues.
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEND:
		case EditorInfo.IME_ACTION_DONE:
			Modify(v);
			return true;
		}
		return false;
	}
}
