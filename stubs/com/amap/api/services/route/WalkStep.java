// Stand-in for the AMap search SDK's WalkStep: one straight walk.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class WalkStep extends Step {

	WalkStep(LatLonPoint from, LatLonPoint to) {
		super(from, to, "步行");
	}
}
