// Stand-in for the AMap SDK's GeoPoint (a point in microdegrees): the app only builds one and nothing reads it, so the stand-in keeps nothing.
package com.amap.api.location.core;

public class GeoPoint {

	public GeoPoint(int latitudeE6, int longitudeE6) {
	}
}
