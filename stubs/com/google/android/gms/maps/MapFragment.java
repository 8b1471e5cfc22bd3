// Stand-in for Google Maps' MapFragment (a framework Fragment): shows an AMap stand-in MapView and hands out its map as a GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.MapView;

public class MapFragment extends Fragment {
	private MapView mMapView;
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMapView = new MapView(getActivity());
		return mMapView;
	}

	/** Null until the fragment's view exists. */
	public GoogleMap getMap() {
		if (mMap == null && mMapView != null) {
			mMap = new GoogleMap(mMapView.getMap());
		}
		return mMap;
	}
}
