/*
 * Base activity for map screens built on an AMap MapView. onCreate runs a subclass hook, finds
 * R.id.map_view, creates the map and registers this activity as info window adapter and as camera,
 * click, load and marker listener. The lifecycle overrides forward to the MapView whenever it was
 * found. The camera and marker helpers share the isPermitAutoZoom flag, so only the first camera
 * move sets a zoom level.
 */
package dorlavo.solomo.qinmi.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.utils.Helper;

public abstract class MapBrowerActivity extends CompatActivity implements AMap.InfoWindowAdapter, AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener {

	protected AMap mAmap;
	/**
	 * Never changed here; a subclass makes locateTo(LatLng, String, boolean) move instantly by
	 * overriding isPermitAnimateCamera.
	 */
	private boolean isPermitAnimateCamera = true;
	/**
	 * Cleared by the first createCamera call, so later camera moves keep the current zoom.
	 */
	private boolean isPermitAutoZoom = true;
	protected MapView mMapView;
	protected UiSettings mUiSettings;
	/**
	 * Set to false in onCreate when Helper.CheckIsInChina returns false, and left true otherwise.
	 */
	protected boolean isInternal = true;

	@Override
	public void onCameraChange(CameraPosition position) {

	}

	protected boolean isPermitAutoZoom() {
		return isPermitAutoZoom;
	}

	protected boolean isPermitAnimateCamera() {
		return isPermitAnimateCamera;
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// findViewById runs right after this hook, so a content view holding R.id.map_view must be
		// set by then. Without it, onCreate returns with mAmap and mUiSettings null and no
		// listener registered, and the camera and marker helpers must not be called.
		doSomethingBeforeInitMap();
			
			if(!Helper.CheckIsInChina()){
				isInternal=false;
			}
			View v=findViewById(R.id.map_view);
			if(v!=null){
				v.setVisibility(View.VISIBLE);
				mMapView=(MapView) v;
				 // The MapView gets onCreate with the saved state before getMap is used; the
				 // lifecycle overrides below forward the rest.
				 mMapView.onCreate(savedInstanceState);
				 mAmap = mMapView.getMap();
				 mUiSettings=mAmap.getUiSettings();
				 mUiSettings.setZoomControlsEnabled(false);

			}else{
				return;
			}
	
			mAmap.setInfoWindowAdapter(this);// 添加显示infowindow监听事件
			mAmap.setOnMarkerClickListener(this);// 添加点击marker监听事件
			mAmap.setOnMapLoadedListener(this);// 设置地图加载完成监听器
			mAmap.setOnCameraChangeListener(this);// 设置镜头更变监听器
			mAmap.setOnMapClickListener(this);// 设置地图点击事件

	
	}

	protected void doSomethingBeforeInitMap() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	protected void locateTo(final LatLng latLng) {
		mLog.e("MapBrowerActivity locateTo");
		// Always animates over 1000 ms; each call adds another marker, and only clear() removes
		// the earlier ones.
		mAmap.animateCamera(createCamera(latLng), 1000, null);
		mAmap.addMarker(createMarker(latLng, null));
	}

	protected void locateTo(final LatLng latLng, String sitename, boolean showInfoWindow) {
		mLog.e("MapBrowerActivity locateTo");
		if (isPermitAnimateCamera()) {
			mAmap.animateCamera(createCamera(latLng), 1000, null);
		} else {
			mAmap.moveCamera(createCamera(latLng));
		}
		final Marker marker = mAmap.addMarker(createMarker(latLng, sitename));
		if (showInfoWindow && !marker.isInfoWindowShown()) {
			marker.showInfoWindow();
		}

	}

	protected void zoomTo(float to) {
		mLog.e("MapBrowerActivity zoomTo");
		mAmap.animateCamera(CameraUpdateFactory.zoomTo(to));
	}

	protected void zoom(boolean isout) {
		mLog.e("MapBrowerActivity zoom");
		if (isout) {
			mAmap.animateCamera(CameraUpdateFactory.zoomOut());
		} else {
			mAmap.animateCamera(CameraUpdateFactory.zoomIn());
		}
	}

	@Override
	public void onMapClick(LatLng latlng) {

	}

	// 获取自定义infowindow窗口的infocontents
	@Override
	public View getInfoContents(Marker marker) {
		// 如果不想修改默认内容，则返回null，即使用系统默认内容
		return null;
	}
	
	protected  int getBubbleId(){
		return R.layout.text_bubble;
	}

	private View bubble;

	@Override
	public View getInfoWindow(Marker marker) {
		// 设置自己定义的infowindow窗口
		mLog.d("getInfoWindow");
		// One bubble is inflated once and shared by every marker; its root must be a TextView,
		// since it is cast and given the marker title.
		if (bubble == null) {
			bubble = getLayoutInflater().inflate(getBubbleId(), null);
		}
		TextView tv = (TextView) bubble;
		tv.setText(marker.getTitle());
		return bubble;
	}

	@Override
	public void onMapLoaded() {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	protected CameraUpdate createCamera(LatLng latLng) {
		CameraUpdate cUpdate = null;
		// The first call centres on latLng at zoom 16 with tilt 0 and bearing 0; every later call
		// only recentres, keeping the current zoom, tilt and bearing.
		if (isPermitAutoZoom()) {
			isPermitAutoZoom = false;
			cUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16, 0, 0));
		} else {
			cUpdate = CameraUpdateFactory.changeLatLng(latLng);
		}

		return cUpdate;
	}
	
	protected int getMarkResId(){
		return R.drawable.location_mark;
	}

	protected MarkerOptions createMarker(LatLng latLng, String title) {
		return new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(getMarkResId())).title(title);

	}

	protected void clear() {
		mAmap.clear();
	}

	protected void setZoomControlsEnabled(boolean flag) {
		mUiSettings.setZoomControlsEnabled(flag);
	}
	
	/**
	 * Scrolls the camera by x and y pixels without animation.
	 */
	protected void moveTo(int x,int y){
		mAmap.moveCamera(CameraUpdateFactory.scrollBy(x, y));
	}

}
