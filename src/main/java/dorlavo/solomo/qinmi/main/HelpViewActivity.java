/*
 * Shows one help message from the "msg" intent extra on a map, with its text, a button for calling
 * the sender, and the resolved place name. onCreate finishes at once when the extra is missing.
 * Otherwise it centres the map on the message's coordinates and decides whether the call button is
 * shown. It then starts one lookup, either a POI query or a geocoding query, whose callback runs
 * on a network thread and re-posts to the UI thread to re-centre the map with the returned label.
 */
package dorlavo.solomo.qinmi.main;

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
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.SimpleGeocodingCallback;
import dorlavo.solomo.qinmi.service.SimplePoiParseCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

public final class HelpViewActivity extends MapBrowerActivity {
	
	/**
	 * Set once in onCreate; the click handler and both lookup callbacks read it and assume it is
	 * non-null.
	 */
	private Imsg msg;

	@Override
	protected int getLayoutId() {
		return R.layout.friend_help;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		msg = getIntent().getParcelableExtra("msg");
		if(msg == null){
			finish();
			return;
		}
		locateTo(new LatLng(msg.lat(), msg.lng()));

		TextView tv = (TextView) findViewById(R.id.friend_name);
		tv.setText(msg.msg());

		TextView addStateView = (TextView) findViewById(R.id.friend_add_state);
		// The button is hidden when the message has no phone number, but its text is still set, so
		// later code only ever hides it and never shows it again.
		if(msg.phone() == null || msg.phone().equals("")){
			addStateView.setVisibility(View.GONE);
		}
		addStateView.setText(getString(R.string.msg_call) + " " + msg.usernickname());
		
		setZoomControlsEnabled(false);
		
		// Outside China the button is always hidden; for mail-based accounts it is also hidden
		// when there is no host user or the host has an empty phone.
		if(!Helper.CheckIsInChina()){
			addStateView.setVisibility(View.GONE);
		}else if(GetAccountType() == MsgBody.ACCOUNT_MAIL){
			User user = getHostUser();
			if(user == null || user.getPhone().equals("")){
				addStateView.setVisibility(View.GONE);
			}
		}

		// isInternal picks a POI lookup; otherwise the Api geocoding URL for the same coordinates
		// is fetched.
		if(isInternal){
			new HttpNetwork().execute(new HttpCallback[]{new PoiImpl(getApplicationContext(), msg.lat(), msg.lng())});
		}else{
			new HttpNetwork().execute(new HttpCallback[]{new GeocodingParseCallback(msg.lat(), msg.lng())});
		}
	}

	/**
	 * Bound from the layout; it tries a direct call first, since ACTION_CALL can throw, for
	 * example when the permission is missing.
	 */
	public void onClick(View v){
		try{
			// If the call cannot start, the dialer is opened with the number; without a dialer the
			// number is shown.
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+msg.phone())));
		}catch(Exception e){
			e.printStackTrace();
			try{
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+msg.phone())));
			}catch(Exception e2){
				e2.printStackTrace();
				Toast.makeText(this, String.valueOf(msg.phone()), Toast.LENGTH_LONG).show();
			}
		}
		
	}

	class PoiImpl extends SimplePoiParseCallback{

		PoiImpl(Context context, double lat, double lng) {
			super(context, lat, lng);
		}

		@Override
		public void onSitenameParsed(String sitename) {
		}

		@Override
		public void onPoiParsed(final String poi) {
			// The callback may arrive off the main thread, so the map update is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					locateTo(new LatLng(msg.lat(), msg.lng()), poi, true);
				}
			});
		}
	}
	
	public class GeocodingParseCallback extends SimpleGeocodingCallback {

		public GeocodingParseCallback(double lat,double lng) {
			super(HelpViewActivity.this.getApplicationContext(),Api.getGeocoding(lat, lng));
		}

		@Override
		public void onError(int error) {
			super.onError(error);
		}

		@Override
		public void onGeoParsed(final String geoinfo) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The marker is placed at the message's own coordinates, labelled with the
					// geocoded text.
					locateTo(new LatLng(msg.lat(), msg.lng()), geoinfo, true);
				}
			});
		}
	}
}
