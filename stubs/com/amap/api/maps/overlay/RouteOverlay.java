// Stand-in for the AMap SDK's route overlay base: a straight line between the ends, with start, end and step markers.
package com.amap.api.maps.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The icons, colour and width come from the subclass's hooks, read when the route is added to the map,
 * never from the constructor.
 */
public abstract class RouteOverlay {
	private static final int SPAN_PADDING = 50;
	protected Marker startMarker;
	protected Marker endMarker;
	protected List<Marker> stationMarkers = new ArrayList<Marker>();
	private final AMap mMap;
	private final LatLng mStart;
	private final LatLng mEnd;
	private Polyline mLine;

	RouteOverlay(AMap map, LatLonPoint start, LatLonPoint end) {
		mMap = map;
		mStart = new LatLng(start.getLatitude(), start.getLongitude());
		mEnd = new LatLng(end.getLatitude(), end.getLongitude());
	}

	protected abstract BitmapDescriptor getStartBitmapDescriptor();

	protected abstract BitmapDescriptor getEndBitmapDescriptor();

	protected abstract float getBuslineWidth();

	abstract int lineColor();

	abstract BitmapDescriptor stepIcon();

	/** The instruction of each step, in order. */
	abstract List<String> stepTexts();

	public void addToMap() {
		mLine = mMap.addPolyline(new PolylineOptions().add(mStart, mEnd).color(lineColor()).width(getBuslineWidth()));
		// every step of a straight route starts where the route does
		for (String text : stepTexts()) {
			stationMarkers.add(mMap.addMarker(new MarkerOptions().position(mStart).icon(stepIcon()).snippet(text)));
		}
		startMarker = mMap.addMarker(new MarkerOptions().position(mStart).icon(getStartBitmapDescriptor()).title("起点"));
		endMarker = mMap.addMarker(new MarkerOptions().position(mEnd).icon(getEndBitmapDescriptor()).title("终点"));
	}

	public void removeFromMap() {
		if (mLine != null) {
			mLine.remove();
			startMarker.remove();
			endMarker.remove();
		}
		for (Marker marker : stationMarkers) {
			marker.remove();
		}
		stationMarkers.clear();
	}

	public void zoomToSpan() {
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(mStart).include(mEnd).build(), SPAN_PADDING));
	}
}
