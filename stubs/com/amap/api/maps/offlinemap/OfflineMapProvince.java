// Stand-in for the AMap SDK's OfflineMapProvince: a province's name, cities and download state.
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

public class OfflineMapProvince extends OfflineMapItem {
	private String mProvinceName;
	private final ArrayList<OfflineMapCity> mCityList = new ArrayList<OfflineMapCity>();

	public String getProvinceName() {
		return mProvinceName;
	}

	public void setProvinceName(String provinceName) {
		mProvinceName = provinceName;
	}

	public ArrayList<OfflineMapCity> getCityList() {
		return mCityList;
	}
}
