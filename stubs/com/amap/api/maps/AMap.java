// Stand-in for the AMap SDK's map: keeps the camera, markers, circles and lines it is given; no map engine, no tiles.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Its MapView draws them plainly; the app's listeners are called on the main thread. */
public class AMap {
	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 19;
	// size in pixels of a marker drawn without an icon
	private static final float DOT = 24;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapScreenShotListener {
		void onMapScreenShot(Bitmap bitmap);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final MapView mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	// in drawing order: the last marker is on top
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	// CircleOptions and PolylineOptions, drawn under the markers
	private final List<Object> mShapes = new ArrayList<Object>();
	private CameraPosition mCamera;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapClickListener mOnMapClickListener;
	// waits until the map has been laid out, then is called once
	private OnMapLoadedListener mOnMapLoadedListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled;
	private MyLocationStyle mMyLocationStyle = new MyLocationStyle();
	private float mMyLocationAngle;
	private Location mMyLocation;
	private final LocationSource.OnLocationChangedListener mLocationListener = location -> {
		mMyLocation = location;
		refresh();
	};
	private Marker mInfoMarker;
	private View mInfoWindow;

	AMap(MapView view, CameraPosition camera) {
		mView = view;
		mCamera = camera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		refresh();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		mShapes.add(options);
		refresh();
		return new Circle(this, options);
	}

	public Polyline addPolyline(PolylineOptions options) {
		mShapes.add(options);
		refresh();
		return new Polyline(this, options);
	}

	public void clear() {
		showInfoWindow(null);
		mMarkers.clear();
		mShapes.clear();
		refresh();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition to = update.mMove.apply(mCamera, mView.getWidth(), mView.getHeight());
		mCamera = new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom)), to.tilt, to.bearing);
		refresh();
		final CameraPosition camera = mCamera;
		final OnCameraChangeListener listener = mOnCameraChangeListener;
		if (listener != null) {
			mHandler.post(() -> {
				listener.onCameraChange(camera);
				listener.onCameraChangeFinish(camera);
			});
		}
	}

	/** The stand-in does not animate: the camera jumps, then the callback hears it finished. */
	public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			mHandler.post(callback::onFinish);
		}
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	public void getMapScreenShot(final OnMapScreenShotListener listener) {
		mHandler.post(() -> {
			Bitmap shot = Bitmap.createBitmap(Math.max(mView.getWidth(), 1), Math.max(mView.getHeight(), 1), Bitmap.Config.ARGB_8888);
			mView.draw(new Canvas(shot));
			listener.onMapScreenShot(shot);
		});
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mOnMapLoadedListener = listener;
		dispatchLoaded();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setLocationSource(LocationSource source) {
		mLocationSource = source;
	}

	/** Enabling activates the location source with the map's listener; disabling deactivates it. */
	public void setMyLocationEnabled(boolean enabled) {
		if (mLocationSource != null && enabled) {
			mLocationSource.activate(mLocationListener);
		} else if (mLocationSource != null && mMyLocationEnabled) {
			mLocationSource.deactivate();
		}
		mMyLocationEnabled = enabled;
		refresh();
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		mMyLocationStyle = style;
		refresh();
	}

	/** Accepted: the stand-in never moves the camera by itself to follow the position. */
	public void setMyLocationType(int type) {
	}

	/** Turns the position icon to the given heading in degrees. */
	public void setMyLocationRotateAngle(float angle) {
		mMyLocationAngle = angle;
		refresh();
	}

	// The members below are the stand-in's own, for its markers and lines.

	/** Redraws the map, on the main thread. */
	public void refresh() {
		mView.post(() -> {
			mView.requestLayout();
			mView.invalidate();
		});
	}

	/** Takes a marker, or a circle's or line's options, off the map. */
	public void remove(Object overlay) {
		if (overlay == mInfoMarker) {
			showInfoWindow(null);
		}
		mMarkers.remove(overlay);
		mShapes.remove(overlay);
		refresh();
	}

	public void setToTop(Marker marker) {
		if (mMarkers.remove(marker)) {
			mMarkers.add(marker);
			refresh();
		}
	}

	/**
	 * Shows the info window the adapter gives for the marker (its window, else its contents, else
	 * the title), above the marker; null hides the one shown.
	 */
	public void showInfoWindow(Marker marker) {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow);
		}
		mInfoMarker = marker;
		mInfoWindow = null;
		if (marker == null) {
			return;
		}
		View window = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
		if (window == null && mInfoWindowAdapter != null) {
			window = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			TextView title = new TextView(mView.getContext());
			title.setText(marker.getTitle());
			window = title;
		}
		if (window.getParent() != null) {
			((ViewGroup) window.getParent()).removeView(window);
		}
		mInfoWindow = window;
		mView.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public Marker getInfoWindowMarker() {
		return mInfoMarker;
	}

	/** Web Mercator pixels of a point: the world is 256 * 2^zoom pixels square. */
	static double[] toWorld(LatLng point, float zoom) {
		double size = 256 * Math.pow(2, zoom);
		double sin = Math.sin(Math.toRadians(point.latitude));
		return new double[] { (point.longitude + 180) / 360 * size,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size };
	}

	static LatLng fromWorld(double x, double y, float zoom) {
		double size = 256 * Math.pow(2, zoom);
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
	}

	private PointF toScreen(LatLng point) {
		double[] center = toWorld(mCamera.target, mCamera.zoom);
		double[] world = toWorld(point, mCamera.zoom);
		return new PointF((float) (world[0] - center[0] + mView.getWidth() / 2.0), (float) (world[1] - center[1] + mView.getHeight() / 2.0));
	}

	private float metersToPixels(double meters, LatLng at) {
		double metersPerPixel = 2 * Math.PI * AMapUtils.EARTH_RADIUS * Math.cos(Math.toRadians(at.latitude)) / (256 * Math.pow(2, mCamera.zoom));
		return (float) (meters / metersPerPixel);
	}

	private Bitmap bitmap(BitmapDescriptor icon) {
		return icon == null ? null : icon.getBitmap(mView.getContext());
	}

	/** Where the marker's icon lies on the screen. */
	private RectF bounds(Marker marker) {
		PointF at = toScreen(marker.getPosition());
		Bitmap icon = bitmap(marker.getIcon());
		float width = icon == null ? DOT : icon.getWidth();
		float height = icon == null ? DOT : icon.getHeight();
		float left = at.x - marker.getAnchorU() * width;
		float top = at.y - marker.getAnchorV() * height;
		return new RectF(left, top, left + width, top + height);
	}

	private void drawCircle(Canvas canvas, Paint paint, PointF center, float radius, int fill, int stroke, float strokeWidth) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fill);
		canvas.drawCircle(center.x, center.y, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(stroke);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(center.x, center.y, radius, paint);
	}

	void draw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Object shape : mShapes) {
			if (shape instanceof CircleOptions) {
				CircleOptions circle = (CircleOptions) shape;
				drawCircle(canvas, paint, toScreen(circle.getCenter()), metersToPixels(circle.getRadius(), circle.getCenter()),
						circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth());
			} else {
				PolylineOptions line = (PolylineOptions) shape;
				Path path = new Path();
				for (LatLng point : line.getPoints()) {
					PointF at = toScreen(point);
					if (path.isEmpty()) {
						path.moveTo(at.x, at.y);
					} else {
						path.lineTo(at.x, at.y);
					}
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(line.getColor());
				paint.setStrokeWidth(line.getWidth());
				canvas.drawPath(path, paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		for (Marker marker : mMarkers) {
			Bitmap icon = bitmap(marker.getIcon());
			if (icon != null) {
				canvas.drawBitmap(icon, null, bounds(marker), paint);
			} else {
				paint.setColor(Color.RED);
				canvas.drawOval(bounds(marker), paint);
			}
		}
		if (mMyLocationEnabled && mMyLocation != null) {
			LatLng here = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
			PointF at = toScreen(here);
			drawCircle(canvas, paint, at, metersToPixels(mMyLocation.getAccuracy(), here), mMyLocationStyle.getRadiusFillColor(),
					mMyLocationStyle.getStrokeColor(), mMyLocationStyle.getStrokeWidth());
			Bitmap icon = bitmap(mMyLocationStyle.getMyLocationIcon());
			if (icon != null) {
				canvas.save();
				canvas.rotate(mMyLocationAngle, at.x, at.y);
				canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight() / 2f, paint);
				canvas.restore();
			}
		}
	}

	/** After the MapView's layout: puts the info window above its marker, and reports the map loaded. */
	void onLayout() {
		if (mInfoWindow != null) {
			RectF icon = bounds(mInfoMarker);
			int width = mInfoWindow.getMeasuredWidth();
			int height = mInfoWindow.getMeasuredHeight();
			int left = (int) (icon.centerX() - width / 2f);
			int top = (int) icon.top - height;
			mInfoWindow.layout(left, top, left + width, top + height);
		}
		dispatchLoaded();
	}

	private void dispatchLoaded() {
		final OnMapLoadedListener listener = mOnMapLoadedListener;
		if (listener != null && mView.getWidth() > 0) {
			mOnMapLoadedListener = null;
			mHandler.post(listener::onMapLoaded);
		}
	}

	/** A tap on the map: the top marker under it is clicked (showing its info window unless the listener consumes it), else the map. */
	void onTap(float x, float y) {
		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker marker = mMarkers.get(i);
			if (bounds(marker).contains(x, y)) {
				if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
					showInfoWindow(marker);
				}
				return;
			}
		}
		if (mOnMapClickListener != null) {
			double[] center = toWorld(mCamera.target, mCamera.zoom);
			mOnMapClickListener.onMapClick(fromWorld(center[0] + x - mView.getWidth() / 2.0, center[1] + y - mView.getHeight() / 2.0, mCamera.zoom));
		}
	}

	/** The MapView's resume and pause start and stop the location source, as enabling does. */
	void onActive(boolean active) {
		if (mLocationSource != null && mMyLocationEnabled) {
			if (active) {
				mLocationSource.activate(mLocationListener);
			} else {
				mLocationSource.deactivate();
			}
		}
	}
}
