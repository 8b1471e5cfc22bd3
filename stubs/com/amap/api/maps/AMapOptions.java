// Stand-in for the AMap SDK's AMapOptions: the camera a new MapView starts with.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class AMapOptions {
	CameraPosition mCamera;

	public AMapOptions camera(CameraPosition camera) {
		mCamera = camera;
		return this;
	}
}
