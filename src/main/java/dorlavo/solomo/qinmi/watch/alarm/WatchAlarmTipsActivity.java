/*
 * Lets the user turn each of four watch alarm prompts (movement, low, high and fall) on or off for
 * the watch whose uid arrives in the "watchuid" extra. onCreate reads the four stored flags and
 * sets each switch icon, where true shows the off image. Each click handler flips its flag,
 * updates the icon, writes the flag back and shows a success toast. Switching a prompt back on
 * also resets that alarm's stored date for this watch. The bridge callback overrides only to pass
 * every call up to the parent implementation.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

import java.util.List;

/**
 * 手表报警的界面，可以设置是否关闭各类报警提示，设置保存在SharedHelper中。
 */
public class WatchAlarmTipsActivity extends CompatActivity
{

	private ImageView mImgMoveAlarmTips;
	private ImageView mImgLowAlarmTips;
	private ImageView mImgHighAlarmTips;
	private ImageView mImgFallAlarmTips;

	/**
	 * A missing extra gives 0, so the flags are then read and written under uid 0.
	 */
	private long mWatchUid;

	/**
	 * True means the user turned the prompt off; each flag is mirrored by its icon and by the
	 * stored value for mWatchUid.
	 */
	private boolean mIsRefuseMove;
	private boolean mIsRefuseLow;
	private boolean mIsRefuseHigh;
	private boolean mIsRefuseFall;

	@Override
	protected int getLayoutId()
	{
		return R.layout.watch_alarm_close;
	}

	@Override
	protected IBridgeCallback getBridgeCallback()
	{
		return new WatchBridgeCallbackImpl();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bindService();
		mImgMoveAlarmTips = (ImageView) findViewById(R.id.watch_alarm_move_tips);
		mImgLowAlarmTips = (ImageView) findViewById(R.id.watch_alarm_low_tips);
		mImgHighAlarmTips = (ImageView) findViewById(R.id.watch_alarm_high_tips);
		mImgFallAlarmTips = (ImageView) findViewById(R.id.watch_alarm_fall_tips);

		mWatchUid = getIntent().getLongExtra("watchuid", 0);

		mIsRefuseMove = SharedHelper.getWatchMoveAlarmRefuse(this, mWatchUid);
		mIsRefuseLow = SharedHelper.getWatchLowAlarmRefuse(this, mWatchUid);
		mIsRefuseHigh = SharedHelper.getWatchHighAlarmRefuse(this, mWatchUid);
		mIsRefuseFall = SharedHelper.getWatchFallAlarmRefuse(this, mWatchUid);

		if (mIsRefuseMove)
		{
			mImgMoveAlarmTips.setImageResource(R.drawable.drawer_off);
		} else
		{
			mImgMoveAlarmTips.setImageResource(R.drawable.drawer_on);
		}

		if (mIsRefuseLow)
		{
			mImgLowAlarmTips.setImageResource(R.drawable.drawer_off);
		} else
		{
			mImgLowAlarmTips.setImageResource(R.drawable.drawer_on);
		}

		if (mIsRefuseHigh)
		{
			mImgHighAlarmTips.setImageResource(R.drawable.drawer_off);
		} else
		{
			mImgHighAlarmTips.setImageResource(R.drawable.drawer_on);
		}

		if (mIsRefuseFall)
		{
			mImgFallAlarmTips.setImageResource(R.drawable.drawer_off);
		} else
		{
			mImgFallAlarmTips.setImageResource(R.drawable.drawer_on);
		}
		mLog.v("Check the uid" + mWatchUid);
	}

	/**
	 * Left empty, so binding the service starts no parameter request on this screen.
	 */
	@Override
	protected void onBridgeCreated()
	{
	}

	/**
	 * Public and taking a View, the signature a layout onClick attribute needs; the other three
	 * handlers follow the same pattern.
	 */
	public void onAlarmMoveClick(View v)
	{
		MobclickAgent.onEvent(getApplicationContext(), "AW0304050301");
		// Flip first, then set the icon from the new value, so the icon always matches what is
		// saved two lines later.
		mIsRefuseMove = !mIsRefuseMove;
		if (mIsRefuseMove)
		{
			mImgMoveAlarmTips.setImageResource(R.drawable.drawer_off);
		} else
		{
			mImgMoveAlarmTips.setImageResource(R.drawable.drawer_on);
			// Resets the stored movement alarm date only when the prompt is switched back on, not
			// when it is switched off.
			SharedHelper.setWatchMoveAlarmDate(this, "", mWatchUid);
		}
		// The flag is saved on every toggle, and the toast reports success without checking the
		// write.
		SharedHelper.setWatchMoveAlarmRefuse(this, mIsRefuseMove, mWatchUid);
		syncShowToast(R.string.watch_set_success);
	}

	public void onAlarmLowClick(View v)
	{
		// Same toggle-and-persist sequence as the movement handler, but no analytics event is
		// recorded for this switch.
		mIsRefuseLow = !mIsRefuseLow;
		if (mIsRefuseLow)
		{
			mImgLowAlarmTips.setImageResource(R.drawable.drawer_off);
		} else
		{
			mImgLowAlarmTips.setImageResource(R.drawable.drawer_on);
			SharedHelper.setWatchLowAlarmDate(this, "", mWatchUid);
		}
		SharedHelper.setWatchLowAlarmRefuse(this, mIsRefuseLow, mWatchUid);
		syncShowToast(R.string.watch_set_success);
	}

	public void onAlarmHighClick(View v)
	{
		MobclickAgent.onEvent(getApplicationContext(), "AW0304050302");
		mIsRefuseHigh = !mIsRefuseHigh;
		if (mIsRefuseHigh)
		{
			mImgHighAlarmTips.setImageResource(R.drawable.drawer_off);
		} else
		{
			mImgHighAlarmTips.setImageResource(R.drawable.drawer_on);
			// Resets the stored high-temperature alarm date when the prompt is switched back on.
			SharedHelper.setWatchHighAlarmDate(this, "", mWatchUid);
		}
		SharedHelper.setWatchHighAlarmRefuse(this, mIsRefuseHigh, mWatchUid);
		syncShowToast(R.string.watch_set_success);
	}

	public void onAlarmFallClick(View v)
	{
		MobclickAgent.onEvent(getApplicationContext(), "AW0304050303");
		mIsRefuseFall = !mIsRefuseFall;
		if (mIsRefuseFall)
		{
			mImgFallAlarmTips.setImageResource(R.drawable.drawer_off);
		} else
		{
			mImgFallAlarmTips.setImageResource(R.drawable.drawer_on);
			// Resets the stored fall alarm date when the prompt is switched back on.
			SharedHelper.setWatchFallAlarmDate(this, "", mWatchUid);
		}
		SharedHelper.setWatchFallAlarmRefuse(this, mIsRefuseFall, mWatchUid);
		syncShowToast(R.string.watch_set_success);
	}

	final class WatchBridgeCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl
	{

		WatchBridgeCallbackImpl()
		{
		}

		@Override
		public boolean isHardwareCallback() throws RemoteException
		{
			// Reports this callback as a hardware callback to the service bridge; the other
			// overrides only call the parent implementation.
			return true;
		}

		@Override
		public void popupCommonMsgDialog(String msg) throws RemoteException
		{
			super.popupCommonMsgDialog(msg);
		}

		@Override
		public void onRecvChatMessagesLoad(int status, boolean isAloneMessage, long friendId, List<ChatMessage> chats)
				throws RemoteException
		{
			super.onRecvChatMessagesLoad(status, isAloneMessage, friendId, chats);
		}

		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException
		{
			super.onMsgNeedHandle(msg);
		}

		@Override
		public void popupWatchAlarmCloseDialog(Imsg msg, boolean isNewMsg) throws RemoteException
		{
			super.popupWatchAlarmCloseDialog(msg, isNewMsg);
		}
	}
}
