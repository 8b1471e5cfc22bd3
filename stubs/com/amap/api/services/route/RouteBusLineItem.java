// Stand-in for the AMap search SDK's RouteBusLineItem: the ride of a bus step, a straight line between two stops named by their coordinates.
package com.amap.api.services.route;

import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.LatLonPoint;

/** No transit data: the line is named by its direction and its two stops, with a stop every 500 m at 20 km/h. */
public class RouteBusLineItem extends Step {
	private static final float STOP_SPACING = 500;
	/** Metres a minute. */
	private static final float SPEED = 20000 / 60f;
	private final String mName;
	private final int mPassStationNum;
	private final BusStationItem mArrival;
	private final int mMinutes;

	RouteBusLineItem(LatLonPoint from, LatLonPoint to) {
		super(from, to, "乘车");
		mName = getOrientation() + "线(" + from + "--" + to + ")";
		mPassStationNum = Math.max(1, Math.round(getDistance() / STOP_SPACING)) - 1;
		mArrival = new BusStationItem(to.toString());
		mMinutes = Math.max(1, Math.round(getDistance() / SPEED));
	}

	public String getBusLineName() {
		return mName;
	}

	/** The stops between boarding and getting off. */
	public int getPassStationNum() {
		return mPassStationNum;
	}

	public BusStationItem getArrivalBusStation() {
		return mArrival;
	}

	/** The ride as the route overlay shows it: the line, its stops, length and time. */
	@Override
	public String getInstruction() {
		return "乘" + mName + "，" + (mPassStationNum + 1) + "站到" + mArrival.getBusStationName() + "，" + super.getInstruction()
				+ "，约" + mMinutes + "分钟";
	}
}
