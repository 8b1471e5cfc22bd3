// Stand-in for the AMap SDK's Polyline: a line on an AMap stand-in, drawn from its options.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Polyline {
	private final AMap mMap;
	private final PolylineOptions mOptions;

	public Polyline(AMap map, PolylineOptions options) {
		mMap = map;
		mOptions = options;
	}

	public void remove() {
		mMap.remove(mOptions);
	}
}
