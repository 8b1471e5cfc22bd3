/*
 * Turns a location lookup reply for a latitude and longitude into province, city, district and
 * nearest POI names. The constructor builds the request URL from the coordinates with
 * Api.parsePOI; handle strips the prefix up to the first '=', decodes the rest as JSON and passes
 * it to parse. parse fills the public fields in order and then calls onPoiParsed followed by
 * onSitenameParsed.
 */
package dorlavo.solomo.qinmi.service;

import android.content.Context;

import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimplePoiParseCallback extends SimpleHttpCallback{
	protected Logcat mLog = new Logcat(getClass());

	/**
	 * Set by parse step by step, so earlier fields may hold values even when a later step stops
	 * before the callbacks run.
	 */
	public String mProvince;
	public String mCity;
	public String mDistrict;
	public String mPoi;
	
	public SimplePoiParseCallback(Context context, double lat, double lng) {
		super(context, Api.parsePOI(lat, lng));
	}

	@Override
	public void handle(HttpResponse response) {
		mLog.v("SimplePoiParseCallback handle");
		String result = Helper.convertString(response);
		mLog.v("SimplePoiParseCallback result = " + result);
		if (result == null || result.length() <= 0) {
			onError(0);
			return;
		}

		// 去掉结果中"="及其之前的前缀
		int index = result.indexOf("=");
		// With no '=' (index -1) or '=' as the first character (index 0) the method returns
		// without calling onError.
		if (index <= 0) {
			return;
		}
		result = result.substring(index + 1);

		// 接下来解析结果JSON数据
		try {
			JSONObject json = new JSONObject(result);
			parse(json);
		} catch (JSONException e) {
			e.printStackTrace();
			onError(0);
		}
	}

	private void parse(JSONObject result){
		mLog.v("SimplePoiParseCallback parse");
		String sitename = "";
		if (result == null) {
			onError(0);
			return;
		}
		JSONArray list = result.optJSONArray("list");
		if (list == null || list.length() == 0) {
			onError(0);
			return;
		}
		JSONObject info = list.optJSONObject(0);
		String province = info.optJSONObject("province")
				.optString("name", "");
		sitename += province;
		mProvince = province;
		mLog.v("SimplePoiParseCallback parse province = " + province);
		String city = info.optJSONObject("city").optString("name");
		sitename += city;
		// An empty city is replaced by the province only in mCity; sitename has already taken the
		// empty value. Example: province "A", city "", district "B" gives mCity "A" and sitename
		// "AB" before the POI is added.
		if(city.equals("")){
			city = province;
		}
		mCity = city;
		mLog.v("SimplePoiParseCallback parse city = " + city);
		String distinct = info.optJSONObject("district").optString("name");
		sitename += distinct;
		mDistrict = distinct;
		mLog.v("SimplePoiParseCallback parse district = " + distinct);
		list = info.optJSONArray("poilist");
		// Without a POI list the method returns after setting province, city and district, and
		// neither callback fires.
		if (list == null || list.length() <= 0) {
			return;
		}
		info = list.optJSONObject(0);
		String poi = info.optString("name");
		mPoi = poi;
		mLog.v("SimplePoiParseCallback parse poi = " + poi);
		// The site name is province, city, district and POI joined with no separator.
		sitename += poi;
		onPoiParsed(poi);
		onSitenameParsed(sitename);
		mLog.v("SimplePoiParseCallback parse sitename = " + sitename);
	}

	/**
	 * Empty by default, so a subclass has to implement only onPoiParsed.
	 */
	public void onSitenameParsed(String site) {
	}

	public abstract void onPoiParsed(String poi);
	
}
