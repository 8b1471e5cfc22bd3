// Stand-in for the AMap SDK's Circle: a circle on an AMap stand-in, drawn from its options.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Circle {
	private final AMap mMap;
	private final CircleOptions mOptions;

	public Circle(AMap map, CircleOptions options) {
		mMap = map;
		mOptions = options;
	}

	public void setRadius(double radius) {
		mOptions.radius(radius);
		mMap.refresh();
	}
}
