// Stand-in for the AMap SDK's RegeocodeAddress: a point named after its coordinates, with one place of that name,
// in the province, city and district of the nearest city centre it knows.
package com.amap.api.services.geocoder;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The city is the one whose centre is nearest, within 100 km; farther from all of them, province,
 * city and district are empty. The replacement server's geocoding answers use the same.
 */
public class RegeocodeAddress {
	/** Province, city, central district, and the centre's latitude and longitude: every city of the offline maps. */
	private static final String[][] CITIES = { { "北京市", "北京市", "东城区", "39.93", "116.42" },
			{ "上海市", "上海市", "黄浦区", "31.23", "121.49" }, { "天津市", "天津市", "和平区", "39.12", "117.20" },
			{ "重庆市", "重庆市", "渝中区", "29.56", "106.57" }, { "香港特别行政区", "香港特别行政区", "中西区", "22.28", "114.15" },
			{ "澳门特别行政区", "澳门特别行政区", "花地玛堂区", "22.21", "113.55" }, { "广东省", "广州市", "越秀区", "23.13", "113.27" },
			{ "广东省", "深圳市", "福田区", "22.54", "114.05" }, { "广东省", "珠海市", "香洲区", "22.27", "113.58" },
			{ "江苏省", "南京市", "玄武区", "32.05", "118.80" }, { "江苏省", "苏州市", "姑苏区", "31.30", "120.62" },
			{ "江苏省", "无锡市", "梁溪区", "31.57", "120.30" }, { "四川省", "成都市", "锦江区", "30.66", "104.08" },
			{ "四川省", "绵阳市", "涪城区", "31.47", "104.68" } };
	private static final String[] NONE = { "", "", "" };
	private final LatLonPoint mPoint;
	private String[] mCity = NONE;

	public RegeocodeAddress(LatLonPoint point) {
		mPoint = point;
		LatLng at = new LatLng(point.getLatitude(), point.getLongitude());
		double nearest = 100_000;
		for (String[] city : CITIES) {
			double d = AMapUtils.calculateLineDistance(at, new LatLng(Double.parseDouble(city[3]), Double.parseDouble(city[4])));
			if (d <= nearest) {
				nearest = d;
				mCity = city;
			}
		}
	}

	public String getFormatAddress() {
		return mPoint.toString();
	}

	public String getProvince() {
		return mCity[0];
	}

	public String getCity() {
		return mCity[1];
	}

	public String getDistrict() {
		return mCity[2];
	}

	public List<PoiItem> getPois() {
		List<PoiItem> pois = new ArrayList<PoiItem>();
		pois.add(new PoiItem(mPoint, getFormatAddress(), ""));
		return pois;
	}
}
