/*
 * Runs the login screen: it checks the typed phone number or e-mail and the password, then starts
 * a login through the bound bridge service. Results come back through AccountCallbackImpl, which
 * opens the home screen, shows an error, or offers registration. AccountTextWatcher formats an
 * 11-digit phone number as it is typed and asks once whether that number is registered. The
 * forgot-password dialog sends the current account to the server through ForgetPwdCallbackImpl.
 * Shared fields such as mStrAccount and mAccountType are set by validation or typing and read
 * later by the login thread, the dialogs and the HTTP form.
 */
package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends CompatActivity implements TextView.OnEditorActionListener {
	private EditText mEdtAccount;
	private EditText mEdtPass;
	private Button mLoginButton;
	private TextView mRegisterView;
	private TextView mForgetPwdView;
    /**
     * Set by the Check* methods as a side effect; onLogin and ForgetPass read them afterwards to
     * choose the error message.
     */
    private boolean mIsAccountError = false;
	private boolean mIsPassError = false;

	private IAccount mAccount;
	private String mStrAccount;
	private String mStrPass;
	/**
	 * Phone by default; CheckPhoneOrMail and the text watcher overwrite it, and the login call,
	 * reset form and register dialogs branch on it.
	 */
	private int mAccountType = MsgBody.ACCOUNT_PHONE;
	/**
	 * Login result held while the screen is paused; volatile because the callback that writes it
	 * may run on a different thread from onResume.
	 */
	private volatile Integer mPendingLoginStatus;
	/**
	 * Eleven digits: a leading 1, a second digit from 3 to 9, then nine more digits, for example
	 * 13812345678.
	 */
	private Pattern mPhonePattern = Pattern.compile("^((13[0-9])|(14[0-9])|(15[[0-9]])|(16[[0-9]])|(17[[0-9]])|(18[[0-9]])|(19[[0-9]]))\\d{8}$");
	/**
	 * One leading character plus 5 to 16 more from letters, digits and underscore, so 6 to 17
	 * characters in all.
	 */
	private Pattern mPassPattern = Pattern.compile("^[a-zA-Z_0-9][a-zA-Z_0-9]{5,16}$");
	private Pattern mMailPattern = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+",Pattern.CASE_INSENSITIVE);// 匹配邮件
	@Override
	protected int getLayoutId() {
		return R.layout.account_login;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new AccountCallbackImpl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read into a local and cleared before replaying, so a result is handled only once even if
		// onResume runs again.
		Integer status = mPendingLoginStatus;
		if (status != null) {
			mPendingLoginStatus = null;
			try {
				// A fresh callback object gives the same handling as a live result; mIsPause is
				// now false, so onLogined takes its handling branch.
				new AccountCallbackImpl().onLogined(status);
			} catch (RemoteException e) {
				mLog.e("onResume onLogined failed");
			}
		}
	}

	@Override
	protected void onBridgeCreated() {
	    super.onBridgeCreated();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service is bound first because onLogin refuses to send a login while the bridge is
		// null.
		bindService();
		mAccount = new IAccount();
		mAccount.onCreate(this);
		initView();
		((QinmiApplication)getApplication()).setLoginActivity(this);

        // The server chooser preselects index 1 when test mode is already on, so it matches the
        // saved choice.
        Spinner spinner = (Spinner)findViewById( R.id.service_spinner);
        String[] serviceStr = new String[]{getString(R.string.normalServer), getString(R.string.testServer)};
        ArrayAdapter<String> versionAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, serviceStr);
        versionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(versionAdapter);
        spinner.setSelection((Helper.isTestMode())?1:0);
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
	}

    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener  {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mLog.e("onItemSelected");
            // Index 1 means the test server; the choice is applied, saved to preferences and
            // passed to changeService on every selection.
            Helper.setTestMode(position==1);
            SharedHelper.setService(LoginActivity.this, position==1);
            changeService(position==1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }


	/**
	 * Returns true for a non-empty phone or mail match and records which kind it was in
	 * mAccountType; on failure it sets mIsAccountError and leaves mAccountType unchanged.
	 */
	private boolean CheckPhoneOrMail(String account) {
		boolean isLogin = true;
		if (account == null || account.length() < 1) {
			mIsAccountError = true;
			isLogin = false;
		} else {
			if(mPhonePattern.matcher(account).matches()){
				mIsAccountError = false;
				mAccountType = MsgBody.ACCOUNT_PHONE;
			} else if (mMailPattern.matcher(account).matches()) {
				mIsAccountError = false;
				mAccountType = MsgBody.ACCOUNT_MAIL;
			} else {
				mIsAccountError = true;
				isLogin = false;
			}
		}
		return isLogin;
	}

	/**
	 * Same as CheckPhoneOrMail but accepts phone numbers only and never changes mAccountType.
	 */
	private boolean CheckPhone(String phone) {
		boolean isLogin = true;
		if (phone == null || phone.length() < 1) {
			mIsAccountError = true;
			isLogin = false;
		} else {
			if(mPhonePattern.matcher(phone).matches()){
				mIsAccountError = false;
			} else {
				mIsAccountError = true;
				isLogin = false;
			}
		}
		return isLogin;
	}

	/**
	 * Sets mIsPassError as well as returning the result; an empty or null password counts as an
	 * error.
	 */
	private boolean CheckPass(String pass) {
		boolean isLogin = true;
		if (pass == null || pass.length() < 1) {
			mIsPassError = true;
			isLogin = false;
		} else {
			if(mPassPattern.matcher(pass).matches()) {
				mIsPassError = false;
			} else {
				mIsPassError = true;
				isLogin = false;
			}
		}
		return isLogin;
	}

	private void initView() {
		mEdtAccount = (EditText) findViewById(R.id.login_account);
		mEdtPass = (EditText) findViewById(R.id.login_pwd);
		mLoginButton = (Button) findViewById(R.id.login_button);
		mRegisterView = (TextView) findViewById(R.id.turn_to_register);
		mForgetPwdView = (TextView) findViewById(R.id.forget_pwd);
		

		if(Helper.CheckDisplay(this)) {
			mEdtAccount.setTextSize(14);
			mEdtPass.setTextSize(14);
		}

		// The saved account prefills the field; a phone such as 13812345678 is shown as "138 1234
		// 5678", and focus moves to the password.
		int type = mAccount.getAccountType();
		if(type == MsgBody.ACCOUNT_PHONE) {
			mLog.d("initView MsgBody.ACCOUNT_PHONE");
			String phone = mAccount.getTelphone();
			mLog.d("initView phone = "+phone);
			if(phone != null &&!phone.equals("")) {
				StringBuffer tel = new StringBuffer();
				tel.append(mAccount.getTelphone().substring(0,3)).append(" ").append(mAccount.getTelphone().substring(3,7)).append(" ").append(mAccount.getTelphone().substring(7));
				
				mEdtAccount.setText(tel.toString());
				
				mEdtPass.requestFocus();
				showInputMethod(mEdtPass);
			}
		}else if(type == MsgBody.ACCOUNT_MAIL){
			mLog.d("initView MsgBody.ACCOUNT_MAIL");
			String mail = mAccount.getMail();
			mLog.d("initView mail = "+mail);
			if(mail != null &&!mail.equals("")) {
				mEdtAccount.setText(mAccount.getMail());
				mEdtPass.requestFocus();
				showInputMethod(mEdtPass);
			}
		}else if(type == MsgBody.ACCOUNT_THIRD){
			
		}
		if(Helper.CheckIsInChina()) {
			mEdtAccount.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEdtAccount.setHint(getString(R.string.hint_input_phone_and_mail));
		}
		mEdtAccount.addTextChangedListener(new AccountTextWatcher());
		
		mEdtPass.setOnEditorActionListener(this);

		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces are stripped so the grouped phone display validates as plain digits.
				mStrAccount = mEdtAccount.getText().toString().replaceAll(" ", "");
				mStrPass = mEdtPass.getText().toString().replaceAll(" ", "");
				onLogin();
			}
		});

		mRegisterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRegisterActivity();
			}
		});

		mForgetPwdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgetPass();
			}
		});
	}
	/**
	 * Chooses the phone registration screen when the China check passes and the mail registration
	 * screen otherwise.
	 */
	private void openRegisterActivity() {
		Intent intent = null;
		if(Helper.CheckIsInChina()) {
			intent = new Intent(this, RegisterActivity.class);
		} else {
			intent = new Intent(this, RegisterMailActivity.class);
		}
		MobclickAgent.onEvent(getApplicationContext(), "AC010102");
		startActivity(intent);
	}

	/**
	 * Watches the account field; onTextChanged triggers the registration check, afterTextChanged
	 * regroups the digits.
	 */
	final class AccountTextWatcher implements TextWatcher {
		/**
		 * Set on the first valid 11-digit number and never reset, so the server is asked at most
		 * once per watcher.
		 */
		private boolean mChecked = false;
		/**
		 * Last text this watcher wrote itself, used to recognise the callback caused by its own
		 * setText.
		 */
		private String mChangedText;;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s == null || s.length() == 0) {
				return;
			}
			String strAccount = s.toString().replaceAll(" ", "");
			// For example, typing the 11th digit of 13812345678 starts the registration check,
			// records the account as a phone and moves focus to the password.
			if(strAccount.length() == 11) {
				mLog.d("onTextChanged strAccount.length() == 11");
				if(CheckPhone(strAccount)&&!mChecked) {
					mChecked = true;
					checkIsRegistered(MsgBody.ACCOUNT_PHONE, strAccount);
					mStrAccount = strAccount;
					mAccountType = MsgBody.ACCOUNT_PHONE;
					mEdtPass.requestFocus();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(s == null || s.length() == 0) {
				return;
			}
			// setText below fires the watcher again; when the new text equals what was just
			// written, returning here stops endless reformatting.
			if(s.toString().length() > 3 && s.toString().equals(mChangedText)){
				return;
			}
			String strAccount = s.toString().replaceAll(" ", "");
			if(strAccount.length() == 11) {

				mLog.d("afterTextChanged strAccount.length() == 11");
				if(CheckPhone(strAccount)) {
					// Groups 3-4-4, for example 13812345678 becomes "138 1234 5678", and puts the
					// cursor at the end.
					mChangedText = new StringBuilder(strAccount.substring(0, 3)).append(" ").append(strAccount.substring(3, 7)).append(" ").append(strAccount.substring(7, strAccount.length())).toString();
					mEdtAccount.setText(mChangedText);
					mEdtAccount.setSelection(mChangedText.length());
				}
			}
		}
	}
	/**
	 * 忘记密码事件处理
	 * */
	private void ForgetPass() {
		// Validation runs here so mIsAccountError and mAccountType are set before the dialog
		// opens; ForgetPwdCallbackImpl reads them when it builds its form.
		mStrAccount = mEdtAccount.getText().toString().replaceAll(" ", "");
		CheckPhoneOrMail(mStrAccount);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_reset_pw);
		if (mIsAccountError == true) {
			builder.setMessage(R.string.msg_invalid_account);
			builder.setPositiveButton(R.string.ok_single,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else { // 请求重置当前账号的密码
			builder.setMessage(R.string.msg_reset_pw)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									MobclickAgent.onEvent(getApplicationContext(), "AC01020201");
									dialog.dismiss();
									showWaitingDialog(true,R.string.msg_sending);
									// The request reads mStrAccount and mAccountType when the form
									// is built, after this confirmation.
									new HttpNetwork().execute(new HttpCallback[]{new ForgetPwdCallbackImpl(getApplicationContext())});
								}
							})

					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
			builder.show();
		}
	}
	/**
	 * Hides the keyboard, validates, and then either starts a background login or shows one error
	 * dialog.
	 */
	private void onLogin() {
		MobclickAgent.onEvent(getApplicationContext(), "AC010101");
		hideInputMethod(mEdtAccount);
		hideInputMethod(mEdtPass);
		// Because && stops early, the password is checked only if the account is valid, so an
		// account error always takes priority in the message.
		if (CheckPhoneOrMail(mStrAccount) && CheckPass(mStrPass)) {
			if(isBridgeNonnull()) {
				showWaitingDialog(true, R.string.msg_sending);
				// performLogin runs off the UI thread; its outcome arrives later through
				// AccountCallbackImpl.onLogined.
				new Thread(new Runnable() {
					@Override
					public void run() {
						performLogin(mAccountType, mStrAccount, mStrPass);
					}
				}).start();
				// The time is saved when the request starts, whether or not the login later
				// succeeds.
				long logintime = System.currentTimeMillis();
				SharedHelper.saveCurrentUserLoginTime(getApplicationContext(), logintime);
			} else {
				onBridgeIsNull();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setTitle(R.string.dialog_title_common);
			if (mIsAccountError == true) {
				builder.setMessage(R.string.msg_invalid_account);
			} else if (mIsPassError == true) {
				builder.setMessage(R.string.tip_input_error_password);
			}
			builder.setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * Posts to the UI thread so the login callback can call it; the register button opens the
	 * screen matching mAccountType and closes this one.
	 */
	private void ToRegister() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(LoginActivity.this)
				.setTitle(R.string.dialog_title_common)
				.setMessage(R.string.msg_has_register_no)
				.setPositiveButton(R.string.ok_register, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mAccountType == MsgBody.ACCOUNT_PHONE) {
							Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
							startActivity(intent);
						} else if (mAccountType == MsgBody.ACCOUNT_MAIL){
							Intent intent = new Intent(LoginActivity.this, RegisterMailActivity.class);
							startActivity(intent);
						}
						finish();
					}
				})
				.setNegativeButton(R.string.phone_wrong, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
		});

	}
	final class AccountCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl {
		AccountCallbackImpl() {
			super();
		}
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

		private void exitAtDelay() {
			// The switch to HomeActivity runs 200 ms later; it closes this screen and also the
			// welcome screen if the application still holds one.
			runOnUiThreadAtDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(LoginActivity.this, HomeActivity.class));
					finish();

		        	// 释放启动页的Activity
					if (((QinmiApplication)getApplication()).getWelcomeActivity() != null) {
						((QinmiApplication)getApplication()).getWelcomeActivity().finish();
					}
		        	
				}
			}, 200L);
		}

		@Override
		public void onLogined(final int status) throws RemoteException {
			mLog.d("onLogined code = "+status);
			// Results that arrive while the screen is paused are kept and handled again on resume.
			if(mIsPause) {
				mPendingLoginStatus = status;
			} else {
				hideWaitingDialog();
				// Status 200 goes to the home screen; 2031 shows the wrong-password toast; 2071
				// shows the missing-account toast and the register prompt; anything else shows a
				// generic failure.
				if (status == 200) {
					MobclickAgent.onEvent(getApplicationContext(), "ACS010101");
					hideInputMethod(mEdtPass);
					exitAtDelay();
					
					
				} else if (status == 2031) {
					asyncShowToast(R.string.tip_input_error_pwd);
				} else if (status == 2071) {
					asyncShowToast(R.string.tip_account_unexist);
					ToRegister();
				} else {
					asyncShowToast(R.string.tip_login_fail);
				}
			}
		}

		@Override
		public void onAccountChecked(boolean exist) throws RemoteException {
			// Ignored entirely while paused, unlike onLogined, so a check result that arrives then
			// is lost.
			if(!mIsPause) {
				super.onAccountChecked(exist);
				mLog.d("onAccountChecked exist = "+exist);
				if(!exist) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The account is re-read from the field because the user may have
							// edited it since the check began.
							mStrAccount = mEdtAccount.getText().toString().replaceAll(" ", "");
							AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
							builder.setTitle(R.string.dialog_title_common);
							if(mAccountType == MsgBody.ACCOUNT_PHONE) {
								builder.setMessage(getString(R.string.msg_telphone_not_register,mStrAccount));
							} else if(mAccountType == MsgBody.ACCOUNT_MAIL) {
								builder.setMessage(getString(R.string.msg_mail_not_register, mStrAccount));
							}
							builder.setPositiveButton(R.string.ok_register, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The account is passed as the "phone" or "mail" extra so the
									// registration screen starts filled in.
									Intent intent = new Intent();
									if(mAccountType == MsgBody.ACCOUNT_PHONE) {
										intent.setClass(LoginActivity.this, RegisterPwdActivity.class);
										intent.putExtra("phone", mStrAccount);
									} else if(mAccountType == MsgBody.ACCOUNT_MAIL) {
										intent.setClass(LoginActivity.this, RegisterMailActivity.class);
										intent.putExtra("mail", mStrAccount);
									}
									startActivity(intent);
								}
							}).setNegativeButton(R.string.error_number, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									mEdtAccount.requestFocus();
									showInputMethod(mEdtAccount);
								}
							});
							builder.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Posts the account and its type to the password-reset API and reports the outcome as a toast.
	 */
	final class ForgetPwdCallbackImpl extends SimpleHttpPostCallback {
		ForgetPwdCallbackImpl(Context context) {
			super(context, Api.sendSmsPwd());
		}
		@Override
		public void onCreatePostForm(List<BasicNameValuePair> list) {
			// Type is sent as the numeric MsgBody constant chosen by the last validation.
			list.add(new BasicNameValuePair("account", mStrAccount));
			list.add(new BasicNameValuePair("type", String.valueOf(mAccountType)));
			mLog.d("onCreatePostForm mStrAccount = "+mStrAccount);
			mLog.d("onCreatePostForm mAccountType = "+mAccountType);
			mLog.d("onCreatePostForm list = "+list.toString());
		}
		@Override
		public void handle(HttpResponse response) {
			// The waiting dialog is hidden first so it closes even when the reply cannot be
			// parsed.
			hideWaitingDialog();
			JSONObject object = Helper.convertJSONObject(response);
			if(object == null) {
				mLog.v("ForgetPwdCallbackImpl object = null");
				return;
			}
			// A missing status becomes 0 and is treated as failure.
			int status = object.optInt("status",0);
			mLog.v("ForgetPwdCallbackImpl code = "+status);
			if(status == 200) {
				if(mAccountType == MsgBody.ACCOUNT_PHONE) {
					asyncShowToast(R.string.msg_send_sms_resetpwd);
				} else if(mAccountType == MsgBody.ACCOUNT_MAIL){
					asyncShowToast(R.string.msg_send_mail_resetpwd);
				}
			} else {
				JSONObject info = object.optJSONObject("info");
				// The server's info.msg is preferred; a missing or empty message falls back to a
				// local string.
				String msg = info != null ? info.optString("msg") : null;
				if(msg == null||msg.length()==0) {
					msg = getString(R.string.msg_register_illegal_phone);
				}
				asyncShowToast(msg);
			}
		}
		@Override
		public void onError(int err) {
			onNetworkConnectedTimedout(err);
		}
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The password field's Done action or an Enter key submits the same way as the login
		// button.
		boolean actiondone = actionId == EditorInfo.IME_ACTION_DONE;
		if (!actiondone && event != null) {
			// Enter key-up events are consumed but ignored, so one Enter press logs in only once,
			// on key-down.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			actiondone = event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		}
		if (actiondone) {
			mStrAccount = mEdtAccount.getText().toString().replaceAll(" ", "");
			mStrPass = mEdtPass.getText().toString().replaceAll(" ", "");
			onLogin();
			return true;
		}
		return false;
	}
}
