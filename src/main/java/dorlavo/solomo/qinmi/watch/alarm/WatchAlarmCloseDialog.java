/*
 * Dialog for one watch alarm message: shows its text and offers to close, send a voice message,
 * see the alarm's details, or open alarm settings. Each button dismisses first, then starts the
 * target activity with the message's uid or the whole message. The checkbox writes today's date,
 * or clears it, under the alarm type for that watch uid. onCreate binds the views before initData
 * fills them. For that reason setWatchImsg, which calls initData, only works after the dialog has
 * been created.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatVoiceActivity;
import dorlavo.solomo.qinmi.database.SharedHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class WatchAlarmCloseDialog extends Dialog {
	
    public interface DialogListener {
        public void getDialogData();
    }
	
	private DialogListener listener;
	private Button mBtnWatchClose;
	private Button mBtnWatchSendVoice;
	private Button mBtnWatchToSee;
	private Button mBtnWatchToSet;
	private CheckBox mCbxWatchNotifyCloseDay;
	private TextView mTxtWatchMsg;

	private Imsg mWatchImsg;
	private String mStrCurDate;
	/**
	 * Gives dates such as 2000-01-31 in the default locale and timezone.
	 */
	DateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private int mWatchAlarmType;

	Context mContext;

	/**
	 * Exposes the checkbox so callers can read or preset its state.
	 */
	public CheckBox getCheckBox() {
		return mCbxWatchNotifyCloseDay;
	}

	public WatchAlarmCloseDialog(Context context, int theme,Imsg msg) {
		super(context, theme);
		mContext = context;
		mWatchImsg = msg;
	}

	public WatchAlarmCloseDialog(Context context, DialogListener listener,
			int theme, Imsg msg) {
		super(context, theme);
		mContext = context;
		this.listener = listener;
		mWatchImsg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.watch_alarm_notify);
		// Must come before initData, which writes into these views.
		initView();
		
		initData();
		
	}

	private void initView() {

		mBtnWatchClose = (Button) findViewById(R.id.watch_notify_close);
		mBtnWatchSendVoice = (Button) findViewById(R.id.watch_notify_send_voice);
		mBtnWatchToSee = (Button) findViewById(R.id.watch_notify_to_see);
		mBtnWatchToSet = (Button) findViewById(R.id.watch_notify_to_set);
		mCbxWatchNotifyCloseDay = (CheckBox) findViewById(R.id.watch_notify_close_cur_day);
		mTxtWatchMsg = (TextView) findViewById(R.id.watch_notify_close_txt);
		
		mBtnWatchClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				WatchAlarmCloseDialog.this.dismiss();
			}
		});
		
		mBtnWatchSendVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WatchAlarmCloseDialog.this.dismiss();
				
				Intent intent = new Intent(mContext, ChatVoiceActivity.class);
				// ChatVoiceActivity reads the watch uid from the "uid" extra.
				intent.putExtra("uid", mWatchImsg.uid());
				mContext.startActivity(intent);
			}
		});
		
		mBtnWatchToSee.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WatchAlarmCloseDialog.this.dismiss();
				
				Intent intent = new Intent(mContext, WatchAlarmHelperActivity.class);
				// The whole message goes as a parcelable under "msg", which
				// WatchAlarmHelperActivity requires or else finishes.
				intent.putExtra("msg", mWatchImsg);
				mContext.startActivity(intent);
			}
		});
		
		mBtnWatchToSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WatchAlarmCloseDialog.this.dismiss();
				
				Intent intent = new Intent(mContext, WatchAlarmTipsActivity.class);
				// The settings screen receives only the uid, under the key "watchuid".
				intent.putExtra("watchuid", mWatchImsg.uid());
				mContext.startActivity(intent);
			}
		});
		
		mCbxWatchNotifyCloseDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Records today's date on check and clears it on uncheck. Types 0 and 1 share the low
				// alarm; 5 is fall, 2 high, 4 move; other types store nothing.
				long uid = mWatchImsg.uid();
				// Uses the date captured when initData last ran, not the time of the click.
				String date = isChecked ? mStrCurDate : "";
				switch(mWatchAlarmType) {
                case 0:
                case 1:
                    SharedHelper.setWatchLowAlarmDate(mContext, date, uid);
                    break;
                case 5:
                    SharedHelper.setWatchFallAlarmDate(mContext, date, uid);
                    break;
                case 2:
                    SharedHelper.setWatchHighAlarmDate(mContext, date, uid);
                    break;
                case 4:
                    SharedHelper.setWatchMoveAlarmDate(mContext, date, uid);
                    break;
				default:
					break;
				}
			}
		});
		
	}
	
	private void initData() {
		mTxtWatchMsg.setText(mWatchImsg.msg());
		// Type 3 has no settings button; its divider line is hidden with it.
		if (mWatchImsg.secondtype() == 3) {
			mBtnWatchToSet.setVisibility(View.GONE);
			findViewById(R.id.watch_notify_to_set_line).setVisibility(View.GONE);
		} else {
			mBtnWatchToSet.setVisibility(View.VISIBLE);
			findViewById(R.id.watch_notify_to_set_line).setVisibility(View.VISIBLE);
		}
		// The type and date are cached here, so the checkbox listener follows the latest message
		// set through setWatchImsg. The checkbox's checked state is not reset when the message
		// changes.
		mStrCurDate = mFormat.format(new Date());
		mWatchAlarmType = mWatchImsg.secondtype();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public Imsg getWatchImsg() {
		return mWatchImsg;
	}

	public void setWatchImsg(Imsg mWatchImsg) {
		this.mWatchImsg = mWatchImsg;
		initData();
	}
	
}
