// Stand-in for the AMap search SDK's BusPath: along the straight line between two points, a walk to a stop, a bus ride and a walk on.
package com.amap.api.services.route;

import android.os.Parcel;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.List;

public class BusPath extends Path {

	BusPath(LatLonPoint from, LatLonPoint to) {
		super(from, to);
	}

	private BusPath(Parcel in) {
		super(in);
	}

	/** The stops lie on the line, a fifth of the way (at most 300 m) from each end. */
	public List<BusStep> getSteps() {
		float metres = AMapUtils.calculateLineDistance(new LatLng(mFrom.getLatitude(), mFrom.getLongitude()),
				new LatLng(mTo.getLatitude(), mTo.getLongitude()));
		double walk = Math.min(0.2, 300 / metres);
		LatLonPoint board = along(walk), alight = along(1 - walk);
		return Arrays.asList(new BusStep(mFrom, board, alight), new BusStep(alight, mTo, null));
	}

	private LatLonPoint along(double part) {
		return new LatLonPoint(mFrom.getLatitude() + (mTo.getLatitude() - mFrom.getLatitude()) * part,
				mFrom.getLongitude() + (mTo.getLongitude() - mFrom.getLongitude()) * part);
	}

	public static final Creator<BusPath> CREATOR = new Creator<BusPath>() {
		@Override
		public BusPath createFromParcel(Parcel in) {
			return new BusPath(in);
		}

		@Override
		public BusPath[] newArray(int size) {
			return new BusPath[size];
		}
	};
}
