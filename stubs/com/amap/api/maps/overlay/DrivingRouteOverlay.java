// Stand-in for the AMap SDK's DrivingRouteOverlay: a drive path drawn by the route overlay stand-in.
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

public abstract class DrivingRouteOverlay extends RouteOverlay {
	private final DrivePath mPath;

	public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end) {
		super(map, start, end);
		mPath = path;
	}

	protected abstract BitmapDescriptor getDriveBitmapDescriptor();

	protected abstract int getDriveColor();

	@Override
	int lineColor() {
		return getDriveColor();
	}

	@Override
	BitmapDescriptor stepIcon() {
		return getDriveBitmapDescriptor();
	}

	@Override
	List<String> stepTexts() {
		List<String> texts = new ArrayList<String>();
		for (DriveStep step : mPath.getSteps()) {
			texts.add(step.getInstruction());
		}
		return texts;
	}
}
