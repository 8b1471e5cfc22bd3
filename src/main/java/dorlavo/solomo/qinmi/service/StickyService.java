/*
 * Keeps the app running as a foreground service whose notification opens HomeActivity, and starts
 * CommunicationService for each start request that carries an intent. onCreate posts the
 * foreground notification, onStartCommand forwards the startby extra and registers a kill receiver
 * the first time, and onDestroy unregisters that receiver. A broadcast with action
 * solomo.qinmi.action.kill.service makes the service stop itself.
 */
package dorlavo.solomo.qinmi.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Logcat;

public class StickyService extends Service {
	private Logcat mLog = new Logcat(this.getClass().getSimpleName());
	private Context mContext = null;
	private BroadcastReceiver mBroadcastReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		mLog.d("onCreate");

		mContext = this.getApplicationContext();

		Intent notificationIntent = new Intent(mContext, HomeActivity.class);
		// With request code 10 and FLAG_UPDATE_CURRENT, a later call with the same code and an
		// equal intent updates the existing PendingIntent's extras instead of making a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 10,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(mContext);
		notificationCompat.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.app_desc))
				.setContentIntent(contentIntent);
		// startForeground needs a non-zero id; 1024 identifies this notification while the service
		// stays in the foreground.
		int id = 1024;

		startForeground(id, notificationCompat.build());
	}

	@Override
	public IBinder onBind(Intent intent) {

		mLog.d("onBind");

		// Returning null means no client can bind; the service is driven only through start
		// requests.
		return null;
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startld) {
		super.onStart(intent, startld);
		mLog.d("onStart");

	}

	@Override
	public void onDestroy() {

		mLog.d("onDestroy");

		super.onDestroy();

		// The receiver is created lazily in onStartCommand, so it is still null if the service is
		// destroyed before any start command.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startld) {

		mLog.d("onStartCommand");

		Intent im = new Intent(getApplicationContext(),
				CommunicationService.class);
		// The intent is null when the system restarts a sticky service. CommunicationService is
		// then not started from here. A missing "startby" is forwarded as START_BY_WECOME.
		if (intent != null) {
			im.putExtra("startby",
					intent.getIntExtra("startby", CommonConstants.START_BY_WECOME));
			startService(im);
		}

		// 只注册一次，避免重复启动时泄漏接收器
		if (mBroadcastReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			mBroadcastReceiver = new KillBroadcastReceiver();
			intentFilter.addAction("solomo.qinmi.action.kill.service");
			registerReceiver(mBroadcastReceiver, intentFilter);
		}

		return super.onStartCommand(intent, flags, startld);
	}

	private class KillBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("solomo.qinmi.action.kill.service")) {
				// stopSelf with no start id stops the service whatever start requests are pending,
				// which leads to onDestroy and the unregistering of this receiver.
				StickyService.this.stopSelf();
			}
		}
	}
}
