/*
 * Shows one planned route (driving, bus or walking) between two points passed in the launching
 * Intent, and lets the user step through its stages. onCreate reads the endpoints and the starting
 * stage, wires the back and forward arrows and the expandable step list, and seeds the map's
 * my-location icon at the start point. onMapLoaded then draws the path overlay and fills
 * markerList and mRouteStepList together: start, one entry per step, then end. selectStep, the
 * arrows and the list all move the shared index through those two lists. An orientation sensor
 * registered in onResume and released in onStop, together with location pushes from the service
 * callback, rotates and moves the my-location icon.
 */
package dorlavo.solomo.qinmi.route;

import android.content.Context;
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
import android.widget.TextView;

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
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.main.MapBrowerActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.CommonConstants;

import java.util.ArrayList;
import java.util.List;

public class RouteMapActivity extends MapBrowerActivity implements SensorEventListener,LocationSource{
	ImageView mLeftView;
	ImageView mRightView;
	ImageView mLocateView;
    
    TextView mDetailView;
    ListView mDetailListView;
    ImageView mUpArrow;
    ImageView mDownArrow;
    LinearLayout mListLayout;
    
	/**
	 * Start and end points taken from the Intent; onCreate finishes the activity when either is
	 * missing.
	 */
	LatLonPoint p1;
	LatLonPoint p2;
	/**
	 * Filled in onMapLoaded with the start marker at position 0, the per-step markers, and the end
	 * marker last.
	 */
	List<Marker> markerList = new ArrayList<Marker>();
	/**
	 * Currently selected stage, shared by the arrows, the step list and the up arrow; it starts
	 * from the "path_index" extra.
	 */
	int index = 0;
	List<RouteStep> mRouteStepList = new ArrayList<RouteStep>();
	/**
	 * Set only for bus routes; it makes getInfoWindow show the marker title, which onMapLoaded
	 * cuts from the snippet, instead of the snippet itself.
	 */
	boolean isBus = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.route_map_view;
	}
	
	/**
	 * Returns a new RouteMapCallback, whose methods handle dialog, chat, invitation and location
	 * events for this screen.
	 */
	protected IBridgeCallback getBridgeCallback() {
		return new RouteMapCallback();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Used to turn the 50 dp camera padding into pixels; a density of 2.0 gives 100 px.
		density = getResources().getDisplayMetrics().density;
	    
	    mLeftView = (ImageView) findViewById(R.id.route_back_button);
	    mRightView = (ImageView) findViewById(R.id.route_forward_button);
	    mDetailView = (TextView) findViewById(R.id.route_step_detail);
	    mUpArrow = (ImageView) findViewById(R.id.route_detail_up);
	    mUpArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list only opens once onMapLoaded has filled the steps, and setSelection
				// scrolls it to the current stage.
				if (mRouteStepList.size() > 0) {
					mListLayout.setVisibility(View.VISIBLE);
					mUpArrow.setVisibility(View.GONE);
					mDetailListView.setSelection(index);
				}
			}
		});
	    mDownArrow = (ImageView) findViewById(R.id.down_arrow);
	    mDownArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListLayout.setVisibility(View.GONE);
				mUpArrow.setVisibility(View.VISIBLE);
			}
		});
	    // Assigned after the arrow listeners that use it, which is fine because those listeners
	    // only run on a click after onCreate has finished.
	    mListLayout = (LinearLayout) findViewById(R.id.list_layout);
	    mDetailListView = (ListView) findViewById(R.id.step_detail_list);
	    mDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectStep(position, true);
				// Stored after selecting, so the arrows continue from the tapped row.
				index = position;
			}
		});
	    this.setZoomControlsEnabled(false);
	    
	    Intent intent = getIntent();
	    p1 = (LatLonPoint) intent.getParcelableExtra("startp");
	    p2 = (LatLonPoint) intent.getParcelableExtra("endp");
	    if (p1 == null || p2 == null) {
	    	finish();
	    }
	    else {
	    	// Everything in this branch reads p1 or the map, so it runs only when both endpoints
	    	// were supplied.
	    	index = intent.getIntExtra("path_index", 0);
	    	mLeftView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Pre-decrement with index at least 1 keeps the result at 0 or above.
					if (index > 0 && index < markerList.size()) {
						selectStep(--index, true);
					}
				}
			});
	    	mRightView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With 5 markers, index 3 moves to 4; at index 4 the guard stops further
					// moves.
					if (index < markerList.size() - 1) {
						selectStep(++index, true);
					}
				}
			});
	    	mLocateView = (ImageView) findViewById(R.id.route_quick_locate);
	    	mLocateView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mCurrentLocation != null) {
						// Centres on the last known fix at zoom 16, north-up with no tilt,
						// animated over 500 ms.
						mAmap.animateCamera(createCamera(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 16), 500, null);
					}
					else {
						CameraUpdateFactory.newLatLng(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
					}
				}
			});
	    	// The custom orientation icon is used, and the zero fill colour and zero stroke width
	    	// hide the accuracy circle.
	    	MyLocationStyle myLocationStyle = new MyLocationStyle();
	    	myLocationStyle.myLocationIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.oriention));
	    	myLocationStyle.radiusFillColor(0);
	    	myLocationStyle.strokeWidth(0.0f);
			mAmap.setMyLocationStyle(myLocationStyle);
			// The map hands its listener to activate, and the Location below places the icon at
			// the route start until real fixes arrive through RouteMapCallback.
			mAmap.setLocationSource(this);
			mAmap.setMyLocationEnabled(true);
			
			mCurrentLocation = new Location("");
			mCurrentLocation.setLatitude(p1.getLatitude());
			mCurrentLocation.setLongitude(p1.getLongitude());
			mListener.onLocationChanged(mCurrentLocation);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setOrientionSensor();
	}
	
	private SensorManager mSensorManager;
	/**
	 * Registers for the first orientation sensor the device lists, at UI rate; with no such
	 * sensor, nothing is registered and the icon only turns with location bearings.
	 */
	private void setOrientionSensor() {
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		float[] values = new float[3];
        float[] R = new float[9];
        SensorManager.getOrientation(R, values);
        if (sensors.size() > 0) {
            Sensor mOrientation = sensors.get(0);
            mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_UI);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops orientation updates once the screen is no longer visible.
		mSensorManager.unregisterListener(this);
	}
	
	/**
	 * Shows the info window of marker pos, puts that stage's instruction in the detail text, and
	 * hides the back arrow on the first stage or the forward arrow on the last. With focus set, it
	 * fits the camera around marker pos and the next one, or the previous one for the last marker;
	 * with 4 markers and pos 3, markers 3 and 2 are framed.
	 */
	private void selectStep(int pos, boolean focus) {
		markerList.get(pos).showInfoWindow();
		if (mRouteStepList.size() > 0) {
			mDetailView.setText(mRouteStepList.get(pos).getInstruction());
		}
		mLeftView.setVisibility(View.VISIBLE);
		mRightView.setVisibility(View.VISIBLE);
		if (pos == 0) {
			mLeftView.setVisibility(View.INVISIBLE);
		}
		else if (pos == mRouteStepList.size() - 1) {
			mRightView.setVisibility(View.INVISIBLE);
		}
		if (focus == true) {
			if (pos < markerList.size() - 1) {
				LatLngBounds bounds = new LatLngBounds.Builder().include(markerList.get(pos).getPosition()).include(markerList.get(pos+1).getPosition()).build();
				mAmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*density)) , 500, null);
			}
			else {
				LatLngBounds bounds = new LatLngBounds.Builder().include(markerList.get(pos).getPosition()).include(markerList.get(pos-1).getPosition()).build();
				mAmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*density)) , 500, null);
			}
		}
	}
	
	@Override
	public void onMapLoaded() {
		super.onMapLoaded();
		
		// Any route type other than taxi or buses, including a missing extra, is drawn as a
		// walking route.
		int routetype = getIntent().getIntExtra("routetype", 0);
		switch (routetype) {
		case CommonConstants.ROUTE_TAXI:
			DrivePath drivePath = getIntent().getParcelableExtra("path");
			MyDriveRouteOverlay mRouteOverlay = new MyDriveRouteOverlay(getApplicationContext(), mAmap, drivePath, p1, p2);
			mRouteOverlay.removeFromMap();
			mRouteOverlay.addToMap();
			mRouteOverlay.zoomToSpan();
			// Endpoint snippets are set to their titles because getInfoWindow hides bubbles whose
			// snippet is null.
			mRouteOverlay.getStartMarker().setSnippet(mRouteOverlay.getStartMarker().getTitle());
			mRouteOverlay.getEndMarker().setSnippet(mRouteOverlay.getEndMarker().getTitle());
			markerList.add(mRouteOverlay.getStartMarker());
			// Endpoint stages carry an empty road and orientation, and the marker title as the
			// instruction.
			RouteStep routeStep = new RouteStep("", "", mRouteOverlay.getStartMarker().getTitle());
			mRouteStepList.add(routeStep);
			for (int i = 0; i < drivePath.getSteps().size(); i++) {
				DriveStep step = drivePath.getSteps().get(i);
				// The step marker's bubble text is the formatted drive string with the step
				// distance truncated to an int, so 152.7 becomes 152.
				mRouteOverlay.getAllMarkers().get(i).setSnippet(getString(R.string.route_drive_step, (int)step.getDistance()));
				routeStep = new RouteStep(step.getRoad(), step.getOrientation(), step.getInstruction());
				mRouteStepList.add(routeStep);
			}
			// Markers are appended after the loop, so markerList ends up ordered start, step
			// markers, end, matching mRouteStepList.
			markerList.addAll(mRouteOverlay.getAllMarkers());
			markerList.add(mRouteOverlay.getEndMarker());
			routeStep = new RouteStep("", "", mRouteOverlay.getEndMarker().getTitle());
			mRouteStepList.add(routeStep);
			break;
		case CommonConstants.ROUTE_BUSES:
			isBus = true;
			// The bus overlay already carries the text on its markers, so each marker snippet
			// becomes the stage instruction and the marker title is rewritten from it.
			BusPath busPath = getIntent().getParcelableExtra("path");
			MyBusRouteOverlay mRouteOverlay1 = new MyBusRouteOverlay(getApplicationContext(), mAmap, busPath, p1, p2);
			mRouteOverlay1.removeFromMap();
			mRouteOverlay1.addToMap();
			mRouteOverlay1.zoomToSpan();
			mRouteOverlay1.getStartMarker().setSnippet(mRouteOverlay1.getStartMarker().getTitle());
			mRouteOverlay1.getEndMarker().setSnippet(mRouteOverlay1.getEndMarker().getTitle());
			markerList.add(mRouteOverlay1.getStartMarker());
			routeStep = new RouteStep("", "", mRouteOverlay1.getStartMarker().getTitle());
			mRouteStepList.add(routeStep);
			for (int i = 0; i < mRouteOverlay1.getAllMarkers().size(); i++) {
				String content = mRouteOverlay1.getAllMarkers().get(i).getSnippet();
				RouteStep step = new RouteStep("", "", content);
				mRouteStepList.add(step);
				// a snippet like "(title)rest" yields "title" as the marker title
				if (content.startsWith("(")) {
					mRouteOverlay1.getAllMarkers().get(i).setTitle(content.split("\\)")[0].substring(1));
				}
				else {
					// A snippet without a leading parenthesis becomes the title whole.
					mRouteOverlay1.getAllMarkers().get(i).setTitle(content);
				}
			}
			markerList.addAll(mRouteOverlay1.getAllMarkers());
			markerList.add(mRouteOverlay1.getEndMarker());
			routeStep = new RouteStep("", "", mRouteOverlay1.getEndMarker().getTitle());
			mRouteStepList.add(routeStep);
			break;

		default:
			// Walking follows the same pattern as driving, using the walk distance string for step
			// bubbles.
			WalkPath walkPath = getIntent().getParcelableExtra("path");
			MyWalkRouteOverlay mRouteOverlay4 = new MyWalkRouteOverlay(getApplicationContext(), mAmap, walkPath, p1, p2);
			mRouteOverlay4.removeFromMap();
			mRouteOverlay4.addToMap();
			mRouteOverlay4.zoomToSpan();
			markerList.add(mRouteOverlay4.getStartMarker());
			mRouteOverlay4.getStartMarker().setSnippet(mRouteOverlay4.getStartMarker().getTitle());
			mRouteOverlay4.getEndMarker().setSnippet(mRouteOverlay4.getEndMarker().getTitle());
			routeStep = new RouteStep("", "", mRouteOverlay4.getStartMarker().getTitle());
			mRouteStepList.add(routeStep);
			for (int i = 0; i < walkPath.getSteps().size(); i++) {
				WalkStep step = walkPath.getSteps().get(i);
				mRouteOverlay4.getAllMarkers().get(i).setSnippet(getString(R.string.route_walk_step, (int)step.getDistance()));
				routeStep = new RouteStep(step.getRoad(), step.getOrientation(), step.getInstruction());
				mRouteStepList.add(routeStep);
			}
			markerList.addAll(mRouteOverlay4.getAllMarkers());
			markerList.add(mRouteOverlay4.getEndMarker());
			routeStep = new RouteStep("", "", mRouteOverlay4.getEndMarker().getTitle());
			mRouteStepList.add(routeStep);
			break;
		}
		// The adapter is set only after the step list is complete, because it reads mRouteStepList
		// directly.
		mDetailListView.setAdapter(new MyAdapter());
		if (mRouteStepList.size() > 0) {
			// Passing false highlights the stage without animating, since the camera is set just
			// below.
			selectStep(index, false);
			mDetailView.setText(mRouteStepList.get(index).getInstruction());
		}
		// Frames every marker with 50 dp padding, replacing the view set earlier by zoomToSpan.
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		for(Marker marker : markerList){
			boundsBuilder.include(marker.getPosition());   
		}
		LatLngBounds bounds = boundsBuilder.build();

		mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*density)));
	}
	
	
	/**
	 * Builds an immediate camera position with tilt and bearing fixed at 0.
	 */
	private CameraUpdate createCamera(LatLng latLng, float zoom) {
		return CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, 0, 0));
	}

	@Override
	public View getInfoWindow(Marker marker) {
		mLog.d("getInfoWindow title:" + marker.getTitle() +" snippet:" + marker.getSnippet());
		// A fresh bubble is inflated for each call; a null snippet yields a hidden view, so
		// markers without a snippet show no bubble.
		View view = getLayoutInflater().inflate(getBubbleId(), null);
		if (marker.getSnippet() == null) {
			view.setVisibility(View.GONE);
		} 
		else {
			// Bus markers show the name cut from their snippet, while others show the snippet: the
			// distance text or the endpoint title.
			if (isBus) {
				((TextView) view).setText(marker.getTitle());
			}
			else {
				((TextView) view).setText(marker.getSnippet());
			}
		}
		return view;
	}
	
	private float density;
	private Location mCurrentLocation;
	private OnLocationChangedListener mListener;

	@Override
	public void activate(OnLocationChangedListener listener) {
		// Kept so that location fixes from RouteMapCallback can be forwarded to the map's
		// my-location layer.
		mListener = listener;
	}

	@Override
	public void deactivate() {
		// Cleared so that later location callbacks skip the map update.
		mListener = null;
	}
	
	@Override
	protected int getBubbleId() {
		return R.layout.text_bubble_little;
	}
	
	/**
	 * Time of the last applied rotation, used for the throttle below.
	 */
	private long lastUpdateTime = 0;
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// For the orientation sensor, the X value is the azimuth in degrees, passed to the map
			// as the icon's rotation.
			float x = event.values[SensorManager.DATA_X];
			long currentUpdateTime = System.currentTimeMillis();
			// throttle rotation updates to at most one per 100 ms
			if (currentUpdateTime - lastUpdateTime > 100) {
				lastUpdateTime = currentUpdateTime;
				mAmap.setMyLocationRotateAngle(x);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Builds one row per stage: the first and last rows use the start/end layout, with the last
	 * row swapping in the final mark, and the middle rows use the plain step layout.
	 */
	private class MyAdapter extends BaseAdapter {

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
			LinearLayout detailItem = null;
			LayoutInflater inflater =  LayoutInflater.from(RouteMapActivity.this);
			if (position == 0 || position == mRouteStepList.size() -1) {
				detailItem = (LinearLayout) inflater.inflate(R.layout.route_detail_item_1, null);
				if (position == mRouteStepList.size() - 1) {
					ImageView imageView = (ImageView) detailItem.findViewById(R.id.route_start_end_mark);
					imageView.setImageResource(R.drawable.route_final_new);
				}
			}
			else {
				detailItem = (LinearLayout) inflater.inflate(R.layout.route_detail_item_2, null);
			}
			TextView textView = (TextView) detailItem.findViewById(R.id.route_detail_item_text);
			RouteStep routeStep = mRouteStepList.get(position);
			textView.setText(routeStep.getInstruction());
			return detailItem;
		}
		
	}
	
	/**
	 * Service calls may arrive off the UI thread, so every method that touches views posts its
	 * work through runOnUiThread.
	 */
	private class RouteMapCallback extends IBridgeActivity.IbridgeCallbackImpl {
    	
        @Override
        public boolean isMapCallback() throws RemoteException {
            return true;
        }
		
		@Override
		public void popupCommonMsgDialog(final String msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					showCommonMsgDialog(msg);
				}
			});
		}
		
		@Override
		public void onRecvChatMessagesLoad(int status, boolean online, long uid,
				List<ChatMessage> chatMsgList) throws RemoteException {
			// Chat loads are dropped while the screen is paused, on any status other than 200, or
			// when there are no messages.
			if (mIsPause) {
				return;
			}
			if (status != 200 || chatMsgList == null || chatMsgList.size() == 0) {
	            return;
	        }
			showChatNotification(uid, chatMsgList, true);
		}
		
		@Override
	    public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
	        runOnUiThread(new Runnable() {
	            
	            @Override
	            public void run() {
	                // Types 1 and 9 both open the invitation handling, and any other type is
	                // ignored.
	                switch (msg.type()) {
	                case 1:
	                case 9:
	                    handleInvited(msg);
	                    break;
	                default:
	                    break;
	                }
	            }
	        });
	    }
		
		@Override
		public void onLocationChanged(final Location location)
				throws RemoteException {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The fix is stored even without a map listener, so the quick-locate button
					// still uses it; its bearing also sets the icon rotation, alongside the sensor
					// updates.
					mCurrentLocation = location;
					if (mListener != null) {
						mListener.onLocationChanged(location);
						mAmap.setMyLocationRotateAngle(location.getBearing());
					}
				}
			});
		}
		
	}
}
