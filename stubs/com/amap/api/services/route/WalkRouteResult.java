// Stand-in for the AMap search SDK's WalkRouteResult: the one straight path between the ends.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class WalkRouteResult extends RouteResult {

	WalkRouteResult(LatLonPoint start, LatLonPoint target) {
		super(start, target);
	}

	public List<WalkPath> getPaths() {
		return Collections.singletonList(new WalkPath(getStartPos(), getTargetPos()));
	}
}
