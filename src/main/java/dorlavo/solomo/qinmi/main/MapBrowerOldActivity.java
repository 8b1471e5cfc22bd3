/*
 * Hosts one map engine and drives it: onCreate picks AMap or Google Maps once from
 * Helper.CheckIsInChina() and records the choice in isInternal. It binds this activity as every
 * listener and info-window adapter, and hides the zoom controls. The lifecycle overrides forward
 * to the chosen map view or fragment. locateTo, zoom, moveTo and clear branch on isInternal to
 * drive the chosen engine. Subclasses can customise through doSomethingBeforeInitMap, getBubbleId
 * and getMarkResId.
 */
package dorlavo.solomo.qinmi.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.utils.Helper;

public abstract class MapBrowerOldActivity extends CompatActivity implements AMap.InfoWindowAdapter,
		AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMapLoadedListener,
		AMap.OnMarkerClickListener, com.google.android.gms.maps.GoogleMap.InfoWindowAdapter,
		com.google.android.gms.maps.GoogleMap.OnCameraChangeListener, com.google.android.gms.maps.GoogleMap.OnMapClickListener,
		 com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener{
	
	/**
	 * True means AMap, false means Google. It is set only in onCreate, and only the fields of the
	 * chosen engine are assigned.
	 */
	protected boolean isInternal = true;
	protected MapView mMapView;
	protected MapFragment mapFragment;
	protected AMap mAmap;
	protected GoogleMap mGmap;
	protected UiSettings mGUiSettings;
	protected com.amap.api.maps.UiSettings mUiSettings;
	private View bubble;
	/**
	 * Only the Google branch of the three-argument locateTo clears this, after its first
	 * animation. The AMap branch never clears it, so AMap keeps animating on every call.
	 */
	private boolean isPermitAnimateCamera = true;
	/**
	 * Both camera builders share this flag. The first one built zooms to level 16 and clears it;
	 * every later camera only changes position and keeps the current zoom.
	 */
	private boolean isPermitAutoZoom = true;
	
	protected boolean isPermitAutoZoom(){
		return isPermitAutoZoom;
	}
	protected boolean isPermitAnimateCamera(){
		return isPermitAnimateCamera;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the map views are looked up, so anything that lookup needs, such as the
		// content view, can be prepared here.
		doSomethingBeforeInitMap();
		if(Helper.CheckIsInChina()){
			mLog.e("onCreate CheckIsInChina");
			View mapView = findViewById(R.id.map_view);
			if (mapView != null) {
				mapView.setVisibility(View.VISIBLE);
				// The map_view view must be an AMap MapView. It must get onCreate with the saved
				// state before getMap. If the view is missing, mAmap stays null, and the
				// map-driving methods below dereference it without a check.
				mMapView = (MapView) mapView;
				mMapView.onCreate(savedInstanceState);
				mAmap = mMapView.getMap();
				mUiSettings = mAmap.getUiSettings();
				mUiSettings.setZoomControlsEnabled(false);
				mAmap.setInfoWindowAdapter(this);
				mAmap.setOnMarkerClickListener(this);
				mAmap.setOnMapLoadedListener(this);
				mAmap.setOnCameraChangeListener(this);
				mAmap.setOnMapClickListener(this);
			}
		}else{
			mLog.e("onCreate CheckIsInChina false");
			// From here on every dispatching method uses mGmap and mGUiSettings instead of the
			// AMap fields.
			isInternal = false;
			mapFragment = (MapFragment) getFragmentManager().findFragmentById(
					R.id.map_fragment);
			if (mapFragment != null) {
				mapFragment.getView().setVisibility(View.VISIBLE);
				mGmap = mapFragment.getMap();
				mGUiSettings = mGmap.getUiSettings();
				if(mGUiSettings != null){
					mGUiSettings.setZoomControlsEnabled(false);
				}
				mGmap.setInfoWindowAdapter(this);
				mGmap.setOnMarkerClickListener(this);
				mGmap.setOnMapLoadedCallback(this);
				mGmap.setOnCameraChangeListener(this);
				mGmap.setOnMapClickListener(this);
			}
		}
	}
	
	protected void doSomethingBeforeInitMap() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isInternal){
			if(mMapView != null)
				mMapView.onResume();
		}else{
			if(mapFragment != null)
				mapFragment.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(isInternal){
			if(mMapView != null)
				mMapView.onPause();
		}else{
			if(mapFragment != null)
				mapFragment.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isInternal){
			if(mMapView != null)
				mMapView.onDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(isInternal){
			if(mMapView != null)
				mMapView.onSaveInstanceState(outState);
		}else{
			if(mapFragment != null)
				mapFragment.onSaveInstanceState(outState);
		}
	}

	/**
	 * Always animates over 1000 ms and adds an untitled marker. Markers pile up on each call until
	 * clear() removes them.
	 */
	protected void locateTo(LatLng latLng) {
		if(isInternal){
			mLog.e("MapBrowerActivity locateTo");
			mAmap.animateCamera(createCamera(latLng), 1000L,
					null);
			mAmap.addMarker(createMarker(latLng, null));
		}else{
			mGmap.animateCamera(createGmapCamera(latLng), 1000, null);
			mGmap.addMarker(createGmapMarker(latLng, null));
		}
	}
	
	/**
	 * The marker title is sitename, which getInfoWindow later shows. showInfoWindow is skipped if
	 * the window is already open.
	 */
	protected void locateTo(LatLng latLng, String sitename, boolean showInfoWindow) {
		mLog.e("MapBrowerActivity locateTo");
		if(isInternal){
			if(isPermitAnimateCamera()){
				mAmap.animateCamera(createCamera(latLng), 1000,null);
			}else{
				mAmap.moveCamera(createCamera(latLng));
			}
			final Marker marker = mAmap.addMarker(createMarker(latLng, sitename));
			if(showInfoWindow)
				if(!marker.isInfoWindowShown())
					marker.showInfoWindow();
		}else{
			if(isPermitAnimateCamera()){
				// Clearing the flag means only the first Google locateTo animates; later calls
				// jump with moveCamera.
				isPermitAnimateCamera = false;
				mGmap.animateCamera(createGmapCamera(latLng), 1000, null);
			}else{
				mGmap.moveCamera(createGmapCamera(latLng));
			}
			final com.google.android.gms.maps.model.Marker marker = mGmap.addMarker(createGmapMarker(latLng, sitename));
			if(showInfoWindow)
				if(!marker.isInfoWindowShown())
					marker.showInfoWindow();
		}
	}
	
	/**
	 * Goes to an absolute zoom level, unlike zoom(), which steps one level from the current zoom.
	 */
	protected void zoomTo(float zoom) {
		mLog.e("MapBrowerActivity zoomTo");
		if(isInternal){
			mAmap.animateCamera(CameraUpdateFactory.zoomTo(zoom)); 
		}else{
			mGmap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zoom));
		}
	}
	
	/**
	 * true steps one level out, false one level in; both animate.
	 */
	protected void zoom(boolean isout){
		mLog.e("MapBrowerActivity zoom");
		if(isInternal){
			if(isout)
				mAmap.animateCamera(CameraUpdateFactory.zoomOut()); 
			else
				mAmap.animateCamera(CameraUpdateFactory.zoomIn()); 
		}else{
			if(isout)
				mGmap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomOut());
			else
				mGmap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomIn());
		}
	}
	
	@Override
	public void onMapClick(LatLng arg0) {
		
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	/**
	 * A single bubble view is inflated once and reused for every AMap marker, with the text taken
	 * from the marker title.
	 */
	@Override
	public View getInfoWindow(Marker marker) {  
		mLog.d("getInfoWindow");
		if (bubble == null) {
			bubble = getLayoutInflater().inflate(getBubbleId(), null);
		}
    	// 先移除父容器
		ViewGroup parent = (ViewGroup) bubble.getParent();
		if(parent != null)
			parent.removeAllViews();
    	
		TextView distance = (TextView) bubble.findViewById(R.id.bubble_text);
		distance.setText(marker.getTitle());  
		
		return bubble;
	}
	
	protected int getBubbleId(){
		return R.layout.text_bubble;
	}

	@Override
	public void onMapLoaded() {
		
	}

	/**
	 * Returning false leaves the map's default marker-click handling in place.
	 */
	@Override
	public boolean onMarkerClick(Marker arg0) {
		
		return false;
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		
	}

	@Override
	public View getInfoContents(com.google.android.gms.maps.model.Marker arg0) {
		
		return null;
	}

	/**
	 * Unlike the AMap version, this casts the whole bubble to TextView, so the root of the
	 * getBubbleId layout must be a TextView on this path.
	 */
	@Override
	public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
		if (bubble == null) {
			bubble = getLayoutInflater().inflate(getBubbleId(), null);
		}  
		TextView distance = (TextView) bubble;
		distance.setText(marker.getTitle());  
		return bubble;
	}

	@Override
	public boolean onMarkerClick(com.google.android.gms.maps.model.Marker arg0) {
		
		return false;
	}

	@Override
	public void onCameraChange(com.google.android.gms.maps.model.CameraPosition arg0) {
		
	}

	@Override
	public void onMapClick(com.google.android.gms.maps.model.LatLng arg0) {
		
	}
	
	
	/**
	 * Example: the first call gives a CameraPosition at location with zoom 16, tilt 0 and bearing
	 * 0. A second call gives changeLatLng(location), which keeps the zoom the user set.
	 */
	protected CameraUpdate createCamera(LatLng location){
    	CameraUpdate update;
    	if(isPermitAutoZoom()) {
    		isPermitAutoZoom = false;
    		update = CameraUpdateFactory.newCameraPosition(new CameraPosition(location, 16, 0, 0));
    	} else
    		update = CameraUpdateFactory.changeLatLng(location);
    	return update;
    }
    
    /**
     * Takes an AMap LatLng and copies its latitude and longitude into a Google LatLng, with the
     * same one-time zoom-16 rule as createCamera.
     */
    protected com.google.android.gms.maps.CameraUpdate createGmapCamera(LatLng location){
    	com.google.android.gms.maps.CameraUpdate update;
    	if(isPermitAutoZoom()) {
    		isPermitAutoZoom = false;
    		update = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new com.google.android.gms.maps.model.CameraPosition(new com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude), 16, 0, 0));
    	} else
    		update = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude));
    	return update;
    }
    
    protected int getMarkResId(){
    	return R.drawable.location_mark;
    }

    /**
     * The icon comes from getMarkResId, so a subclass override changes the marker on both engines.
     */
    protected MarkerOptions createMarker(LatLng location, String sitename){
		return new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(getMarkResId())).title(sitename);
	}
    
    protected com.google.android.gms.maps.model.MarkerOptions createGmapMarker(LatLng location, String sitename){
		return new com.google.android.gms.maps.model.MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(location.latitude,location.longitude)).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(getMarkResId())).title(sitename);
	}
	
	/**
	 * Removes everything drawn on the active map, including all markers that locateTo added.
	 */
	protected void clear(){
		if(isInternal)
			mAmap.clear();
		else
			mGmap.clear();
	}
	
	protected void setZoomControlsEnabled(boolean flag){
		if(isInternal)
			mUiSettings.setZoomControlsEnabled(flag);
		else
			mGUiSettings.setZoomControlsEnabled(flag);
	}
	
	/**
	 * Shifts the camera by x and y screen pixels with no animation.
	 */
	protected void moveTo(int x, int y){
		if(isInternal)
			 mAmap.moveCamera(CameraUpdateFactory.scrollBy(x, y));
		else
			mGmap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.scrollBy(x, y));
	}
}
