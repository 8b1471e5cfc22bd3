// Stand-in for Play services' GooglePlayServicesUtil: Play services are missing here, so the app takes its AMap path.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
