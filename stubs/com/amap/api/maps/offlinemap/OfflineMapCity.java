// Stand-in for the AMap SDK's OfflineMapCity: a city's name and download state.
package com.amap.api.maps.offlinemap;

public class OfflineMapCity extends OfflineMapItem {
	private String mCity;

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}
}
