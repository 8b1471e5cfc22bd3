// Stand-in for the AMap search SDK's GeocodeAddress: a name found at a point, in the city asked.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {
	private final LatLonPoint mPoint;
	private final String mName;
	private final String mCity;

	GeocodeAddress(LatLonPoint point, String name, String city) {
		mPoint = point;
		mName = name;
		mCity = city;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getFormatAddress() {
		return mName;
	}

	public String getCity() {
		return mCity;
	}

	/** A place found by its name carries no district. */
	public String getDistrict() {
		return "";
	}
}
