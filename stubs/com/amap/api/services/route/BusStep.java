// Stand-in for the AMap search SDK's BusStep: with no transit lines, a walk and no bus line.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class BusStep {
	private final RouteBusWalkItem mWalk;

	BusStep(LatLonPoint from, LatLonPoint to) {
		mWalk = new RouteBusWalkItem(from, to);
	}

	public RouteBusWalkItem getWalk() {
		return mWalk;
	}

	public RouteBusLineItem getBusLine() {
		return null;
	}
}
