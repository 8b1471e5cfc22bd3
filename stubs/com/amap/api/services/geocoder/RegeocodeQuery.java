// Stand-in for the AMap search SDK's RegeocodeQuery: the point to name (the radius and coordinate system do not change the stand-in's answer).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	final LatLonPoint mPoint;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		mPoint = point;
	}
}
