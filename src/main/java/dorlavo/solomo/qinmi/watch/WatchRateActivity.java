/*
 * Lets the user switch a watch, identified by the "uid" extra, between an automatic rate with a
 * minute interval picked in WatchRateSelectDialog and a manual mode stored as minute 0. The chosen
 * value is sent through performSetWatchBase. mWatchMinute is shared by the radio listener, the
 * dialog callback and onBackPressed, which returns it to the caller as "watchrate". The radio
 * listener is attached only in onBridgeCreated, so taps before that send nothing.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

import java.util.List;

public class WatchRateActivity extends CompatActivity {
	private long mWatchId;

	private int mWatchMinute;

	private RadioButton mRbnRateAuto;

	private RadioButton mRbnRateManul;

	private RadioGroup mRadioGroup;

	private WatchRateSelectDialog mWatchDialog;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_rate_select;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();

		Intent intent = getIntent();
		mWatchId = intent.getLongExtra("uid", 0L);
		mWatchMinute = intent.getIntExtra("minute", 0);
		mRbnRateAuto = (RadioButton) findViewById(R.id.watch_rate_auto);
		mRbnRateManul = (RadioButton) findViewById(R.id.watch_rate_manul);
		mRadioGroup = (RadioGroup) findViewById(R.id.watch_radio_group);
		CharSequence charSequence = getString(R.string.watch_rate_auto_tips);

		SpannableString spanString = new SpannableString(charSequence);
		// Only characters from index 4 to the end turn gray; the first four keep the default
		// colour. For a 12-character tip, indexes 4 to 11 are tinted.
		spanString.setSpan(new ForegroundColorSpan(0xff8c8c8c), 4,
				charSequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mRbnRateAuto.setText(spanString);

		charSequence = getString(R.string.watch_rate_manul_tips);
		spanString = new SpannableString(charSequence);
		spanString.setSpan(new ForegroundColorSpan(0xff8c8c8c), 4,
				charSequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mRbnRateManul.setText(spanString);
		// Button icons are swapped by hand instead of following the checked state. An incoming
		// minute of 0 marks manual as selected, and any other value marks auto.
		if (mWatchMinute == 0) {
			mRbnRateManul.setButtonDrawable(R.drawable.watch_radio);
			mRbnRateAuto.setButtonDrawable(R.drawable.watch_radio_no);
		} else {
			mRbnRateManul.setButtonDrawable(R.drawable.watch_radio_no);
			mRbnRateAuto.setButtonDrawable(R.drawable.watch_radio);
		}
	}

	@Override
	protected void onBridgeCreated() {
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Choosing auto does not send anything yet. The dialog sends the setting
						// later, once its OK button is pressed.
						if (checkedId == R.id.watch_rate_auto) {
							ProcessWatchRateSelect();
							mRbnRateManul
									.setButtonDrawable(R.drawable.watch_radio_no);
							mRbnRateAuto
									.setButtonDrawable(R.drawable.watch_radio);
						} else {
							if (checkedId == R.id.watch_rate_manul) {
								mRbnRateAuto
										.setButtonDrawable(R.drawable.watch_radio_no);
								mRbnRateManul
										.setButtonDrawable(R.drawable.watch_radio);
								// Manual mode is sent right away as minute 0, the same value
								// onCreate treats as manual.
								mWatchMinute = 0;
								SetWatch();
							}
						}
					}
				});

	}

	/**
	 * Returns whatever minute was last chosen, even if the send has not been confirmed.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("watchrate", mWatchMinute);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchSetCallback();
	}

	/**
	 * Each override only calls the parent implementation, so behaviour matches
	 * IbridgeCallbackImpl.
	 */
	private class WatchSetCallback extends IBridgeActivity.IbridgeCallbackImpl {

		public void popupCommonMsgDialog(String msg) throws RemoteException {
			super.popupCommonMsgDialog(msg);
		}

		public void onRecvChatMessagesLoad(int code, boolean isonline,
				long uid, List<ChatMessage> list) throws RemoteException {
			super.onRecvChatMessagesLoad(code, isonline, uid, list);
		}

		public void onMsgNeedHandle(Imsg msg) throws RemoteException {
			super.onMsgNeedHandle(msg);
		}

		public void onWatchParamSet(int cmd, int code) throws RemoteException {
			super.onWatchParamSet(cmd, code);
		}

	}

	public void SetWatch() {
		MobclickAgent.onEvent(getApplicationContext(), "AW02");
		showWaitingDialog(true, R.string.msg_later);
		// Sends the minute as a decimal string with the fixed argument 2, for example "30" for a
		// 30-minute rate.
		performSetWatchBase(mWatchId, 2, String.valueOf(mWatchMinute));
	}

	private void ProcessWatchRateSelect() {

		// A current minute of 0, as in manual mode, is not one of the dialog's values, so the
		// dialog opens at 30.
		mWatchDialog = new WatchRateSelectDialog(this, mWatchMinute,
				new WatchRateSelectDialog.DialogListener() {
					public void getDialogData() {
						// Reads the value only after OK, when the dialog has already dismissed
						// itself.
						mWatchMinute = mWatchDialog.GetCheckMinute();
						mLog.e("getDialogData mWatchMinute = " + mWatchMinute);
						SetWatch();

					}
				}, R.style.CustomDialog);
		mWatchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Unchecks both buttons so that tapping auto again fires onCheckedChanged. The
				// resulting id of -1 matches neither branch of the listener.
				mRadioGroup.clearCheck();
				// If the user was in manual mode, the manual icon is restored because the auto tap
				// had switched it.
				if (mWatchMinute == 0) {
					mRbnRateManul.setButtonDrawable(R.drawable.watch_radio);
					mRbnRateAuto.setButtonDrawable(R.drawable.watch_radio_no);
				}
			}
		});
		mWatchDialog.show();
	}
}
