/*
 * Starts the app's sticky background service when a broadcast arrives, but only if SharedHelper
 * reports an available account, and marks the start as a boot start.
 */
package dorlavo.solomo.qinmi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.utils.CommonConstants;

public final class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    	if(SharedHelper.isAvailableAccount(context)){
    		Log.d("DeviceBootReceiver","receive device boot broadcast");
        	Intent mIntent = new Intent("solomo.qinmi.action.service.sticky");
        	mIntent.putExtra("startby", CommonConstants.START_BY_BOOT_AUTO);
        	// Android 5.0 and later reject implicit service intents, so the intent is limited to
        	// this app's package.
        	mIntent.setPackage(context.getPackageName());
            context.startService(mIntent);
    	}
    }

}
