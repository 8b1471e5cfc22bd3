// Stand-in for the AMap search SDK's BusStationItem: the stand-in has no transit lines, so no station is ever made.
package com.amap.api.services.busline;

public abstract class BusStationItem {

	public abstract String getBusStationName();
}
