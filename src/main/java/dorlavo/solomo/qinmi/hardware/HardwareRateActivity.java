/*
 * Lets the user choose a report interval from six options (5, 10, 20, 30, 60 or 120 minutes) and
 * returns the choice as the "minute" extra with RESULT_OK. The incoming "minute" extra picks the
 * first checked button. currselect holds the view id of the checked button. The change listeners
 * make the six buttons act as one group: unchecking the current button re-checks it, and checking
 * another one unchecks the previous. onTimeSelected then updates the middle labels and moves the
 * clock icon and orange colour from the previous tip label to the new one.
 */
package dorlavo.solomo.qinmi.hardware;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;

public class HardwareRateActivity extends CompatActivity {

	/**
	 * View id of the checked button, not a minute count; convert turns it into minutes.
	 */
	private int currselect;
	private int selectorange;

	@Override
	protected int getLayoutId() {
		return R.layout.hw_rate_select;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		selectorange = getResources().getColor(R.color.hw_time_orange);
		// A missing extra counts as 10 minutes, and any value outside the six options selects the
		// 30-minute button.
		currselect = time2id(getIntent().getIntExtra("minute", 10));
		((CompoundButton) findViewById(currselect)).setChecked(true);
		// Passing currselect as the previous id clears and then styles the same tip, so it ends up
		// highlighted.
		onTimeSelected(currselect);
		CompoundButton c1 = (CompoundButton) findViewById(R.id.hw_time_30m);
		c1.setOnCheckedChangeListener(new ChangeListenerImpl());
		c1 = (CompoundButton) findViewById(R.id.hw_time_5m);
		c1.setOnCheckedChangeListener(new ChangeListenerImpl());
		c1 = (CompoundButton) findViewById(R.id.hw_time_10m);
		c1.setOnCheckedChangeListener(new ChangeListenerImpl());
		c1 = (CompoundButton) findViewById(R.id.hw_time_60m);
		c1.setOnCheckedChangeListener(new ChangeListenerImpl());
		c1 = (CompoundButton) findViewById(R.id.hw_time_20m);
		c1.setOnCheckedChangeListener(new ChangeListenerImpl());
		c1 = (CompoundButton) findViewById(R.id.hw_time_120m);
		c1.setOnCheckedChangeListener(new ChangeListenerImpl());
	}

	private int time2id(int rate) {
		int ret = R.id.hw_time_30m;
		switch (rate) {
		case 5:
			ret = R.id.hw_time_5m;
			break;
		case 10:
			ret = R.id.hw_time_10m;
			break;
		case 20:
			ret = R.id.hw_time_20m;
			break;
		case 30:
			ret = R.id.hw_time_30m;
			break;
		case 60:
			ret = R.id.hw_time_60m;
			break;
		case 120:
			ret = R.id.hw_time_120m;
			break;
		}
		return ret;
	}

	/**
	 * Any id that is not one of the six buttons falls back to 30 minutes.
	 */
	private int convert() {
		int ret = 30;
		switch (currselect) {
		case R.id.hw_time_5m:
			ret = 5;
			break;
		case R.id.hw_time_10m:
			ret = 10;
			break;
		case R.id.hw_time_20m:
			ret = 20;
			break;
		case R.id.hw_time_30m:
			ret = 30;
			break;
		case R.id.hw_time_60m:
			ret = 60;
			break;
		case R.id.hw_time_120m:
			ret = 120;
			break;
		}
		return ret;
	}

	public void onSave(View v) {
		Intent intent = new Intent();
		intent.putExtra("minute", convert());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private Drawable d;

	/**
	 * The clock drawable is loaded once and reused for every selection change.
	 */
	private Drawable getTimeClock() {
		if (d == null) {
			d = getResources().getDrawable(R.drawable.time_clock);
		}
		return d;
	}

	/**
	 * Maps an interval to the day figure shown beside the day label; unlisted values give "2.5",
	 * the same as 10 minutes.
	 */
	private String transf(int minute) {
		String day = "2.5";
		switch (minute) {
		case 5:
			day = "2";
			break;
		case 10:
			day = "2.5";
			break;
		case 20:
			day = "3";
			break;
		case 30:
			day = "3.5";
			break;
		case 60:
			day = "4";
			break;
		case 120:
			day = "4.5";
			break;
		}
		return day;
	}

	/**
	 * Maps a button id to its tip label; unknown ids fall back to the 30-minute tip.
	 */
	private int find(int checkboxid) {
		int resid = R.id.hw_time_tip_30m;
		switch (checkboxid) {
		case R.id.hw_time_5m:
			resid = R.id.hw_time_tip_5m;
			break;
		case R.id.hw_time_10m:
			resid = R.id.hw_time_tip_10m;
			break;
		case R.id.hw_time_20m:
			resid = R.id.hw_time_tip_20m;
			break;
		case R.id.hw_time_30m:
			resid = R.id.hw_time_tip_30m;
			break;
		case R.id.hw_time_60m:
			resid = R.id.hw_time_tip_60m;
			break;
		case R.id.hw_time_120m:
			resid = R.id.hw_time_tip_120m;
			break;
		}
		return resid;
	}

	private String getRegularTime(int minute) {
		// Under an hour, the value is shown in minutes; otherwise it is divided by 60 and shown in
		// hours, so 120 becomes 2 plus the hour label.
		if (minute < 60) {
			return new StringBuilder(String.valueOf(minute))
					.append(getString(R.string.minute)).toString();
		} else {
			return new StringBuilder(String.valueOf(minute / 60)).append(
					getString(R.string.hour)).toString();
		}
	}

	private void onTimeSelected(int preid) {
		int minute = convert();
		TextView tv = (TextView) this.findViewById(R.id.hw_time_mid_tip1);
		tv.setText(getRegularTime(minute));
		tv = (TextView) this.findViewById(R.id.hw_time_mid_tip2);
		tv.setText(new StringBuilder(transf(minute))
				.append(getString(R.string.day)).toString());
		tv = (TextView) this.findViewById(find(preid));
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		// The deselected tip loses its icon and goes back to the grey text colour.
		tv.setTextColor(0x66666666);
		tv = (TextView) this.findViewById(find(currselect));
		tv.setCompoundDrawablesWithIntrinsicBounds(getTimeClock(), null, null,
				null);
		tv.setTextColor(selectorange);
	}

	class ChangeListenerImpl implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Unchecking the current button is undone, so one option always stays selected.
			if (buttonView.getId() == currselect) {
				if (!isChecked) {
					buttonView.setChecked(true);
				}
			} else {
				if (isChecked) {
					int preid = currselect;
					// currselect is updated before the previous button is unchecked. The listener
					// call that unchecking triggers then sees a different id with isChecked false,
					// and does nothing.
					currselect = buttonView.getId();
					((Checkable) (HardwareRateActivity.this
							.findViewById(preid))).setChecked(false);
					onTimeSelected(preid);
				}
			}
		}

	}
}
