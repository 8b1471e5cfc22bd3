// Part of the AMap route-search stand-in: a path is the straight line between its two ends, which is all it carries in an Intent.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

abstract class Path implements Parcelable {
	final LatLonPoint mFrom;
	final LatLonPoint mTo;

	Path(LatLonPoint from, LatLonPoint to) {
		mFrom = from;
		mTo = to;
	}

	Path(Parcel in) {
		this(new LatLonPoint(in.readDouble(), in.readDouble()), new LatLonPoint(in.readDouble(), in.readDouble()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(mFrom.getLatitude());
		out.writeDouble(mFrom.getLongitude());
		out.writeDouble(mTo.getLatitude());
		out.writeDouble(mTo.getLongitude());
	}
}
