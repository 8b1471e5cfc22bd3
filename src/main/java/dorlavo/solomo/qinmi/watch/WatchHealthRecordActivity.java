/*
 * Shows today's step count for one watch as animated digit boxes, with a distance estimate and an
 * hourly chart. onCreate binds the service, reads the watch uid from the intent, builds four digit
 * boxes and shows a waiting dialog. Once the bridge is up, onBridgeCreated either reuses the step
 * list cached on the application, if its first entry was updated under a minute ago, or asks for
 * today's record. Replies and hourly updates come in through the bridge callback, which switches
 * to the UI thread before calling setStepData or updateStepData. setStepData writes the list back
 * to the application cache, so a later opening within a minute can skip the request.
 */
package dorlavo.solomo.qinmi.watch;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WatchHealthRecordActivity extends CompatActivity {

	private long mWatchUid;
	private LinearLayout mStepCountLayout;
	private TextView mStepTextView;
	private TextView mMileageTextView;
	private ImageView mWalkmanImageView;
	private HealthStepChartView mStepChartView;
	private List<WatchHealthStepModel> mHealthStepList;
	private TextView[] mStepTextViews;
	private int totalSteps = 0;
	
	private int[] mCurrentNum;
	private int count = 0;
	
	@Override
	protected int getLayoutId() {
		return R.layout.watch_health_record;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchBridgeCallbackImpl();
	}

	
	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		mHealthStepList = ((QinmiApplication) getApplication()).getWatchHealthStepModels();
		// Freshness is judged only by the first entry's updateTime: an entry updated 30 000 ms ago
		// is reused, while one updated 60 000 ms ago is fetched again. An empty list always leads
		// to a request.
		if(mHealthStepList.size() > 0 && (System.currentTimeMillis() - mHealthStepList.get(0).getUpdateTime()) < 60 * 1000L) {
			hideWaitingDialog();
			setStepData(mHealthStepList);
		} else {
			// The same date is passed as start and end, so only today is requested; the waiting
			// dialog stays up until the callback hides it.
			performGetWatchHealthRecord(mWatchUid, Helper.getCurDate(), Helper.getCurDate());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		// The uid is 0 when the intent carries no "uid" extra.
		mWatchUid = getIntent().getLongExtra("uid", 0);
		initView();
		showWaitingDialog(true, R.string.msg_loading);
	}
	
	private void initView() {
		mStepTextView = (TextView) findViewById(R.id.watch_health_step);
		mMileageTextView = (TextView) findViewById(R.id.watch_health_mileage);
		mStepCountLayout = (LinearLayout) findViewById(R.id.step_count_layout);
		mStepChartView = (HealthStepChartView) findViewById(R.id.watch_step_chart);
		mWalkmanImageView = (ImageView) findViewById(R.id.walk_man_image);
		// The cast needs the layout's image drawable to be an AnimationDrawable, or it throws
		// ClassCastException.
		AnimationDrawable ad = (AnimationDrawable) mWalkmanImageView.getDrawable();  
		ad.start();
		// Seven slots hold counts up to 9 999 999; only four boxes are created now, and
		// setStepNumView adds the rest when a count first needs them.
		mStepTextViews = new TextView[7];
		for (int i = 0; i < 4; i++) {
			mStepTextViews[i] = addStepNumView();
		}
	}
	
	private TextView addStepNumView() {
		TextView textView = new TextView(this);
		textView.setText("0");
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(36);
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundResource(R.drawable.watch_step_number_bg);
		float density = getResources().getDisplayMetrics().density;
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A 3 dp side margin converted to pixels, e.g. density 2.0 gives 6 px on each side.
		layoutParams.setMargins((int)(3 * density), 0, (int)(3 * density), 0);
		textView.setLayoutParams(layoutParams);
		mStepCountLayout.addView(textView);
		return textView;
	}
	
	private void setStepNumView() {
		// extra digit boxes are added only once
		if (totalSteps > 9999 && mStepTextViews[4] == null) {
			mStepTextViews[4] = addStepNumView();
		}
		if (totalSteps > 99999 && mStepTextViews[5] == null) {
			mStepTextViews[5] = addStepNumView();
		}
		if (totalSteps > 999999 && mStepTextViews[6] == null) {
			mStepTextViews[6] = addStepNumView();
		}
		// Counts below 10000 are padded to four digits, e.g. 57 becomes "0057", so the digit array
		// matches the four fixed boxes; 12345 stays five characters and uses box 4.
		String tadySteps = String.valueOf(totalSteps);
		if (totalSteps < 10000) {
			tadySteps = String.format("%04d",totalSteps);
		}
		count = 0;
		// mCurrentNum[i] is digit i counted from the least significant end, while the boxes run
		// left to right, hence the reversed box index below.
		mCurrentNum = new int[tadySteps.length()];
		for (int i = 0; i < mCurrentNum.length; i++) {
			mCurrentNum[i] = 0;
			mStepTextViews[i].setText(String.valueOf(mCurrentNum[i]));
		}
		final Timer timer = new Timer();
		// counts every digit up from 0 in up to 9 steps of 100 ms
		TimerTask runnable = new TimerTask() {
			@Override
			public void run() {
				// Ticks 0 to 8 each raise every digit still below its target by one, so nine ticks
				// reach any digit 0-9; the tenth tick cancels the timer.
				int count_num = count++;
				if (count_num < 9) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < mCurrentNum.length; i++) {
								// Example with 2507 and four boxes: for i=1, 2507/10 = 250 and 250
								// % 10 = 0, so that digit stays 0; for i=0 the target is 7,
								// reached on the seventh tick and shown in box 4-0-1 = 3, the
								// rightmost.
								if (mCurrentNum[i] < (totalSteps / (int)Math.pow(10, i)) % 10) {
									mCurrentNum[i]++;
									mStepTextViews[mCurrentNum.length -i -1].setText(String.valueOf(mCurrentNum[i]));
								}
							}
						}
					});
				} else {
					timer.cancel();
				}
			}
		};
		// First tick after 100 ms, then every 100 ms, so the count-up ends in about one second.
		timer.schedule(runnable, 100, 100);
	}

	private void setStepData(List<WatchHealthStepModel> record) {
		mHealthStepList = record;
		hideWaitingDialog();
		((QinmiApplication) getApplication()).setWatchHealthStepModels(record);
		for (WatchHealthStepModel model : mHealthStepList) {
			// Only the entry whose date equals today's date string is shown; if none matches, the
			// views keep their old values, though the list has already been cached.
			if(!Helper.getCurDate().equals(model.getDate())) {
				continue;
			}
			
			totalSteps = model.getDayRecord();
			
			mLog.d("setStepData " + model.toString());
			setStepNumView();
			
			DecimalFormat decimalFormat = new DecimalFormat("0.0");
			// Distance uses 0.6 m per step and is shown in km with one decimal: 8000 steps gives
			// 4800 / 1000 = 4.8.
			mMileageTextView.setText(decimalFormat.format(0.6 * totalSteps / 1000)
			);
			mStepChartView.setData(model.getStepRecord());
			break;
		}
	}
	
	private void updateStepData(int hour, int step) {
		mLog.d("updateStepData hour:" + hour + " step:" + step);
		if(mHealthStepList != null && !mHealthStepList.isEmpty()) {
			// The update goes to the first entry of the list; setHourStepRecord recomputes its day
			// total, and setStepData then redraws everything and re-caches the list.
			mHealthStepList.get(0).setHourStepRecord(hour, step);
			setStepData(mHealthStepList);
		}
	}
	
	private final class WatchBridgeCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl {
		@Override
		public void onWatchHealthRecord(final int code,final  List<WatchHealthStepModel> record) throws RemoteException {
			super.onWatchHealthRecord(code, record);
			mLog.d("onWatchHealthRecord:" + code);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only code 200 counts as success; any other code hides the dialog and shows a
					// load-failure toast.
					if (code == 200) {
						setStepData(record);
					} else {
						hideWaitingDialog();
						asyncShowToast(R.string.msg_load_fail);
					}
				}
			});
		}
		
		@Override
		public void onWatchHealthRecordUpdate(final int hour,final  int step) throws RemoteException {
			mLog.d("onWatchHealthRecordUpdate hour:" + hour + " step:" + step);
			super.onWatchHealthRecordUpdate(hour, step);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Updates with zero or negative steps are ignored.
					if(step > 0) {
						updateStepData(hour, step);
					}
				}
			});
		}
	}
}
