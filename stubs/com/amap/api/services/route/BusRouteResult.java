// Stand-in for the AMap search SDK's BusRouteResult: the one bus plan along the straight line between the ends.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class BusRouteResult extends RouteResult {

	BusRouteResult(LatLonPoint start, LatLonPoint target) {
		super(start, target);
	}

	public List<BusPath> getPaths() {
		return Collections.singletonList(new BusPath(getStartPos(), getTargetPos()));
	}
}
