// Stand-in for the AMap SDK's BitmapDescriptor: an icon, given as a bitmap or as a drawable read when the map first draws it.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptor {
	private Bitmap mBitmap;
	private final int mResId;

	protected BitmapDescriptor(Bitmap bitmap, int resId) {
		mBitmap = bitmap;
		mResId = resId;
	}

	/** Null when the resource is not a bitmap. */
	public Bitmap getBitmap(Context context) {
		if (mBitmap == null && mResId != 0) {
			mBitmap = BitmapFactory.decodeResource(context.getResources(), mResId);
		}
		return mBitmap;
	}
}
