/*
 * Shows a multi-step route on a Google map from start and end coordinates and a step list passed
 * in the launching Intent. When the map loads, each step gets one marker, the points of the middle
 * steps form a single green polyline, and the camera fits every included point. A shared step
 * index drives the back and forward buttons, taps in the detail list and the initial "path_index"
 * extra, all through selectStep. A location arrow is redrawn whenever the orientation sensor
 * changes the bearing, which is registered in onResume and unregistered in onStop, or when the
 * bridge callback delivers a new location. The same callback hands dialog and invitation events to
 * the UI thread.
 */
package dorlavo.solomo.qinmi.route;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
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
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.main.MapBrowerOldActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

import java.util.ArrayList;
import java.util.List;

public class RouteGmapActivity extends MapBrowerOldActivity implements SensorEventListener{

	/**
	 * Both come from required extras; if either is missing the activity finishes in onCreate.
	 */
	private LatLng	startLatLng;
	private LatLng	endLatLng;
	private float   density;
	private ImageView mLeftView;
	private ImageView mRightView;
	private TextView mDetailView;
	private ImageView mUpArrow;
	private ImageView mDownArrow;
	private ListView  mDetailListView;
	private LinearLayout mListLayout;
	private ImageView mLocateView;
	private ArrayList<GmapRouteStep> mRouteStepList;
	private SensorManager mSensorManager;
	private MarkerOptions myLocationMarkerOption;
	private Marker        myLocationMarker;
	private LocationSource.OnLocationChangedListener mListener;
	private Location mCurrentLocation;
	/**
	 * Current step position, shared by the arrows, the list and selectStep; it starts from the
	 * "path_index" extra.
	 */
	private int index = 0;
	/**
	 * Filled in onMapLoaded with exactly one marker per step in step order, so markerList.get(i)
	 * belongs to mRouteStepList.get(i).
	 */
	private List<Marker> markerList = new ArrayList<Marker>();

	@Override
	protected int getLayoutId() {
		return R.layout.route_map_view;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new RouteMapCallback();
	}

	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		density = getResources().getDisplayMetrics().density;
		mLeftView = (ImageView)findViewById(R.id.route_back_button);
		mRightView = (ImageView)findViewById(R.id.route_forward_button);
		mDetailView = (TextView)findViewById(R.id.route_step_detail);
		mUpArrow  = (ImageView)findViewById(R.id.route_detail_up);
		mDownArrow = (ImageView)findViewById(R.id.down_arrow);
		mListLayout = (LinearLayout)findViewById(R.id.list_layout); 
		mUpArrow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The list opens only when there are steps, and setSelection scrolls it to the
				// current step.
				if(mRouteStepList.size()>0){
					mListLayout.setVisibility(View.VISIBLE);
					mUpArrow.setVisibility(View.GONE);
					mDetailListView.setSelection(index);
				}
				
			}
			
		});
		mDownArrow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mListLayout.setVisibility(View.GONE);
				mUpArrow.setVisibility(View.VISIBLE);
			}
			
		});
		mDetailListView = (ListView)findViewById(R.id.step_detail_list);
		mDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectStep(position,true);
				// Storing the tapped position lets later arrow taps continue from that row.
				index = position;
			}
		});
		setZoomControlsEnabled(false);
		Intent intent = getIntent();
		startLatLng = intent.getParcelableExtra("startp");
		endLatLng = intent.getParcelableExtra("endp");
		// Returning right after finish keeps the rest of the setup from running without route
		// endpoints.
		if(startLatLng == null || endLatLng == null){
			finish();
			return;
		}
		mRouteStepList = intent.getParcelableArrayListExtra("path");
		index = intent.getIntExtra("path_index", 0);
		mLeftView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The pre-decrement moves back one step, so at index 0 nothing happens; the upper
				// bound also blocks an initial index that has no marker.
				if(index>0 && index<markerList.size()){
					selectStep(--index,true);
				}
			}
			
		});
		mRightView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// With 4 markers, forward moves only from indexes 0 to 2, so 3 is the last
				// reachable step.
				if(index<markerList.size()-1){
					selectStep(++index,true);
				}
			}
			
		});
		mLocateView = (ImageView)findViewById(R.id.route_quick_locate);
		mLocateView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
					// Centres on the current location at zoom 16 with a 500 ms animation.
					if(mCurrentLocation!=null)
						mGmap.animateCamera(createCamera(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()), 16), 500, null);
					else
						CameraUpdateFactory.newLatLng(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()));
			}
			
		});
		// Seeds the current location with the route start, so sensor events can draw the arrow
		// before any location update arrives.
		mCurrentLocation = new Location("");
		mCurrentLocation.setLatitude(startLatLng.latitude);
		mCurrentLocation.setLongitude(startLatLng.longitude);
		// These options are reused by updateOriention, which replaces their position and icon on
		// every redraw.
		myLocationMarkerOption = new MarkerOptions().position(startLatLng).
				icon(BitmapDescriptorFactory.fromResource(R.drawable.oriention));
		if(mListener!=null)
			mListener.onLocationChanged(mCurrentLocation);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		setOrientionSensor();
	}

	private void setOrientionSensor() {
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		float[] values = new float[3];
		float[] R = new float[9];
		SensorManager.getOrientation(R, values);
		// Only the first orientation sensor is registered; without one, the arrow turns only with
		// location bearings.
		if(sensors.size()>0){
			Sensor sensor = sensors.get(0);
			mSensorManager.registerListener(this,
					sensor,
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onMapLoaded() {
		super.onMapLoaded();
		// A 3 dp green line; only points from the middle steps are added to it in the loop below.
		PolylineOptions rectLine = new PolylineOptions().width(3*getResources().getDisplayMetrics().density).
		    		   color(Color.parseColor("#23a128"));
		LatLngBounds.Builder builder = LatLngBounds.builder();
		builder.include(startLatLng);
		builder.include(endLatLng);
		// With 4 steps, step 0 is marked at startLatLng and step 3 at endLatLng, while steps 1 and
		// 2 are marked at their own start points with mode icons and add their polyline points to
		// the line and bounds. A single step falls into the i==0 branch and gets only the start
		// marker.
		for(int i=0;i<mRouteStepList.size();i++){
			if(i==0){
				Marker transferMaker = mGmap.addMarker(new MarkerOptions()
				 	    .position(startLatLng)
				 	    .title(mRouteStepList.get(i).getInstructions())
				 	    .anchor(0.5f, 0.5f)
				 	    .icon(BitmapDescriptorFactory
				 	        .fromResource(R.drawable.route_trans)));
				 markerList.add(transferMaker);
			}else if(i==mRouteStepList.size()-1){
				Marker markerEnd = mGmap.addMarker(new MarkerOptions()
	    		 	    .position(endLatLng)
	    		 	    .title(mRouteStepList.get(i).getInstructions())
	    		 	    .anchor(0.5f, 0.5f)
	    		 	    .icon(BitmapDescriptorFactory
	    		 	        .fromResource(R.drawable.route_final_new)));
	    	     markerList.add(markerEnd);
			}else{
				Marker transferMaker = mGmap.addMarker(new MarkerOptions()
	    		 	    .position(mRouteStepList.get(i).getStart())
	    		 	    .title(getMarkerTitle(mRouteStepList.get(i)))
	    		 	    .anchor(0.5f, 0.5f)
	    		 	    .icon(BitmapDescriptorFactory
	    		 	        .fromResource(getMarkerId(mRouteStepList.get(i).getMode()))));
	    	     markerList.add(transferMaker);
	    	     for(LatLng point : mRouteStepList.get(i).getPolyPoints()){
	    	    	 builder.include(point);
	    	    	 rectLine.add(point);
	    	     }
			}
		}
		if(mRouteStepList.size()>0){
			// No camera move here, because the bounds fit at the end of this method positions the
			// camera.
			selectStep(index,false);
			mDetailView.setText(mRouteStepList.get(index).getInstructions());
		}
		mDetailListView.setAdapter(new MyAdapter());
		mGmap.addPolyline(rectLine);
		LatLngBounds bounds = builder.build();
		// The padding is 50 dp converted to pixels.
		mGmap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*density)));
	}
	
	 /**
	  * The mode is compared without regard to case: "walking" and "driving" give a localized label
	  * followed by the distance, and any other mode uses the step's instructions.
	  */
	 private String getMarkerTitle(GmapRouteStep step){
	    	String mode = step.getMode();
	    	if(mode.toLowerCase().equals("walking")){
	    		return getString(R.string.walking_distance)+step.getDistance();
	    	}else if(mode.toLowerCase().equals("driving")){
	    		return getString(R.string.driving_distance)+step.getDistance();
	    	}else{
	    		return step.getInstructions();
	    	}
	    }

	    /**
	     * Uses the same mode matching as getMarkerTitle; any mode other than walking or driving
	     * gets the bus icon.
	     */
	    private int getMarkerId(String mode){
	    	if(mode.toLowerCase().equals("walking")){
	    		return R.drawable.route_bus_walk;
	    	}else if(mode.toLowerCase().equals("driving")){
	    		return R.drawable.route_drive;
	    	}else{
	    		return R.drawable.route_bus;
	    	}
	    }
	
	 /**
	  * Zero tilt and zero bearing give a flat, north-up view.
	  */
	 private CameraUpdate createCamera(LatLng target, float zoom){
			return CameraUpdateFactory.newCameraPosition(new CameraPosition(target, zoom, 0, 0));
		}
	 
	 /**
	  * The parameter shadows the field of the same name. When the camera should move, it frames
	  * the step's marker with the next one, or with the previous one for the last step. For
	  * example, with 3 markers, index 2 frames markers 1 and 2; a single marker causes no move.
	  */
	 private void selectStep(int index,boolean needMove){
		 markerList.get(index).showInfoWindow();
		 if(mRouteStepList.size()>0){
				mDetailView.setText(mRouteStepList.get(index).getInstructions());
	     }
		 if(needMove){
				if(index<markerList.size()-1){
					LatLngBounds bounds = new LatLngBounds.Builder().include(markerList.get(index).getPosition()).include(markerList.get(index+1).getPosition()).build();
		    		mGmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*density)), 500, null);
				}else if(index>0){
					LatLngBounds bounds = new LatLngBounds.Builder().include(markerList.get(index).getPosition()).include(markerList.get(index-1).getPosition()).build();
		    		mGmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*density)), 500, null);
				}
		 }
	 }
	 
	 /**
	  * Removes the previous arrow marker, rotates the arrow bitmap by the location's bearing in
	  * degrees, and adds a new marker at the location. It touches the map, so callers run it on
	  * the UI thread.
	  */
	 private void updateOriention(Location currentLocation){
		if(myLocationMarker!=null)
			myLocationMarker.remove();
		Bitmap oriention = BitmapFactory.decodeResource(getResources(), R.drawable.oriention);
		Matrix matrix = new Matrix();
		matrix.setRotate(currentLocation.getBearing());
		oriention = Bitmap.createBitmap(oriention, 0, 0, oriention.getWidth(), oriention.getHeight(), matrix, true);
		myLocationMarkerOption.position(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()))
							.icon(BitmapDescriptorFactory.fromBitmap(oriention));
		myLocationMarker = mGmap.addMarker(myLocationMarkerOption);
	}
	
	/**
	 * Time of the last arrow redraw; it starts at 0, so the first sensor event always redraws.
	 */
	private long lastUpdateTime;
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
			// For the orientation sensor, values[0] is the azimuth in degrees.
			float x = event.values[0];
			long currentTime = System.currentTimeMillis();
			// Redraws at most once per 100 ms: events at t, t+50 and t+120 redraw at t and t+120
			// only.
			if(currentTime-lastUpdateTime>100 && mCurrentLocation!=null){
				lastUpdateTime = currentTime;
				mCurrentLocation.setBearing(x);
				updateOriention(mCurrentLocation);
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	
	/**
	 * The bridge callback returned by getBridgeCallback; methods that touch views post their work
	 * with runOnUiThread.
	 */
	private class RouteMapCallback extends IBridgeActivity.IbridgeCallbackImpl{

		@Override
		public boolean isMapCallback() throws RemoteException {
			return true;
		}

		@Override
		public void onLocationChanged(final Location location) throws RemoteException {
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					float bearing = location.getBearing();
					// Later sensor events write their bearing into this newly received object.
					mCurrentLocation = location;
					updateOriention(location);
				}
				
			});
		}

		@Override
		public void popupCommonMsgDialog(final String msg) throws RemoteException {
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					showCommonMsgDialog(msg);
				}
				
			});
		}
		
		@Override
		public void onRecvChatMessagesLoad(int reason,
				boolean showNotification, long fromid,
				List<ChatMessage> messages) throws RemoteException {
			// Messages are ignored while paused, when the reason is anything other than 200, or
			// when the list is empty.
			if (mIsPause)
				return;
			if (reason != 200)
				return;
			if (messages == null || messages.size() == 0)
				return;
			showChatNotification(fromid, messages, true);
		}
		
		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch(msg.type()) {
					// Only message types 1 and 9 are handled; all other types are ignored.
					case 1:
					case 9:
						handleInvited(msg);
						break;
					}
				}
			});
		}

		
	}
	 /**
	  * Each row shows its step's instructions. The first and last rows use the item_1 layout, and
	  * the last row swaps its image to the end icon. Middle rows use item_2, and every call
	  * inflates a new row.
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
			public View getView(final int position, View convertView, ViewGroup parent) {
				LinearLayout itemView;
				LayoutInflater inflater = LayoutInflater.from(RouteGmapActivity.this);
				if(position == 0 || position == mRouteStepList.size()-1){
					itemView = (LinearLayout)inflater.inflate(R.layout.route_detail_item_1, null);
					if(position == mRouteStepList.size()-1){
						ImageView image = (ImageView)itemView.findViewById(R.id.route_start_end_mark);
						image.setImageResource(R.drawable.route_final_new);
					}
				}else{
	                itemView = (LinearLayout)inflater.inflate(R.layout.route_detail_item_2,null);
				}
				TextView title = (TextView)itemView.findViewById(R.id.route_detail_item_text);
				title.setText(mRouteStepList.get(position).getInstructions());
				return itemView;
			}
	    }
}
