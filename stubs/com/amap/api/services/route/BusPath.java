// Stand-in for the AMap search SDK's BusPath: the straight line between two points, one step long.
package com.amap.api.services.route;

import android.os.Parcel;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class BusPath extends Path {

	BusPath(LatLonPoint from, LatLonPoint to) {
		super(from, to);
	}

	private BusPath(Parcel in) {
		super(in);
	}

	public List<BusStep> getSteps() {
		return Collections.singletonList(new BusStep(mFrom, mTo));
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
