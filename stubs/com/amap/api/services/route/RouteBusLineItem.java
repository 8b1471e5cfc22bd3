// Stand-in for the AMap search SDK's RouteBusLineItem: the stand-in has no transit lines, so no bus line is ever made.
package com.amap.api.services.route;

import com.amap.api.services.busline.BusStationItem;

public abstract class RouteBusLineItem {

	public abstract String getBusLineName();

	public abstract int getPassStationNum();

	public abstract BusStationItem getArrivalBusStation();
}
