/*
 * Shows the watch's move-alarm summary, namely night sleep window, noon break and reminder
 * interval, all read from the application object, and opens an editor for each. Values are
 * reloaded in onResume, so changes saved by the editor activities appear when the user comes back.
 * Each click starts the matching activity with the watch "uid" and "watchhasset" set to true,
 * which tells those editors to send the settings to the watch directly. If no night sleep info is
 * held, the screen closes itself.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.main.CompatActivity;

/**
 * 运动闹钟总体设置界面
 */
public class WatchMoveAlarmSettingActivity extends CompatActivity implements
		android.view.View.OnClickListener {
	/**
	 * Watch id from the launching intent, forwarded to every editor.
	 */
	private long uid;
	private WatchSleepInfo mWatchSleepInfo;
	private WatchSleepInfo mWatchNoonSleepInfo;
	private TextView mSleepTime;
	private TextView mNoonTime;
	private TextView mInternalTime;
	private RelativeLayout mSleepLayout;
	private RelativeLayout mNoonLayout;
	private RelativeLayout mInternaLayout;
	/**
	 * Reminder interval in minutes as shown by the display code below.
	 */
	private int gap;
	private ImageView mTipView;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_move_alarm_setting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uid = getIntent().getLongExtra("uid", 0);
		mSleepTime = (TextView) findViewById(R.id.alarm_sleep_time);
		mNoonTime = (TextView) findViewById(R.id.alarm_noon_time);
		mInternalTime = (TextView) findViewById(R.id.alarm_internal_time);

		mSleepLayout = (RelativeLayout) findViewById(R.id.alarm_sleep_layout);
		mNoonLayout = (RelativeLayout) findViewById(R.id.alarm_noon_layout);
		mInternaLayout = (RelativeLayout) findViewById(R.id.alarm_internal_layout);

		mSleepLayout.setOnClickListener(this);
		mNoonLayout.setOnClickListener(this);
		mInternaLayout.setOnClickListener(this);
		
		mTipView = (ImageView) findViewById(R.id.move_alarm_tip_icon);
		mTipView.setOnClickListener(this);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Read here rather than in onCreate so results saved by child screens are shown on return.
		mWatchSleepInfo = ((QinmiApplication) getApplication())
				.getWatchSleepInfo();
		mWatchNoonSleepInfo = ((QinmiApplication) getApplication())
				.getWatchNoonSleepInfo();
		// Without night sleep info there is nothing to summarise, so the activity finishes before
		// any text is set.
		if (mWatchSleepInfo == null) {
			finish();
			return;
		}

		gap = ((QinmiApplication) getApplication()).getTimeGap();
		mSleepTime.setText(getString(R.string.watch_sleep_time_formatter,
				mWatchSleepInfo.mStartHour, mWatchSleepInfo.mStartMin,
				mWatchSleepInfo.mEndHour, mWatchSleepInfo.mEndMin));
		// equal start and end means no noon break is set
		if (mWatchNoonSleepInfo.mEndHour == mWatchNoonSleepInfo.mStartHour
				&& mWatchNoonSleepInfo.mEndMin == mWatchNoonSleepInfo.mStartMin) {
			mNoonTime.setText(R.string.add_noon_time);
		} else {
			mNoonTime
					.setText(getString(R.string.watch_sleep_time_formatter,
							mWatchNoonSleepInfo.mStartHour,
							mWatchNoonSleepInfo.mStartMin,
							mWatchNoonSleepInfo.mEndHour,
							mWatchNoonSleepInfo.mEndMin));
		}

		// Whole hours are shown in hours, e.g. gap 120 shows "2" with the hour label; gap 45 shows
		// "45" with the minute label.
		if (gap % 60 == 0) {
			mInternalTime.setText(getString(R.string.move_alarm_internal,
					(gap / 60) + getString(R.string.hour)));
		} else {
			mInternalTime.setText(getString(R.string.move_alarm_internal, gap
					+ getString(R.string.minute)));
		}
		mLog.v("Gap**" + gap + "** mWatchNoonSleepInfo **"
				+ mWatchNoonSleepInfo.mStartHour);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra("uid", uid);
		// Marks the settings as already configured so editors send immediately instead of stepping
		// through the setup sequence.
		intent.putExtra("watchhasset", true);
		switch (v.getId()) {
		case R.id.alarm_sleep_layout:
			intent.setClass(WatchMoveAlarmSettingActivity.this,
					WatchMoveAlarmSleepActivity.class);
			break;
		case R.id.alarm_noon_layout:
			intent.setClass(WatchMoveAlarmSettingActivity.this,
					WatchMoveAlarmNoonBreakActivity.class);
			break;
		case R.id.alarm_internal_layout:
			intent.setClass(WatchMoveAlarmSettingActivity.this,
					WatchMoveAlarmTimeInternalActivity.class);
			break;
		// The tip icon opens an explanation screen and also receives the uid and flag extras.
		case R.id.move_alarm_tip_icon:
			intent.setClass(WatchMoveAlarmSettingActivity.this,
					WatchMoveAlarmTipActivity.class);
			break;
		}
		startActivity(intent);

	}

}
