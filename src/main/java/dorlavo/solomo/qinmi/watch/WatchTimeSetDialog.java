/*
 * Dialog for picking an hour and minute with two looping wheels. The constructors store the
 * starting time, onStart moves the wheels to it each time the dialog is shown, and each wheel
 * updates the stored hour or minute when a fling ends. OK dismisses the dialog and, if a
 * DialogListener was given, calls getDialogData. The chosen time is read back through GetHour and
 * GetMinute.
 */
package dorlavo.solomo.qinmi.watch;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.view.widget.TosGallery;
import dorlavo.solomo.qinmi.view.widget.WheelView;

public class WatchTimeSetDialog extends Dialog
{
    Context mContext;

    private int mWatchHour;

    private int mWatchMinute;

    //闹钟时间设置
    private WheelView mHourWheelView;
    private WheelView mMinWheelView;

    private Button mBtnWatchOk;

    private Button mBtnWatchCancel;

    /**
     * Listener used to get the dialog's input
     */
    public interface DialogListener
    {
        /**
         * Used for getting user inputs for this dialog
         */
        public void getDialogData();
    }

    private DialogListener listener;

	//自定义的对话框
	public WatchTimeSetDialog(Context context, DialogListener l, int theme,int hour,int minute)
	{
		super(context,theme);
        mContext = context;
        this.listener=l;
        mWatchHour=hour;
        mWatchMinute=minute;
	}

	/**
	 * Without a listener, OK only dismisses the dialog.
	 */
	public WatchTimeSetDialog(Context context,  int theme , int hour , int minute)
    {
        super(context,theme);
        mContext = context;

        mWatchHour=hour;
        mWatchMinute=minute;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//设置对话框界面
		this.setContentView(R.layout.watch_time_set);

        mBtnWatchOk = (Button)findViewById(R.id.watch_finish);
        mBtnWatchCancel = (Button)findViewById(R.id.watch_cancel);
        mHourWheelView = (WheelView)findViewById(R.id.hour_picker);
        mMinWheelView = (WheelView)findViewById(R.id.minute_picker);

        mHourWheelView.setAdapter(new WatchTimeSetAdapter(mContext, 24));
        mMinWheelView.setAdapter(new WatchTimeSetAdapter(mContext, 60));

        // Cyclic scrolling lets a wheel wrap, e.g. hours from 23 back to 0.
        mHourWheelView.setScrollCycle(true);
        mMinWheelView.setScrollCycle(true);

        mHourWheelView.setSoundEffectsEnabled(true);
        mMinWheelView.setSoundEffectsEnabled(true);

        mHourWheelView.setOnEndFlingListener(new TosGallery.OnEndFlingListener()
        {
            @Override
            public void onEndFling(TosGallery v)
            {
                // The stored value follows the wheel even if the user later cancels, so GetHour
                // returns the last flung position after Cancel too.
                mWatchHour = v.getSelectedItemPosition();
            }
        });
        mMinWheelView.setOnEndFlingListener(new TosGallery.OnEndFlingListener()
        {
            @Override
            public void onEndFling(TosGallery v)
            {
                mWatchMinute = v.getSelectedItemPosition();
            }
        });

 		mBtnWatchOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // Dismissal happens before the callback, so the listener runs with the dialog
                // already closed.
                dismiss();
                // 未设置监听时（第二个构造函数）不回调
                if(listener != null)
                {
                    listener.getDialogData();
                }
			}
		});

		mBtnWatchCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
			public void onClick(View v)
            {
                dismiss();
            }
        });
	}



    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every show, so reopening the same dialog starts from the last stored values
        // rather than the constructor's.
        mHourWheelView.setSelection(mWatchHour);
        mMinWheelView.setSelection(mWatchMinute);
    }

    public int GetHour()
    {
        return mWatchHour;
    }

    public int GetMinute()
    {
        return mWatchMinute;
    }
}
