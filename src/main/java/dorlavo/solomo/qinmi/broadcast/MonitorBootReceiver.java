/*
 * Starts the service for the daemon action in this app's package on any delivered broadcast, with
 * no account check and no extras.
 */
package dorlavo.solomo.qinmi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MonitorBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    	Intent mIntent = new Intent("solomo.qinmi.action.service.daemon");
    	mIntent.setPackage(context.getPackageName());
        context.startService(mIntent);
    }

}
