/*
 * Final step of phone registration: the phone number arrives as the "phone" extra, and this screen
 * collects a password and nickname, validates them locally and sends all three to the service
 * through the bridge. The result comes back in onRegistered on the bridge callback. On success the
 * registration time is recorded, the member-adding screen opens, and the login, register and
 * welcome screens held by the application are closed together with this one. mPass and mNick are
 * set by the click handler before onRegister reads them.
 */
package dorlavo.solomo.qinmi.account;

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
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.regex.Pattern;

public class RegisterPwdActivity extends CompatActivity {

	/**
	 * Read from the "phone" extra in onCreate; it is the account value passed to performRegister.
	 */
	private String mPhone;
	private String mPass;
	private String mNick;

	private boolean mIsPassError = false;
	private boolean mIsNickError = false;

	private Button mCheckButton;

	private EditText mEdtPass;
	private EditText mEdtNick;

	/**
	 * Same rule as the email form: 6 to 17 letters, digits or underscores, so "pass12" passes and
	 * "pass1" fails.
	 */
	private Pattern mPassPattern = Pattern
			.compile("^[a-zA-Z_0-9][a-zA-Z_0-9]{5,16}$");

	@Override
	protected int getLayoutId() {
		return R.layout.account_register_pwd;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new AccountCallbackImpl();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mPhone = getIntent().getStringExtra("phone");
		mEdtPass = (EditText) findViewById(R.id.pwd_input);
		mEdtNick = (EditText) findViewById(R.id.nickname_input);
		mCheckButton = (Button) findViewById(R.id.check_register);
		if (Helper.CheckDisplay(RegisterPwdActivity.this)) {
			mEdtPass.setTextSize(14.0f);
			mEdtNick.setTextSize(14.0f);
		}
		mCheckButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideInputMethod(mEdtPass);
				hideInputMethod(mEdtNick);
				// Every space is removed, so "my name" is validated and sent as "myname".
				mPass = mEdtPass.getText().toString().replaceAll(" ", "");
				mNick = mEdtNick.getText().toString().replaceAll(" ", "");
				// The && stops at the first failure, and the error dialog tests mIsPassError
				// before mIsNickError. When only the nickname fails, CheckPass has just cleared
				// mIsPassError, so the nickname message is the one shown.
				if (CheckPass(mPass) && CheckNick(mNick)) {
					onRegister(mPass,mNick);
				} else {
					AlertDialog.Builder buidComposeError = new AlertDialog.Builder(
							RegisterPwdActivity.this);
					buidComposeError.setTitle(R.string.dialog_title_common);
					if (mIsPassError) {
						buidComposeError
								.setMessage(R.string.tip_input_error_password);
					} else if (mIsNickError) {
						buidComposeError
								.setMessage(R.string.tip_input_no_nickname);
					}
					buidComposeError.setPositiveButton(R.string.ok_single,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}
			}
		});

	}

	final class AccountCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl {

		@Override
		public boolean isAccountCallback() throws RemoteException {
			return true;
		}

		@Override
		public void onServiceCrashed() throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}

			});
		}

		/**
		 * The waiting dialog opened by onRegister is hidden in both outcomes; a failure only shows
		 * a toast and leaves the form filled for a retry.
		 */
		@Override
		public void onRegistered(boolean successful, final long uid)
				throws RemoteException {
			hideWaitingDialog();
			if (successful) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MobclickAgent.onEvent(getApplicationContext(),
								"ACS01020101");
						// Unlike the email flow, this path also records the registration time
						// before moving on.
						SharedHelper.setRegisterTime(RegisterPwdActivity.this);
						startAddMemberActivity(uid);
					}
				});

			} else {
				asyncShowToast(R.string.tip_register_fail);
			}
		}
	}

	private boolean CheckPass(String pass) {
		boolean isValid = true;
		if (pass == null || pass.length() < 1) {
			mIsPassError = true;
			isValid = false;
		} else if (!mPassPattern.matcher(pass).matches()) {
			mIsPassError = true;
			isValid = false;
		} else {
			mIsPassError = false;
		}
		return isValid;
	}

	/**
	 * Accepts 1 to 16 characters after spaces are stripped; there is no character-class check.
	 */
	private boolean CheckNick(String nick) {
		boolean isValid = true;
		if (nick == null || nick.length() < 1 || nick.length() > 16) {
			mIsNickError = true;
			isValid = false;
		} else {
			mIsNickError = false;
		}
		return isValid;
	}

	/**
	 * Reads the mPhone, mPass and mNick fields rather than its parameters; the click handler
	 * passes the same values it has just stored there. The result is always true and the caller
	 * ignores it. When the bridge is missing, onBridgeIsNull runs after the waiting dialog has
	 * already been shown.
	 */
	private boolean onRegister(String password,String nickname) {
		MobclickAgent.onEvent(getApplicationContext(), "AC01020101");
		showWaitingDialog(true, R.string.msg_loading);
		hideInputMethod(mEdtNick);
		if (isBridgeNonnull()) {
			performRegister(MsgBody.ACCOUNT_PHONE, mPhone, mPass, mNick);
		} else {
			onBridgeIsNull();
		}
		return true;
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing member-adding screen in the
	 * task. The login, register and welcome activities stored by the application are then finished
	 * if present, with each null check skipping any that were never recorded, and finally this
	 * screen finishes too.
	 */
	private void startAddMemberActivity(long uid) {
		mLog.d("startAddMemberActivity uid = " + uid);
		SharedHelper.setAccessContact(RegisterPwdActivity.this, true);
		Intent mIntent = new Intent(RegisterPwdActivity.this,
				RegisterAddActivity.class);
		mIntent.putExtra("uid", uid);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
		if (((QinmiApplication) getApplication()).getLoginActivity() != null) {
			((QinmiApplication) getApplication()).getLoginActivity().finish();
		}
		if (((QinmiApplication) getApplication()).getRegisterActivity() != null) {
			((QinmiApplication) getApplication()).getRegisterActivity().finish();
		}
		if (((QinmiApplication) getApplication()).getWelcomeActivity() != null) {
			((QinmiApplication) getApplication()).getWelcomeActivity().finish();
		}
		finish();
	}

}
