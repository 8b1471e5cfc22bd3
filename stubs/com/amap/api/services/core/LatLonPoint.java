// Stand-in for the AMap search SDK's LatLonPoint: a point in degrees that travels in Intents.
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class LatLonPoint implements Parcelable {
	private final double mLatitude;
	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** "latitude,longitude": the name the search stand-ins give a point and can read back. */
	@Override
	public String toString() {
		return String.format(Locale.US, "%.6f,%.6f", mLatitude, mLongitude);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(mLatitude);
		out.writeDouble(mLongitude);
	}

	public static final Creator<LatLonPoint> CREATOR = new Creator<LatLonPoint>() {
		@Override
		public LatLonPoint createFromParcel(Parcel in) {
			return new LatLonPoint(in.readDouble(), in.readDouble());
		}

		@Override
		public LatLonPoint[] newArray(int size) {
			return new LatLonPoint[size];
		}
	};
}
