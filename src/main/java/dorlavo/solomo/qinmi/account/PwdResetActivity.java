/*
 * Sets a new password from a reset link. onCreate keeps the whole data string when the activity
 * opens with the qm or qinmi scheme, and shows the keyboard on the password field. onSure reads
 * type, tel and scode from the link's query, checks the password and posts them through
 * ResetPwdCallbackImpl. Its handle opens the login screen on status 200.
 */
package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class PwdResetActivity extends CompatActivity {

	private String mVerification;

	private EditText mEdtPass;

	/**
	 * One leading character plus 5 to 16 more gives 6 to 17 letters, digits or underscores. abc123
	 * passes, while abc12 does not.
	 */
	private Pattern mPassPattern = Pattern.compile("^[a-zA-Z_0-9][a-zA-Z_0-9]{5,16}$");

	@Override
	protected int getLayoutId() {
		return R.layout.account_reset_pwd;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");
		Intent in = getIntent();
		String scheme = in.getScheme();
		if (scheme != null && scheme.length() > 0) {
			if ("qm".equals(scheme) || "qinmi".equals(scheme)) {
				mVerification = in.getDataString();
				mLog.v("onCreate verification = " + mVerification);
			}
		}
		if (mVerification == null || mVerification.length() <= 0) {

		}
		mEdtPass = (EditText) findViewById(R.id.input_pwd);
		showInputMethod(mEdtPass);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean CheckPass(String pass) {
		boolean ret = true;
		if (pass == null || pass.length() < 1 || !mPassPattern.matcher(pass).matches()) {
			ret = false;
		}
		return ret;
	}

	public void onSure(View btn) {
		String accountEmail = null;
		// type stays the phone account type when the link carries none.
		int type = MsgBody.ACCOUNT_PHONE;
		String verify = null;
		int index = mVerification.indexOf("?");
		// Parameters are read only after a '?' that is not the first character, and only when
		// there are at least two of them. Each value is everything after its first '=', so
		// scode=ab=c gives ab=c, and a repeated key keeps its last value. A non-numeric type makes
		// parseInt throw NumberFormatException.
		if (index > 0) {
			String str = mVerification.substring(index + 1);
			String[] strs = str.split("&");
			if (strs != null && strs.length > 1) {
				for (String s : strs) {
					if (s.startsWith("type=")) {
						index = s.indexOf("=");
						type = Integer.parseInt(s.substring(index + 1));
					}
					if (s.startsWith("tel=")) {
						index = s.indexOf("=");
						accountEmail = s.substring(index + 1);
					}
					if (s.startsWith("scode=")) {
						index = s.indexOf("=");
						verify = s.substring(index + 1);
					}
				}
			}
		}
		// Without both scode and tel, nothing is sent and no message is shown.
		if (verify == null || accountEmail == null) {
			return;
		}
		String pass = mEdtPass.getText().toString();
		if (CheckPass(pass)) {
			ResetPwdCallbackImpl r = new ResetPwdCallbackImpl(getApplicationContext());
			r.set(verify, accountEmail, type, pass);
			new HttpNetwork().execute(new HttpCallback[] { r });
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(PwdResetActivity.this);
			builder.setTitle(R.string.dialog_title_common);
			builder.setMessage(R.string.tip_input_error_password);
			builder.setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * A non-static inner class, so it holds the activity. set must run before execute because
	 * onCreatePostForm reads the fields it fills.
	 */
	class ResetPwdCallbackImpl extends SimpleHttpPostCallback {

		String scode;
		String account;
		String password;
		int type = MsgBody.ACCOUNT_PHONE;
		void set(String scode,String account,int type,String pwd){
			this.scode = scode;
			this.account = account;
			this.password = pwd;
			this.type = type;
		}
		ResetPwdCallbackImpl(Context context) {
			super(context, Api.resetPwd());
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> form) {
			form.add(new BasicNameValuePair("scode", scode));
			form.add(new BasicNameValuePair("pw", password));
			form.add(new BasicNameValuePair("account", account));
			form.add(new BasicNameValuePair("type", String.valueOf(type)));
			mLog.v("onCreatePostForm scode = " + scode);
			mLog.v("onCreatePostForm account = " + account);
		}

		@Override
		public void handle(HttpResponse response) {
			JSONObject jo = Helper.convertJSONObject(response);

			if (jo != null) {
				// A missing status reads as 0 and counts as failure, as do any code other than 200
				// and an unreadable body.
				int code = jo.optInt("status", 0);
				mLog.v("ResetPwdCallbackImpl code = " + code);
				if (code == 200) {
					asyncShowToast(R.string.msg_pw_reset_successfully);
					startActivity(new Intent(getApplicationContext(), LoginActivity.class));
					finish();
				} else {
					asyncShowToast(R.string.msg_pw_reset_fail);
					return;
				}
			} else {
				mLog.v("ResetPwdCallbackImpl object = null");
				asyncShowToast(R.string.msg_pw_reset_fail);
			}
		}

	}
}
