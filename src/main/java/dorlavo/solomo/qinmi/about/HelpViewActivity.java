/*
 * Shows where a received message was sent from. onCreate reads an Imsg from the "msg" intent
 * extra, centers the map on its coordinates and fills in the text and call label. It then runs one
 * of two address lookups through HttpNetwork: PoiImpl when isInternal is set,
 * GeocodingParseCallback otherwise. Each lookup hands its place name back through runOnUiThread to
 * re-center the map with that label. The msg field is set once in onCreate and is read by onClick
 * and by both callbacks.
 */
package dorlavo.solomo.qinmi.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.main.MapBrowerActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.SimpleGeocodingCallback;
import dorlavo.solomo.qinmi.service.SimplePoiParseCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

public final class HelpViewActivity extends MapBrowerActivity {

	private Imsg msg;

	@Override
	protected int getLayoutId() {
		return R.layout.friend_help;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rest of onCreate, onClick and both callbacks all dereference msg, so a missing extra
		// finishes the screen and returns before any of them can run.
		msg = getIntent().getParcelableExtra("msg");
		if (msg == null) {
			finish();
			return;
		}
		locateTo(new LatLng(msg.lat(), msg.lng()));
		TextView friendName = (TextView) findViewById(R.id.friend_name);
		friendName.setText(msg.msg());
		TextView friendAddState = (TextView) findViewById(R.id.friend_add_state);
		// The label text is still set below, so visibility alone decides whether the call option
		// appears; with a null or empty phone it stays hidden.
		if (msg.phone() == null || msg.phone().equals("")) {
			friendAddState.setVisibility(View.GONE);
		}
		friendAddState.setText(getString(R.string.msg_call) + " "
				+ msg.usernickname());
		setZoomControlsEnabled(false);

		// The checks that follow can only hide the label, never show it again: it is hidden when
		// CheckIsInChina returns false, or for a mail account whose host user is null or has an
		// empty phone.
		if (!Helper.CheckIsInChina()) {
			friendAddState.setVisibility(View.GONE);
		} else if (GetAccountType() == MsgBody.ACCOUNT_MAIL) {
			User self = getHostUser();
			if (self == null || self.getPhone().equals(""))
				friendAddState.setVisibility(View.GONE);
		}
		// 请求网络
		if (isInternal) {
			new HttpNetwork().execute(new PoiImpl(getApplicationContext(), msg
					.lat(), msg.lng()));
		} else {
			new HttpNetwork().execute(new GeocodingParseCallback(msg.lat(), msg
					.lng()));
		}
	}

	/**
	 * ACTION_CALL dials directly; if that fails the dialer is opened with the number, and without
	 * a dialer the number is shown.
	 */
	public void onClick(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ msg.phone()));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ msg.phone())));
			} catch (Exception e2) {
				e2.printStackTrace();
				// String.valueOf turns a null phone into the text "null" instead of throwing
				// inside the last fallback.
				Toast.makeText(this, String.valueOf(msg.phone()), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class GeocodingParseCallback extends SimpleGeocodingCallback {

		public GeocodingParseCallback(double latitude, double longitude) {
			super(getApplicationContext(), Api.getGeocoding(latitude, longitude));
		}

		@Override
		public void onError(int status) {
			super.onError(status);
		}

		@Override
		public void onGeoParsed(final String formattedAddress) {
			// View and map changes belong on the UI thread, so the update is posted there rather
			// than made inside the callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					locateTo(new LatLng(msg.lat(), msg.lng()),
							formattedAddress, true);
				}
			});
		}
	}

	class PoiImpl extends SimplePoiParseCallback {

		PoiImpl(final Context context, final double latitude,
				final double longitude) {
			super(context, latitude, longitude);
		}

		/**
		 * Site names are ignored; only the POI name relabels the map.
		 */
		@Override
		public void onSitenameParsed(String sitename) {
		}

		@Override
		public void onPoiParsed(final String poiname) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					locateTo(new LatLng(msg.lat(), msg.lng()), poiname, true);
				}
			});
		}

	}

}
