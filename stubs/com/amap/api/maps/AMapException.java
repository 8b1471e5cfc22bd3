// Stand-in for the AMap SDK's AMapException: the checked error of its offline-map calls.
package com.amap.api.maps;

public class AMapException extends Exception {

	public AMapException(String errorMessage) {
		super(errorMessage);
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
