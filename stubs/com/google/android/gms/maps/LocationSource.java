// Stand-in for Google Maps' LocationSource: the app's source of the device's position, which the map activates with a listener of its own.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
