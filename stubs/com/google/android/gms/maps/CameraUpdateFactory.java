// Stand-in for Google Maps' CameraUpdateFactory: the AMap stand-in's camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(com.amap.api.maps.CameraUpdateFactory.newCameraPosition(position));
	}

	public static CameraUpdate newLatLng(LatLng target) {
		return new CameraUpdate(com.amap.api.maps.CameraUpdateFactory.newLatLng(target));
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(com.amap.api.maps.CameraUpdateFactory.newLatLngBounds(bounds, padding));
	}

	public static CameraUpdate scrollBy(float x, float y) {
		return new CameraUpdate(com.amap.api.maps.CameraUpdateFactory.scrollBy(x, y));
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(com.amap.api.maps.CameraUpdateFactory.zoomIn());
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(com.amap.api.maps.CameraUpdateFactory.zoomOut());
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(com.amap.api.maps.CameraUpdateFactory.zoomTo(zoom));
	}
}
