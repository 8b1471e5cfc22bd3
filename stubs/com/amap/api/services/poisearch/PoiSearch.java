// Stand-in for the AMap SDK's PoiSearch: one place named after the keyword, if the keyword carries coordinates.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.ArrayList;

/**
 * The keyword is looked up as the geocode stand-in does, on the first page only; the answer reaches the
 * listener on the main thread.
 */
public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		final String mKeyword;
		final String mCity;
		int mPageNum;

		/** The type does not narrow the stand-in's answer. */
		public Query(String keyword, String type, String city) {
			mKeyword = keyword;
			mCity = city;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}

		/** Accepted: a stand-in answer never fills more than one place. */
		public void setPageSize(int pageSize) {
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Context mContext;
	private final Query mQuery;
	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mContext = context;
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void searchPOIAsyn() {
		final ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		if (mQuery.mPageNum == 0) {
			for (GeocodeAddress address : new GeocodeSearch(mContext).getFromLocationName(new GeocodeQuery(mQuery.mKeyword, mQuery.mCity))) {
				pois.add(new PoiItem(address.getLatLonPoint(), mQuery.mKeyword, address.getCity()));
			}
		}
		final OnPoiSearchListener listener = mListener;
		mHandler.post(() -> listener.onPoiSearched(new PoiResult(mQuery, pois), 0));
	}
}
