// Stand-in for the AMap SDK's RouteSearch: every route is the straight line between its ends, with its length (a bus route walks to a stop, rides and walks on); no road or transit data.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/** Any mode gives the one path along the straight line; answers reach the listener on the main thread. */
public class RouteSearch {
	public static final int BusDefault = 0;
	public static final int BusLeaseChange = 1;
	public static final int BusLeaseWalk = 2;

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}

	public static class FromAndTo {
		final LatLonPoint mFrom;
		final LatLonPoint mTo;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			mFrom = from;
			mTo = to;
		}
	}

	public static class BusRouteQuery {
		final FromAndTo mFromAndTo;

		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			mFromAndTo = fromAndTo;
		}
	}

	public static class DriveRouteQuery {
		final FromAndTo mFromAndTo;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			mFromAndTo = fromAndTo;
		}
	}

	public static class WalkRouteQuery {
		final FromAndTo mFromAndTo;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			mFromAndTo = fromAndTo;
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener mListener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		mListener = listener;
	}

	public void calculateBusRouteAsyn(BusRouteQuery query) {
		final OnRouteSearchListener listener = mListener;
		final FromAndTo ends = query.mFromAndTo;
		mHandler.post(() -> listener.onBusRouteSearched(new BusRouteResult(ends.mFrom, ends.mTo), 0));
	}

	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		final OnRouteSearchListener listener = mListener;
		final FromAndTo ends = query.mFromAndTo;
		mHandler.post(() -> listener.onDriveRouteSearched(new DriveRouteResult(ends.mFrom, ends.mTo), 0));
	}

	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		final OnRouteSearchListener listener = mListener;
		final FromAndTo ends = query.mFromAndTo;
		mHandler.post(() -> listener.onWalkRouteSearched(new WalkRouteResult(ends.mFrom, ends.mTo), 0));
	}
}
