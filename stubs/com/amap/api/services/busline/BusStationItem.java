// Stand-in for the AMap search SDK's BusStationItem: a stop of the route stand-in's bus lines, named by its coordinates.
package com.amap.api.services.busline;

public class BusStationItem {
	private final String mName;

	public BusStationItem(String name) {
		mName = name;
	}

	public String getBusStationName() {
		return mName;
	}
}
