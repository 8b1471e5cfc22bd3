// Part of the AMap route-search stand-in: the ends a route was asked between.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

abstract class RouteResult {
	private final LatLonPoint mStart;
	private final LatLonPoint mTarget;

	RouteResult(LatLonPoint start, LatLonPoint target) {
		mStart = start;
		mTarget = target;
	}

	public LatLonPoint getStartPos() {
		return mStart;
	}

	public LatLonPoint getTargetPos() {
		return mTarget;
	}
}
