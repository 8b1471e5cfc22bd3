// Stand-in for Google Maps' PolylineOptions: the AMap stand-in's line options under Google's types.
package com.google.android.gms.maps.model;

public class PolylineOptions extends com.amap.api.maps.model.PolylineOptions {

	public PolylineOptions add(LatLng point) {
		super.add(point);
		return this;
	}

	@Override
	public PolylineOptions color(int color) {
		super.color(color);
		return this;
	}

	@Override
	public PolylineOptions width(float width) {
		super.width(width);
		return this;
	}
}
