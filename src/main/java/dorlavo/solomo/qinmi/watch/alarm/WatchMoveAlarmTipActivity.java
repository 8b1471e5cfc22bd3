/*
 * Shows a tip page whose button closes the page when it was opened with "watchhasset" true, and
 * otherwise opens the night sleep screen for the same watch uid. The flag is not passed on, so
 * that screen takes its first-time path and continues to the noon-break screen.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

public class WatchMoveAlarmTipActivity extends CompatActivity
{
	private Button mButton;
	private boolean hasSet = false;
	private long mWatchId;
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.watch_move_alarm_tip;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() 
	{
		// No screen-specific bridge callback; the base class's one is used.
		return super.getBridgeCallback();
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
		hasSet = getIntent().getBooleanExtra("watchhasset", false);
		mWatchId = getIntent().getLongExtra("uid", 0);
		mButton = (Button)findViewById(R.id.watch_alarm_button);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (hasSet)
				{
					// The tip page itself stays on the back stack in the other branch; only this
					// branch closes it.
					WatchMoveAlarmTipActivity.this.finish();
				}else {
					Intent intent = new Intent(WatchMoveAlarmTipActivity.this, WatchMoveAlarmSleepActivity.class);
					intent.putExtra("uid", mWatchId);
					startActivity(intent);
				}
			}
		});
	}
	
}
