// Stand-in for the AMap SDK's GeocodeSearch: names points by their coordinates and reads coordinates back from names.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * There is no place database: a name is found only when it carries "latitude,longitude", as the
 * names given to points do. Answers reach the listener on the main thread.
 */
public class GeocodeSearch {
	public static final String AMAP = "autonavi";
	private static final Pattern COORDINATES = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)");

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	/** The listener set by the time the answer comes is told, as the SDK answers from its own thread. */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		mHandler.post(() -> mListener.onRegeocodeSearched(new RegeocodeResult(query, new RegeocodeAddress(query.mPoint)), 0));
	}

	public void getFromLocationNameAsyn(final GeocodeQuery query) {
		final OnGeocodeSearchListener listener = mListener;
		mHandler.post(() -> listener.onGeocodeSearched(new GeocodeResult(getFromLocationName(query)), 0));
	}

	/** The address of the coordinates in the name, or none. */
	public List<GeocodeAddress> getFromLocationName(GeocodeQuery query) {
		List<GeocodeAddress> addresses = new ArrayList<GeocodeAddress>();
		Matcher matcher = COORDINATES.matcher(query.mName);
		if (matcher.find()) {
			LatLonPoint point = new LatLonPoint(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
			addresses.add(new GeocodeAddress(point, query.mName, query.mCity));
		}
		return addresses;
	}
}
