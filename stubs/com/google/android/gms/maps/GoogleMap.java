// Stand-in for Google Maps' GoogleMap: drives an AMap stand-in map under Google's types; no map engine.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.view.View;

import com.amap.api.maps.AMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.Map;

public class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final AMap mMap;
	private final UiSettings mUiSettings = new UiSettings();
	// the Google marker of each AMap marker, to hand the app its own markers back
	private final Map<com.amap.api.maps.model.Marker, Marker> mMarkers = new HashMap<com.amap.api.maps.model.Marker, Marker>();
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	GoogleMap(AMap map) {
		mMap = map;
	}

	public Marker addMarker(MarkerOptions options) {
		com.amap.api.maps.model.Marker inner = mMap.addMarker(options);
		Marker marker = new Marker(inner);
		mMarkers.put(inner, marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		return new Circle(mMap.addCircle(options));
	}

	public void addPolyline(PolylineOptions options) {
		mMap.addPolyline(options);
	}

	public void clear() {
		mMap.clear();
		mMarkers.clear();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		mMap.moveCamera(update.mUpdate);
	}

	public void animateCamera(CameraUpdate update) {
		mMap.animateCamera(update.mUpdate);
	}

	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		mMap.animateCamera(update.mUpdate, durationMs, callback == null ? null : new AMap.CancelableCallback() {
			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onCancel() {
				callback.onCancel();
			}
		});
	}

	public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
		mMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(com.amap.api.maps.model.Marker marker) {
				return clickable(adapter.getInfoWindow(mMarkers.get(marker)), marker);
			}

			@Override
			public View getInfoContents(com.amap.api.maps.model.Marker marker) {
				return clickable(adapter.getInfoContents(mMarkers.get(marker)), marker);
			}
		});
	}

	/** A click on the window the adapter gave goes to the info window click listener. */
	private View clickable(View window, final com.amap.api.maps.model.Marker marker) {
		if (window != null) {
			window.setOnClickListener(v -> {
				if (mOnInfoWindowClickListener != null) {
					mOnInfoWindowClickListener.onInfoWindowClick(mMarkers.get(marker));
				}
			});
		}
		return window;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setLocationSource(final LocationSource source) {
		mMap.setLocationSource(new com.amap.api.maps.LocationSource() {
			@Override
			public void activate(OnLocationChangedListener listener) {
				source.activate(listener::onLocationChanged);
			}

			@Override
			public void deactivate() {
				source.deactivate();
			}
		});
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMap.setMyLocationEnabled(enabled);
	}

	/** Called once the camera has moved. */
	public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
		mMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(com.amap.api.maps.model.CameraPosition position) {
			}

			@Override
			public void onCameraChangeFinish(com.amap.api.maps.model.CameraPosition position) {
				listener.onCameraChange(new CameraPosition(new LatLng(position.target.latitude, position.target.longitude),
						position.zoom, position.tilt, position.bearing));
			}
		});
	}

	public void setOnMapClickListener(final OnMapClickListener listener) {
		mMap.setOnMapClickListener(point -> listener.onMapClick(new LatLng(point.latitude, point.longitude)));
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mMap.setOnMapLoadedListener(callback::onMapLoaded);
	}

	public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
		mMap.setOnMarkerClickListener(marker -> listener.onMarkerClick(mMarkers.get(marker)));
	}

	public void snapshot(SnapshotReadyCallback callback) {
		mMap.getMapScreenShot(callback::onSnapshotReady);
	}
}
