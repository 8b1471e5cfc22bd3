// Stand-in for Google Maps' UiSettings: the map's own buttons, which the stand-in does not draw.
package com.google.android.gms.maps;

public class UiSettings {

	/** Accepted: the stand-in draws no location button. */
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	/** Accepted: the stand-in draws no zoom buttons. */
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
