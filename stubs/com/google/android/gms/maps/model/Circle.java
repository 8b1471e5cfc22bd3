// Stand-in for Google Maps' Circle: an AMap stand-in circle.
package com.google.android.gms.maps.model;

public class Circle {
	private final com.amap.api.maps.model.Circle mCircle;

	public Circle(com.amap.api.maps.model.Circle circle) {
		mCircle = circle;
	}

	public void setRadius(double radius) {
		mCircle.setRadius(radius);
	}
}
