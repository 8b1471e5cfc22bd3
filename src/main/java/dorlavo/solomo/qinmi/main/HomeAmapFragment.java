/*
 * Shows a group's members on an AMap map inside the home screen, one marker per user keyed by uid,
 * and turns reverse-geocoding results into site names for those users. onCreateView builds the
 * MapView with a start camera sized to the farthest member, and onActivityCreated fetches the map
 * and registers this fragment as its marker, click, load, info-window and location-source
 * listener. Markers are stored in mMarks and are created or refreshed by addMarker, which
 * updateMarkers, updateMark and hideOtherMarkers call. getGeoCode sends an asynchronous query
 * whose answer, in onRegeocodeSearched, picks a POI, builds a city, district and POI site name and
 * hands it to the activity, retrying failures through reGetGeocode.
 */
package dorlavo.solomo.qinmi.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.account.InviteFriendActivity;
import dorlavo.solomo.qinmi.account.InviteFriendOutsideActivity;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeAmapFragment extends HomeFragment

	implements

	AMap.InfoWindowAdapter, 
	
	AMap.OnMapClickListener, 

	AMap.OnMapLoadedListener, 
	
	AMap.OnMapScreenShotListener,
	
	AMap.OnMarkerClickListener, 
	
	LocationSource, 

	GeocodeSearch.OnGeocodeSearchListener

	{

	/**
	 * mMapView is created in onCreateView, and mAmap is only assigned in onActivityCreated, so any
	 * method touching mAmap needs onActivityCreated to have run first.
	 */
	private MapView mMapView;
	private AMap mAmap;
	/**
	 * Set by activate and cleared by deactivate, which onPause calls; LocateTo moves no camera
	 * while this is null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	public Marker mCurMarker;	

	private GeocodeSearch mGeocodeSearch;  
	/**
	 * Maps each pending query object to the uid it was sent for, so the callback can find the user
	 * from result.getRegeocodeQuery().
	 */
	private HashMap<RegeocodeQuery,Long> mSearchMap = new HashMap<RegeocodeQuery,Long>();
	/**
	 * Retry count per uid for failed reverse-geocode queries; getGeoCode resets it to 0 and
	 * reGetGeocode raises it.
	 */
	private Map<Long,Integer> mSearchCountMap = new HashMap<Long,Integer>(); 
	/**
	 * At most one marker per uid; addMarker reuses an entry when present, and clearOverlay empties
	 * the map.
	 */
	private Map<Long,Marker>  mMarks  = new HashMap<Long,Marker>();
	
	/**
	 * Category prefix lists compared with the first two characters of PoiItem.getTypeDes();
	 * initPoiList fills them.
	 */
	private ArrayList<String> mPoiFirstList;
	private ArrayList<String> mPoiSecondList;
	private ArrayList<String> mPoiDeltList;
	private ArrayList<String> mNewPoiDelList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState); 
		mLog.d("onCreateView");
		
		if(null != savedInstanceState)
		{
			mLog.d("onCreateView saved instancestate");
			
			if(null!=mMapView)
			{
				mLog.e("onCreateView saved instancestate mapview not null");
			}
		}
		
		// The root view must be inflated before initView and before map_container is looked up
		// below.
		mRootView = inflater.inflate(R.layout.fragment_home, container, false);	

		initView();		
						
		// The SDK cache directory is set before any MapView is constructed.
		MapsInitializer.sdcardDir = AppUtils.getSdCacheDir(mHomeActivity); 
	
		final AMapOptions aoptions = new AMapOptions();
		// Stays 11 only on the branch that never reads it; the host branch replaces it, with 11 as
		// its upper cap.
		double zoomlevel = 11; 
		
		final IAccount iaccount = new IAccount();
		iaccount.onCreate(mHomeActivity);	
		
		List<User> users = iaccount.loadLocalGroupMembers(mHomeActivity);
		
		mLog.v("oncreate-loadLocalGroupMembers//" + users.size());	

		// Largest straight-line distance in metres from the host to any member; with no members it
		// stays 0.
		float distance = 0;

		if (iaccount.getHost().isValidLatlng()) {
			
			// zoom out far enough to show the most distant group member
			for(User user : users)
			{
				if (AMapUtils.calculateLineDistance(iaccount.getHost().toLatlng(), user.toLatlng()) > distance)
					distance = AMapUtils.calculateLineDistance(iaccount.getHost().toLatlng(), user.toLatlng());
			}
			
			// Camera zoom is 15 minus zoomlevel: under 1000 m gives 16; 8000 m gives log2(8) = 3,
			// so zoom 12; 2048 km or more hits the cap 11, so zoom 4.
			if (distance < 1000)
				zoomlevel = -1;
			else {
				zoomlevel = Math.log(distance/1000f)/Math.log(2);
				if ( zoomlevel > 11 )
					zoomlevel = 11;
			}
			
			aoptions.camera(new CameraPosition(iaccount.getHost().toLatlng(), (float)(15 - zoomlevel), 0, 0));
			mMapView = new MapView(mHomeActivity, aoptions);
			
		} else {
			
			mLog.d("init default location");
			// Without a valid host position the map opens on the SDK's default camera.
			mMapView = new MapView(mHomeActivity);
			
		}
		
		// The MapView gets the saved state before it is attached and before getMap is called on
		// it.
		mMapView.onCreate(savedInstanceState);
		((LinearLayout) mRootView.findViewById(R.id.map_container)).addView(mMapView);

		// The lists must exist before any geocode result arrives, because PoiSelect reads
		// mNewPoiDelList.
		initPoiList();
			
		mGeocodeSearch = new GeocodeSearch(mHomeActivity);  
		// Results of every query sent through mGeocodeSearch come back to onGeocodeSearched or
		// onRegeocodeSearched on this fragment.
		mGeocodeSearch.setOnGeocodeSearchListener(this);  
						
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLog.d("onActivityCreated");
		// mAmap is first assigned here, and setupMap dereferences it, so this order is required.
		mAmap = mMapView.getMap();
		setupMap();
		
		if( !Helper.isNetworkConnected(mHomeActivity.getApplicationContext()))
				showNetworkErrorNotify(false);				
	}

	@Override
	protected void setupMap() {
		mLog.v("SetupMap");

		mAmap.setOnMarkerClickListener(this);
		mAmap.setInfoWindowAdapter(this);
		mAmap.setOnMapClickListener(this);
		mAmap.setOnMapLoadedListener(this);
		
		// Replaces the my-location icon with the compass drawable; both circle colours are set to
		// the same value.
		MyLocationStyle  myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.compass));
		myLocationStyle.strokeColor(16777215);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(16777215);// 设置圆形的填充颜色
		mAmap.setMyLocationStyle(myLocationStyle);  
		
		// With this fragment as the location source, the map calls activate with its listener once
		// setMyLocationEnabled(true) turns the layer on.
		mAmap.setLocationSource(this);
		UiSettings settings = mAmap.getUiSettings();
		// Hides the built-in zoom and locate buttons.
		settings.setZoomControlsEnabled(false);
		settings.setMyLocationButtonEnabled(false);

		mAmap.setMyLocationEnabled(true);
		mAmap.setMyLocationType(3);
	}

	@Override
	public void onPause() {
		super.onPause();
		mLog.d("onPause");
		mMapView.onPause();
		// Dropping the listener stops LocateTo from moving the camera while paused.
		deactivate();
	}

	@Override
	public void onDestroy() {
	
		super.onDestroy();
		mLog.d("onDestroy");
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	
	public Marker getMarker(){
		return mCurMarker;
	}
	
	public void setMarker(Marker marker){
		mCurMarker = marker;
	}
	
	/**
	 * mNewPoiDelList is read by PoiSelect; the other three lists are read by PoiSelectNew.
	 */
	private void initPoiList(){
		mPoiFirstList = new ArrayList<String>();
		mPoiSecondList = new ArrayList<String>();
		mPoiDeltList = new ArrayList<String>();
		mNewPoiDelList = new ArrayList<String>();
				
		mPoiDeltList.add("公共");  
		mPoiDeltList.add("生活");  
		mPoiDeltList.add("摩托");  
		
		mPoiSecondList.add("医疗");
		mPoiSecondList.add("道路");
		mPoiSecondList.add("金融");
		mPoiSecondList.add("汽车");
		mPoiSecondList.add("地名");
		
		mPoiFirstList.add("风景");
		mPoiFirstList.add("公司");
		mPoiFirstList.add("商务");
		mPoiFirstList.add("交通");
		mPoiFirstList.add("住宿");
		mPoiFirstList.add("体育");
		mPoiFirstList.add("餐饮");				
		mPoiFirstList.add("购物");
		mPoiFirstList.add("科教");
		mPoiFirstList.add("政府");

		mNewPoiDelList.add("公共");  
		mNewPoiDelList.add("道路");
		mNewPoiDelList.add("生活");  
		mNewPoiDelList.add("医疗");
		
	}
	
	/**
	 * Removes tracked markers, empties mMarks so the next addMarker builds fresh markers, then
	 * clears the map, which also drops polylines added by updatePolyline.
	 */
	@Override
	protected void clearOverlay()

	{
		if (null != mAmap) {							
			
			int count = mMarks.size();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					Marker marker = mMarks.get(i);
					if (marker != null) {
						marker.remove();
					}
				}
			}
			mMarks.clear();
			
			mAmap.clear();	
		}

	}
	
	/**
	 * Refreshes the uid's existing marker in place, or creates and registers one. The snippet
	 * holds the uid as a decimal string, which onMarkerClick parses back. A host user on a device
	 * with an orientation sensor gets the host bitmap anchored at 0.76 of its height instead of at
	 * its bottom edge (1).
	 */
	protected Marker addMarker(User user) {
		
		if( user == null )
			return null;
		
		mLog.d("addMarker " + user.getUid());
		
		String name = user.getSitename();

		String snippet = String.valueOf(user.getUid());
		
		Marker marker = null;
		
		Bitmap bitmap = null;
		
		float yoff = 1;
		
		if (user.isHostUser() && mHomeActivity.isHasOrientionSensor()) {
			bitmap = getHostMarkBitmap(user);
			yoff = 0.76f;
		}
		else
			bitmap = getMarkBitmap(user);

		// A key mapped to null falls through to the creation branch; setToTop lifts the refreshed
		// marker above the others.
		if( mMarks.containsKey( user.getUid() ) ){
			marker = mMarks.get( user.getUid() );
			if( marker != null ){
				marker.setTitle(name);
				marker.setSnippet(snippet);
				marker.setAnchor(0.5f, yoff);
				marker.setPosition(user.toLatlng());
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
				marker.setToTop();
			}
		}
		
		if( null == marker ){
			// 设置点标记的位置
			MarkerOptions options = new MarkerOptions().position(user.toLatlng());
			// 设置marker的title
			options.title(name);
			// 设置marker的snippet
			options.snippet(snippet);
			
			options.anchor(0.5f, yoff);
			
			options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
			
			marker = mAmap.addMarker(options);
			
			mMarks.put( user.getUid(), marker );
		}				
		
		mLog.d("addMarker " + user.getUid() + " end");
		return marker;
	}
	
	/**
	 * With isAddNew true, any existing marker for the uid is removed and a new perspective marker
	 * always replaces it in mMarks; with false, the existing marker is updated, or one is created
	 * if none exists.
	 */
	protected Marker addMarker(User user,boolean isAddNew) {
		
		if( user == null )
			return null;
		
		mLog.e("addMarker user name = " + user.getNickname() + " lat = " + user.getLat());		
		
		String name = user.getSitename();

		String snippet = String.valueOf(user.getUid());

		Marker marker = null;
		
		float yoff = 1;
		
		Bitmap bitmap = null;

		if (user.isHostUser() && mHomeActivity.isHasOrientionSensor()) {
			bitmap = getHostMarkBitmap(user);
			yoff = 0.76f;
		}
		else
			bitmap = getMarkBitmap(user);	
		
		if( mMarks.containsKey( user.getUid() ) ){
			marker = mMarks.get( user.getUid() );
			if( marker != null && isAddNew){
				marker.remove();
			}
		}
		
		if( isAddNew ||  marker == null){
			MarkerOptions options = new MarkerOptions().position(user.toLatlng());

			options.title(name);

			options.snippet(snippet);
			
			options.anchor(0.5f, yoff);
			
			options.perspective(true);
			
			options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
			
			marker = mAmap.addMarker(options);
			
			mMarks.put( user.getUid(), marker );
		}else{
			
			marker.setTitle(name);
			marker.setSnippet(snippet);
			marker.setAnchor(0.5f, yoff);
			marker.setPosition(user.toLatlng());
			marker.setPerspective(true);
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		}

		return marker;
	}
	
	/**
	 * Leaves only the host user's marker on the map; AddFriend calls this before taking the
	 * screenshot.
	 */
	@Override
	void hideOtherMarkers() {
		
		mLog.v("HideOtherMarkers");		
		
		clearOverlay();			
			
		if(mHostUser != null)
		{
			Marker m = mMarks.get(mHostUser.getUid());
			
			if(m != null )
			  m.hideInfoWindow();
			
			addMarker( mHostUser );
		}
		
	}
	
	@Override
	void hideAllMarkers() {

		clearOverlay();
	}
	
	/**
	 * The work runs on the UI thread, so the closing log line can print before the markers are
	 * rebuilt.
	 */
	@Override
	public void updateMarkers() {
		mLog.v("updateMarkers");
		
		mHomeActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				UsersAdapter adapter = mUserAdapter;
				
				int count = adapter.getMembersCount();

				// With no members the existing markers are left as they are rather than cleared.
				if (count < 1)
					return;								
				
				clearOverlay();					
				
				// The checked index is recomputed before markers are re-added.
				adapter.detectCheckedIndex();	
					
				for (int i = 0; i < count; ++i) {
					User user = adapter.getItem(i);

					if( user != null ){
						addMarker(user);
					}
				}

			}
		});
		
		mLog.v("updateMarkers end");

	}
	
	/**
	 * Records the marker as current so updateBubbleInfo and onMapClick work on it, then returns
	 * the bubble view used as the whole info window.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		
		mCurMarker = marker;	
		
		View mInfoWindow = getBubble();		
		
		updateBubbleInfo(mInfoWindow);
								
		return mInfoWindow;
		
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * A tap on empty map leaves edit mode, hides the bottom bar and user bubble, and closes the
	 * current info window.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
	
		if(mUserAdapter.IsEditMode())
		{
			mUserAdapter.SetEditMode(false);
			mUserAdapter.notifyDataSetChanged();
		}
	
		mBottomBar.hideBottomBar();
		
		closeUserInfoBubble();
		
		if (mCurMarker != null && mCurMarker.isInfoWindowShown())
		   mCurMarker.hideInfoWindow();
		
	}
	
	@Override
	public void updateMark(final User user) {

		// isAdded keeps the delayed work from starting on a detached fragment.
		if( user != null && isAdded()){
			// The checked user is captured now, not when the runnable runs 100 ms later.
			final User tempUser = mUserAdapter.getCheckedUser();
			mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
				@Override
				public void run() {
					Marker marker = addMarker( user);

					// The info window opens only when the updated user is the checked, real user
					// and the window is not already showing.
					if(marker!=null && tempUser!=null && tempUser.isRealUser() && 
							user.getUid()==tempUser.getUid() && !marker.isInfoWindowShown())
					{
						mLog.e("UpdateMark showInfoWindow");
						marker.showInfoWindow();
						
					}
				}
			},100);
		}
		
	}

	/**
	 * Removes the marker from the map and from mMarks, so a later addMarker creates a new one.
	 */
	@Override
	public void removeMark(final User user) {
		
		if( user != null ){
			if(mMarks.containsKey( user.getUid()) ) 
			{
					Marker marker = mMarks.get( user.getUid() );
					marker.remove();
					mMarks.remove(user.getUid()); 
				
			}
			
		}
		
	}

	/**
	 * Pans to the user, then refreshes the marker, which may open its info window after the delay
	 * in updateMark.
	 */
	@Override
	void locateTo(final User user) {

		if (user != null) {
			
			mLog.e("locateTo user name = " + user.getNickname() + " lat = " + user.getLat());	
			
			animateTo(user.getLocation().toLatLng());			
			
			updateMark(user);					
		}
		
	}
	
	/**
	 * Moves the camera over 1000 ms, and only while the home screen is visible.
	 */
	public void animateTo(LatLng location){
		mLog.e("animateTo");
		
		if( isHomeVisible ){			
			
			mAmap.animateCamera(createCamera(location), 1000, null);
			
		}
	}
	
	/**
	 * Follows location updates only while the home screen is visible, the location source is
	 * active and the host user is in focus.
	 */
	public void LocateTo(Location location){

		mLog.e("LocateTo");
		if (!isHomeVisible || mListener == null || !IsFocusOnHostUser())
			return;
		
		mAmap.animateCamera(createCamera(new LatLng(location.getLatitude(), location.getLongitude())), 500, null);
	}
	
	/**
	 * Zooms to 16 when zooming is required or allowed once; isPermitAutoZoom is reset so that
	 * permission lasts for a single camera move. Otherwise it only pans and keeps the current
	 * zoom.
	 */
	private  CameraUpdate createCamera(LatLng location){

		mLog.e("createCamera");
		CameraUpdate update = null;
		
		if( IsZoomMapRequired() || isPermitAutoZoom){
			
			mLog.e("createCamera IsZoomMapRequired");
			
			isPermitAutoZoom = false;			
			update = CameraUpdateFactory.newCameraPosition(new CameraPosition(
					location, 16, 0, 0));
		}else{
			
			update = CameraUpdateFactory.changeLatLng(location);
		}
		
		return update;
	}

	/**
	 * Marker clicks select the user whose uid is in the snippet. Tapping a different user checks
	 * it, pans to it and refreshes its marker; tapping the checked user toggles its info window. A
	 * user whose site name is empty or the default string then gets a reverse-geocode request.
	 * Returning true consumes the event, so the SDK's own click handling does not run.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		mLog.v("onMarkerClick");
		
		UserIndex ui = mUserAdapter.findUserIndex(Long.parseLong(marker.getSnippet()));	
						
		if (ui != null) {
			if (mUserAdapter.getCheckedUid() != ui.user.getUid()) {
		
				mUserAdapter.checkedIndex = ui.index;
				User user = mUserAdapter.getCheckedUser();				
				mBottomBar.onCheckedUserChanged();
								
				animateTo(user.toLatlng());				

				updateMark(user);
			}
			else
			{
				if( marker.isInfoWindowShown() ){
					
					marker.hideInfoWindow();
					mBottomBar.onCheckedUserChanged();					
				}
				else
				{
					
					marker.showInfoWindow();
					mBottomBar.onCheckedUserChanged();
				}
			}
			
			closeUserInfoBubble();
			
			User tempuser = mUserAdapter.getItem(ui.index);
	
			if((tempuser!=null && tempuser.getSitename().equals(""))||
			   (tempuser!=null && tempuser.getSitename().equals(getString(R.string.default_site)))	)
			{
		
				getGeoCode(tempuser);
			}
		
		}
		
		return true;
	}
	
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}
	
	/**
	 * The screenshot is asynchronous; the bitmap arrives later in onMapScreenShot, which passes it
	 * to saveSnapshot.
	 */
	@Override
	public void getMapScreenShot()
	{
		mLog.d("getMapScreenShot");
		mAmap.getMapScreenShot(this);		
	}

	@SuppressLint("NewApi")
	@Override
	public void onMapScreenShot(Bitmap bitmap) 
	{
		mLog.d("onMapScreenShot");
	
		saveSnapshot( bitmap );

	}
	
/**
 * Picks the first POI whose two-character type prefix is not in mNewPoiDelList, trying at most the
 * first three, and returns the first item if all tried are listed. Empty gives null and one item
 * is returned as is. With two items whose prefixes are both listed the result is item 0; with
 * three items where only item 2's prefix is unlisted the result is item 2.
 */
public PoiItem PoiSelect(List<PoiItem> poiItems){	
		
		PoiItem poiItem ;
		
		if(poiItems.size() == 0)
			poiItem = null;
		else if(poiItems.size() == 1)
			poiItem = poiItems.get(0);
		else if( poiItems.size() == 2)
		{
			poiItem = poiItems.get(0);
			String strDes = poiItem.getTypeDes();
					
		    // Type descriptions shorter than three characters are compared whole.
		    if(strDes.length() > 2)
		    	strDes = strDes.substring(0, 2);	
		    	    
		    if( mNewPoiDelList.contains(strDes) )
		    {
		    	poiItem = poiItems.get(1);
		    	 strDes = poiItem.getTypeDes();
		    	if(strDes.length() > 2)
			    	strDes = strDes.substring(0, 2);
		    	
		    	if( mNewPoiDelList.contains(strDes))
		    	{
		    		poiItem = poiItems.get(0);		    		
		    	}		    
		    }		    		    
		}
		else
		{
			poiItem = poiItems.get(0);
			String strDes = poiItem.getTypeDes();
					
		    if(strDes.length() > 2)
		    	strDes = strDes.substring(0, 2);	
		    	    
		    if( mNewPoiDelList.contains(strDes) )
		    {
		    	poiItem = poiItems.get(1);
		    	 strDes = poiItem.getTypeDes();
		    	if(strDes.length() > 2)
			    	strDes = strDes.substring(0, 2);
		    	
		    	if( mNewPoiDelList.contains(strDes))
		    	{
		    		poiItem = poiItems.get(2);
		    		strDes = poiItem.getTypeDes();
		    		if(strDes.length() > 2)
		    			strDes = strDes.substring(0, 2);
		    		
		    		if(mNewPoiDelList.contains(strDes))
		    			poiItem = poiItems.get(0);
		    	}		    
		    }		    		    
		}
	
		return poiItem;
		
	}

/**
 * Keeps item 0 when its prefix is in mPoiFirstList; otherwise looks at items 1 and 2 for a
 * first-list prefix, with fallbacks that depend on which list matched. Example: item 0
 * second-list, item 1 second-list, item 2 first-list gives item 2; item 0 delt-list, item 1
 * second-list, item 2 not first-list gives item 1; item 0 in no list gives item 0. Reaching item 2
 * needs at least three items.
 */
public PoiItem PoiSelectNew(List<PoiItem> poiItems){
	PoiItem poiItem = poiItems.get(0);	
		
	String strDes = poiItem.getTypeDes(); 
    	
    if(strDes.length() > 2)
    	strDes = strDes.substring(0, 2);
		
	if(! mPoiFirstList.contains(strDes) )
	{
	    if( mPoiSecondList.contains(strDes) )
	    {
	    	poiItem = poiItems.get(1);
	    	strDes = poiItem.getTypeDes();    
	    	if(strDes.length() > 2)
		    	strDes = strDes.substring(0, 2);
	    	
	    	if(	mPoiFirstList.contains(strDes))
	    	{
	    		return poiItem;
	    	}
	    	else if(mPoiSecondList.contains(strDes))
	    	{
	    		poiItem = poiItems.get(2);
	    		strDes = poiItem.getTypeDes();
				
			    if(strDes.length() > 2)
			    	strDes = strDes.substring(0, 2);
			    
			    if(	mPoiFirstList.contains(strDes))
		    	{
		    		return poiItem;
		    	}
			    else
			    	return poiItems.get(0);	    		
	    	}
	    	else if( mPoiDeltList.contains(strDes))
	    	{
	    		poiItem = poiItems.get(2);
	    		strDes = poiItem.getTypeDes();
				
			    if(strDes.length() > 2)
			    	strDes = strDes.substring(0, 2);
			    
			    if(	mPoiFirstList.contains(strDes))
		    	{
		    		return poiItem;
		    	}
			    else
			    	return poiItems.get(0);	
			    
	    	}	    	
	    }
	    else if( mPoiDeltList.contains(strDes) )
	    {
	    	poiItem = poiItems.get(1);
	    	strDes = poiItem.getTypeDes();
	    	if(strDes.length() > 2)
		    	strDes = strDes.substring(0, 2);	    	
	    	if(	mPoiFirstList.contains(strDes))
	    	{
	    		return poiItem;
	    	}
	    	else if(mPoiSecondList.contains(strDes))
	    	{
	    		poiItem = poiItems.get(2);
	    		strDes = poiItem.getTypeDes();
				
			    if(strDes.length() > 2)
			    	strDes = strDes.substring(0, 2);
			    
			    if(	mPoiFirstList.contains(strDes))
		    	{
		    		return poiItem;
		    	}
			    else
			    	return poiItems.get(1);	    		
	    	}
	    	else if( mPoiDeltList.contains(strDes))
	    	{
	    		poiItem = poiItems.get(2);
	    		return poiItem;
	    	}	    	
	    }
	    
	    return poiItems.get(0);	 
	}
	else
		return poiItem;
}


/**
 * Sends no query when the latitude is exactly 0. Each call registers its new query against the uid
 * and resets that uid's retry count to 0.
 */
@Override
public void getGeoCode(User user){	
	
	mLog.e("getGeoCode user name = " + user.getNickname() + " lat = " + user.getLat());	
	
	if( user.getLat() != 0 ){
		LatLonPoint latLonPoint = new LatLonPoint(user.getLat(),user.getLng());
		
		// 100 is the search radius passed to the query.
		RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 100,"autonavi");		
		mGeocodeSearch.getFromLocationAsyn(regeocodeQuery);
		mSearchMap.put(regeocodeQuery, user.getUid()); 
		mSearchCountMap.put(user.getUid(), 0);
	}
	
}


@Override
public void onGeocodeSearched(GeocodeResult result, int rCode) 
{	
}


@Override
public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	// Only rCode 0 with a formatted address is handled as success; every other outcome goes to
	// reGetGeocode when a result object exists.
	if(rCode == 0){
		if(result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress()!=null){							
			
			long uid = mSearchMap.get(result.getRegeocodeQuery());
			User user = mUserAdapter.find(uid);
			
			if( user != null){
				
				String poi = "";
				List<PoiItem> poiItems = result.getRegeocodeAddress().getPois();
				
				if( poiItems != null && poiItems.size() > 0 ){

					// One or two POIs use the first; three or more go through PoiSelect.
					PoiItem poiItem =poiItems.get(0);
					if(poiItems.size()>=3)
					
					{
						poiItem = PoiSelect(poiItems);
					}
						
					poi = poiItem.getTitle();
				}
				
				String city = result.getRegeocodeAddress().getCity();
				// An empty or missing city falls back to the province.
				if(city == null || city.equals("") )
					city = result.getRegeocodeAddress().getProvince();
				
				String district = result.getRegeocodeAddress().getDistrict();
				
				// A POI title that repeats the district loses it, so district "D" and title
				// "DPark" give "Park", avoiding "DDPark" in the site name.
				if ( district != null && poi.startsWith(district))
					poi = poi.substring(district.length());
				
				user.setCity(city);
				user.setDistrict(district);
				user.setPoi(poi);
				user.setPoiLatLng(user.toLatlng());			
				
				String sitename = district + poi;	
				
				if( mHostUser == null )
					mHostUser = mHomeActivity.getHostUser();
				
				// prefix the city when it differs from the host user's city
				if( mHostUser != null && 
					!mHostUser.getCity().equals(city)){
					sitename = city + district + poi;
				}				
				
				user.setSitename(sitename);	
				mHomeActivity.updateSiteName( user );
										
				// Only the checked user's bubble is refreshed.
				if(uid == mUserAdapter.getCheckedUid())
					updateBubbleInfo(null);
				
			}
			
		}else{
			mLog.v("onRegeocodeSearched null");
			if(result!=null)
				reGetGeocode(result);
			
		}
		
	}else{
		mLog.v("onRegeocodeSearched fail");
		
		if(result!=null)
			reGetGeocode(result);
		
	}
	
}

/**
 * getGeoCode resets the count to 0 before it is overwritten with retry+1, so counts go 0, 1, 2 and
 * a third failure stops, giving at most two retries after the first query.
 */
private void reGetGeocode(RegeocodeResult result){
		
	long uid = mSearchMap.get(result.getRegeocodeQuery());
	int retry = mSearchCountMap.get(uid);
	if(retry < 2){
		User user = mUserAdapter.find(uid);
		if( user != null )
			getGeoCode(user);
		mSearchCountMap.put(uid, retry+1);
	}
}

/**
 * The map's onDestroy is forwarded here, not from onDestroy, so the map lives until destroyMap is
 * called.
 */
@Override
void destroyMap() {
	
	if ( null != mMapView )
		mMapView.onDestroy();
	
}

@Override
public void onSaveInstanceState(Bundle outState) {
	mLog.d("onSaveInstanceState");
	if(null!=mMapView)
	mMapView.onSaveInstanceState(outState);
}

/**
 * Outside China it opens the outside invite screen directly. Otherwise it shows a wait dialog,
 * leaves only the host marker, and after 200 ms deletes the old share image, requests a screenshot
 * and opens the invite screen. getMapScreenShot returns before the bitmap arrives, so saving
 * happens in onMapScreenShot.
 */
@Override
public void AddFriend() {
	
	if(!Helper.CheckIsInChina())
	{
		startActivity(new Intent(mHomeActivity, InviteFriendOutsideActivity.class));
	}
	
	else
	{
		final User host = mHomeActivity.getHostUser();
		if( null == host)		
			return;
	
		mIsAddFriend = true;			
		
		mHomeActivity.showWaitingDialog( false, 0, R.string.msg_invite_loading);		
		
		hideOtherMarkers();
		
		mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				Helper.deleteShareImage(host.getUid());	
				
				getMapScreenShot();
				
				mHomeActivity.hideWaitingDialog();
			
				startActivity(new Intent(mHomeActivity, InviteFriendActivity.class));
			
			}
		},200);
		
	}
}

/**
 * Posting with 0 delay runs the work after the current message on that handler's thread instead of
 * inline.
 */
@Override
void initCamera() {
		
	mHomeActivity.mBridgeHandler.postDelayed(new Runnable() {
		
		@Override
		public void run() {
			
			mHomeActivity.setMapLoadedTime(System.currentTimeMillis());			
			
			getUsersAdapter().startExpandAnim();
		
			mBottomBar.hideBottomBar();
		}
	}, 0);
		
}

/**
 * Like initCamera, it records the load time and starts the expand animation, but shows the host
 * user bar instead of hiding the bottom bar.
 */
@Override
public void onMapLoaded() {
	mLog.e("onMapLoaded");
	
	mHomeActivity.setMapLoadedTime(System.currentTimeMillis());
	
	getUsersAdapter().startExpandAnim();
	
	mBottomBar.showHostUserBar();
}

/**
 * Draws a red geodesic segment between the two points; clearOverlay removes it through
 * mAmap.clear.
 */
@Override
void updatePolyline(LatLng start_point, LatLng end_point) {

	mAmap.addPolyline((new PolylineOptions()).add(start_point,end_point).geodesic(true).color(Color.RED));
	
}

}
