/*
 * Lets the user pick the move-alarm interval on a five-step seek bar with a floating label, then
 * sends it to the watch together with the night and noon windows loaded from QinmiApplication.
 * onCreate reads the uid, the windows and the gap, builds the bar, places the current gap on it
 * and wires the send button. The bar's listener keeps gap in step with the slider. The reply
 * arrives in WatchAlarmCallback.onWatchParamSet, which on code 200 saves the gap in the
 * application and returns to WatchMoveAlarmSettingActivity.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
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

public class WatchMoveAlarmTimeInternalActivity extends CompatActivity
{
	private LinearLayout mSeekContainer;
	private LinearLayout mTopLayout;
	private WatchSleepInfo mWatchSleepInfo;
	private WatchSleepInfo mWatchNoonSleepInfo;
	private int gap;
	private long mWatchId;
	private Button mButton;
	private TextView mTimeTextView;
	private boolean hasSet;
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.watch_move_alarm_time_internal;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() 
	{
		return new WatchAlarmCallback();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		bindService();
		Intent it = getIntent();
		mWatchId = it.getLongExtra("uid", 0);
		mWatchSleepInfo = ((QinmiApplication)getApplication()).getWatchSleepInfo();
		mWatchNoonSleepInfo = ((QinmiApplication)getApplication()).getWatchNoonSleepInfo() ;
		gap = ((QinmiApplication) getApplication()).getTimeGap();
		hasSet = getIntent().getBooleanExtra("watchhasset", false);
		
		setContentView(R.layout.watch_move_alarm_time_internal);
		mTopLayout = (LinearLayout)findViewById(R.id.time_top_layout); 
		mSeekContainer = (LinearLayout) findViewById(R.id.seekbar_container);
		mTimeTextView = (TextView)findViewById(R.id.time_top_text);
		// The bar spans positions 0 to 4, which the listener below maps to 30, 45, 60, 90 and 120
		// minutes.
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(0, 4, this, true);
		seekBar.setNotifyWhileDragging(true);
		seekBar.setRange(true);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() 
		{

			// Up to position 2, each step adds 15 minutes from 30; above it, each step adds 30
			// from 60. Position 1 gives 1*15+30 = 45, and position 4 gives (4-2)*30+60 = 120.
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				//每次滑动一个单位，相应动态更改内部提示string中的timegap
				gap = maxValue>2 ? (maxValue-2)*30 + 60 : maxValue*15 +30 ;
				mLog.d("gap value change:" + gap);
				// gap changes on every notification, but the label is shown and moved only while
				// the bar is pressed.
				if (bar.isPressed()) 
				{
					 mTopLayout.setVisibility(View.VISIBLE);
					// Whole hours are shown in hours, so 120 gives "2小时", while 45 or 90 stay in
					// minutes.
					if (gap > 0 && gap % 60 == 0) 
					{
						mTimeTextView.setText( gap / 60 + "小时");
					} else 
					{
						mTimeTextView.setText( gap + "分钟");
					}
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					
					// 将提示文字居中对齐到游标位置，并限制在进度条范围内
					int loc = (int) (bar.getWithinWidth() * ((float)maxValue/4) + bar.getPadding() + bar.getInPadding() - mTimeTextView.getWidth() /2);
					// For example, a within width of 400 at position 2, with paddings totalling 30
					// and a 60-wide label, gives loc = 200+30-30 = 200.
					if( (loc + mTimeTextView.getWidth() ) > bar.getWidth() )
					{
						loc = bar.getWidth() - mTimeTextView.getWidth();
					} else if (loc < 0)
					{
						loc = 0;
					}
					lp.setMargins(loc, 0, 0, 0);
					
					mTopLayout.setLayoutParams(lp);
				}
			}
		});

		mSeekContainer.addView(seekBar); // 动态将RangeSeekBar加入到布局中
		// A stored gap of 90 gives (90-60)/30+2 = 3, and 45 gives (45-30)/15 = 1; these are the
		// inverses of the listener's mapping.
		seekBar.setSelectedMaxValue(gap>60?(gap-60)/30+2:(gap-30)/15);      // 将当前时间间隔换算为游标位置
		
		mButton = (Button)findViewById(R.id.move_alarm_button);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getString(R.string.watch_move_alarm_time_formatter
						, mWatchSleepInfo.mStartHour, mWatchSleepInfo.mStartMin
						, mWatchSleepInfo.mEndHour, mWatchSleepInfo.mEndMin
						, mWatchNoonSleepInfo.mStartHour,mWatchNoonSleepInfo.mStartMin
						, mWatchNoonSleepInfo.mEndHour, mWatchNoonSleepInfo.mEndMin);
				
				// Hidden again in onWatchParamSet when the move-alarm reply arrives.
				showWaitingDialog(true, R.string.msg_sending);
				// Sends the gap as last set by the slider, or the application's value if the bar
				// was never moved.
				performSetWatchMoveAlarm(mWatchId, mWatchSleepInfo, mWatchNoonSleepInfo, gap);
			}
		});
	}
	
	private class WatchAlarmCallback extends SimpleBridgeCallback
	{
	    
		@Override
	    public void onWatchParamSet(int cmd, int code) throws RemoteException 
	    {
	        super.onWatchParamSet(cmd, code);
	        mLog.d("onWatchParamSet " + cmd + " code:" + code);
	        // Replies to other commands are only logged.
	        if(cmd == Donsonim.Cmd.CMD_SetWatchMoveAlarm.getNumber())
	        {
                hideWaitingDialog();
		        if (code == 200)
		        {
		            asyncShowToast(R.string.watch_set_success);
		            ((QinmiApplication)getApplication()).setTimeGap(gap);
		            Intent intent = new Intent(WatchMoveAlarmTimeInternalActivity.this, WatchMoveAlarmSettingActivity.class);
		            // Returns to the existing settings screen, clearing the screens stacked above
		            // it.
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.putExtra("uid", mWatchId);
		            startActivity(intent);
		            finish();
		        }else {
		            asyncShowToast(R.string.watch_set_fail);
		        }
	        }
	    }
		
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
        public void onRecvChatMessagesLoad(int code, boolean isonline, long uid,
        		List<ChatMessage> list) throws RemoteException 
        {
        	// A chat notification appears only when not paused and the load returned code 200 with
        	// at least one message.
        	if(!mIsPause && code == 200 && list != null && list.size() != 0)
        	{
        		showChatNotification(uid, list, true);
        	}
        }
        
        @Override
        public void onMsgNeedHandle(final Imsg msg) throws RemoteException 
        {
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only types 1 and 9 reach handleInvited; others are ignored.
					switch (msg.type()) 
			    	  {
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
