// Stand-in for the AMap search SDK's DrivePath: the straight line between two points, one step long.
package com.amap.api.services.route;

import android.os.Parcel;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class DrivePath extends Path {

	DrivePath(LatLonPoint from, LatLonPoint to) {
		super(from, to);
	}

	private DrivePath(Parcel in) {
		super(in);
	}

	public List<DriveStep> getSteps() {
		return Collections.singletonList(new DriveStep(mFrom, mTo));
	}

	public static final Creator<DrivePath> CREATOR = new Creator<DrivePath>() {
		@Override
		public DrivePath createFromParcel(Parcel in) {
			return new DrivePath(in);
		}

		@Override
		public DrivePath[] newArray(int size) {
			return new DrivePath[size];
		}
	};
}
