// Stand-in for the AMap SDK's UiSettings: the map's own buttons, which the stand-in does not draw.
package com.amap.api.maps;

public class UiSettings {

	/** Accepted: the stand-in draws no location button. */
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	/** Accepted: the stand-in draws no zoom buttons. */
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
