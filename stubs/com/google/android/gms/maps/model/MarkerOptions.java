// Stand-in for Google Maps' MarkerOptions: the AMap stand-in's marker options under Google's types.
package com.google.android.gms.maps.model;

public class MarkerOptions extends com.amap.api.maps.model.MarkerOptions {

	@Override
	public MarkerOptions anchor(float u, float v) {
		super.anchor(u, v);
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		super.icon(icon);
		return this;
	}

	public MarkerOptions position(LatLng position) {
		super.position(position);
		return this;
	}

	@Override
	public MarkerOptions snippet(String snippet) {
		super.snippet(snippet);
		return this;
	}

	@Override
	public MarkerOptions title(String title) {
		super.title(title);
		return this;
	}
}
