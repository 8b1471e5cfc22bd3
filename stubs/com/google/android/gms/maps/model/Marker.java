// Stand-in for Google Maps' Marker: an AMap stand-in marker under Google's types.
package com.google.android.gms.maps.model;

public class Marker {
	private final com.amap.api.maps.model.Marker mMarker;

	public Marker(com.amap.api.maps.model.Marker marker) {
		mMarker = marker;
	}

	public LatLng getPosition() {
		return new LatLng(mMarker.getPosition().latitude, mMarker.getPosition().longitude);
	}

	public String getTitle() {
		return mMarker.getTitle();
	}

	public String getSnippet() {
		return mMarker.getSnippet();
	}

	public void setPosition(LatLng position) {
		mMarker.setPosition(position);
	}

	public void setTitle(String title) {
		mMarker.setTitle(title);
	}

	public void setSnippet(String snippet) {
		mMarker.setSnippet(snippet);
	}

	public void setIcon(BitmapDescriptor icon) {
		mMarker.setIcon(icon);
	}

	public void setAnchor(float u, float v) {
		mMarker.setAnchor(u, v);
	}

	public void remove() {
		mMarker.remove();
	}

	public void showInfoWindow() {
		mMarker.showInfoWindow();
	}

	public void hideInfoWindow() {
		mMarker.hideInfoWindow();
	}

	public boolean isInfoWindowShown() {
		return mMarker.isInfoWindowShown();
	}
}
