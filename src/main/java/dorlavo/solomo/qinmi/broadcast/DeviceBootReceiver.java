package dorlavo.solomo.qinmi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dorlavo.solomo.qinmi.database.SharedHelper;

public final class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    	// Restarts the sticky service only when an account is available. startby 20 identifies
    	// this receiver to the service.
    	if(SharedHelper.isAvailableAccount(context)){
    		Log.d("DeviceBootReceiver","receive device boot broadcast");
        	Intent mIntent = new Intent("solomo.qinmi.action.service.sticky");
        	mIntent.putExtra("startby", 20);
        	mIntent.setPackage(context.getPackageName());
            context.startService(mIntent);
    	}
    }

}
