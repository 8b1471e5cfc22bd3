/*
 * Registers an account by email: the email, password and nickname are validated locally, the user
 * confirms the address in a dialog, and the service is then asked whether that address already
 * exists. The answer comes back through the bridge callback, which either offers to switch to
 * login or submits the registration. A successful registration passes the returned uid on to the
 * member-adding screen. mMail, mPass and mNick carry the input from the click handler to these
 * later asynchronous steps, so they must be set before CheckRegisterAccount runs.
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
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.regex.Pattern;

public class RegisterMailActivity extends CompatActivity {

	private EditText mEdtMail;
	private EditText mEdtPass;
	private EditText mEdtNick;

	private Button mNextButton;

	private String mMail;
	private String mPass;
	private String mNick;

	/**
	 * Set by the Check* methods and read by the error dialog to choose which message to show.
	 */
	private boolean mIsMailError = false;
	private boolean mIsPassError = false;
	private boolean mIsNickError = false;

	/**
	 * Letters, digits or underscore, 6 to 17 characters in total (one leading character plus 5 to
	 * 16 more): "abc12" fails and "abc123" passes.
	 */
	private Pattern mPassPattern = Pattern
			.compile("^[a-zA-Z_0-9][a-zA-Z_0-9]{5,16}$");
	private Pattern mMailPattern = Pattern.compile(
			"[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE);

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new RegisterCallbackImpl();
	}

	/**
	 * Receives the service's replies to the account check and to the registration request started
	 * from this screen.
	 */
	final class RegisterCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl {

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

		@Override
		public void onAccountChecked(boolean exist) throws RemoteException {
			hideWaitingDialog();
			if (exist) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder buidJoinError = new AlertDialog.Builder(
								RegisterMailActivity.this);
						buidJoinError
								.setTitle(R.string.dialog_title_common)
								.setMessage(
										R.string.msg_has_register)
								.setPositiveButton(
										R.string.go_to_login,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent mIntent = new Intent(
														RegisterMailActivity.this,
														LoginActivity.class);
												startActivity(mIntent);
												finish();
											}

										})
								.setNegativeButton(
										R.string.mail_wrong,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}

										}).show();
					}
				});

			} else {
				MobclickAgent
						.onEvent(getApplicationContext(), "AC0102");
				// Reuses the mail, password and nickname stored by the Next click; RegisterSubmit
				// posts its own work to the UI thread.
				RegisterSubmit();
			}
		}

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
						startAddMemberActivity(uid);
					}
				});
			} else {
				asyncShowToast(R.string.tip_register_fail);
			}
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.account_register_mail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		initView();
	}

	private void initView() {
		mEdtMail = (EditText) findViewById(R.id.register_input_mail);
		mEdtPass = (EditText) findViewById(R.id.register_input_pass);
		mEdtNick = (EditText) findViewById(R.id.register_input_nick);
		// When Helper.CheckDisplay returns true, all three inputs switch to a smaller 14sp text
		// size.
		if (Helper.CheckDisplay(RegisterMailActivity.this)) {
			mEdtNick.setTextSize(14.0f);
			mEdtPass.setTextSize(14.0f);
			mEdtMail.setTextSize(14.0f);
		}
		
		// The link to phone registration is shown only when Helper.CheckIsInChina returns true.
		if(!Helper.CheckIsInChina()){
			findViewById(R.id.use_phone_register).setVisibility(View.GONE);
		}else{
			findViewById(R.id.use_phone_register).setVisibility(View.VISIBLE);
		}

		// A "mail" extra pre-fills the address field; without it the field keeps its layout
		// default.
		mMail = getIntent().getStringExtra("mail");
		if (mMail != null) {
			mEdtMail.setText(mMail);
		}

		mNextButton = (Button) findViewById(R.id.register_next_button);
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// replaceAll removes every space, not only leading and trailing ones, so "my nick"
				// is stored as "mynick"; tabs and other whitespace are kept.
				mMail = mEdtMail.getText().toString().replaceAll(" ", "");
				mPass = mEdtPass.getText().toString().replaceAll(" ", "");
				mNick = mEdtNick.getText().toString().replaceAll(" ", "");
				mLog.d("initView mMail = " + mMail + ", mNick = " + mNick);
				// The && chain stops at the first failing check, so later flags may still hold
				// values from an earlier click. The message chain below tests the flags in the
				// same order, and each check it reaches has just cleared the flags before it, so
				// the message shown is the one for the check that failed.
				if (CheckMail(mMail) && CheckPass(mPass) && CheckNick(mNick)) {
					AlertDialog.Builder buidJoinError = new AlertDialog.Builder(
							RegisterMailActivity.this);
					buidJoinError
							.setTitle(R.string.dialog_title_common)
							.setMessage(
									getString(R.string.msg_check_mail,
											mMail))
							.setPositiveButton(
									R.string.check_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The existence check against the service starts only
											// after the user confirms the address.
											CheckRegisterAccount();
										}

									})
							.setNegativeButton(
									R.string.mail_wrong,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}

									}).show();
				} else {
					AlertDialog.Builder buidComposeError = new AlertDialog.Builder(
							RegisterMailActivity.this);
					buidComposeError.setTitle(R.string.dialog_title_common);
					if (mIsMailError) {
						buidComposeError.setMessage(R.string.msg_invalid_mail);
					} else if (mIsPassError) {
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

	/**
	 * A null or empty string fails before the pattern is tried; on success the flag is cleared, so
	 * an error from a previous click is not reported again.
	 */
	private boolean CheckMail(String mail) {
		boolean isValid = true;
		if (mail == null || mail.length() < 1) {
			mIsMailError = true;
			isValid = false;
		} else if (!mMailPattern.matcher(mail).matches()) {
			mIsMailError = true;
			isValid = false;
		} else {
			mIsMailError = false;
		}
		return isValid;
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
	 * A nickname is accepted at 1 to 16 characters with no character check, so a 17-character name
	 * sets mIsNickError.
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
	 * The address is saved as a backup before the bridge is checked, so it is stored even when
	 * onBridgeIsNull is called instead. The waiting dialog stays up until onAccountChecked hides
	 * it.
	 */
	private void CheckRegisterAccount() {
		SharedHelper.saveBackupMail(getApplicationContext(), mMail);
		if (isBridgeNonnull()) {
			showWaitingDialog(true, R.string.msg_checking_phone);
			checkIsRegistered(MsgBody.ACCOUNT_MAIL, mMail);
		} else {
			onBridgeIsNull();
		}
	}

	/**
	 * Called from onAccountChecked, so the waiting dialog, keyboard hiding and register request
	 * are all posted to the UI thread.
	 */
	private void RegisterSubmit() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MobclickAgent.onEvent(getApplicationContext(), "AC010501");
				showWaitingDialog(true, R.string.msg_loading);
				hideInputMethod(mEdtNick);
				if (isBridgeNonnull()) {
					performRegister(MsgBody.ACCOUNT_MAIL, mMail, mPass, mNick);
				} else {
					onBridgeIsNull();
				}
			}
		});
	}

	/**
	 * Marks contact access as allowed and passes the new uid in the "uid" extra. Because of
	 * FLAG_ACTIVITY_CLEAR_TOP, if the member-adding screen is already in the task, the activities
	 * above it are closed.
	 */
	private void startAddMemberActivity(long uid) {
		SharedHelper.setAccessContact(RegisterMailActivity.this, true);
		Intent mIntent = new Intent(RegisterMailActivity.this,
				RegisterAddActivity.class);
		mIntent.putExtra("uid", uid);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
	}

	/**
	 * The View parameter lets this method serve as a layout click handler; it logs an analytics
	 * event and switches to the phone registration screen.
	 */
	public void onUsePhoneRegister(View v){
		MobclickAgent.onEvent(getApplicationContext(),"AC010102");
		Intent mIntent = new Intent(getApplicationContext(),RegisterActivity.class);
		startActivity(mIntent);
		
		finishNoAnim();
	}
}
