/*
 * Shows a watch's data usage (used today, used this month, remaining and total, each with an M
 * suffix) plus a water-wave gauge of the remaining share. onCreate fills the views from the
 * figures DatabaseBridge has stored for today. onBridgeCreated then asks the bridge for fresh
 * figures with type 1 and today's date as both start and end. The reply arrives in
 * onWatchNetFlowLoad, which stores the figures and redraws the views.
 */
package dorlavo.solomo.qinmi.watch;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.math.BigDecimal;
import java.util.List;

public class WatchFlowActivity extends CompatActivity{
    private TextView mTxtDayUsed;
    private TextView mTxtMonthUsed;
    private TextView mTxtRemain;
    private TextView mTxtTotal;
	private long mWatchId;
    /**
     * Cached figures for today; holds the reply values divided by 1024 and truncated to whole
     * numbers.
     */
    private WatchFlowInfo mWatchFlowInfo;
    private WaterWaveView mWaterWaveView;
    private View flowIntroduceView;
	@Override
	protected int getLayoutId() {
		return R.layout.watch_flow;
	}
	@Override
	protected void onBridgeCreated() {
		mLog.v("onBridgeCreated");
    	showWaitingDialog(true, R.string.msg_later);
    	String startdate = Helper.getCurDate();
    	performGetWatchParamExtra(mWatchId, 1, startdate, startdate);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
        mWatchId = getIntent().getLongExtra("uid", 0);
        mTxtDayUsed = (TextView)findViewById(R.id.watch_flow_day);
        mTxtMonthUsed = (TextView)findViewById(R.id.watch_flow_month);
        mTxtRemain = (TextView)findViewById(R.id.watch_flow_remain);
        mTxtTotal = (TextView)findViewById(R.id.watch_flow_total);
        mWaterWaveView = (WaterWaveView)findViewById(R.id.wave_view);
        mWatchFlowInfo = DatabaseBridge.readWatchFlowInfo(
        		this,mWatchId,Helper.getCurDate());
        if(mWatchFlowInfo!=null){
	        mTxtDayUsed.setText(String.valueOf(mWatchFlowInfo.getDayUsed())+"M");
	        mTxtMonthUsed.setText(String.valueOf(mWatchFlowInfo.getMonthUsed())+"M");
	        mTxtRemain.setText(String.valueOf(mWatchFlowInfo.getRemain())+"M");
	        mTxtTotal.setText(String.valueOf(mWatchFlowInfo.getTotal())+"M");
	        // Wave level is the remaining percent by integer division: 300 remaining of 1000 total
	        // gives 30. A zero total gives 0 rather than dividing by zero.
	        if(mWatchFlowInfo.getTotal() != 0){
	        	mWaterWaveView.startWave(mWatchFlowInfo.getRemain()*100/mWatchFlowInfo.getTotal());
	        }else{
	        	mWaterWaveView.startWave(0);
	        }
        }else{
        	// With nothing stored for today, the gauge starts full.
        	mWaterWaveView.startWave(100);
        }
        flowIntroduceView = findViewById(R.id.watch_flow_introduce);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is nulled after stopping, and the reply callback checks for null, since a reply
		// can arrive after the activity is gone.
		mWaterWaveView.stopWave();
		mWaterWaveView = null;
	}

	private class WatchBindCallback extends IBridgeActivity.IbridgeCallbackImpl {

		@Override
		public void popupCommonMsgDialog(String msg) throws RemoteException {
			super.popupCommonMsgDialog(msg);
		}

		@Override
		public void onRecvChatMessagesLoad(int result, boolean more, long uid,
				List<ChatMessage> msgs) throws RemoteException {
			super.onRecvChatMessagesLoad(result, more, uid, msgs);
		}

		@Override
		public void onMsgNeedHandle(Imsg msg) throws RemoteException {
			super.onMsgNeedHandle(msg);
		}
		
		@Override
		public void onWatchNetFlowLoad(final int result, int dayused,
				int monthused, final int remain, final int total)
				throws RemoteException {
			hideWaitingDialog();
			mLog.e("onWatchNetFlowLoad code = "+result+" dayused = "+dayused);
			// Display values keep two decimals while the stored ones are truncated: a dayused of
			// 1536 shows 1.5M now but 1M when later read back from the cache.
			final double day = changeFlowType(dayused);
			final double month = changeFlowType(monthused);
			final double remain1 = changeFlowType(remain);
			if(result == 200){
				if(mWatchFlowInfo == null){
					mWatchFlowInfo = new WatchFlowInfo(dayused/1024,monthused/1024,remain/1024,total/1024,Helper.getCurDate());
				}else{
					mWatchFlowInfo.setFlowInfo(dayused/1024,monthused/1024,remain/1024,total/1024,Helper.getCurDate());
				}
				DatabaseBridge.saveWatchFlowInfo(getApplicationContext(), mWatchId, mWatchFlowInfo);
				 // View changes are posted with runOnUiThread rather than made in the callback
				 // directly; the figures are saved before that.
				 runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mTxtDayUsed.setText(String.valueOf(day)+"M");
				        mTxtMonthUsed.setText(String.valueOf(month)+"M");
				        mTxtRemain.setText(String.valueOf(remain1)+"M");
				        // Total is shown as a truncated integer division, unlike the other three:
				        // 2560 shows 2M.
				        mTxtTotal.setText(String.valueOf(total/1024)+"M");
				        if(mWaterWaveView == null){
				        	return;
				        }
				        // The running wave is stopped before restarting at the new level.
				        mWaterWaveView.stopWave();
				        if(total != 0){
				        	mWaterWaveView.startWave(remain*100/total);
				        }else{
				        	mWaterWaveView.startWave(0);
				        }
					}
				 });
			}else{
				asyncShowToast(R.string.watch_get_fail);
			}
		}

	}
	
	/**
	 * Divides by 1024 and rounds half up to two decimals: 1500 gives 1.46484375, returned as 1.46.
	 */
	public double changeFlowType(int num){
		double num1 = ((double)num)/1024;
		BigDecimal b = new BigDecimal(num1);  
		double secondInt2 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();  
		return secondInt2;
	}
	
    @Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchBindCallback();
	}

    /**
     * Shows the explanation panel; onflowIntroduceClose hides it again.
     */
    public void onFlowExplanation(View view){
    	flowIntroduceView.setVisibility(View.VISIBLE);
    }

    public void onflowIntroduceClose(View view){
    	if(flowIntroduceView.getVisibility() == View.VISIBLE){
    		flowIntroduceView.setVisibility(View.GONE);
    	}
    }

}
