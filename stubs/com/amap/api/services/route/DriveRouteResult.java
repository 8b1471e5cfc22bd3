// Stand-in for the AMap search SDK's DriveRouteResult: the one straight path between the ends.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class DriveRouteResult extends RouteResult {

	DriveRouteResult(LatLonPoint start, LatLonPoint target) {
		super(start, target);
	}

	public List<DrivePath> getPaths() {
		return Collections.singletonList(new DrivePath(getStartPos(), getTargetPos()));
	}
}
