/*
 * Lets the user pick a low and high temperature alarm threshold on a two-thumb range bar spanning
 * -30 to 90, then sends that pair to the watch. The bar's change listener keeps lowTemp and
 * highTemp current and, while a thumb is pressed, positions a floating label over the moving thumb
 * with getLeftMargin and moves the range label with setBottomText. The button shows a waiting
 * dialog and calls performSetWatchTempAlarm. The reply arrives in
 * WatchAlarmCallback.onWatchParamSet, which on code 200 stores both values in the application and
 * opens WatchAlarmSettingActivity.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.watch.RangeSeekBar;

import java.util.List;

public class WatchTempAlarmActivity extends CompatActivity {
	private TextView mTopTextView;

	private int lowTemp;
	private int highTemp;

	private TextView mBottomTextView;

	private Button mTempButton;

	private long mWatchId;

	private TextView mTipTextView1;
	private TextView mTipTextView2;

	private LinearLayout mTopTempLayout;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_temp_alarm_setting;
	};

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchAlarmCallback();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		// The watch id is 0 when the intent has no "uid" extra; it is passed unchanged to
		// performSetWatchTempAlarm and to the next screen.
		mWatchId = getIntent().getLongExtra("uid", 0L);
		// Initial thresholds come from the values stored application-wide, so the bar opens at the
		// last saved pair.
		lowTemp = ((QinmiApplication) getApplication()).getLowTemp();
		highTemp = ((QinmiApplication) getApplication()).getHighTemp();

		// setup the RangeSeekBar

		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(-30, 90,
				this, false);
		// Each move during a drag fires the listener, not only the release, so the floating label
		// follows the thumb.
		seekBar.setNotifyWhileDragging(true);
		seekBar.setOnRangeSeekBarChangeListener(
				new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

					@Override
					public void onRangeSeekBarValuesChanged(
							RangeSeekBar<?> bar, Integer minValue,
							Integer maxValue) {
						// The fields are updated whether or not the bar is pressed, so the button
						// sends whatever the bar last reported.
						lowTemp = minValue;
						highTemp = maxValue;

						// The floating label is shown and moved only while the bar is pressed;
						// otherwise it is hidden.
						if (bar.isPressed()) {
							mTopTempLayout.setVisibility(View.VISIBLE);
							// The label tracks the thumb being moved: the min thumb's value here,
							// the max thumb's in the else branch.
							if (bar.isNormalizedMinThumb()) {
								mTopTextView.setText(minValue + "℃");
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(
										getLeftMargin(bar, minValue), 0,
										0, 0);
								mTopTempLayout.setLayoutParams(lp);
								setBottomText(bar, true,
										minValue, maxValue);
							} else {
								mTopTextView.setText(maxValue + "℃");
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(
										getLeftMargin(bar, maxValue), 0,
										0, 0);
								mTopTempLayout.setLayoutParams(lp);
								setBottomText(bar, false,
										minValue, maxValue);
							}
							mBottomTextView.setText(minValue + "℃" + "-"
									+ maxValue + "℃");
						} else {
							mTopTempLayout.setVisibility(View.INVISIBLE);
						}
						mTipTextView1.setText(getString(R.string.temp_alarm_tip3,
								lowTemp));
						mTipTextView2.setText(getString(R.string.temp_alarm_tip4,
								highTemp));
					}
				});

		setContentView(R.layout.watch_temp_alarm_setting);

		// The listener uses views looked up here, so the bar is added and its values set only
		// after these lookups.
		ViewGroup layout = (ViewGroup) findViewById(R.id.range_seekbar_container);

		mTopTempLayout = (LinearLayout) findViewById(R.id.temp_top_layout);
		mTopTextView = (TextView) findViewById(R.id.temp_top_text);
		mBottomTextView = (TextView) findViewById(R.id.temp_min_max_text);
		mTipTextView1 = (TextView) findViewById(R.id.temp_warm_tip3);
		mTipTextView2 = (TextView) findViewById(R.id.temp_warm_tip4);

		mTipTextView1.setText(getString(R.string.temp_alarm_tip3, lowTemp));
		mTipTextView2.setText(getString(R.string.temp_alarm_tip4, highTemp));

		layout.addView(seekBar);
		// Setting the saved values after addView puts both thumbs at the stored thresholds.
		seekBar.setSelectedMinValue(lowTemp);
		seekBar.setSelectedMaxValue(highTemp);

		mTempButton = (Button) findViewById(R.id.temp_alarm_button);
		mTempButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog stays up until onWatchParamSet hides it when the watch's reply
				// arrives.
				showWaitingDialog(true, R.string.msg_loading);
				performSetWatchTempAlarm(mWatchId, lowTemp, highTemp);
			}
		});
	}

	private int getLeftMargin(RangeSeekBar<?> seekbar, int value) {
		// (value + 30) / 120 maps the -30..90 range to 0..1, scaled by the inner width, shifted by
		// both paddings, minus half the label width to centre it, plus 25dp. Example: value 30
		// gives 0.5; with inner width 400, paddings 10 and 5, label width 40 and density 2, left =
		// 200 + 15 - 20 + 50 = 245.
		int left = (int) (seekbar.getWithinWidth()
				* ((value + 30) / 120.0f) + seekbar.getPadding() + seekbar
				.getInPadding()
				- mTopTextView.getWidth()
				/ 2
				+ getResources().getDisplayMetrics().density * 25);

		// Clamps the label so it neither runs past the bar's right edge nor starts left of zero.
		if (mTopTextView.getWidth() + left > seekbar.getWidth()) {
			left = (int) (seekbar.getWidth() - mTopTextView.getWidth() + getResources().getDisplayMetrics().density * 25);
		} else if(left < 0) {
			left = 0;
		}

		return left;
	}

	/**
	 * Places the min–max range label with a 40dp margin, a 240dp margin or horizontal centring,
	 * depending on which thumb moved and where the values lie. Example: moving the min thumb to 5
	 * with max 60 fails min > 10 and passes max > 50, so the label is centred.
	 */
	private void setBottomText(RangeSeekBar<?> seekbar, Boolean
			isMinTextChange, int min, int max) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// All three placements share this bottom alignment with the bar container.
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.range_seekbar_container);

		if (isMinTextChange) {
			if(min > 10) {
				lp.setMargins((int) (40 * getResources().getDisplayMetrics().density), 0, 0, 0);
			} else if (max > 50) {
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			} else {
				lp.setMargins((int) (240 * getResources().getDisplayMetrics().density), 0, 0, 0);
			}
		} else {
			if (max < 50) {
				lp.setMargins((int) (240 * getResources().getDisplayMetrics().density), 0, 0, 0);
			} else if (min > 10) {
				lp.setMargins((int) (40 * getResources().getDisplayMetrics().density), 0, 0, 0);
			} else {
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
		}
		mBottomTextView.setLayoutParams(lp);
	}

	private class WatchAlarmCallback extends SimpleBridgeCallback {
		@Override
		public void onWatchParamSet(int cmd, int code) throws RemoteException {
			// The waiting dialog is hidden for any command reply, but only the temperature-alarm
			// command is acted on.
			hideWaitingDialog();
			if (cmd == Donsonim.Cmd.CMD_SetWatchTempAlarm.getNumber()) {
				// Only code 200 counts as success; the pair is then saved application-wide so this
				// screen reopens at it.
				if (code == 200) {
					asyncShowToast(R.string.watch_set_success);
					((QinmiApplication) getApplication()).setLowTemp(lowTemp);
					((QinmiApplication) getApplication()).setHighTemp(highTemp);
					Intent intent = new Intent();
					intent.setClass(WatchTempAlarmActivity.this,
							WatchAlarmSettingActivity.class);
					intent.putExtra("uid", mWatchId);
					startActivity(intent);
					WatchTempAlarmActivity.this.finish();
				} else {
					asyncShowToast(R.string.watch_set_fail);
				}
			}
		}

		@Override
		public void popupCommonMsgDialog(final String msg)
				throws RemoteException {
			// Binder callbacks are not guaranteed to run on the main thread, so dialog and UI work
			// is posted with runOnUiThread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showCommonMsgDialog(msg);
				}
			});
		}

		@Override
		public void onRecvChatMessagesLoad(int code, boolean isonline,
				long sessionId, List<ChatMessage> cmsgs)
				throws RemoteException {
			// A chat notification is shown only while this screen is not paused and the load
			// succeeded with at least one message.
			if (!mIsPause && code == 200 && cmsgs != null && cmsgs.size() != 0) {
				showChatNotification(sessionId, cmsgs, true);
			}
		}

		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// message types 1 and 9 are handled as invitations
					switch (msg.type()) {
					case 1:
					case 9:
						handleInvited(msg);
						break;
					default:
						break;
					}
				}
			});
		}
	}
}
