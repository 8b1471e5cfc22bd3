// Stand-in for the AMap search SDK's PoiItem: a named place at a point.
package com.amap.api.services.core;

public class PoiItem {
	private final LatLonPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public PoiItem(LatLonPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The stand-in knows no categories of place. */
	public String getTypeDes() {
		return "";
	}
}
