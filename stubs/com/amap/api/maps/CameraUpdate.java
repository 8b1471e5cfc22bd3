// Stand-in for the AMap SDK's CameraUpdate: a camera move, worked out against the current camera and the map's size.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Move {
		CameraPosition apply(CameraPosition from, int width, int height);
	}

	final Move mMove;

	CameraUpdate(Move move) {
		mMove = move;
	}
}
