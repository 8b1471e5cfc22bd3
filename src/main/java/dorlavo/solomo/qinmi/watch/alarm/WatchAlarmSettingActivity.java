/*
 * Shows the watch's two alarm kinds in a cover-flow carousel and opens the matching settings
 * screen when one is tapped. Once the service bridge is up, it requests both watch parameters and
 * marks each load as pending. GetAlarmCallback posts each result to the UI thread, stores it in
 * the application object and clears the pending flag. A tap during a pending load shows a loading
 * dialog and sets a waiting flag instead, so the load handler later closes the dialog and opens
 * the screen.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.watch.CoverFlow;

import java.util.List;

public class WatchAlarmSettingActivity extends CompatActivity
{

	private long uid;
	private CoverFlow mCoverFlow;
	private TextView mTextView;
	private int[] mAlarmImageIds = new int[] { R.drawable.move_alarm, R.drawable.temp_alarm };
	/**
	 * Parallel to mAlarmImageIds by index, so carousel position N shows image N and label N.
	 */
	private int[] mAlarmTexts = new int[] { R.string.watch_movement_alarm, R.string.watch_temperature_alarm };
	private boolean isGettingSleep = false;
	private boolean isGettingTemp = false;
	/**
	 * Starting bounds, replaced by a successful temperature load or by a result returned under
	 * request code 1.
	 */
	private int lowTemp = 30;
	private int highTemp = 50;
	/**
	 * Set when the user tapped an item whose load was still pending. The load callback then closes
	 * the dialog, opens the screen and clears it.
	 */
	private boolean isMoveWaitting = false;
	private boolean isTempWaitting = false;
	/**
	 * Chooses between the settings screen and the tip screen in startMoveActivity; it is true only
	 * after a load answered with code 200.
	 */
	private boolean isMoveSetted = false;
	private WatchSleepInfo mWatchSleepInfo;
	private WatchSleepInfo mWatchNoonSleepInfo;
	/**
	 * Movement gap read from the load result, or 60 when the load did not return 200.
	 */
	private int gap;

	@Override
	protected int getLayoutId()
	{
		return R.layout.watch_alarm_setting;

	}

	@Override
	protected IBridgeCallback getBridgeCallback()
	{
		return new GetAlarmCallback();
	}

	@Override
	protected void onBridgeCreated()
	{
		super.onBridgeCreated();
		// Both requests go out before the pending flags are set; the load handlers clear the flags
		// on the UI thread, and taps read them there.
		performGetWatchParam(uid, 4);
		performGetWatchParam(uid, 6);
		isGettingSleep = true;
		isGettingTemp = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			// getIntExtra returns the current field value when the extra is absent, so a partial
			// result keeps the old bound.
			lowTemp = data.getIntExtra("watchlowtemp", lowTemp);
			highTemp = data.getIntExtra("watchhightemp", highTemp);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bindService();
		// A missing extra leaves uid at 0, which is then sent in both parameter requests and
		// forwarded to the child screens.
		uid = getIntent().getLongExtra("uid", 0);
		mCoverFlow = (CoverFlow) findViewById(R.id.watch_alarm_coverflow);
		mTextView = (TextView) findViewById(R.id.watch_alarm_text);
		mCoverFlow.setAdapter(new ImageAdapter(this, mAlarmImageIds));
		mCoverFlow.setAnimationDuration(1500);

		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Runs for every carousel selection change, so the label under the carousel always
				// names the centred item.
				mTextView.setText(mAlarmTexts[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the movement alarm and position 1 the temperature alarm; any other
				// position does nothing.
				if (position == 0)
				{
					if (isGettingSleep)
					{
						showWaitingDialog(true, R.string.msg_loading);
						isMoveWaitting = true;
					} else
					{
						startMoveActivity();
					}
				} else if (position == 1)
				{
					if (isGettingTemp)
					{
						showWaitingDialog(true, R.string.msg_loading);
						isTempWaitting = true;
					} else
					{
						startTempActivity();
					}
				}
			}
		});
	}

	private void startMoveActivity()
	{
		Intent intent = new Intent();
		intent.putExtra("uid", uid);
		// Isn't set until the movement load finishes, so this branch is only reliable once
		// isGettingSleep is false; the tap handler waits for that.
		if (isMoveSetted)
		{
			intent.setClass(this, WatchMoveAlarmSettingActivity.class);
		} else
		{
			intent.setClass(this, WatchMoveAlarmTipActivity.class);
		}
		startActivity(intent);
	}

	private void startTempActivity()
	{
		Intent intent = new Intent();
		intent.putExtra("uid", uid);
		intent.setClass(this, WatchTempAlarmActivity.class);
		startActivity(intent);
	}

	public class ImageAdapter extends BaseAdapter
	{

		int mImageIds[];

		public ImageAdapter(Context c, int[] imageIds)
		{
			mContext = c;
			this.mImageIds = imageIds;
		}

		@Override
		public int getCount()
		{
			return mImageIds.length;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the boxed position rather than a data object, so callers only ever get the
			// index back.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a fresh item view on every call and ignores convertView.
			View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.gallery_item, null);

			ImageView i = (ImageView) v.findViewById(R.id.remind_item_image);
			i.setImageResource(mImageIds[position]);
			i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			return v;
		}

		private Context mContext;

		public float getScale(boolean focused, int offset)
		{
			// Halves the scale for each step away from the centre: offset 0 gives 1.0, offset ±1
			// gives 0.5 and offset 2 gives 0.25. The result is always positive.
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}

	}

	private class GetAlarmCallback extends SimpleBridgeCallback
	{

		@Override
		public void popupCommonMsgDialog(final String msg) throws RemoteException
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					showCommonMsgDialog(msg);
				}
			});
		}

		@Override
		public void onRecvChatMessagesLoad(int code, boolean isonline, long uid, List<ChatMessage> list)
				throws RemoteException
		{
			// While the activity is paused, incoming chat messages produce no notification here.
			if (mIsPause)
			{
				return;
			}
			// A notification is shown only for status 200 with a non-empty list.
			if (code == 200 && list != null && list.size() != 0)
			{
				showChatNotification(uid, list, true);
			}
		}

		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					switch (msg.type())
					{

					// Message types 1 and 9 both go to handleInvited; every other type is ignored
					// on this screen.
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

		@Override
		public void onWatchParamSet(int cmd, int code) throws RemoteException
		{
		}

		@Override
		public void onWatchMoveAlarmLoad(final int code, final int movegap, final WatchSleepInfo sleepTime,
				final WatchSleepInfo launchTime) throws RemoteException
		{
			// Handled on the UI thread, where a tap reads and sets the same flags.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onMoveAlarmLoaded(code, movegap, sleepTime, launchTime);
				}
			});
		}

		private void onMoveAlarmLoaded(int code, int movegap, WatchSleepInfo sleepTime, WatchSleepInfo launchTime)
		{
			// The pending flag is cleared whatever the result code, so a failed load still
			// unblocks the tap path.
			mLog.d("onWatchMoveAlarmLoad code:" + code + "  movegap:" + movegap);
			isGettingSleep = false;
			if (code == 200)
			{
				isMoveSetted = true;
				gap = movegap;
				mWatchSleepInfo = sleepTime;
				mWatchNoonSleepInfo = launchTime;
			} else
			{
				isMoveSetted = false;
				// On failure, fixed default periods and a 60 gap are used, and they are still
				// published to the application below so later screens have values.
				mWatchSleepInfo = new WatchSleepInfo(23, 0, 7, 0);
				mWatchNoonSleepInfo = new WatchSleepInfo(13, 0, 14, 0);
				gap = 60;
			}
			((QinmiApplication) getApplication()).setWatchSleepInfo(mWatchSleepInfo);
			((QinmiApplication) getApplication()).setWatchNoonSleepInfo(mWatchNoonSleepInfo);
			((QinmiApplication) getApplication()).setTimeGap(gap);
			// Opens the screen only if the user tapped while this load was pending; otherwise the
			// next tap opens it directly.
			if (isMoveWaitting)
			{
				isMoveWaitting = false;
				hideWaitingDialog();
				startMoveActivity();
			}

		}

		@Override
		public void onWatchTempAlarmLoad(final int code, final int low, final int high) throws RemoteException
		{
			super.onWatchTempAlarmLoad(code, low, high);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onTempAlarmLoaded(code, low, high);
				}
			});
		}

		private void onTempAlarmLoaded(int code, int low, int high)
		{
			isGettingTemp = false;
			mLog.d("onWatchTempAlarmLoad:" + code + " low:" + low + " high:" + high);
			// Unlike the movement path, a failed load leaves the current bounds and the
			// application's stored values unchanged.
			if (code == 200)
			{
				lowTemp = low;
				highTemp = high;
				((QinmiApplication) getApplication()).setLowTemp(lowTemp);
				((QinmiApplication) getApplication()).setHighTemp(highTemp);
			}
			if (isTempWaitting)
			{
				isTempWaitting = false;
				hideWaitingDialog();
				startTempActivity();
			}
		}
	}

}
