// Stand-in for Google Maps' CircleOptions: the AMap stand-in's circle options under Google's types.
package com.google.android.gms.maps.model;

public class CircleOptions extends com.amap.api.maps.model.CircleOptions {

	public CircleOptions center(LatLng center) {
		super.center(center);
		return this;
	}

	@Override
	public CircleOptions radius(double radius) {
		super.radius(radius);
		return this;
	}

	@Override
	public CircleOptions fillColor(int color) {
		super.fillColor(color);
		return this;
	}

	@Override
	public CircleOptions strokeColor(int color) {
		super.strokeColor(color);
		return this;
	}

	@Override
	public CircleOptions strokeWidth(float width) {
		super.strokeWidth(width);
		return this;
	}
}
