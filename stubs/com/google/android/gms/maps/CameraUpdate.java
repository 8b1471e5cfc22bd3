// Stand-in for Google Maps' CameraUpdate: an AMap stand-in camera move.
package com.google.android.gms.maps;

public final class CameraUpdate {
	final com.amap.api.maps.CameraUpdate mUpdate;

	CameraUpdate(com.amap.api.maps.CameraUpdate update) {
		mUpdate = update;
	}
}
