/*
 * Runs a countdown screen that raises a help alarm. When the rotating block's countdown ends, a
 * waiting dialog is shown and helpAlarm runs at once if the service bridge exists; otherwise the
 * timeend flag defers it to onBridgeCreated. The bridge callback sends the touch-alarm response to
 * handle, which on code 200 switches to a success layout. That layout shows the site from the
 * launching intent on an AMap view inside China, or on a Google map fragment elsewhere. The
 * MapView exists only after that switch, so every lifecycle method forwards to it only when it is
 * non-null.
 */
package dorlavo.solomo.qinmi.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.umeng.analytics.MobclickAgent;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.view.RestRotateBlock;

import java.util.List;

public class DangerHelpActivity extends CompatActivity {
	/**
	 * Read from the "site" intent extra in onCreate; its lat and lng centre the success map.
	 */
	private Site mysite;
	/**
	 * Kept from onCreate because the MapView is created later, in onHelpSuccessfully, and needs
	 * this bundle.
	 */
	private Bundle savedInstanceState;
	/**
	 * Set when the countdown ends before the bridge exists, so that onBridgeCreated can send the
	 * deferred alarm.
	 */
	private boolean timeend = false;

	public void cancelTask(View v) {
		RestRotateBlock block = (RestRotateBlock) findViewById(R.id.danger_rotate_block);
		block.cancel();
		MobclickAgent.onEvent(getApplicationContext(), "AC0401");
		finish();
	}

	public void call110(View v) {
		// ACTION_CALL dials straight away instead of opening the dialer, which requires the
		// call-phone permission.
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:110"));
		startActivity(intent);
	}

	public void close(View v) {
		finish();
	}

	@Override
	protected void onStop() {
		mLog.v("onStop");
		super.onStop();
	}

	@Override
	protected void onBridgeCreated() {
		// Sends only if the countdown has already ended; a later end is handled directly by
		// onTimeEnd.
		if (timeend) {
			helpAlarm();
		}
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new IBridgeActivity.IbridgeCallbackImpl() {
			@Override
			public void rsp(int cmd, int code) {
				// Any response clears the waiting dialog, but only the touch-alarm command goes on
				// to handle.
				if (isWaitDialogShowing())
					hideWaitingDialog();
				// response to the help alarm request
				if (cmd == Donsonim.Cmd.CMD_TouchAlarm_VALUE) {
					handle(code);
				}
			}

			@Override
			public void onRecvChatMessagesLoad(int code, boolean lackofmsg,
					long fronid, List<ChatMessage> newMessage)
					throws RemoteException {
				// Chat loads are ignored while paused; a non-200 code or a null or empty list also
				// shows nothing.
				if (mIsPause)
					return;
				if (code != 200 || newMessage == null || newMessage.size() == 0)
					return;
				showChatNotification(fronid, newMessage, true);
			}

			@Override
			public void popupCommonMsgDialog(final String msg)
					throws RemoteException {
				// Posted with runOnUiThread because the dialog must be built on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCommonMsgDialog(msg);
					}
				});
			}
		};
	}

	void handle(int code) {
		hideWaitingDialog();
		final int result = code;
		// Posted to the UI thread because the layout swap and the toast must run there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result == 200)
					onHelpSuccessfully();
				else
					syncShowToast(R.string.msg_send_msg_failure);
			}
		});

	}

	private void onHelpSuccessfully() {
		setContentView(R.layout.danger_help_sucess);
		if (Helper.CheckIsInChina()) {
			mMapView = (MapView) findViewById(R.id.map_view);
			// Uses the bundle saved in onCreate; resume is forwarded here because onResume ran
			// before mMapView existed.
			mMapView.onCreate(savedInstanceState);
			if (!mIsPause)
				mMapView.onResume();
			AMap aMap = mMapView.getMap();
			UiSettings mAMapUiSettings = aMap.getUiSettings();
			mAMapUiSettings.setZoomControlsEnabled(false);
			LatLng destLatLng = new LatLng(mysite.lat(), mysite.lng());
			// Animates over 1000 ms to zoom 16 with zero tilt and bearing, centred on the site.
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(destLatLng,
					16, 0, 0)), 1000, null);
			
			aMap.addMarker(new MarkerOptions().position(destLatLng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark)));
		} else {
			// Outside China the AMap view is hidden and mMapView stays null, so the lifecycle
			// forwarding skips it.
			findViewById(R.id.map_view).setVisibility(View.GONE);
			MapFragment mapFragment = (MapFragment) getFragmentManager()
					.findFragmentById(R.id.map_fragment);
			// If the layout has no map fragment, the success screen shows no map.
			if (mapFragment != null) {
				mapFragment.getView().setVisibility(View.VISIBLE);
				GoogleMap mGmap = mapFragment.getMap();
				com.google.android.gms.maps.UiSettings mGUiSettings = mGmap.getUiSettings();
				mGUiSettings.setZoomControlsEnabled(false);
				com.google.android.gms.maps.model.LatLng destLatLng = new com.google.android.gms.maps.model.LatLng(
						mysite.lat(), mysite.lng());
				mGmap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory
						.newCameraPosition(new com.google.android.gms.maps.model.CameraPosition(
								destLatLng, 16, 0, 0)), 1000, null);

				mGmap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
						.position(destLatLng)
						.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
								.fromResource(R.drawable.location_mark)));
			}
		}

		MobclickAgent.onEvent(getApplicationContext(), "AC0402");
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (mMapView != null)
			mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMapView != null)
			mMapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null)
			mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMapView != null)
			mMapView.onDestroy();
	}

	/**
	 * Null until a successful alarm inside China creates it, hence the null checks in each
	 * lifecycle method.
	 */
	private MapView mMapView;

	@Override
	protected int getLayoutId() {
		return R.layout.danger_help;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		mysite = getIntent().getParcelableExtra("site");

		// Starts the bridge binding; an alarm that falls due before binding finishes is sent from
		// onBridgeCreated.
		bindService();
		RestRotateBlock block = (RestRotateBlock) findViewById(R.id.danger_rotate_block);
		block.setOnCountDownListener(new RestRotateBlock.OnCountDownListener() {

			@Override
			public void onTimeEnd() {
				showWaitingDialog(true, R.string.dialog_title_alarm,
						R.string.msg_sending);
				// Without a bridge the send is postponed by the flag, while the waiting dialog
				// stays up until a response arrives.
				if (isBridgeNonnull())
					helpAlarm();
				else
					timeend = true;
			}
		});
	}
}
