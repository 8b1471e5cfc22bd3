// Stand-in for the AMap SDK's OfflineMapManager: keeps the list of maps the app names and their states; no map data.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * There is nothing to fetch, so a download finishes at once (unless paused first) and is reported to
 * the listener on the main thread.
 */
public class OfflineMapManager {
	// also the state of a map not loaded, as the app resets it after a remove
	private static final int LOADING = 0;
	private static final int PAUSED = 3;
	private static final int LOADED = 4;

	public interface OfflineMapDownloadListener {
		void onDownload(int status, int completeCode, String downName);
	}

	private final OfflineMapDownloadListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// every map the app has named, each a province holding the one city of that name
	private final Map<String, OfflineMapProvince> mMaps = new LinkedHashMap<String, OfflineMapProvince>();
	private final ArrayList<OfflineMapCity> mDownloading = new ArrayList<OfflineMapCity>();

	public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
		mListener = listener;
	}

	private OfflineMapProvince item(String name) {
		OfflineMapProvince province = mMaps.get(name);
		if (province == null) {
			province = new OfflineMapProvince();
			province.setProvinceName(name);
			OfflineMapCity city = new OfflineMapCity();
			city.setCity(name);
			province.getCityList().add(city);
			mMaps.put(name, province);
		}
		return province;
	}

	private void setState(OfflineMapProvince province, int state, int completeCode) {
		province.setState(state);
		province.setCompleteCode(completeCode);
		province.getCityList().get(0).setState(state);
		province.getCityList().get(0).setCompleteCode(completeCode);
	}

	/** False when the map is already loaded or loading. */
	public boolean downloadByCityName(String name) throws AMapException {
		if (TextUtils.isEmpty(name)) {
			throw new AMapException("no map name");
		}
		OfflineMapProvince province = item(name);
		OfflineMapCity city = province.getCityList().get(0);
		if (city.getState() == LOADED || mDownloading.contains(city)) {
			return false;
		}
		mDownloading.add(city);
		setState(province, LOADING, 0);
		finishLater(name);
		return true;
	}

	public boolean downloadByProvinceName(String name) throws AMapException {
		return downloadByCityName(name);
	}

	private void finishLater(final String name) {
		mHandler.post(() -> {
			OfflineMapProvince province = mMaps.get(name);
			if (province != null && province.getState() == LOADING && mDownloading.remove(province.getCityList().get(0))) {
				setState(province, LOADED, 100);
				mListener.onDownload(LOADED, 100, name);
			}
		});
	}

	public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
		ArrayList<OfflineMapCity> loaded = new ArrayList<OfflineMapCity>();
		for (OfflineMapProvince province : mMaps.values()) {
			if (province.getState() == LOADED) {
				loaded.add(province.getCityList().get(0));
			}
		}
		return loaded;
	}

	public ArrayList<OfflineMapCity> getDownloadingCityList() {
		return new ArrayList<OfflineMapCity>(mDownloading);
	}

	public OfflineMapCity getItemByCityName(String name) {
		return item(name).getCityList().get(0);
	}

	public OfflineMapProvince getItemByProvinceName(String name) {
		return item(name);
	}

	public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
		return new ArrayList<OfflineMapProvince>(mMaps.values());
	}

	/** Pauses the downloads; callable from any thread. */
	public void pause() {
		mHandler.post(() -> {
			for (OfflineMapCity city : mDownloading) {
				setState(item(city.getCity()), PAUSED, 0);
			}
		});
	}

	/** Resumes the paused downloads; callable from any thread. */
	public void restart() {
		mHandler.post(() -> {
			for (OfflineMapCity city : mDownloading) {
				setState(item(city.getCity()), LOADING, 0);
				finishLater(city.getCity());
			}
		});
	}

	/** Deletes a loaded or loading map; the name stays on the list, not loaded. */
	public boolean remove(String name) {
		OfflineMapProvince province = mMaps.get(name);
		if (province == null || province.getState() != LOADED && !mDownloading.remove(province.getCityList().get(0))) {
			return false;
		}
		setState(province, LOADING, 0);
		return true;
	}
}
