/*
 * Edits a watch's noon-break window as a start time on two wheel pickers plus a duration picked
 * from a spinner, and computes the end time from them. onCreate seeds the pickers from the
 * noon-break info held by the application object, or from a 13:00–14:00 default. The button either
 * sends night sleep, noon break and interval together through performSetWatchMoveAlarm, when
 * opened with "watchhasset" true, or stores the noon info in the application and continues to the
 * interval screen. WatchAlarmCallback receives the send result and, on success, stores the info
 * and returns to WatchMoveAlarmSettingActivity.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.view.widget.TosGallery;
import dorlavo.solomo.qinmi.view.widget.WheelView;
import dorlavo.solomo.qinmi.watch.WatchTimeSetAdapter;

import java.util.List;

public class WatchMoveAlarmNoonBreakActivity extends CompatActivity implements
		RadioGroup.OnCheckedChangeListener, TosGallery.OnEndFlingListener {

	private WheelView mStartHourView;
	private WheelView mStartMinView;
	private long mWatchId;
	private WatchSleepInfo mWatchSleepInfo;
	private WatchSleepInfo mWatchNoonSleepInfo;
	private Spinner mSpinner;
	/**
	 * Minutes offered by the spinner, indexed by spinner position, so the order must match
	 * noon_break_array.
	 */
	private int[] mDuration = { 30, 60, 90, 120 };
	private int mSleepDuration;
	private RadioGroup mRadioGroup;
	private Button mButton;
	/**
	 * True while the "noon break" radio option is chosen; false makes the button send an all-zero
	 * window.
	 */
	private boolean isSleep = true;
	/**
	 * Reminder interval from the application, passed unchanged into the send call.
	 */
	private int gap;
	/**
	 * Set from the "watchhasset" extra; decides between sending now and continuing the setup flow.
	 */
	private boolean hasSet = false;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_move_alarm_noon_time;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchAlarmCallback();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mWatchId = getIntent().getLongExtra("uid", 0);

		mWatchSleepInfo = ((QinmiApplication) getApplication())
				.getWatchSleepInfo();
		mWatchNoonSleepInfo = ((QinmiApplication) getApplication())
				.getWatchNoonSleepInfo();
		hasSet = getIntent().getBooleanExtra("watchhasset", false);
		gap = ((QinmiApplication) getApplication()).getTimeGap();

		mStartHourView = (WheelView) findViewById(R.id.hour_picker);
		mStartMinView = (WheelView) findViewById(R.id.minute_picker);
		mStartHourView.setAdapter(new WatchTimeSetAdapter(this, 24));
		mStartMinView.setAdapter(new WatchTimeSetAdapter(this, 60));
		mStartHourView.setOnEndFlingListener(this);
		mStartMinView.setOnEndFlingListener(this);

		if (mWatchNoonSleepInfo != null) {
			mStartHourView.setSelection(mWatchNoonSleepInfo.mStartHour);
			mStartMinView.setSelection(mWatchNoonSleepInfo.mStartMin);
			// Derives the spinner's duration from the stored window, e.g. 13:00–14:30 gives 90.
			mSleepDuration = calculateDuration();
		} else {
			mWatchNoonSleepInfo = new WatchSleepInfo(13, 0, 14, 0);
			mStartHourView.setSelection(13);
			mStartMinView.setSelection(0);
			mSleepDuration = mDuration[0];
		}

		mRadioGroup = (RadioGroup) findViewById(R.id.alarm_group);
		mRadioGroup.setOnCheckedChangeListener(this);
		mSpinner = (Spinner) findViewById(R.id.watch_noon_break_spinner);
		mSpinner.setAdapter(new MySpinnerAdapter());
		setDuraion(mSleepDuration);

		mButton = (Button) findViewById(R.id.move_alarm_noon_set);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Wheel positions equal hour and minute values because the adapters hold 24 and 60
				// items starting at zero.
				if (isSleep) {
					mWatchNoonSleepInfo.mStartHour = mStartHourView
							.getSelectedItemPosition();
					mWatchNoonSleepInfo.mStartMin = mStartMinView
							.getSelectedItemPosition();
					mSleepDuration = mDuration[mSpinner
							.getSelectedItemPosition()];
					// Worked example: start 13:45, duration 90 gives min 30, hour 1; 45+30=75 so
					// the end is 15:15.
					int min = mSleepDuration % 60;
					int hour = mSleepDuration / 60;
					// end time = start time + duration, carrying minutes over into the hour
					if ((mWatchNoonSleepInfo.mStartMin + min) >= 60) {
						mWatchNoonSleepInfo.mEndMin = mWatchNoonSleepInfo.mStartMin
								+ min - 60;
						mWatchNoonSleepInfo.mEndHour = mWatchNoonSleepInfo.mStartHour
								+ hour + 1;
					} else {
						mWatchNoonSleepInfo.mEndMin = mWatchNoonSleepInfo.mStartMin
								+ min;
						mWatchNoonSleepInfo.mEndHour = mWatchNoonSleepInfo.mStartHour
								+ hour;
					}
					// A window that would pass midnight is refused, e.g. 22:30 plus 120 minutes
					// gives end hour 24, so a toast is shown and nothing is sent or stored.
					if (mWatchNoonSleepInfo.mEndHour > 23) {
						Toast.makeText(WatchMoveAlarmNoonBreakActivity.this,
								"时间设置无效，请重新设置", Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					mWatchNoonSleepInfo = new WatchSleepInfo(0, 0, 0, 0);
				}
				// The send path includes the night sleep info read in onCreate;
				// mWatchNoonSleepInfo is stored in the application only after the watch reports
				// success.
				if (hasSet) {
					getString(
							R.string.watch_move_alarm_time_formatter,
							mWatchSleepInfo.mStartHour,
							mWatchSleepInfo.mStartMin,
							mWatchSleepInfo.mEndHour, mWatchSleepInfo.mEndMin,
							mWatchNoonSleepInfo.mStartHour,
							mWatchNoonSleepInfo.mStartMin,
							mWatchNoonSleepInfo.mEndHour,
							mWatchNoonSleepInfo.mEndMin);
					showWaitingDialog(true, R.string.msg_sending);
					performSetWatchMoveAlarm(mWatchId, mWatchSleepInfo,
							mWatchNoonSleepInfo, gap);
				} else {
					Intent intent = new Intent();
					((QinmiApplication) getApplication())
							.setWatchNoonSleepInfo(mWatchNoonSleepInfo);
					intent.setClass(WatchMoveAlarmNoonBreakActivity.this,
							WatchMoveAlarmTimeInternalActivity.class);
					intent.putExtra("uid", mWatchId);
					startActivity(intent);
				}

			}
		});

	}

	/**
	 * Maps a duration in minutes to its spinner index; any value not in mDuration, such as a
	 * derived 45, falls back to index 0 (30 minutes).
	 */
	private void setDuraion(int duration) {
		switch (duration) {
		case 30:
			mSpinner.setSelection(0);
			break;
		case 60:
			mSpinner.setSelection(1);
			break;
		case 90:
			mSpinner.setSelection(2);
			break;
		case 120:
			mSpinner.setSelection(3);
			break;
		default:
			mSpinner.setSelection(0);
			break;
		}
	}

	@Override
	public void onEndFling(TosGallery v) {
		// Keeps the shared window's start in step with the wheel once scrolling stops; the button
		// re-reads both wheels anyway.
		int pos = v.getSelectedItemPosition();

		if (v == mStartHourView) {
			mWatchNoonSleepInfo.mStartHour = pos;
		} else if (v == mStartMinView) {
			mWatchNoonSleepInfo.mStartMin = pos;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than the two options leave isSleep unchanged.
		if (checkedId == R.id.move_alarm_noon_break) {
			isSleep = true;
		} else if (checkedId == R.id.move_alarm_never_noon_break) {
			isSleep = false;
		}
	}

	/**
	 * Difference of end and start in minutes, taken as hours times 60 plus the minute difference.
	 */
	private int calculateDuration() {
		int duration = mWatchNoonSleepInfo.mEndMin
				- mWatchNoonSleepInfo.mStartMin;
		int hour = mWatchNoonSleepInfo.mEndHour - mWatchNoonSleepInfo.mStartHour;
		return hour * 60 + duration;
	}

	private class WatchAlarmCallback extends SimpleBridgeCallback {

		@Override
		public void onWatchParamSet(int cmd, int code) throws RemoteException {
			// 执行watchinfo的set
			if (cmd == Donsonim.Cmd.CMD_SetWatchMoveAlarm.getNumber()) {
				hideWaitingDialog();
				// Code 200 means success: the application copy is updated, then CLEAR_TOP returns
				// to an existing settings screen, which re-reads the application state in
				// onResume.
				if (code == 200) {
					asyncShowToast(R.string.watch_set_success);
					((QinmiApplication) getApplication())
							.setWatchNoonSleepInfo(mWatchNoonSleepInfo);
					Intent intent = new Intent(
							WatchMoveAlarmNoonBreakActivity.this,
							WatchMoveAlarmSettingActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("uid", mWatchId);
					startActivity(intent);
					finish();
				} else {
					asyncShowToast(R.string.watch_set_fail);
				}
			}

		}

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
		public void onRecvChatMessagesLoad(int code, boolean isonline,
				long guestId, List<ChatMessage> list) throws RemoteException {
			// Chat loads are dropped while paused, on a non-200 code and on an empty or null list.
			if (mIsPause)
				return;
			if (code != 200 || list == null || list.size() == 0)
				return;

			showChatNotification(guestId, list, true);

		}

		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Types 1 and 9 go to handleInvited on the UI thread; every other type is
					// ignored.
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

	private class MySpinnerAdapter extends BaseAdapter {

		private String[] mItems;

		public MySpinnerAdapter() {
			// Labels come from a resource array whose positions are read back as indexes into
			// mDuration.
			mItems = getResources().getStringArray(R.array.noon_break_array);
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.custom_spinner_item, null);
			}
			TextView mTextView = ((TextView) view.findViewById(R.id.spinner_text));
			mTextView.setText(mItems[position]);
			// The row at the spinner's current selection is drawn in the highlight colour.
			if (position == mSpinner.getSelectedItemPosition()) {
				mTextView.setTextColor(getResources().getColor(
						R.color.spinner_select_color));
			} else {
				mTextView.setTextColor(getResources().getColor(
						R.color.xiaomi_child_text));
			}

			return view;
		}

	}

}
