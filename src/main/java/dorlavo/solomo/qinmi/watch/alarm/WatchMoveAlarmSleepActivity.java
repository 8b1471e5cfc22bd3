/*
 * Lets the user choose a night sleep window on four wheel pickers, then either sends the full
 * move-alarm setting to the watch or hands the window on to the noon-break screen. onCreate reads
 * the watch uid and the "watchhasset" flag from the intent, and loads the night window, noon
 * window and time gap from QinmiApplication. onEndFling writes each wheel's stopped position into
 * mWatchSleepInfo. The button then either starts a send, whose outcome arrives in
 * WatchAlarmCallback.onWatchParamSet, or stores the window in the application and opens
 * WatchMoveAlarmNoonBreakActivity.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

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

public class WatchMoveAlarmSleepActivity extends CompatActivity implements TosGallery.OnEndFlingListener
{
    private WheelView mStartHourView;
    private WheelView mStartMinView;
    
    private WheelView mEndHourView;
    private WheelView mEndMinView;
    
    private WatchSleepInfo mWatchSleepInfo;
    private WatchSleepInfo mWatchNoonSleepInfo;
    private long mWatchId;
    private Button mButton;
    /**
     * Move-alarm interval read from the application; this screen has no control for it and only
     * forwards it with the send.
     */
    private int gap;
    //标识是否从设置页进入
    private boolean hasSet = false;
    
	@Override
	protected int getLayoutId() 
	{
		return R.layout.watch_move_alarm_sleep_setting;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() 
	{
		return new WatchAlarmCallback();
	}
	
	
	@Override
	protected void onBridgeCreated() 
	{
		super.onBridgeCreated();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bindService();
		
		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing; the same id goes to the send and to the next
		// screens.
		mWatchId = intent.getLongExtra("uid", 0);
		mWatchSleepInfo = ((QinmiApplication)getApplication()).getWatchSleepInfo();
		mWatchNoonSleepInfo = ((QinmiApplication)getApplication()).getWatchNoonSleepInfo() ;
		gap = ((QinmiApplication)getApplication()).getTimeGap();
		hasSet = intent.getBooleanExtra("watchhasset", false);
		
	    mStartHourView = (WheelView)findViewById(R.id.hour_picker);
	    mStartMinView = (WheelView)findViewById(R.id.minute_picker);
	    mEndHourView = (WheelView)findViewById(R.id.hour_picker2);
	    mEndMinView = (WheelView)findViewById(R.id.minute_picker2);
	    // The adapters hold 24 and 60 items, so a wheel position is used directly as the hour or
	    // minute value.
	    mStartHourView.setAdapter(new WatchTimeSetAdapter(this, 24));
	    mStartMinView.setAdapter(new WatchTimeSetAdapter(this, 60));
	    mEndHourView.setAdapter(new WatchTimeSetAdapter(this, 24));
	    mEndMinView.setAdapter(new WatchTimeSetAdapter(this, 60));
	    
	    mStartHourView.setOnEndFlingListener(this);
	    mStartMinView.setOnEndFlingListener(this);
	    mEndHourView.setOnEndFlingListener(this);
	    mEndMinView.setOnEndFlingListener(this);
	    
	    // With no saved night window, a 00:00 to 00:00 one is created so onEndFling always has an
	    // object to write into.
	    if (mWatchSleepInfo != null)
	    {
	        mStartHourView.setSelection(mWatchSleepInfo.mStartHour);
	        mStartMinView.setSelection(mWatchSleepInfo.mStartMin);
	        mEndHourView.setSelection(mWatchSleepInfo.mEndHour);
	        mEndMinView.setSelection(mWatchSleepInfo.mEndMin);
	    } else {
	    	mWatchSleepInfo = new WatchSleepInfo(0, 0, 0, 0);
	    	mStartHourView.setSelection(0);
	        mStartMinView.setSelection(0);
	        mEndHourView.setSelection(0);
	        mEndMinView.setSelection(0);
	    }
	    
	    mButton = (Button)findViewById(R.id.move_alarm_sleep_set);
	    mButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// When entered from settings, the night and noon windows and the gap go to the
				// watch in one command; otherwise the first-time flow moves on to the noon-break
				// screen without sending anything.
				if(hasSet)
				{
					getString(R.string.watch_move_alarm_time_formatter
							, mWatchSleepInfo.mStartHour, mWatchSleepInfo.mStartMin
							, mWatchSleepInfo.mEndHour, mWatchSleepInfo.mEndMin
							, mWatchNoonSleepInfo.mStartHour,mWatchNoonSleepInfo.mStartMin
							, mWatchNoonSleepInfo.mEndHour, mWatchNoonSleepInfo.mEndMin);
					
					// Hidden again in WatchAlarmCallback.onWatchParamSet once the reply for this
					// command arrives.
					showWaitingDialog(true, R.string.msg_sending);
					performSetWatchMoveAlarm(mWatchId, mWatchSleepInfo, mWatchNoonSleepInfo, gap);
				}else{
					Intent intent = new Intent();
					((QinmiApplication)getApplication()).setWatchSleepInfo(mWatchSleepInfo);
					intent.setClass(WatchMoveAlarmSleepActivity.this, WatchMoveAlarmNoonBreakActivity.class);
					intent.putExtra("uid", mWatchId);
					startActivity(intent);
				}
			}
		});
	}
    
    /**
     * Receives bridge events; its UI work is routed through runOnUiThread or asyncShowToast.
     */
    private class WatchAlarmCallback extends SimpleBridgeCallback
    {
        @Override
        public void onWatchParamSet(int cmd, int code) throws RemoteException 
        {
            // Replies to any other command are ignored and leave the waiting dialog showing.
            if(cmd == Donsonim.Cmd.CMD_SetWatchMoveAlarm.getNumber())
            {
	            mLog.d("onWatchParamSet:" + code);
	            hideWaitingDialog();
	            
	            if (code == 200)
	            {
	            	asyncShowToast(R.string.watch_set_success);
	            	((QinmiApplication)getApplication()).setWatchSleepInfo(mWatchSleepInfo);
	            	Intent intent = new Intent(WatchMoveAlarmSleepActivity.this, WatchMoveAlarmSettingActivity.class);
	            	// CLEAR_TOP brings back the existing settings screen and drops the screens
	            	// above it, and finish closes this one as well.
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
        	// A chat notification appears only while the activity is not paused and the load
        	// returned code 200 with at least one message.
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
					// Only message types 1 and 9 go to handleInvited; every other type is dropped.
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

	/**
	 * Runs when a wheel stops, and its selected position becomes the matching field: stopping the
	 * end-hour wheel on position 7 sets mEndHour to 7. Any other view falls into the end-minute
	 * branch, which holds because only the four wheels register this listener.
	 */
	@Override
	public void onEndFling(TosGallery v) 
	{
		int pos = v.getSelectedItemPosition();
	    if (v == mStartHourView)
	    {
	    	mWatchSleepInfo.mStartHour = pos;
	    }else if(v== mStartMinView) {
	    	mWatchSleepInfo.mStartMin = pos;
	    }else if(v== mEndHourView){
	    	mWatchSleepInfo.mEndHour = pos;
	    }else {
	    	mWatchSleepInfo.mEndMin = pos;
	    }
	}

}
