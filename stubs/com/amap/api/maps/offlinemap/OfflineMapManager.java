// Stand-in for the AMap SDK's OfflineMapManager: offers the maps of a small catalogue of the country, as the
// SDK's list from AMap's servers does, and keeps their download states; no map data.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * There is nothing to fetch: a download reports its progress to the listener on the main thread, a
 * fifth every 200 ms, and is done after a second unless paused.
 */
public class OfflineMapManager {
	// also the state of a map not loaded, as the app resets it after a remove
	private static final int LOADING = 0;
	private static final int PAUSED = 3;
	private static final int LOADED = 4;
	private static final int STEP = 20;
	private static final long STEP_MS = 200;
	/**
	 * Each province and its cities; a province of one city is that city's map. In the order the app
	 * reads the list: the provinces of several cities first, then the municipalities, 香港, 澳门 and
	 * the summary map.
	 */
	private static final String[][] COUNTRY = { { "广东", "广州", "深圳", "珠海" }, { "江苏", "南京", "苏州", "无锡" },
			{ "四川", "成都", "绵阳" }, { "北京" }, { "上海" }, { "天津" }, { "重庆" }, { "香港" }, { "澳门" }, { "全国概要图" } };

	public interface OfflineMapDownloadListener {
		void onDownload(int status, int completeCode, String downName);
	}

	private final OfflineMapDownloadListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, OfflineMapProvince> mProvinces = new LinkedHashMap<String, OfflineMapProvince>();
	private final Map<String, OfflineMapCity> mCities = new HashMap<String, OfflineMapCity>();
	private final ArrayList<OfflineMapCity> mDownloading = new ArrayList<OfflineMapCity>();

	public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
		mListener = listener;
		for (String[] names : COUNTRY) {
			OfflineMapProvince province = new OfflineMapProvince();
			province.setProvinceName(names[0]);
			for (int i = names.length == 1 ? 0 : 1; i < names.length; i++) {
				OfflineMapCity city = new OfflineMapCity();
				city.setCity(names[i]);
				city.setSize((8 + 3 * mCities.size()) << 20);
				province.setSize(province.getSize() + city.getSize());
				province.getCityList().add(city);
				mCities.put(names[i], city);
			}
			mProvinces.put(names[0], province);
		}
	}

	/** Sets the city's state, and its province's where the province is that one map. */
	private void setState(OfflineMapCity city, int state, int completeCode) {
		city.setState(state);
		city.setCompleteCode(completeCode);
		OfflineMapProvince province = mProvinces.get(city.getCity());
		if (province != null) {
			province.setState(state);
			province.setCompleteCode(completeCode);
		}
	}

	/** False when the map is unknown, loaded or loading. */
	public boolean downloadByCityName(String name) throws AMapException {
		if (TextUtils.isEmpty(name)) {
			throw new AMapException("no map name");
		}
		OfflineMapCity city = mCities.get(name);
		if (city == null || city.getState() == LOADED || mDownloading.contains(city)) {
			return false;
		}
		mDownloading.add(city);
		setState(city, LOADING, 0);
		step(city);
		return true;
	}

	public boolean downloadByProvinceName(String name) throws AMapException {
		return downloadByCityName(name);
	}

	/** The next fifth of the map, or its end, in a while. */
	private void step(final OfflineMapCity city) {
		mHandler.postAtTime(() -> {
			int code = Math.min(city.getcompleteCode() + STEP, 100);
			if (code == 100) {
				mDownloading.remove(city);
			}
			setState(city, code == 100 ? LOADED : LOADING, code);
			mListener.onDownload(code == 100 ? LOADED : LOADING, code, city.getCity());
			if (code < 100) {
				step(city);
			}
		}, city, SystemClock.uptimeMillis() + STEP_MS);
	}

	public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
		ArrayList<OfflineMapCity> loaded = new ArrayList<OfflineMapCity>();
		for (OfflineMapProvince province : mProvinces.values()) {
			for (OfflineMapCity city : province.getCityList()) {
				if (city.getState() == LOADED) {
					loaded.add(city);
				}
			}
		}
		return loaded;
	}

	public ArrayList<OfflineMapCity> getDownloadingCityList() {
		return new ArrayList<OfflineMapCity>(mDownloading);
	}

	public OfflineMapCity getItemByCityName(String name) {
		return mCities.get(name);
	}

	public OfflineMapProvince getItemByProvinceName(String name) {
		return mProvinces.get(name);
	}

	public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
		return new ArrayList<OfflineMapProvince>(mProvinces.values());
	}

	/** Pauses the downloads, keeping their progress; callable from any thread. */
	public void pause() {
		mHandler.post(() -> {
			for (OfflineMapCity city : mDownloading) {
				mHandler.removeCallbacksAndMessages(city);
				setState(city, PAUSED, city.getcompleteCode());
			}
		});
	}

	/** Resumes the paused downloads; callable from any thread. */
	public void restart() {
		mHandler.post(() -> {
			for (OfflineMapCity city : mDownloading) {
				if (city.getState() == PAUSED) {
					setState(city, LOADING, city.getcompleteCode());
					step(city);
				}
			}
		});
	}

	/** Deletes a loaded or loading map; it stays in the catalogue, not loaded. */
	public boolean remove(String name) {
		OfflineMapCity city = mCities.get(name);
		if (city == null || city.getState() != LOADED && !mDownloading.remove(city)) {
			return false;
		}
		mHandler.removeCallbacksAndMessages(city);
		setState(city, LOADING, 0);
		return true;
	}
}
