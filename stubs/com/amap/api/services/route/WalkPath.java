// Stand-in for the AMap search SDK's WalkPath: the straight line between two points, one step long.
package com.amap.api.services.route;

import android.os.Parcel;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class WalkPath extends Path {

	WalkPath(LatLonPoint from, LatLonPoint to) {
		super(from, to);
	}

	private WalkPath(Parcel in) {
		super(in);
	}

	public List<WalkStep> getSteps() {
		return Collections.singletonList(new WalkStep(mFrom, mTo));
	}

	public static final Creator<WalkPath> CREATOR = new Creator<WalkPath>() {
		@Override
		public WalkPath createFromParcel(Parcel in) {
			return new WalkPath(in);
		}

		@Override
		public WalkPath[] newArray(int size) {
			return new WalkPath[size];
		}
	};
}
