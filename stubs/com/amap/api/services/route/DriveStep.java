// Stand-in for the AMap search SDK's DriveStep: one straight drive.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class DriveStep extends Step {

	DriveStep(LatLonPoint from, LatLonPoint to) {
		super(from, to, "行驶");
	}
}
