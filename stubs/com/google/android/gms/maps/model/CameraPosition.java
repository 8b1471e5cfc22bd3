// Stand-in for Google Maps' CameraPosition: the AMap stand-in's camera under Google's types.
package com.google.android.gms.maps.model;

public class CameraPosition extends com.amap.api.maps.model.CameraPosition {

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		super(target, zoom, tilt, bearing);
	}
}
