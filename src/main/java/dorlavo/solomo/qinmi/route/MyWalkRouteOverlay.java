/*
 * Customizes an AMap walking-route overlay: the start, end and walk-step markers get app
 * drawables, the walk line is drawn in green, and the line width scales with screen density. The
 * markers that the base overlay creates are exposed through three getters.
 */
package dorlavo.solomo.qinmi.route;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.overlay.WalkRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;

import dorlavo.solomo.qinmi.R;

import java.util.List;

public class MyWalkRouteOverlay extends WalkRouteOverlay {
	/**
	 * Needed by getBuslineWidth to read the display density; assigned in the constructor once
	 * super returns.
	 */
	private Context mContext;
	@Override
	protected BitmapDescriptor getEndBitmapDescriptor() {
		return BitmapDescriptorFactory
				.fromResource(R.drawable.route_final_new);
	}

	@Override
	protected BitmapDescriptor getStartBitmapDescriptor() {
		return BitmapDescriptorFactory.fromResource(R.drawable.route_trans);
	}

	@Override
	protected BitmapDescriptor getWalkBitmapDescriptor() {
		return BitmapDescriptorFactory.fromResource(R.drawable.route_bus_walk);
	}

	@Override
	protected int getWalkColor() {
		return Color.parseColor("#23a128");
	}

	@Override
	protected float getBuslineWidth() {
		// Converts 5 density-independent pixels to pixels, e.g. density 2.0 gives a 10-pixel line.
		return 5*mContext.getResources().getDisplayMetrics().density;
	}

	public MyWalkRouteOverlay(Context context, AMap amap,WalkPath walkPath,
			LatLonPoint start, LatLonPoint end) {
		super(context, amap, walkPath, start, end);
		mContext = context;
	}

	/**
	 * Returns the inherited step-marker field itself, so callers see the same list the overlay
	 * holds.
	 */
	public List<Marker> getAllMarkers(){
    	return stationMarkers;
    }
	
	public Marker getStartMarker()
	{
		return startMarker;
	}
	
	public Marker getEndMarker()
	{
		return endMarker;
	}
}
