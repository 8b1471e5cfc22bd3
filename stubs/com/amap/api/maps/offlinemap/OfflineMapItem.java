// Part of the AMap offline-map stand-in: the download state a city and a province share.
package com.amap.api.maps.offlinemap;

abstract class OfflineMapItem {
	private long mSize;
	private int mState;
	private int mCompleteCode;
	private String mUrl;

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		mSize = size;
	}

	/** 0 not loaded or loading, 3 paused, 4 loaded. */
	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	/** Percent loaded. */
	public int getcompleteCode() {
		return mCompleteCode;
	}

	public void setCompleteCode(int completeCode) {
		mCompleteCode = completeCode;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
