// Stand-in for Google Maps' LatLngBounds: the AMap stand-in's bounds under Google's types.
package com.google.android.gms.maps.model;

public class LatLngBounds extends com.amap.api.maps.model.LatLngBounds {

	private LatLngBounds(com.amap.api.maps.model.LatLngBounds bounds) {
		super(bounds.southwest, bounds.northeast);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder extends com.amap.api.maps.model.LatLngBounds.Builder {

		public Builder include(LatLng point) {
			super.include(point);
			return this;
		}

		@Override
		public LatLngBounds build() {
			return new LatLngBounds(super.build());
		}
	}
}
