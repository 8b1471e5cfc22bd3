/*
 * Shows a route between two sites on an AMap map and lets the user step through it marker by
 * marker. onCreate reads both sites from the intent, then initMap starts a route search. Walking
 * and driving results arrive in the RouteSearch listener, while bus routes come back from
 * BusesOptionsNewActivity through onActivityResult. Each result sets mRouteType and calls
 * updateMap, which draws one overlay and rebuilds markerList and mRouteStepList; selectStep, the
 * arrow buttons and the detail list all use these lists through the shared index field. The
 * orientation sensor and the bridge callback feed heading and position into the map's my-location
 * layer through the LocationSource listener.
 */
package dorlavo.solomo.qinmi.route;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.main.MapBrowerActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.view.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持显示公交，驾车和步行
 *
 */
public class RouteOptionsNewActivity extends MapBrowerActivity implements SensorEventListener, LocationSource {
	//符合条件的目的地,起始点
	private Site mDestSite ;
	private Site mStartSite ;
	//起始点和目的地
	private LatLonPoint mLatLonPStart, mLatLonPEnd;
	
	//步行路径，驾车路径，公交路径
	private WalkPath mWalkPath;
	private DrivePath mDrivePath;
	
	private BusPath mBusPath;
	
	private SegmentedRadioGroup mSegmentedRadioGroup;
	/**
	 * Checked segment id that dealRouteQuery switches on; starting at the walking option makes the
	 * first query from initMap a walking search.
	 */
	private int resid = R.id.option_walking;
	
	private RouteSearch mRouteSearch;
	/**
	 * Values of mRouteType that decide which overlay updateMap builds.
	 */
	private static final int ROUTE_WALKING = 2;
	private static final int ROUTE_BUSES = 1;
	private static final int ROUTE_TAXI = 0;

	private MyDriveRouteOverlay mDriverOverlay;
	private MyBusRouteOverlay mBusOverlay;
	private MyWalkRouteOverlay mWalkOverlay;
	/**
	 * Starts as ROUTE_BUSES while mBusPath is still null, so an updateMap before any result
	 * arrives, such as the one from onMapLoaded, clears the map and draws nothing.
	 */
	private int mRouteType = ROUTE_BUSES;
	
	//路径步骤,存储所有线路步骤的marker
	private List<Marker> markerList = new ArrayList<Marker>();
	/**
	 * Filled alongside markerList in the order start point, step entries, end point, and emptied
	 * with it in clearMap; selectStep reads entry pos from both lists, and its text feeds the
	 * detail view and the detail list.
	 */
	private List<RouteStep> mRouteStepList = new ArrayList<RouteStep>();
	//选中的marker
	private int index = 0;

	private SensorManager mSensorManager;
    /**
     * Time of the last applied rotation in onSensorChanged; starting at 0 lets the first sensor
     * event through.
     */
    private long lastUpdateTime;
    
    //当前位置
    private Location mCurrentLocation;
    
    //上一页，下一页
    private ImageView mLeftView, mRightView;
    //展开，缩小的图标
    private ImageView mUpArrow, mDownArrow;
    //详情
    private TextView mDetailView;
    //定位按钮
    private ImageView mLocateView;
    //详情列表
    private LinearLayout mListLayout;
    private ListView mDetailListView;
    
    /**
     * Reset to false by clearMap on every redraw, then set again only in the bus branch of
     * updateMap.
     */
    private boolean isBus = false;;

	@Override
	protected int getLayoutId() {
		return R.layout.route_map_view_new;
	}

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.top_bar_for_navi, null);
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bindService();
		
		// Both sites are read without a null check and are dereferenced just below, so callers
		// must pass both the "othersite" and "site" extras.
		mDestSite = getIntent().getParcelableExtra("othersite");
		mStartSite = getIntent().getParcelableExtra("site");
		
		mLog.e("onCreate mDestSite = " + mDestSite.toLatLng().toString() + " " + mDestSite.getSitename());
		mLog.e("onCreate mStartSite = " + mStartSite.toLatLng().toString() + " " + mStartSite.getSitename());
		
		
		mLatLonPStart = new LatLonPoint(mStartSite.lat(), mStartSite.lng());
		mLatLonPEnd = new LatLonPoint(mDestSite.lat(), mDestSite.lng());
		
		// initView finds the views and the sensor manager that updateMap, selectStep and onResume
		// use, so it runs before initMap starts any search.
		initView();
		initMap();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//注册方向传感器
		setOrientionSensor() ;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//取消注册传感器
		mSensorManager.unregisterListener(this);
	}

	/**
	 * 初始化页面元素
	 */
	private void initView(){
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		mSegmentedRadioGroup = (SegmentedRadioGroup)findViewById(R.id.tools_options);
		mSegmentedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stores the chosen mode before querying, because dealRouteQuery reads resid
				// rather than taking the id as an argument.
				resid = checkedId;
				dealRouteQuery();
			}
		});
		mSegmentedRadioGroup.setVisibility(View.VISIBLE);
		
		mLeftView = (ImageView) findViewById(R.id.route_back_button);
		mRightView = (ImageView) findViewById(R.id.route_forward_button);
		mDetailView = (TextView) findViewById(R.id.route_step_detail);
		mUpArrow = (ImageView) findViewById(R.id.route_detail_up);
		mDownArrow = (ImageView) findViewById(R.id.down_arrow);
		mListLayout = (LinearLayout) findViewById(R.id.list_layout);
		
		//展开，缩小  列表
		mUpArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list opens only once a route has produced step entries, and it scrolls to
				// the step currently selected.
				if(mRouteStepList.size() > 0){
					mListLayout.setVisibility(View.VISIBLE);
					mUpArrow.setVisibility(View.GONE);
					mDetailListView.setSelection(index);
				}
			}
		});
		
		//展开，缩小  列表
		mDownArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListLayout.setVisibility(View.GONE);
				mUpArrow.setVisibility(View.VISIBLE);
			}
		});
		
		
		mDetailListView = (ListView) findViewById(R.id.step_detail_list);
		mDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selectStep ignores a position past either list; index is updated afterwards so
				// the arrow buttons continue from the tapped row.
				selectStep(position, true);
				index = position;
			}
		});
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// index stays within 0 to markerList.size() - 1: it is decremented only above 0
				// and incremented only below the last marker. Example: with 4 markers, index 3
				// blocks further forward moves.
				if(index > 0){
					selectStep(--index, true);
				}
			}
		});
		mRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(index < markerList.size() - 1){
					selectStep(++index, true);
				}
			}
		});
		//回到当前位置（定位）
		mLocateView = (ImageView)findViewById(R.id.route_quick_locate);
		mLocateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recentres on the last known position at zoom 16, animating over 500 ms.
				if(mCurrentLocation != null){
					mAmap.animateCamera(createCamera(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 16),500, null);	
				}else{
					CameraUpdateFactory.newLatLng(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
				}
			}
		});
	}

	private void initMap(){
		//路线搜索
		mRouteSearch = new RouteSearch(this);
		mRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
			//当返回步行规划路径结果，将会调用此方法。
			@Override
			public void onWalkRouteSearched(WalkRouteResult walk, int arg1) {
				mLog.e("onWalkRouteSearched") ;
				hideWaitingDialog();
				if (walk != null && walk.getPaths() != null && !walk.getPaths().isEmpty()) {
					mWalkPath = walk.getPaths().get(0);
					mRouteType = ROUTE_WALKING;
					updateMap();
				} else {
					asyncShowToast("没找到导航信息") ;
				}
			}

			@Override
			public void onDriveRouteSearched(DriveRouteResult driver, int arg2) {
				mLog.e("onDriveRouteSearched") ;
				hideWaitingDialog();
				if (driver != null && driver.getPaths() != null && !driver.getPaths().isEmpty()) {
					mDrivePath = driver.getPaths().get(0);
					mRouteType = ROUTE_TAXI;
					updateMap();
				} else {
					asyncShowToast("没找到导航信息") ;
				}
			}

			@Override
			public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
				hideWaitingDialog();
			}
		});
		// Runs the first query for the current segment as soon as the listener is in place.
		dealRouteQuery();
		//隐藏地图中的默认缩放按钮
	    setZoomControlsEnabled(false) ;
	    
		//当前位置（定位）
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.oriention));
		myLocationStyle.radiusFillColor(0);
		myLocationStyle.strokeWidth(0);
		mAmap.setMyLocationStyle(myLocationStyle);
		mAmap.setLocationSource(this) ;
		mAmap.setMyLocationEnabled(true);
		mCurrentLocation = new Location("");
		mCurrentLocation.setLatitude(mLatLonPStart.getLatitude());
		mCurrentLocation.setLongitude(mLatLonPStart.getLongitude());
		// mListener is assigned only in activate, so this call needs the map to have activated
		// this location source first; it places the location dot at the start site.
		mListener.onLocationChanged(mCurrentLocation);//设置到起始点位置
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mLog.e("onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		
		//获取选中的路径，更新地图显示
		if(resultCode == RESULT_CANCELED && data != null){
			switch (requestCode) {
			case ROUTE_BUSES://Bus
				index = data.getIntExtra("path_index", 0);
				mBusPath = (BusPath)data.getParcelableExtra("path");
				mRouteType = ROUTE_BUSES;
				updateMap();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected int getBubbleId(){
		return R.layout.text_bubble_little;
	}
	
	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new RouteMapCallback();
	}
	
	private class RouteMapCallback extends IBridgeActivity.IbridgeCallbackImpl{
		@Override
		public boolean isMapCallback() throws RemoteException {
			return true;
		}
		@Override
		public void popupCommonMsgDialog(String msg) throws RemoteException {
			super.popupCommonMsgDialog(msg);
		}
		@Override
		public void onRecvChatMessagesLoad(int code, boolean isonline,
				long listenerID, List<ChatMessage> newChatMessages)
				throws RemoteException {
			super.onRecvChatMessagesLoad(code, isonline, listenerID, newChatMessages);
		}
		@Override
		public void onMsgNeedHandle(Imsg message) throws RemoteException {
			super.onMsgNeedHandle(message);
		}
		@Override
		public void onLocationChanged(final Location location) throws RemoteException {
			// Applied on the UI thread because it changes mCurrentLocation, which the locate
			// button reads, and moves the map's location layer.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCurrentLocation = location ;
					if (null != mListener) {
						mListener.onLocationChanged(location);
						// Both this bearing and the sensor heading in onSensorChanged set the same
						// rotation, so whichever update arrives last decides the icon's angle.
						mAmap.setMyLocationRotateAngle(location.getBearing());
					}
				}
			});
		}
	}
	
	/**
	 * 根据搜索类型更新界面
	 */
	private void dealRouteQuery(){
		mLog.e("dealRouteQuery");
		switch (resid) {
		case R.id.option_taxi://驾车
			MobclickAgent.onEvent(this.getApplicationContext(),"AC03030401");
			// The waiting dialog is closed by the drive or walk callback registered in initMap.
			showWaitingDialog(true, R.string.msg_loading) ;
			RouteSearch.FromAndTo fat2 = new RouteSearch.FromAndTo(mLatLonPStart, mLatLonPEnd);
			// Mode 0, with null for the three remaining optional arguments.
			RouteSearch.DriveRouteQuery query2 = new RouteSearch.DriveRouteQuery(fat2, 0, null, null, null);
			mRouteSearch.calculateDriveRouteAsyn(query2);
			break;
		case R.id.option_walking://步行
			MobclickAgent.onEvent(this.getApplicationContext(),"AC03030403");
			showWaitingDialog(true, R.string.msg_loading) ;
			RouteSearch.FromAndTo fat = new RouteSearch.FromAndTo(mLatLonPStart, mLatLonPEnd);
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fat, 0);
			mRouteSearch.calculateWalkRouteAsyn(query);
			break;
		case R.id.option_buses://公交
			MobclickAgent.onEvent(this.getApplicationContext(),"AC03030402");
			// Straight-line distance between the two sites. Below 400 a toast is shown and this
			// screen stays; for example 350 stays, while 1200 opens the bus options screen.
			float distance = AMapUtils.calculateLineDistance(mStartSite.toLatLng(), mDestSite.toLatLng());
			mLog.e("dealRouteQuery distance = " + distance);
			if(distance < 400){
				syncShowToast(R.string.msg_no_bus_route) ;
				break ;
			}else {
				Intent intent = new Intent(this.getApplicationContext(), BusesOptionsNewActivity.class);
				intent.putExtra("site", mStartSite);
				intent.putExtra("othersite", mDestSite);
				intent.putExtra("city", getHostCity());
				// ROUTE_BUSES doubles as the request code matched by "case ROUTE_BUSES" in
				// onActivityResult.
				startActivityForResult(intent, ROUTE_BUSES);
			}
			break;
		default:
			break;
		}
	}
	
	private void setOrientionSensor() {
		//注册方向传感器
		List<Sensor> sensors = mSensorManager.getSensorList( Sensor.TYPE_ORIENTATION);
		float[] values = new float[3];
        float[] R = new float[9];
        SensorManager.getOrientation(R, values); 
		if (sensors.size() > 0) {
			Sensor s = sensors.get(0);
			//UI模式使用60ms
			mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);	
		}
	}

	/**
	 * pos : 选中的Marker的索引
	 * focus : 是否调整地图显示焦点
	 */
	private void selectStep(int pos, boolean focus) {
		//防止越界
		if(mRouteStepList.size() <= pos 
				|| markerList.size() <= pos){
			// Out of range for either list, so nothing is selected and the views are left
			// unchanged.
			return ;
		}
		//选中不同的路线
		markerList.get(pos).showInfoWindow();
		//设置布局
		if(mRouteStepList.size() > 0){
			mDetailView.setText(mRouteStepList.get(pos).getInstruction());
		}
		// Both arrows are shown, then the one that would step past an end is hidden: left at
		// position 0, right at the last entry. Example: with 5 entries, pos 4 hides the right
		// arrow.
		mLeftView.setVisibility(View.VISIBLE);
		mRightView.setVisibility(View.VISIBLE);
		if(pos == 0){
			mLeftView.setVisibility(View.INVISIBLE);
		}else if(pos == mRouteStepList.size() - 1){
			mRightView.setVisibility(View.INVISIBLE);
		}
		if(focus){
			// Frames the selected marker together with the next one, or with the previous one for
			// the last marker, padded by 50 density-scaled pixels over a 500 ms animation.
			if(pos < markerList.size() - 1){
				LatLngBounds bounds = new LatLngBounds.Builder()
				.include(markerList.get(pos).getPosition())
				.include(markerList.get(pos + 1).getPosition())
				.build();
				mAmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*density)),500, null);
			}else{
				LatLngBounds bounds = new LatLngBounds.Builder()
				.include(markerList.get(pos).getPosition())
				.include(markerList.get(pos - 1).getPosition())
				.build();
				mAmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*density)),500, null);
			}
		}
	}
	
	/**
	 * 创建镜头更新
	 */
	private CameraUpdate createCamera(LatLng latLng, float zoom){
		// Bearing 0 and tilt 0 give a flat, north-up view at the given zoom.
		return CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, 0, 0));
	}
	
	@Override
	public void onMapLoaded() {
		super.onMapLoaded();
		mLog.e("onMapLoaded");
		// Redraws from whichever path mRouteType currently points to.
		updateMap() ;
	}
	
	private void clearMap(){
		// Empties both lists together so they stay the same length, and removes every overlay from
		// the previous draw so only one route shows at a time.
		mRouteStepList.clear() ;
		markerList.clear();
		isBus = false;
		if(mDriverOverlay != null){
			mDriverOverlay.removeFromMap();
		}
		if(mBusOverlay != null){
			mBusOverlay.removeFromMap();
		}
		if(mWalkOverlay != null){
			mWalkOverlay.removeFromMap();
		}
	}
	
	/**
	 * 根据路线类型更新地图显示
	 */
	private void updateMap(){
		mLog.e("updateMap");
		clearMap() ;
		switch (mRouteType) {
		case ROUTE_TAXI://驾车
			mLog.e("onMapLoaded ROUTE_TAXI");
			// No drive result yet, so both lists stay empty and the detail list is emptied below.
			if(mDrivePath == null){
				break ;
			}
			mDriverOverlay = new MyDriveRouteOverlay(getApplicationContext(),mAmap, mDrivePath,mLatLonPStart,mLatLonPEnd);
			mDriverOverlay.removeFromMap();
			mDriverOverlay.addToMap();
			// zoomToSpan's camera is replaced by the moveCamera at the end of updateMap, which
			// frames every marker.
			mDriverOverlay.zoomToSpan();
			
			// Start and end markers get their title as snippet, because getInfoWindow hides the
			// bubble of any marker whose snippet is null.
			mDriverOverlay.getStartMarker().setSnippet(mDriverOverlay.getStartMarker().getTitle());
			mDriverOverlay.getEndMarker().setSnippet(mDriverOverlay.getEndMarker().getTitle());
			
			//起点
			markerList.add(mDriverOverlay.getStartMarker());
			mRouteStepList.add(new RouteStep("", "", mDriverOverlay.getStartMarker().getTitle()));
			
			// Step marker i gets step i's distance, cast to int, in its snippet; for example 152.8
			// becomes 152. Each step also adds one entry after the start entry.
			for (int i = 0; i < mDrivePath.getSteps().size(); i++) {
				DriveStep driveStep = mDrivePath.getSteps().get(i);
				mDriverOverlay.getAllMarkers().get(i).setSnippet(getString(R.string.route_drive_step
						, (int)driveStep.getDistance()));
				RouteStep step = new RouteStep(driveStep.getRoad(), driveStep.getOrientation(), driveStep.getInstruction());
				mRouteStepList.add(step);
			}
			// Overlay markers go after the start marker and before the end marker, matching the
			// order of the entries added above.
			markerList.addAll(mDriverOverlay.getAllMarkers());
			//终点
			markerList.add(mDriverOverlay.getEndMarker());
			mRouteStepList.add(new RouteStep("", "", mDriverOverlay.getEndMarker().getTitle()));
			
			break;
		case ROUTE_BUSES://公交
			mLog.e("onMapLoaded ROUTE_BUSES");
			if(mBusPath == null){
				break ;
			}
			// Set only while a bus route is drawn, so info windows show marker titles for bus
			// routes and snippets for the other route types.
			isBus = true ;
			mBusOverlay = new MyBusRouteOverlay(getApplicationContext(), mAmap,mBusPath,mLatLonPStart,mLatLonPEnd);
			mBusOverlay.removeFromMap();
			mBusOverlay.addToMap();
			mBusOverlay.zoomToSpan();
			
			//显示提示文本
			mBusOverlay.getStartMarker().setSnippet(mBusOverlay.getStartMarker().getTitle());
			mBusOverlay.getEndMarker().setSnippet(mBusOverlay.getEndMarker().getTitle());
			
			//起点
			markerList.add(mBusOverlay.getStartMarker());
			mRouteStepList.add(new RouteStep("", "", mBusOverlay.getStartMarker().getTitle()));
			
			// Bus entries are built from each marker's existing snippet, one per marker, so both
			// lists grow by the same count here.
			for (int i = 0; i < mBusOverlay.getAllMarkers().size(); i++) {
				String snippet = mBusOverlay.getAllMarkers().get(i).getSnippet();
				RouteStep step = new RouteStep("", "", snippet);
				mRouteStepList.add(step);

				if(snippet.startsWith("(")){
					mBusOverlay.getAllMarkers().get(i).setTitle(snippet.split("\\)")[0].substring(1));
				}else{
					mBusOverlay.getAllMarkers().get(i).setTitle(snippet);
				}
			}
			
			markerList.addAll(mBusOverlay.getAllMarkers());
			//终点
			markerList.add(mBusOverlay.getEndMarker());
			mRouteStepList.add(new RouteStep("", "", mBusOverlay.getEndMarker().getTitle()));
			break;
		case ROUTE_WALKING://步行
			mLog.e("onMapLoaded ROUTE_WALKING");
			if(mWalkPath == null){
				break ;
			}
			mWalkOverlay = new MyWalkRouteOverlay(getApplicationContext(), mAmap,mWalkPath,mLatLonPStart,mLatLonPEnd);
			mWalkOverlay.removeFromMap();
			mWalkOverlay.addToMap();
			mWalkOverlay.zoomToSpan();
			
			//起点
			markerList.add(mWalkOverlay.getStartMarker());
			mWalkOverlay.getStartMarker().setSnippet(mWalkOverlay.getStartMarker().getTitle());
			mWalkOverlay.getEndMarker().setSnippet(mWalkOverlay.getEndMarker().getTitle());
			
			mRouteStepList.add(new RouteStep("", "", mWalkOverlay.getStartMarker().getTitle()));
			// Same as the drive branch: step i's distance, cast to int, goes into marker i's
			// snippet using the walking string.
			for (int i = 0; i < mWalkPath.getSteps().size(); i++) {
				WalkStep walkStep = mWalkPath.getSteps().get(i);
				mWalkOverlay.getAllMarkers().get(i).setSnippet(getString(R.string.route_walk_step
						, (int)walkStep.getDistance()));
				RouteStep step = new RouteStep(walkStep.getRoad(), walkStep.getOrientation(), walkStep.getInstruction());
				mRouteStepList.add(step);
			}
			markerList.addAll(mWalkOverlay.getAllMarkers());
			//终点
			markerList.add(mWalkOverlay.getEndMarker());
			
			mRouteStepList.add(new RouteStep("", "", mWalkOverlay.getEndMarker().getTitle()));
			break;
		default:
			break;
		}
		
		//更新路经详情列表
		mDetailListView.setAdapter(new MyAdapter());
		
		//设置默认选中的marker
		if(mRouteStepList.size() > 0){
			// selectStep returns when index is at or past the list size, so a stale index is
			// reset only after it. Example: index 5 is left from a 7-entry route and the new route
			// has 5 entries; nothing is selected and index goes back to 0.
			selectStep(index, false);
			// index is checked against the new list only after selectStep has tried it.
			if(index >= mRouteStepList.size()){
				index = 0;
			}
			// After the reset index points at a valid entry, so the detail text matches the step
			// the arrow buttons will move from.
			mDetailView.setText(mRouteStepList.get(index).getInstruction());
		}
		// 计算包含所有marker的地理矩形
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Marker marker : markerList) {
			builder.include(marker.getPosition());
		}
		// With no markers the builder is never built and the camera stays put; otherwise all
		// markers are framed with 50 density-scaled pixels of padding.
		if(markerList.size() > 0){
			LatLngBounds bounds = builder.build();
			mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50 * density)));
		}
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		View view = getLayoutInflater().inflate(getBubbleId(), null);
		// A marker without a snippet gets an invisible bubble rather than no view.
		if(marker.getSnippet() == null){
			view.setVisibility(View.GONE);
			return view ;
		}
		// Bus markers show the titles set in updateMap; other routes show the snippets, which hold
		// step distances or, for start and end, their titles.
		if(isBus){
			 ((TextView)view).setText(marker.getTitle());
		}else{
			((TextView)view).setText(marker.getSnippet());
		}

		return view;
	}

	
	/**
	 * 导航
	 * @param view
	 */
	@Override
	public void onTopBtnClick(View view) {
		// Passes both sites to RouteNaviActivity under the same extra names this screen reads in
		// onCreate.
		Intent intent = new Intent(RouteOptionsNewActivity.this,
				RouteNaviActivity.class);
		intent.putExtra("site", mStartSite);
		intent.putExtra("othersite", mDestSite);
		startActivity(intent);
	}
	
	/**
	 * Rows read mRouteStepList directly, so updateMap sets a fresh adapter each time it rebuilds
	 * the list.
	 */
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mRouteStepList.size();
		}
		@Override
		public Object getItem(int position) {
			return mRouteStepList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(RouteOptionsNewActivity.this);
			LinearLayout layout ;
			// First and last rows use the end-point layout, with the last row's mark switched to
			// the final icon; every other row uses the step layout.
			if(position == 0 || position == mRouteStepList.size() - 1){
				layout = (LinearLayout) inflater.inflate(R.layout.route_detail_item_1, null);
				if(position == mRouteStepList.size() - 1){
					ImageView mark = (ImageView) layout.findViewById(R.id.route_start_end_mark);
					mark.setImageResource(R.drawable.route_final_new);
				}
			}else{
				layout = (LinearLayout) inflater.inflate(R.layout.route_detail_item_2, null);
			}
			TextView mItem = (TextView) layout.findViewById(R.id.route_detail_item_text);
			mItem.setText(mRouteStepList.get(position).getInstruction());
			return layout;
		}
	}
	
    @Override  
    public void onSensorChanged(SensorEvent event) {
            // 接受方向感应器的类型  
            if(event.sensor.getType()==Sensor.TYPE_ORIENTATION){  
                    // 这里我们可以得到数据，然后根据需要来处理  
                    float x = event.values[0];
                    long currentUpdateTime = System.currentTimeMillis();
                    long timeInterval = currentUpdateTime - lastUpdateTime;
                    // Limits rotation updates to one per 100 ms or longer. Example: after an
                    // update at 1000, an event at 1060 is dropped and one at 1120 is applied.
                    if(timeInterval > 100){
                        lastUpdateTime = currentUpdateTime;
                        mAmap.setMyLocationRotateAngle(x) ;
                    }
            }  
    }  

    @Override  
    public void onAccuracyChanged(Sensor sensor, int accuracy){  
      
    }  
    
    /**
     * Set by activate and cleared by deactivate; the bridge callback checks it for null before
     * forwarding locations.
     */
    private LocationSource.OnLocationChangedListener mListener ;
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
	}
	
	@Override
	public void deactivate() {
		mListener = null ;
	}
}
