/*
 * Opens HomeActivity for every broadcast delivered, without checking the action; NEW_TASK is
 * needed to start an activity from a receiver.
 */
package dorlavo.solomo.qinmi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorlavo.solomo.qinmi.main.HomeActivity;

public final class HomeBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    	Intent home = new Intent(context,HomeActivity.class);
    	home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(home);
    }

}
