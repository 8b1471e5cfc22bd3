/*
 * Map screen for one alarm message passed as the "msg" extra. It centres the map on the alarm's
 * coordinates and shows its text. It then asks either a POI or a geocoding lookup for a place
 * name, and re-centres with that label on the UI thread when the answer arrives. Buttons call the
 * watch's phone, open voice chat or settings, or record today's date to close this alarm type for
 * the watch uid, using the same type-to-setting mapping as WatchAlarmCloseDialog.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.chat.ChatVoiceActivity;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.main.MapBrowerActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleGeocodingCallback;
import dorlavo.solomo.qinmi.service.SimplePoiParseCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

public final class WatchAlarmHelperActivity extends MapBrowerActivity {
	private TextView mTxtWatchNotify;
	private TextView mTxtWatchClose;
	private Imsg mWatchImsg;
	/**
	 * Only kept in memory; a recreated activity starts unclosed again.
	 */
	private boolean mIsClose = false;
	private String mStrCurDate;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_alarm_help;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchBridgeCallbackImpl();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.e("onCreate");
		
		mWatchImsg = getIntent().getParcelableExtra("msg");
		
		if (mWatchImsg == null) {
			// Without a message every click handler would fail, so the screen closes at once.
			finish();
		} else {
			mLog.e("onCreate lat = "+mWatchImsg.lat()+", lng = "+mWatchImsg.lng());
			locateTo(new LatLng(mWatchImsg.lat(), mWatchImsg.lng()));
			mTxtWatchNotify = (TextView) findViewById(R.id.watch_alarm_help_text);
			mTxtWatchNotify.setText(mWatchImsg.msg());
			
			setZoomControlsEnabled(false);
			
			mTxtWatchClose = (TextView) findViewById(R.id.watch_alarm_help_close);
			// Captured once at creation; a close click just after midnight still stores this date.
			mStrCurDate = Helper.getCurDate();
			
			// Either way, the first map position from locateTo above stays until a lookup
			// succeeds.
			if (isInternal) {
				mLog.e("HttpNetwork PoiImpl");
				new HttpNetwork().execute(new HttpCallback[]{new PoiImpl(getApplicationContext(), mWatchImsg.lat(), mWatchImsg.lng())});
			} else {
				new HttpNetwork().execute(new HttpCallback[]{new GeocodingParseCallback(mWatchImsg.lat(), mWatchImsg.lng())});
			}
		}
	}
	
	public void onWatchAlarmCallClick(View v) {
		// If the call cannot start, the dialer is opened with the number; without a dialer the number is shown.
		try {
			// ACTION_CALL throws SecurityException without call permission, which the first catch
			// turns into a dial attempt.
			startActivity(new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:" + mWatchImsg.phone())));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + mWatchImsg.phone())));
			} catch (Exception e2) {
				e2.printStackTrace();
				Toast.makeText(this, String.valueOf(mWatchImsg.phone()), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void onWatchAlarmSendVoiceClick(View v) {
		Intent intent = new Intent(this, ChatVoiceActivity.class);
		intent.putExtra("uid", mWatchImsg.uid());
		startActivity(intent);
		// The activity finishes here, while the settings button leaves it on the back stack.
		finish();
	}
	
	public void onWatchAlarmSetClick(View v) {
		Intent intent = new Intent(this, WatchAlarmTipsActivity.class);
		intent.putExtra("watchuid", mWatchImsg.uid());
		startActivity(intent);
	}

	@SuppressLint("ResourceAsColor") public void onWatchAlarmCloseClick(View v) {
		// Only the first click writes a date and greys the close text; repeat clicks just report
		// that it is already closed.
		if (mIsClose) {
			syncShowToast(R.string.watch_notify_to_close_ok);
		} else {
			mIsClose = true;
			syncShowToast(R.string.watch_set_success);
			long uid = mWatchImsg.uid();
			switch(mWatchImsg.secondtype()) {
    		case 0:
    		case 1:
    			SharedHelper.setWatchLowAlarmDate(this, mStrCurDate, uid);
    			break;
    		case 5:
    			SharedHelper.setWatchFallAlarmDate(this, mStrCurDate, uid);
    			break;
    		case 2:
    			SharedHelper.setWatchHighAlarmDate(this, mStrCurDate, uid);
    			break;
    		case 4:
    			SharedHelper.setWatchMoveAlarmDate(this, mStrCurDate, uid);
    			break;
    		default:
    			break;
    		}
			int color = getResources().getColor(R.color.gray);
			mTxtWatchClose.setTextColor(color);
		}
	}
	
	final class WatchBridgeCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl {

		@Override
		public boolean isHardwareCallback() throws RemoteException {
			return true;
		}

		@Override
		public void popupCommonMsgDialog(String msg) throws RemoteException {
			super.popupCommonMsgDialog(msg);
		}

		@Override
		public void onRecvChatMessagesLoad(int code, boolean isonline,
				long uid, List<ChatMessage> list) throws RemoteException {
			super.onRecvChatMessagesLoad(code, isonline, uid, list);
		}

		@Override
		public void onMsgNeedHandle(Imsg msg) throws RemoteException {
			super.onMsgNeedHandle(msg);
		}

		@Override
		public void popupWatchAlarmCloseDialog(Imsg msg, boolean isAction)
				throws RemoteException {
			super.popupWatchAlarmCloseDialog(msg, isAction);
		}
		
	}
	
	public class GeocodingParseCallback extends SimpleGeocodingCallback {
		public GeocodingParseCallback(double lat, double lng) {
			// The lookup request is built from the coordinates by Api.getGeocoding; errors are
			// passed to the parent unchanged.
			super(getApplicationContext(), Api.getGeocoding(lat, lng));
		}
		
		@Override
		public void onError(int code) {
			super.onError(code);
		}
		
		@Override
		public void onGeoParsed(final String geo) {
			// runOnUiThread runs the update at once on the UI thread, or posts it there from any
			// other thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					locateTo(new LatLng(mWatchImsg.lat(), mWatchImsg.lng()), geo, true);
				}
			});
		}
	}
	
	class PoiImpl extends SimplePoiParseCallback {
		PoiImpl(Context context, double lat, double lon) {
			super(context, lat, lon);
		}
		
		@Override
		public void onSitenameParsed(String sitename) {}
		
		@Override
		public void onError(int code) {
			// Failures are only logged, so the map keeps the unlabeled position set in onCreate.
			mLog.e("PoiImpl onError code = "+code);
		}
		
		@Override
		public void onPoiParsed(final String poi) {
			WatchAlarmHelperActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLog.e("PoiImpl onPoiParsed poi = "+poi);
					locateTo(new LatLng(mWatchImsg.lat(), mWatchImsg.lng()), poi, true);
				}
			});
		}
	}
}
