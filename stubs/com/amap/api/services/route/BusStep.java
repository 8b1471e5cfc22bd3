// Stand-in for the AMap search SDK's BusStep: a straight walk, then the ride of a bus line or, on the last step, none.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class BusStep {
	private final RouteBusWalkItem mWalk;
	private final RouteBusLineItem mBusLine;

	/** Walks from from to board; rides from board to alight, unless alight is null. */
	BusStep(LatLonPoint from, LatLonPoint board, LatLonPoint alight) {
		mWalk = new RouteBusWalkItem(from, board);
		mBusLine = alight == null ? null : new RouteBusLineItem(board, alight);
	}

	public RouteBusWalkItem getWalk() {
		return mWalk;
	}

	public RouteBusLineItem getBusLine() {
		return mBusLine;
	}
}
