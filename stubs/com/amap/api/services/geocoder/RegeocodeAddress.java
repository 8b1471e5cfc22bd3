// Stand-in for the AMap SDK's RegeocodeAddress: a point named after its coordinates, with one place of that name.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/** Province, city and district are unknown (empty). */
public class RegeocodeAddress {
	private final LatLonPoint mPoint;

	RegeocodeAddress(LatLonPoint point) {
		mPoint = point;
	}

	public String getFormatAddress() {
		return mPoint.toString();
	}

	public String getProvince() {
		return "";
	}

	public String getCity() {
		return "";
	}

	public String getDistrict() {
		return "";
	}

	public List<PoiItem> getPois() {
		List<PoiItem> pois = new ArrayList<PoiItem>();
		pois.add(new PoiItem(mPoint, getFormatAddress(), ""));
		return pois;
	}
}
