// Stand-in for the AMap SDK's PolylineOptions: a line's points, colour and width.
package com.amap.api.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineOptions {
	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private int mColor = Color.BLACK;
	private float mWidth = 10;

	public PolylineOptions add(LatLng... points) {
		mPoints.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	/** Accepted: the stand-in draws every line straight on its flat map. */
	public PolylineOptions geodesic(boolean geodesic) {
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}

	public float getWidth() {
		return mWidth;
	}
}
