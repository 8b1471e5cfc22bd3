// Stand-in for the AMap SDK's MyLocationStyle: how the device's position is drawn (icon and accuracy circle).
package com.amap.api.maps.model;

public class MyLocationStyle {
	private BitmapDescriptor mIcon;
	private int mRadiusFillColor = 0x203d8bff;
	private int mStrokeColor = 0xff3d8bff;
	private float mStrokeWidth = 1;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		mRadiusFillColor = color;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return mIcon;
	}

	public int getRadiusFillColor() {
		return mRadiusFillColor;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}
}
