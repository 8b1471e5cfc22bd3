// Stand-in for the AMap SDK's MapView: a plain background with what was added to its AMap drawn on it; a tap clicks a marker or the map.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
	private static final int BACKGROUND = 0xfff2efe9;
	private final AMap mMap;
	private float mDownX;
	private float mDownY;

	public MapView(Context context) {
		this(context, (AMapOptions) null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = newMap(null);
	}

	public MapView(Context context, AMapOptions options) {
		super(context);
		mMap = newMap(options);
	}

	/** A map without a camera of its own starts on 0,0 zoomed out. */
	private AMap newMap(AMapOptions options) {
		setWillNotDraw(false);
		setBackgroundColor(BACKGROUND);
		return new AMap(this, options != null && options.mCamera != null ? options.mCamera
				: new CameraPosition(new LatLng(0, 0), AMap.MIN_ZOOM, 0, 0));
	}

	public AMap getMap() {
		return mMap;
	}

	/** Nothing to restore: the stand-in keeps no state outside the AMap. */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		mMap.onActive(true);
	}

	public void onPause() {
		mMap.onActive(false);
	}

	/** Nothing to release: the stand-in holds no engine. */
	public void onDestroy() {
	}

	/** Nothing to save: the stand-in keeps no state outside the AMap. */
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mMap.draw(canvas);
	}

	/** Like the SDK's map surface, it takes all the room its parent gives it. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mMap.onLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			mMap.onTap(event.getX(), event.getY());
		}
		return true;
	}
}
