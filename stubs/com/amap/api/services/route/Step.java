// Part of the AMap route-search stand-in: a straight step with its length, compass direction and instruction.
package com.amap.api.services.route;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

abstract class Step {
	private static final String[] DIRECTIONS = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };
	private final float mDistance;
	private final String mOrientation;
	private final String mInstruction;

	/** verb: how the step is travelled, e.g. 行驶 or 步行. */
	Step(LatLonPoint from, LatLonPoint to, String verb) {
		mDistance = AMapUtils.calculateLineDistance(new LatLng(from.getLatitude(), from.getLongitude()),
				new LatLng(to.getLatitude(), to.getLongitude()));
		double north = to.getLatitude() - from.getLatitude();
		double east = (to.getLongitude() - from.getLongitude()) * Math.cos(Math.toRadians(from.getLatitude()));
		double bearing = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
		mOrientation = DIRECTIONS[(int) Math.round(bearing / 45) % 8];
		mInstruction = "向" + mOrientation + verb + Math.round(mDistance) + "米";
	}

	/** Metres. */
	public float getDistance() {
		return mDistance;
	}

	public String getOrientation() {
		return mOrientation;
	}

	public String getInstruction() {
		return mInstruction;
	}

	public String getRoad() {
		return "";
	}
}
