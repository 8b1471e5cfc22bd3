// Stand-in for the AMap SDK's BusRouteOverlay: a bus path drawn by the route overlay stand-in.
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;

import java.util.ArrayList;
import java.util.List;

/** The line and step markers take the walk colour and icon (a straight route draws one line); the bus hooks are never read. */
public abstract class BusRouteOverlay extends RouteOverlay {
	private final BusPath mPath;

	public BusRouteOverlay(Context context, AMap map, BusPath path, LatLonPoint start, LatLonPoint end) {
		super(map, start, end);
		mPath = path;
	}

	protected abstract BitmapDescriptor getBusBitmapDescriptor();

	protected abstract BitmapDescriptor getWalkBitmapDescriptor();

	protected abstract int getBusColor();

	protected abstract int getWalkColor();

	@Override
	int lineColor() {
		return getWalkColor();
	}

	@Override
	BitmapDescriptor stepIcon() {
		return getWalkBitmapDescriptor();
	}

	@Override
	List<String> stepTexts() {
		List<String> texts = new ArrayList<String>();
		for (BusStep step : mPath.getSteps()) {
			texts.add(step.getWalk().getInstruction());
			if (step.getBusLine() != null) {
				texts.add(step.getBusLine().getInstruction());
			}
		}
		return texts;
	}
}
