/*
 * Receives a broadcast and reads its "entering" flag, defaulting to false, and its "proximityid"
 * integer, defaulting to 0.
 */
package dorlavo.solomo.qinmi.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeoFenceReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isEntering = intent.getBooleanExtra("entering", false);
		int proximityid = intent.getIntExtra("proximityid", 0);
	}
}
