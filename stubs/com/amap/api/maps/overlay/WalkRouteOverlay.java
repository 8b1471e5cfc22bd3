// Stand-in for the AMap SDK's WalkRouteOverlay: a walk path drawn by the route overlay stand-in.
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

public abstract class WalkRouteOverlay extends RouteOverlay {
	private final WalkPath mPath;

	public WalkRouteOverlay(Context context, AMap map, WalkPath path, LatLonPoint start, LatLonPoint end) {
		super(map, start, end);
		mPath = path;
	}

	protected abstract BitmapDescriptor getWalkBitmapDescriptor();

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
		for (WalkStep step : mPath.getSteps()) {
			texts.add(step.getInstruction());
		}
		return texts;
	}
}
