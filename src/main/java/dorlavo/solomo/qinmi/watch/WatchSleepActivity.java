/*
 * Edits a watch's sleep period with four wheels: start hour, start minute, end hour and end
 * minute. onCreate reads the watch id and any existing WatchSleepInfo from the intent. It fills
 * the hour wheels with 24 entries and the minute wheels with 60, then preselects the saved values,
 * or all zeros when none were passed. Each wheel reports to onEndFling when it stops, and that
 * method writes the selected position straight into the matching WatchSleepInfo field.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.view.widget.TosGallery;
import dorlavo.solomo.qinmi.view.widget.WheelView;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;

import java.util.List;

public class WatchSleepActivity extends CompatActivity implements TosGallery.OnEndFlingListener
{
    private WatchSleepInfo mWatchSleepInfo;
    private long mWatchId;
    //开始小时
    private int mStartHour;
    //开始分钟
    private int mStartMinute;
    //结束小时
    private int mEndHour;
    //结束分钟
    private int mEndMinute;

    private WheelView mStartHourView;
    private WheelView mStartMinView;
    private WheelView mEndHourView;
    private WheelView mEndMinView;

    @Override
    protected int getLayoutId()
    {
        return R.layout.watch_sleep_set;
    }

    @Override
    protected View getCustomView()
    {
        View customview = getLayoutInflater().inflate(R.layout.watch_top_bar, null);
        return customview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bindService();

        Intent intent = getIntent();
        mWatchId = intent.getLongExtra("uid", 0);
        // May be null when no sleep period was passed; the branch below covers that.
        mWatchSleepInfo = intent.getParcelableExtra("watchsleep");

        //初始化控件
        mStartHourView = (WheelView)findViewById(R.id.hour_picker);
        mStartMinView  = (WheelView)findViewById(R.id.minute_picker);
        mEndHourView   = (WheelView)findViewById(R.id.hour_picker2);
        mEndMinView    = (WheelView)findViewById(R.id.minute_picker2);
        mStartHourView.setAdapter(new WatchTimeSetAdapter(this, 24));
        mStartMinView.setAdapter(new WatchTimeSetAdapter(this, 60));
        mEndHourView.setAdapter(new WatchTimeSetAdapter(this, 24));
        mEndMinView.setAdapter(new WatchTimeSetAdapter(this, 60));

        // The activity itself listens to all four wheels, and onEndFling tells them apart by
        // identity.
        mStartHourView.setOnEndFlingListener(this);
        mStartMinView.setOnEndFlingListener(this);
        mEndHourView.setOnEndFlingListener(this);
        mEndMinView.setOnEndFlingListener(this);

        //已有睡眠时段设置
        if(mWatchSleepInfo != null)
        {
            mStartHourView.setSelection(mWatchSleepInfo.mStartHour);
            mStartMinView.setSelection(mWatchSleepInfo.mStartMin);
            mEndHourView.setSelection(mWatchSleepInfo.mEndHour);
            mEndMinView.setSelection(mWatchSleepInfo.mEndMin);
        }
        //无设置时从0开始
        else
        {
            // Created here so onEndFling always has an object to write into.
            mWatchSleepInfo = new WatchSleepInfo(0, 0, 0, 0);
            mStartHourView.setSelection(0);
            mStartMinView.setSelection(0);
            mEndHourView.setSelection(0);
            mEndMinView.setSelection(0);
        }
    }

    @Override
    protected void onBridgeCreated()
    {

    }

    @Override
    protected IBridgeCallback getBridgeCallback()
    {
        // Each callback method only delegates to the base implementation.
        return new WatchSetCallback();
    }

    private class WatchSetCallback extends IBridgeActivity.IbridgeCallbackImpl
    {
        @Override
        public void popupCommonMsgDialog(String body) throws RemoteException
        {
            super.popupCommonMsgDialog(body);
        }

        @Override
        public void onRecvChatMessagesLoad(int isloaded, boolean hasExist,
                                           long talkId, List<ChatMessage> msglist) throws RemoteException
        {
            super.onRecvChatMessagesLoad(isloaded, hasExist, talkId, msglist);
        }

        @Override
        public void onMsgNeedHandle(Imsg msg) throws RemoteException
        {
            super.onMsgNeedHandle(msg);
        }
    }


    public void onSaveClick(View view)
    {
        MobclickAgent.onEvent(getApplicationContext(), "AW02");
        showWaitingDialog(true, R.string.msg_later);
    }

    @Override
    public void onEndFling(TosGallery v)
    {
        // The position is used as the value itself; for example, stopping the start hour wheel at
        // position 7 stores mStartHour = 7.
        int pos = v.getSelectedItemPosition();
        if(v == mStartHourView)
        {
            mWatchSleepInfo.mStartHour = pos;
        }
        else if(v == mStartMinView)
        {
            mWatchSleepInfo.mStartMin = pos;
        }
        else if(v == mEndHourView)
        {
            mWatchSleepInfo.mEndHour = pos;
        }
        else
        {
            // This final branch covers any other wheel; of the four registered ones, only
            // mEndMinView is left.
            mWatchSleepInfo.mEndMin = pos;
        }
    }
}
