// Stand-in for the AMap SDK's Marker: a point with texts and an icon, drawn by the AMap stand-in, which also shows its info window.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
	private final AMap mMap;
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private float mAnchorU;
	private float mAnchorV;

	public Marker(AMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
		mAnchorU = options.mAnchorU;
		mAnchorV = options.mAnchorV;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public float getAnchorU() {
		return mAnchorU;
	}

	public float getAnchorV() {
		return mAnchorV;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mMap.refresh();
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		mMap.refresh();
	}

	public void setAnchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
		mMap.refresh();
	}

	/** Accepted: the stand-in's map is flat, without perspective. */
	public void setPerspective(boolean perspective) {
	}

	public void setToTop() {
		mMap.setToTop(this);
	}

	public void remove() {
		mMap.remove(this);
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown()) {
			mMap.showInfoWindow(null);
		}
	}

	public boolean isInfoWindowShown() {
		return mMap.getInfoWindowMarker() == this;
	}
}
