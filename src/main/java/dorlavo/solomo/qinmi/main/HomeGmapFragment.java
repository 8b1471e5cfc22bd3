/*
 * Shows the home screen on Google Maps: one marker per user in the shared users adapter, a custom
 * info bubble for the selected user, and camera moves to a chosen user. Markers are kept in mMarks
 * by user uid, and each marker's snippet holds that uid as text, so a tapped marker can be traced
 * back to its adapter entry. The map comes from a SupportMapFragment found in the host activity
 * and may be null; the methods that touch it check for that first. Geocoding results, map taps and
 * marker taps all feed back into the adapter's checked user, the bottom bar and the bubble that
 * the base HomeFragment owns.
 */
package dorlavo.solomo.qinmi.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.InviteFriendActivity;
import dorlavo.solomo.qinmi.account.InviteFriendOutsideActivity;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.service.SimpleGeocodingCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.HashMap;
import java.util.Map;

public class HomeGmapFragment extends HomeFragment implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener, GoogleMap.SnapshotReadyCallback, LocationSource {

	private SupportMapFragment mMapView;
	private GoogleMap map;
	/**
	 * Keyed by uid. addMarker reuses an entry when one exists; clearOverlay empties it along with
	 * the map.
	 */
	private Map<Long, Marker> mMarks = new HashMap<Long, Marker>();
	/**
	 * Set in getInfoWindow to the marker whose bubble was last built, so onMapClick can close that
	 * bubble.
	 */
	public Marker mCurMarker;
	/**
	 * The listener the map hands over in activate; it is dropped in deactivate, which onPause
	 * calls.
	 */
	private OnLocationChangedListener mListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = inflater.inflate(R.layout.fragment_home_gmap, container, false);
		initView();

		// The map fragment sits in the activity's layout, not in this fragment's view, so it is
		// looked up through the activity's fragment manager.
		mMapView = (SupportMapFragment) (mHomeActivity.getSupportFragmentManager().findFragmentById(R.id.map_fragment));
		mMapView.onCreate(savedInstanceState);

		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getMap may return null. setupMap, animateTo, updateMark and addMarker then do nothing.
		map = mMapView.getMap();

		setupMap();

		if(!Helper.isNetworkConnected(mHomeActivity.getApplicationContext())){
			showNetworkErrorNotify(false);
		}
	}
	
	@Override
	void destroyMap(){
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		deactivate();
	}

	@Override
	protected void setupMap() {
		if(map == null){
			return;
		}
		map.setOnMarkerClickListener(this);
		map.setInfoWindowAdapter(this);
		map.setOnMapClickListener(this);
		map.setOnMapLoadedCallback(this);
		// Registering this as the LocationSource makes the map call activate and deactivate here.
		map.setLocationSource(this);
		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		map.setMyLocationEnabled(true);
		map.setOnInfoWindowClickListener(this);
	}

	@Override
	void hideOtherMarkers(){
		clearOverlay();

		// After clearing, only the host user's marker is drawn again, with its info window closed;
		// AddFriend uses this before taking the snapshot.
		if(mHostUser != null){
			Marker marker = mMarks.get(mHostUser.getUid());
			if(marker != null){
				marker.hideInfoWindow();
			}
			addMarker(mHostUser);
		}
	}
	
	@Override
	void hideAllMarkers(){
		clearOverlay();
	}
	
	@Override
	void updateMarkers() {
		mLog.v("updateMarkers");
		mHomeActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				UsersAdapter adapter = mUserAdapter;
				int count = adapter.getMembersCount();
				// When the adapter has no members the existing markers stay on screen; otherwise
				// all markers are cleared and each non-null user gets a new one.
				if(count < 1){
					return;
				}
				clearOverlay();

				adapter.detectCheckedIndex();
				User user = null;
				for(int i = 0; i<count; i++){
					user = adapter.getItem(i);
					
					if(user == null){
						continue;
					}
					addMarker(user);
				}
			}
		});
	}

	@Override
	void removeMark(User u){
		if(u==null){
			return;
		}
		if(mMarks.containsKey(u.getUid())){
			Marker mark = mMarks.get(u.getUid());
			mark.remove();
			mMarks.remove(u.getUid());
		}
	}
	
	@Override
	void locateTo(User u) {
		if (u != null) {
			animateTo(u.getLat(), u.getLng());
			updateMark(u);
		}
	}

	@Override
	void updateMark(User u) {
		if(u==null){
			mLog.v("UpdateMark user == null");
		}else if (this.isAdded() && map != null) {
			final Marker marker = addMarker(u);
			
			mMarks.put(u.getUid(), marker);
			
			final User tempUser = mUserAdapter.getCheckedUser();
			if(tempUser == null){
				mLog.v("UpdateMark tempUser == null");
			}else if(u.getUid() == tempUser.getUid()){
				// The checked user's bubble is opened after 500 ms; for any other user, the
				// checked user's bubble is closed instead.
				mHomeActivity.mBridgeHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						marker.showInfoWindow();
					}
				}, 500);
				
			}else{
				Marker tempMarker = mMarks.get(tempUser.getUid());
				if(tempMarker != null){
					tempMarker.hideInfoWindow();
				}
			}
		}else{
			mLog.v("UpdateMark isAdded = false");
		}
	}

	protected Marker addMarker(User u) {
		if(u==null || map == null){
			return null;
		}
		mLog.e("addMarker user name = "+u.getNickname()+" lat = "+u.getLat());
		
		final String strTitle = u.getSitename();
		final String strUid = String.valueOf(u.getUid());
		Bitmap result = null;
		// The host user gets a separate bitmap only when the device has an orientation sensor;
		// everyone else gets the normal marker bitmap.
		if(u.isHostUser() && mHomeActivity.isHasOrientionSensor()){
			result = getHostMarkBitmap(u);
		}else{
			result = getMarkBitmap(u);
		}
		Marker marker = null;
		// A new marker is created when the uid is missing from mMarks or its entry is null;
		// otherwise the existing marker is updated in place.
		if(!mMarks.containsKey(u.getUid()) || (marker = mMarks.get(u.getUid())) == null){
			final MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(u.getLat(), u.getLng()));
			markerOptions.title(strTitle);
			// The uid is stored as the snippet because onMarkerClick parses it back with
			// Long.parseLong.
			markerOptions.snippet(strUid);
			// Anchor (0.5, 1.0) pins the bottom centre of the icon to the coordinate.
			markerOptions.anchor(0.5F, 1.0F);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(result));
			marker = map.addMarker(markerOptions);
			mMarks.put(u.getUid(), marker);
		}else{ //更新
			marker.setTitle(strTitle);
			marker.setSnippet(strUid);
			marker.setAnchor(0.5F, 1.0F);
			marker.setPosition(new LatLng(u.getLat(), u.getLng()));
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(result));
		}
		return marker;
	}

	@Override
	void clearOverlay() {
		if (map != null) {
			int size = mMarks.size();
			if(size > 0){
				for (int i = 0; i < size; i++) {
					Marker m = mMarks.get(i);
					if (m != null) {
						m.remove();
					}
				}
			}
			mMarks.clear();;
			// map.clear removes every marker from the map, so afterwards neither mMarks nor the
			// map holds old markers.
			map.clear();
		}
	}
	
	@Override
	void getMapScreenShot() {
		map.snapshot(this);
	}
	
	@Override
	void getGeoCode(User user){
		// Results come back in GeocodingParseCallback, which writes the site name into this same
		// User object.
		new HttpNetwork().execute(new HttpCallback[]{new GeocodingParseCallback(user, user.getLat(), user.getLng())});
	}
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
	}
	@Override
	public void deactivate() {
		mListener = null;
	}
	public class GeocodingParseCallback extends SimpleGeocodingCallback {
		private User user;
		public GeocodingParseCallback(User user,double lat,double lng) {
			super(mHomeActivity.getApplicationContext(),Api.getGeocoding(lat, lng));
			this.user = user;
		}
		@Override
		public void onError(int error) {
			super.onError(error);
		}
		@Override
		public void onGeoParsed(final String sitename) {
			// The geocoded name and the current position are stored on the user, so later redraws
			// of its bubble show the new place.
			user.setSitename(sitename.toString());
			user.setPoiLatLng(user.toLatlng());
			if(mHomeActivity != null){
				mHomeActivity.updateSiteName(user);
			}
			// The bubble is refreshed only when the resolved user is the selected one.
			if(user.getUid() == mUserAdapter.getCheckedUid()){
				updateBubbleInfo(null);
			}
		}
	}
	@Override
	void updatePolyline(com.amap.api.maps.model.LatLng old, com.amap.api.maps.model.LatLng newLatLng) {
	}
	@Override
	public void onMapClick(com.google.android.gms.maps.model.LatLng latlng) {
		if(mUserAdapter.IsEditMode()){
			mUserAdapter.SetEditMode( false );
			mUserAdapter.notifyDataSetChanged();
		}
		mBottomBar.hideBottomBar();
		closeUserInfoBubble();
		
		if(mCurMarker != null && mCurMarker.isInfoWindowShown()){
			mCurMarker.hideInfoWindow();
		}
	}
	@Override
	public View getInfoContents(Marker marker) {
		// Returning null here, while getInfoWindow returns a view, means the whole info window is
		// the custom bubble.
		return null;
	}
	@Override
	public View getInfoWindow(Marker marker) {
		View v = null;
		this.mCurMarker = marker;
		v = getBubble();
		updateBubbleInfo(v);

		return v;
	}
	@Override
	void initCamera() {
	}
	@Override
	public void onMapLoaded() {
		// The activity records when the map finished loading; the host user is centred only when
		// the map has not been switched.
		mHomeActivity.setMapLoadedTime(System.currentTimeMillis());
		
		getUsersAdapter().startExpandAnim();
		if(!mHomeActivity.isHasChangeMap()){
			locateTo(mHomeActivity.getHostUser());
		}
	}
	
	public void animateTo(double latitude, double longitude) {
		if(isHomeVisible && map != null){
			map.animateCamera(createCamera(latitude,longitude), 1000, null);
		}
	}

	private CameraUpdate createCamera(double latitude, double longitude){
		if(IsZoomMapRequired()){
			 // When a zoom is needed, the camera moves to zoom 16 with no tilt or bearing;
			 // otherwise only the centre moves and the current zoom is kept.
			 return CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), 16, 0, 0));
		}
		return CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// The snippet is parsed back into the uid; markers whose uid has no entry in the adapter
		// are ignored.
		UserIndex tempui = mUserAdapter.findUserIndex(Long.parseLong(marker.getSnippet()));
		if(tempui != null){
			// Tapping a different user selects them, moves the camera and redraws their marker.
			// Tapping the selected user toggles its bubble and the bottom bar together.
			if(mUserAdapter.getCheckedUid() != tempui.user.getUid()){
				
				mUserAdapter.checkedIndex = tempui.index;
				User user = mUserAdapter.getCheckedUser();
				mBottomBar.onCheckedUserChanged();
				
				animateTo(user.toLatlng().latitude, user.toLatlng().longitude);
				updateMark(user);
			}else{
				if(marker.isInfoWindowShown()){
					marker.hideInfoWindow();
					mBottomBar.hideBottomBar();
				}else{
					marker.showInfoWindow();
					mBottomBar.onCheckedUserChanged();
				}
			}
			closeUserInfoBubble();
		}
		// Returning true consumes the tap, so the map's default centring and info window behaviour
		// does not run.
		return true;
	}

	@Override
	public void onSnapshotReady(Bitmap result) {
		saveSnapshot(result);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		if(mUserAdapter.getCheckedUser().isHostUser()){
			
		}else{
			// Tapping the bubble of a non-host user triggers a refresh; the host user's bubble
			// does nothing.
			mHomeActivity.onRefresh(null);
		}
	}

	@Override
	public void AddFriend() {
		if(!Helper.CheckIsInChina()){
			Intent intent = new Intent(mHomeActivity, InviteFriendOutsideActivity.class);
			startActivity(intent);
		}else{
			final User host = mHomeActivity.getHostUser();
			if(host == null){
				return;
			}
			// The flag is set and the map is reduced to the host's marker before the delayed
			// snapshot, so the shared image shows only the host.
			mIsAddFriend = true;
			mHomeActivity.showWaitingDialog(false,0,R.string.msg_invite_loading);
			hideOtherMarkers();
		    // The 200 ms delay gives the map time to redraw after hideOtherMarkers. The snapshot
		    // itself completes later in onSnapshotReady, which calls saveSnapshot.
		    mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
				@Override
				public void run() {
			        Helper.deleteShareImage(host.getUid());
					getMapScreenShot();
					mHomeActivity.hideWaitingDialog();
					startActivity(new Intent(mHomeActivity, InviteFriendActivity.class));
				}
			}, 200);
			
			
		}
	}
}
