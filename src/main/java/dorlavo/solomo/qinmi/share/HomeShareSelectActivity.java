/*
 * Lets the user pick a place on the map to share. A map tap clears the map and the previous
 * selection, then starts an asynchronous reverse-geocode of the tapped point and calls locateTo
 * with an empty title. When the geocoder returns at least one POI, mShareSite is built from the
 * first POI and the info window shows the district plus that POI's title. The top-bar button, or
 * the edit dialog's OK after renaming the POI, passes mShareSite to HomeShareActivity. The map
 * callbacks, the geocode listener and the dialog all share mShareSite and the lazily inflated
 * info-window views.
 */
package dorlavo.solomo.qinmi.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.main.MapBrowerActivity;

import java.util.List;

public final class HomeShareSelectActivity extends MapBrowerActivity {
	/**
	 * Selected site; null until a reverse-geocode returns a POI, and reset to null on every map
	 * tap, so toShare refuses to proceed while a lookup is pending.
	 */
	private ShareSite mShareSite;
	private User mHostUser;
	/**
	 * Info-window view and its children, inflated once on the first getInfoWindow call and reused
	 * afterwards; the geocode callback writes to them directly.
	 */
	private View mSelectView;private TextView mTxtSelectName;
	private ProgressBar mProBarSelect;
	
	/**
	 * Created lazily on the first lookup and reused, so each tap only swaps its listener and
	 * issues a new query.
	 */
	private GeocodeSearch mGeocodeSearch ;
	private ImageView mImgSelectEdit;
	
	@Override
	protected int getLayoutId() {
		return R.layout.home_share_select;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.home_share_content_top_bar, null);
	}
	
	
	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		mHostUser = getHostUser(); 
		if(mHostUser != null){
			locateTo(mHostUser.getPreLatLng(), mHostUser.getSitename(), true);
		}
	}
	
	
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		bindService();
	}
	
	@Override
	public void onTopBtnClick(View v) {
		toShare();
	}
	@Override
	public void onMapClick(LatLng latLng) {
		mLog.e("onMapClick latlng = " + latLng.toString());
		mAmap.clear();
		mShareSite = null;
		mLog.v("onMapClick////");
		getGeoCode(latLng);
		if(mSelectView != null){
			mProBarSelect.setVisibility(View.VISIBLE);
		}
		
		locateTo(latLng, "", true);
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		if(mSelectView == null){
			mSelectView = getLayoutInflater().inflate(R.layout.home_share_select_maker, null);
			mTxtSelectName= (TextView) mSelectView.findViewById(R.id.home_share_maker_name);
			mProBarSelect = (ProgressBar) mSelectView.findViewById(R.id.share_select_progress);
			mImgSelectEdit = (ImageView) mSelectView.findViewById(R.id.home_share_edit);
		}
		// An empty title marks a tap whose address is still being looked up, so the spinner shows
		// and editing is hidden; with a title, the edit icon appears only once a site exists.
		if(marker.getTitle().equals("")){
			mProBarSelect.setVisibility(View.VISIBLE);
			mImgSelectEdit.setVisibility(View.GONE);
		}else{
			mProBarSelect.setVisibility(View.GONE);
			if(mShareSite == null){
				mImgSelectEdit.setVisibility(View.GONE);
			}else{
				mImgSelectEdit.setVisibility(View.VISIBLE);
			}
		}
			mTxtSelectName.setText(marker.getTitle());
		return mSelectView;
	}
	
	public void onSelectEdit(View v){
		processSelectEdit();	
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
	
	public void onLocationClick(View v){
		if(mHostUser != null){
			mLog.v(mHostUser.getPreLatLng() + "//" + mHostUser.getSitename());
		}
	}
	
	public void getGeoCode(final LatLng latLng){
		// Reverse-geocodes the point within 100 metres using the AMap coordinate system; the
		// result arrives on the listener, not as a return value.
		LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100F, GeocodeSearch.AMAP);
		if(mGeocodeSearch == null){
			mGeocodeSearch = new GeocodeSearch(this);
		}
		mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			
			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
				// Only a result code of 0 with a non-null formatted address counts as a hit;
				// anything else leaves the spinner showing and mShareSite null.
				if(resultCode == 0 && regeocodeResult != null 
						&& regeocodeResult.getRegeocodeAddress() != null 
						&& regeocodeResult.getRegeocodeAddress().getFormatAddress() != null){
					final String addressName = regeocodeResult.getRegeocodeAddress().getFormatAddress();
					mLog.e("onRegeocodeSearched addressName = " + addressName);
					List<PoiItem> poiItems = regeocodeResult.getRegeocodeAddress().getPois();
					if(poiItems != null && poiItems.size() > 0){
						mLog.e("onRegeocodeSearched poiItems size = " + poiItems.size());
						// Only the first POI is used. Its own coordinates, not the tapped point,
						// become the site, and the label is district plus POI title, for example
						// "Chaoyang" + "Park" gives "ChaoyangPark".
						PoiItem poiItem = poiItems.get(0);
						final String sitename = regeocodeResult.getRegeocodeAddress().getDistrict()+poiItem.getTitle();
						ShareSite site = new ShareSite(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
						site.setSite(regeocodeResult.getRegeocodeAddress().getCity(),
								regeocodeResult.getRegeocodeAddress().getDistrict(),
								poiItem.getTitle(),
								addressName);
						mShareSite = site;
						// The listener may run off the main thread, so the info-window views are
						// updated through runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mImgSelectEdit.setVisibility(View.VISIBLE);
								mProBarSelect.setVisibility(View.GONE);
								mTxtSelectName.setText(sitename);
							}
						});
					}
				}
				
			}
			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
			}
		});
		mGeocodeSearch.getFromLocationAsyn(query);
	}
	
	private void toShare(){
		if(mShareSite != null){
			Intent intent = new Intent(HomeShareSelectActivity.this, HomeShareActivity.class);
			intent.putExtra("sharesite", mShareSite);
			// CLEAR_TOP with SINGLE_TOP returns to an existing HomeShareActivity in the back
			// stack, if one exists, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}else{
			syncShowToast(R.string.msg_share_select_error);
		}
		
	}
	
	private void processSelectEdit(){
		// Opens a dialog pre-filled with the current info-window label; OK with non-empty text
		// replaces the site's POI name and shares it, and an empty entry only shows a toast.
		final View  contentView = getLayoutInflater().inflate(R.layout.dialog_share_edit, null);
		final EditText shareEdit = (EditText) contentView.findViewById(R.id.share_dest_edit);
		String defaultString = mTxtSelectName.getText().toString();
		//防止用户打开，clear显示时，光标会定位在左边
		shareEdit.setText(defaultString);
		shareEdit.setSelection(defaultString.length());//一定要在set后面调用
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_share)
				.setView(contentView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


					@Override
					public void onClick(DialogInterface dialog, int which) {
						String destString = shareEdit.getText().toString();
						if(destString==null || destString.length() < 1){
							asyncShowToast(R.string.msg_home_share_select_edit_error);
						}else{
							mShareSite.setPoiName(destString);
							toShare();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.show();
	}
	
}
