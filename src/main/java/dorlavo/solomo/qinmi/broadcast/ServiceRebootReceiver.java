/*
 * Appends a timestamped line naming the received action to the location update record. It then
 * starts the sticky service if AppUtils reports the location process as not running.
 */
package dorlavo.solomo.qinmi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.Helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ServiceRebootReceiver extends BroadcastReceiver {
	private DateFormat mFormat;
	
	/**
	 * Built once per receiver instance; it formats local time as year-month-day
	 * hour:minute:second.
	 */
	public ServiceRebootReceiver(){
		mFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
	}

    @Override
    public void onReceive(final Context context, final Intent intent) {
		Log.d("ServiceRebootReceiver","reboot receiver action:" + intent.getAction());
		Helper.SaveLocationUpdateRecord("reboot receive " + intent.getAction() + "  " + mFormat.format(new Date(System.currentTimeMillis())) + " \n");
		if(!AppUtils.isServiceRunning(context, "dorlavo.solomo.qinmi:location")){
        	// Unlike the other receivers' restarts, this one adds no startby extra.
        	Intent mIntent = new Intent("solomo.qinmi.action.service.sticky");
        	mIntent.setPackage(context.getPackageName());
            context.startService(mIntent);
    	}
    }

}
