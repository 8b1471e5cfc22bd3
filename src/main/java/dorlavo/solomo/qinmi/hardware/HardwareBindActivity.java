/*
 * Walks the user through binding a hardware device by its phone number. Typing an 11-digit number
 * triggers checkBindInfo, which rejects this phone's own number and malformed numbers, then asks
 * for confirmation. Confirming checks for a local SIM and starts an HTTP lookup whose results
 * arrive through OnHwInfoListenerImpl. If the lookup reports the hardware SIM as available, a bind
 * SMS is sent and, three seconds later, the screen switches to a nickname form; onSave stores the
 * nickname and visibility choice and finishes. hwphone is shared state, set at confirmation and
 * read by the lookup listener, the SMS step and onSave.
 */
package dorlavo.solomo.qinmi.hardware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.regex.Pattern;

import org.json.JSONObject;

public final class HardwareBindActivity extends CompatActivity {

	private String hostphone, hwphone;
	private boolean isVisiableChecked = true;
	/**
	 * Points at the phone field first and at the nickname field after onSave, so finish hides the
	 * keyboard of whichever was last assigned.
	 */
	private EditText input;
	/**
	 * Decided once in onBridgeCreated: true when no home activity was open, so that finish opens
	 * one.
	 */
	private boolean isNeedOpenHome;
	private Pattern regexphone;

	@Override
	protected int getLayoutId() {
		return R.layout.hw_bind;
	}

	@Override
	protected void onBridgeCreated() {
		hostphone = getTelphone();
		isNeedOpenHome = !isHomeActivityOpened();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		input = (EditText) findViewById(R.id.input_phone);
		input.addTextChangedListener(new PhoneTextWatcherImpl());
		showInputMethod(input);
		// 11-digit mobile number starting with 13x to 19x
		regexphone = Pattern.compile("^((13[0-9])|(14[0-9])|(15[[0-9]])|(16[[0-9]])|(17[[0-9]])|(18[[0-9]])|(19[[0-9]]))\\d{8}$");
	}

	private void setNicknameContent() {
		hideWaitingDialog();
		// Swaps the whole layout, so the phone field and its watcher are no longer shown; onSave
		// relies on input_nick from this layout.
		setContentView(R.layout.hw_info_before);
		findViewById(R.id.input_nick).requestFocus();
		CompoundButton rb = (CompoundButton) findViewById(R.id.check_box);
		rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle records an analytics event for the new state and explains its effect
				// in a dialog.
				isVisiableChecked = isChecked;
				if (isVisiableChecked) {
					MobclickAgent.onEvent(getApplicationContext(), "AC0205020102");

				} else {
					MobclickAgent.onEvent(getApplicationContext(), "AC0205020101");
				}
				showTipDialog(isChecked);
			}
		});
	}

	private void showTipDialog(boolean isChecked) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_common)
				.setMessage(isChecked ? R.string.msg_hw_tip_visiable : R.string.msg_hw_tip_invisiable)
				.setPositiveButton(R.string.iknow, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	public void goBuyHw(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.hw_buy_url))));
	}

	public void onSave(View v) {
		input = (EditText) findViewById(R.id.input_nick);
		String nickname = input.getText().toString();
		if (nickname == null || nickname.length() == 0) {
			syncShowToast(R.string.msg_input_error_nikname);
			return;
		}
		hideInputMethod(input);
		// hwphone was set when the user confirmed the number in checkBindInfo.
		setHwInfoBefore(hwphone, nickname, isVisiableChecked);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		hideInputMethod(input);
		// super.finish runs first; the home activity is opened only when none was open when the
		// bridge was created.
		if (isNeedOpenHome)
			openHomeActivity();
	}

	private void checkBindInfo(String phone) {
		// Binding this phone's own number is refused before the format check.
		if (phone.equals(hostphone)) {
			syncShowToast(R.string.msg_has_register);
			return;
		}
		if (regexphone.matcher(phone).matches()) {
			// Stored before the dialog so that, once confirmed, the listener's getHwtelphone and
			// later sendsms use this number.
			hwphone = phone;
			new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_common)
					.setMessage(getString(R.string.msg_hw_bind_sure1) + phone + getString(R.string.msg_hw_bind_sure2))
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MobclickAgent.onEvent(getApplicationContext(), "AC02050201");
							performCheckHwphone();
						}
					}).setNegativeButton(R.string.error_input, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText input = (EditText) findViewById(R.id.input_phone);
							input.setText("");
						}
					}).show();
		} else
			syncShowToast(R.string.msg_invalid_phone);
	}

	private void performCheckHwphone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM the user only gets a dialog, and no lookup is started.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			whenNoSimCard();
			return;
		}
		showWaitingDialog(true, R.string.msg_checking_phone);
		new HttpNetwork().execute(new HttpCallback[] { new HwDetailCallbackImpl(getApplicationContext(),
				new OnHwInfoListenerImpl()) });
	}

	private void whenNoSimCard() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_common)
				.setMessage(R.string.msg_no_sim_card)
				.setPositiveButton(R.string.iknow, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void sendsms() {
		// Sends hwphone an SMS built by Api.bindHardware from both numbers, then starts the bind
		// timeout for that number.
		Helper.sendsms(getApplicationContext(), hwphone, Api.bindHardware(hostphone, hwphone));
		beginBindTimedout(hwphone);
		showWaitingDialog(false, R.string.msg_send_sms);
		// setNicknameContent, run after 3000 ms, hides this waiting dialog and shows the nickname
		// form.
		runOnUiThreadAtDelayed(new Runnable() {

			@Override
			public void run() {
				setNicknameContent();
			}
		}, 3000l);
	}

	private void onSimUnavailable(String phone) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// When the looked-up number equals this phone's own number a fixed message is shown;
		// otherwise the number is embedded between two strings.
		if (phone.equals(hostphone))
			b.setMessage(R.string.hw_sim_tip3);
		else
			b.setMessage(getString(R.string.hw_sim_tip1) + phone + getString(R.string.hw_sim_tip2));
		b.setTitle(R.string.dialog_title_common)
				.setPositiveButton(R.string.iknow, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	class PhoneTextWatcherImpl implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires on every change that leaves exactly 11 characters, so editing back to 11
			// characters checks again.
			if (null != s && s.length() != 0 && s.length() == 11) {
				MobclickAgent.onEvent(getApplicationContext(), "AC020502");
				checkBindInfo(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	final class OnHwInfoListenerImpl implements OnHwDetailListener {

		@Override
		public String getHwtelphone() {
			return hwphone;
		}

		@Override
		public void onError(int statusCode) {
			// Only the waiting dialog is dismissed; the user stays on the phone entry screen with
			// no message.
			hideWaitingDialog();
		}

		@Override
		public void onSimCardAvailable() {
			hideWaitingDialog();
			// Posted to the UI thread because sendsms changes dialogs and the layout; a send
			// failure shows a toast instead of propagating.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						sendsms();
					} catch (Exception e) {
						e.printStackTrace();
						syncShowToast(R.string.msg_send_sms_fail);
					}
				}
			});
		}

		@Override
		public void onSimCardInfoLoaded(JSONObject obj) {
			hideWaitingDialog();
			// A response without mtel yields the text unknow, which is then shown in the SIM tip
			// message.
			final String mtel = obj.optString("mtel", "unknow");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onSimUnavailable(mtel);
				}
			});
		}
	}
}
