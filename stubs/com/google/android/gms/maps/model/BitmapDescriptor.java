// Stand-in for Google Maps' BitmapDescriptor: the AMap stand-in's icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor extends com.amap.api.maps.model.BitmapDescriptor {

	BitmapDescriptor(Bitmap bitmap, int resId) {
		super(bitmap, resId);
	}
}
