// Stand-in for the AMap SDK's CameraUpdateFactory: camera moves by target, zoom, scroll or bounds.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate((from, width, height) -> position);
	}

	public static CameraUpdate changeLatLng(final LatLng target) {
		return new CameraUpdate((from, width, height) -> new CameraPosition(target, from.zoom, from.tilt, from.bearing));
	}

	public static CameraUpdate newLatLng(LatLng target) {
		return changeLatLng(target);
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate((from, width, height) -> new CameraPosition(from.target, zoom, from.tilt, from.bearing));
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate((from, width, height) -> new CameraPosition(from.target, from.zoom + 1, from.tilt, from.bearing));
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate((from, width, height) -> new CameraPosition(from.target, from.zoom - 1, from.tilt, from.bearing));
	}

	/** Moves the target by x, y screen pixels. */
	public static CameraUpdate scrollBy(final float x, final float y) {
		return new CameraUpdate((from, width, height) -> {
			double[] center = AMap.toWorld(from.target, from.zoom);
			return new CameraPosition(AMap.fromWorld(center[0] + x, center[1] + y, from.zoom), from.zoom, from.tilt, from.bearing);
		});
	}

	/**
	 * Centres the bounds and takes the largest zoom that fits them inside the map less the padding
	 * on every side; before the map has a size only the centre moves.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate((from, width, height) -> {
			double[] sw = AMap.toWorld(bounds.southwest, 0);
			double[] ne = AMap.toWorld(bounds.northeast, 0);
			float zoom = from.zoom;
			if (width > 2 * padding && height > 2 * padding) {
				double scale = Math.min((width - 2 * padding) / (ne[0] - sw[0]), (height - 2 * padding) / (sw[1] - ne[1]));
				zoom = (float) (Math.log(scale) / Math.log(2));
			}
			return new CameraPosition(AMap.fromWorld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 0), zoom, from.tilt, from.bearing);
		});
	}
}
