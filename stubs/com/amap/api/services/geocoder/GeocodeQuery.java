// Stand-in for the AMap search SDK's GeocodeQuery: a place name and the city to look in.
package com.amap.api.services.geocoder;

public class GeocodeQuery {
	final String mName;
	final String mCity;

	public GeocodeQuery(String name, String city) {
		mName = name;
		mCity = city;
	}
}
