// Stand-in for the AMap search SDK's RouteBusWalkItem: the walk of a bus step, one straight walk.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class RouteBusWalkItem extends Step {

	RouteBusWalkItem(LatLonPoint from, LatLonPoint to) {
		super(from, to, "步行");
	}
}
