/*
 * A dialog with six interval checkboxes, for 5, 10, 20, 30, 60 and 120 minutes, that behave as a
 * single choice. mCurSelectID holds the view id of the checked box and mWatchMinute holds its
 * minute. onTimeSelected keeps the two in step, refreshes the two tip texts and highlights the
 * matching tip label. The OK button dismisses the dialog and calls the listener, which reads the
 * result through GetCheckMinute. Any minute or id outside the six falls back to 30.
 */
package dorlavo.solomo.qinmi.watch;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;

public class WatchRateSelectDialog extends Dialog {

	Context mContext;

	private CheckBox mCbxWatch5m;

	private CheckBox mCbxWatch10m;

	private CheckBox mCbxWatch20m;

	private CheckBox mCbxWatch30m;

	private CheckBox mCbxWatch60m;

	private CheckBox mCbxWatch120m;

	/**
	 * View id of the one checked box. It must be set before any box is checked programmatically.
	 */
	private int mCurSelectID;

	public int mWatchMinute;

	private Button mBtnWatchOk;

	private DialogListener listener;

	private TextView mTxtWatchMidTip1;

	private TextView mTxtWatchMidTip2;

	public interface DialogListener {
		public void getDialogData();
	}

	public WatchRateSelectDialog(Context context, int minute,
			DialogListener listener, int theme) {
		super(context, theme);
		mContext = context;
		this.listener = listener;
		mWatchMinute = minute;
	}

	/**
	 * Leaves mWatchMinute at 0, which onCreate maps to 30.
	 */
	public WatchRateSelectDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	private void InitCheck() {
		switch (mWatchMinute) {
		case 5:
			mCbxWatch5m.setChecked(true);
			break;
		case 10:
			mCbxWatch10m.setChecked(true);
			break;
		case 20:
			mCbxWatch20m.setChecked(true);
			break;
		case 30:
			mCbxWatch30m.setChecked(true);
			break;
		case 60:
			mCbxWatch60m.setChecked(true);
			break;
		case 120:
			mCbxWatch120m.setChecked(true);
			break;
		default:
			// An unknown minute such as 0 is corrected to 30, matching MinuteToID's default.
			mCbxWatch30m.setChecked(true);
			mWatchMinute = 30;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.watch_rate_auto);

		mCbxWatch5m = (CheckBox) this.findViewById(R.id.hw_time_5m);
		mCbxWatch10m = (CheckBox) this.findViewById(R.id.hw_time_10m);
		mCbxWatch20m = (CheckBox) this.findViewById(R.id.hw_time_20m);
		mCbxWatch30m = (CheckBox) this.findViewById(R.id.hw_time_30m);
		mCbxWatch60m = (CheckBox) this.findViewById(R.id.hw_time_60m);
		mCbxWatch120m = (CheckBox) this.findViewById(R.id.hw_time_120m);
		mBtnWatchOk = (Button) this.findViewById(R.id.watch_ok);
		mCbxWatch5m.setOnCheckedChangeListener(new ChangeListenerImpl());
		mCbxWatch10m.setOnCheckedChangeListener(new ChangeListenerImpl());
		mCbxWatch20m.setOnCheckedChangeListener(new ChangeListenerImpl());
		mCbxWatch30m.setOnCheckedChangeListener(new ChangeListenerImpl());
		mCbxWatch60m.setOnCheckedChangeListener(new ChangeListenerImpl());
		mCbxWatch120m.setOnCheckedChangeListener(new ChangeListenerImpl());
		mTxtWatchMidTip1 = (TextView) this.findViewById(R.id.hw_time_mid_tip1);
		mTxtWatchMidTip2 = (TextView) this.findViewById(R.id.hw_time_mid_tip2);
		// mCurSelectID is set before InitCheck so that the programmatic setChecked reaches the
		// listener as the current box and is ignored. Otherwise the listener would treat it as a
		// switch away from an unset id.
		mCurSelectID = MinuteToID(mWatchMinute);
		InitCheck();
		onTimeSelected(mCurSelectID);
		mBtnWatchOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				listener.getDialogData();

			}
		});
	}

	private void onTimeSelected(int curId) {
		// Recomputes the minute from the id. For hw_time_60m this gives 60, so the tips read "1"
		// plus the hour string and "4" plus the day string.
		mWatchMinute = ConvertToMinute(curId);
		mTxtWatchMidTip1.setText(GetRegularTime(mWatchMinute));
		mTxtWatchMidTip2.setText(Transf(mWatchMinute)
				+ mContext.getString(R.string.day));
		TimeTipsColorChange(curId);
	}

	private void TimeTipsColorChange(int checkboxid) {
		int colorGray = mContext.getResources().getColor(R.color.gray);
		int colorOrange = mContext.getResources().getColor(
				R.color.hw_time_orange);
		((TextView) findViewById(R.id.hw_time_tip_5m)).setTextColor(colorGray);
		((TextView) findViewById(R.id.hw_time_tip_10m)).setTextColor(colorGray);
		((TextView) findViewById(R.id.hw_time_tip_20m)).setTextColor(colorGray);
		((TextView) findViewById(R.id.hw_time_tip_30m)).setTextColor(colorGray);
		((TextView) findViewById(R.id.hw_time_tip_60m)).setTextColor(colorGray);
		((TextView) findViewById(R.id.hw_time_tip_120m)).setTextColor(colorGray);
		int watchTipId = FindTips(checkboxid);
		TextView tv = (TextView) findViewById(watchTipId);
		tv.setTextColor(colorOrange);
	}

	private int FindTips(int checkboxid) {
		// Unknown ids highlight the 30-minute tip, the same default used by MinuteToID and
		// ConvertToMinute.
		int watchTipId = R.id.hw_time_tip_30m;
		switch (checkboxid) {
		case R.id.hw_time_5m:
			watchTipId = R.id.hw_time_tip_5m;
			break;
		case R.id.hw_time_10m:
			watchTipId = R.id.hw_time_tip_10m;
			break;
		case R.id.hw_time_20m:
			watchTipId = R.id.hw_time_tip_20m;
			break;
		case R.id.hw_time_30m:
			break;
		case R.id.hw_time_60m:
			watchTipId = R.id.hw_time_tip_60m;
			break;
		case R.id.hw_time_120m:
			watchTipId = R.id.hw_time_tip_120m;
			break;
		}
		return watchTipId;
	}

	private String Transf(int minute) {
		// Maps each of the six minutes to a fixed text, with "2.5" for any other value. For
		// example, 120 gives "4.5".
		String ret = "2.5";
		switch (minute) {
		case 5:
			ret = "2";
			break;
		case 10:
			ret = "2.5";
			break;
		case 20:
			ret = "3";
			break;
		case 30:
			ret = "3.5";
			break;
		case 60:
			ret = "4";
			break;
		case 120:
			ret = "4.5";
			break;
		}
		return ret;
	}

	private int MinuteToID(int minute) {
		int ret = R.id.hw_time_30m;
		switch (minute) {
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

	private int ConvertToMinute(int id) {
		int ret = 30;
		switch (id) {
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

	private String GetRegularTime(int minute) {
		// Uses integer division for hours, so 120 gives 2. Only 60 and 120 reach that branch,
		// because the minute always comes from ConvertToMinute.
		if (minute < 60)
			return minute + mContext.getString(R.string.minute);
		return minute / 60 + mContext.getString(R.string.hour);
	}

	public int GetCheckMinute() {
		return mWatchMinute;
	}

	// Keeps exactly one checkbox checked, acting like a radio group.
	class ChangeListenerImpl implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// If the current box is unchecked, it is checked again. That re-check calls back with
			// isChecked true, lands here again and does nothing.
			if (buttonView.getId() == mCurSelectID) {
				if (!isChecked) {
					buttonView.setChecked(true);
				}
			} else {
				if (isChecked) {
					int preid = mCurSelectID;
					// The id is updated before the previous box is unchecked. The callback for
					// that uncheck then reaches the else branch with isChecked false and is
					// ignored, which prevents recursion.
					mCurSelectID = buttonView.getId();
					((Checkable) findViewById(preid)).setChecked(false);
					onTimeSelected(mCurSelectID);
				}
			}
		}
	}

}
