/*
 * Restarts the sticky service, marked as a check start, on any delivered broadcast while
 * SharedHelper reports an available account.
 */
package dorlavo.solomo.qinmi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.CommonConstants;

public final class ServiceDetectReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("ServiceDetectReceiver","reboot receiver action:" + intent.getAction());
		// An airplane-mode change that turns the mode on returns early; turning it off goes on to
		// the restart.
		if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)){
			if(AppUtils.isAirplaneModeOn(context)){
				return;
			}
		}
		if(SharedHelper.isAvailableAccount(context)){
			Log.d("ServiceDetectReceiver","reboot service");
        	Intent mIntent = new Intent("solomo.qinmi.action.service.sticky");
        	mIntent.putExtra("startby", CommonConstants.START_BY_CHECK);
        	mIntent.setPackage(context.getPackageName());
            context.startService(mIntent);
    	}
	}
}
