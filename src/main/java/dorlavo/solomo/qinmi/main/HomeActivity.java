/*
 * Runs the app's main screen, where a navigation drawer switches one content frame between
 * fragments (host profile, the map home fragment, the message list, settings) or starts other
 * activities. Once the service bridge connects, onBridgeCreated loads group members, integrals and
 * GPS state. HomeCallbackImpl then receives service events and mostly hops to the UI thread with
 * runOnUiThread before it touches mHomeFragment and its UsersAdapter. mHomeFragment aliases either
 * the AMap fragment or the Google map fragment: SelectItem(1) picks one and changeMap swaps them,
 * copying members after a delay. Location fixes, orientation readings, broadcast receivers and an
 * AMap offline map download with an ongoing notification all feed the same fragment and shared
 * fields such as hasLocation, mHostUser and isPause.
 */
package dorlavo.solomo.qinmi.main;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.InviteWeiboActivity;
import dorlavo.solomo.qinmi.account.LoginActivity;
import dorlavo.solomo.qinmi.account.ModifyMailActivity;
import dorlavo.solomo.qinmi.account.ModifyNickNameActivity;
import dorlavo.solomo.qinmi.account.ModifyPassActivity;
import dorlavo.solomo.qinmi.account.ModifyPhoneActivity;
import dorlavo.solomo.qinmi.account.OnlineState;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.ui.BbsMainActivity;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.chat.ChatVoiceActivity;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.route.RouteOptionsNewActivity;
import dorlavo.solomo.qinmi.security.DangerHelpActivity;
import dorlavo.solomo.qinmi.security.ReportSafetyNewActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.share.HomeShareActivity;
import dorlavo.solomo.qinmi.share.ShareActivity;
import dorlavo.solomo.qinmi.share.SocialShare;
import dorlavo.solomo.qinmi.track.TrackForm;
import dorlavo.solomo.qinmi.track.TrackQueryActivity;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.watch.WatchActivity;
import dorlavo.solomo.qinmi.watch.WatchBindFailActivity;
import dorlavo.solomo.qinmi.watch.WatchDetailActivity;
import dorlavo.solomo.qinmi.watch.WatchDetailOtherActivity;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Home activity built on the bridge base class; it also acts as the orientation sensor listener,
 * the drawer list's item click listener and a callback for offline map download progress.
 */
public class HomeActivity extends IBridgeActivity implements
		SensorEventListener, AdapterView.OnItemClickListener,
		MyOfflineMapDownloadListener.OfflineMapDownloadCallback {

	public static final int mResultCodeNickName = 100;
	public static final int mResultCodePass = 102;
	public static final int mResultCodeThumb = 101;

	private SensorManager mSensorManager;
	/**
	 * A single reusable runnable: update stores the newest fix and returns the same object, so
	 * onLocationChanged can post it without allocating. If a new fix arrives before an earlier
	 * post has run, the earlier post reads the newer location.
	 */
	private final LocationRunnable mLocationRunnable = new LocationRunnable();
	private SystemBroadcastReceiver mSystemReceiver;
	/**
	 * mHomeFragment always aliases one of the other two, or is null; changeMap and SelectItem(1)
	 * reassign it, and every caller that reaches the map goes through it.
	 */
	private HomeFragment mHomeFragment,mGmapFragment,mAmapFragment;
	private HostFragment mHostFragment;
	private SetFragment mSetFragment;
	private QinmiMsgFragment mQinmiMsgFragment;
	private FeedbackFragment mFeedbackFragment;
	private String[] mNavMenuTitles;
	/**
	 * Holds the command value returned by performDelete while a delete is pending; -1 means
	 * nothing is pending. rsp resets it to -1, and onMemberDeleted compares it with
	 * CMD_DelFriend_VALUE to decide whether to close the waiting dialog.
	 */
	private int mCmdValue = -1;
	/**
	 * Counts back presses on the map screen. The first press arms the exit toast and the second
	 * exits; dispatchTouchEvent sets it back to 0 on any touch, so a tap between presses disarms
	 * the exit.
	 */
	private int mBackCount = 0;
	private User mHostUser;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBar mActionBar;
	private ActionBarDrawerToggle mDrawerToggle;
	private TypedArray mNavMenuIconsTypeArray;
	private List<DrawerItem> mNavDrawerItems;
	private DrawerListAdapter mNaviAdapter;
	private View mCustomView;
	private BroadcastReceiver mFromServiceReceiver;
	/**
	 * True only while the map fragment is the selected item. SelectItem clears it first and sets
	 * it again in case 1. Back handling and incoming chat routing both depend on it.
	 */
	private boolean mIsHomeItem = true;
	/**
	 * Set by onSetStealth just before the request goes out; a successful CMD_SetUserInfo reply in
	 * rsp clears it and flips mIsOnline.
	 */
	private boolean mOnlineModifying = false;
	/**
	 * Together with mBindWatchModifyPhone, marks a phone update started from the watch-bind
	 * prompt, so the CMD_SetUserInfo reply in rsp saves the number and closes that prompt.
	 */
	private boolean mIsModifyPhone = false;
	private String mBindWatchModifyPhone = "";
	private AlertDialog mAlertDialogBind;
	/**
	 * Starts true and is replaced by the host user's state in onBridgeCreated; onSetStealth sends
	 * it as the current mode and rsp inverts it on success.
	 */
	private boolean mIsOnline = true;
	/**
	 * Set by the city-switch broadcast and passed to ShareActivity as extras, so the share screen
	 * knows whether a city change (new or returning) triggered it.
	 */
	public boolean mIsCityChange = false;
	public boolean mIsNewCity = false;
	/**
	 * Time of the last share screen launch; getShotAndURL reuses the previous screenshot when less
	 * than 60000 ms have passed.
	 */
	private long mLastShareTime = 0;
	private AlertDialog mAlertDialog;
	private boolean hasOrientionSensor = true;
	/**
	 * Becomes true once the map has been centered on the host by locateToHostDelay; after that,
	 * new fixes no longer schedule the automatic centering.
	 */
	private boolean hasLocation = false;
	/**
	 * Set when the quick-locate button is tapped before any fix; the next LocationRunnable run
	 * clears it, restores the button and asks the fragment to move.
	 */
	private boolean waittingLocation = false;
	/**
	 * Copied from the application in onRestart: 2 leads to the failure dialog and a reset of the
	 * stored value, and 1 leads to the success path.
	 */
	public int mWatchBindError = 0;
	/**
	 * Accepts exactly 11 digits: a 1, then a digit 3 to 9, then nine more digits (the doubled
	 * brackets form a union that equals [0-9]). For example 13812345678 matches, while 12812345678
	 * and 1381234567 do not.
	 */
	private Pattern mPhonePattern = Pattern.compile("^((13[0-9])|(14[0-9])|(15[[0-9]])|(16[[0-9]])|(17[[0-9]])|(18[[0-9]])|(19[[0-9]]))\\d{8}$");
	/**
	 * True after changeMap has switched to the Google map; locateToHostDelay skips its centering
	 * while it is set, since changeMap already relocates the view itself.
	 */
	private boolean hasChangeMap = false;
	
	WatchOnlineCheckThread mWatchCheckThread = null;
	
	/**
	 * Paused state of the offline map download: the notification button toggles it. onDestroy
	 * reads it to decide whether to cancel the notification.
	 */
	private boolean isPause = false;
	
	
	
	/**
	 * Finishes the activity; startBbsActivity posts it with a 30000 ms delay, and onNewIntent
	 * removes it when the intent carries post_request_by 6.
	 */
	private Runnable cancelHomeRunnable = new Runnable() {
		
		@Override
		public void run() {
			mLog.d("finish activity");
			finish();
			
		}
	};
	/**
	 * Receives share results posted from elsewhere: what 1 opens the share screen and what 2 shows
	 * the failure toast; both close the waiting dialog that getShotAndURL opened.
	 */
	@SuppressLint("HandlerLeak")
	public Handler ShareNotifyHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				hideWaitingDialog();
				toShareActivity();
				mLog.e("ShareNotifyHandler ToShareActivity");
				break;
			case 2:
				hideWaitingDialog();
				syncShowToast(R.string.share_url_fail);
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Set when a download that the user paused earlier is restarted with some progress; the first
	 * status 0 callback in onDownload pauses it again and clears this flag.
	 */
	private boolean startFromPauseOfflinMap=false;

	public boolean IsOnline() {
		return mIsOnline;
	}

	/**
	 * Switches to the message list (item 2) when the intent carries the flag, but only while
	 * another item is shown; on the map screen it does nothing.
	 */
	public void processCommonNotify(){
		boolean isxiaomi = getIntent().getBooleanExtra("solomo.qinmi.action.activity.qinxiaomi.notify", false);
		if (isxiaomi) {
			if(mIsHomeItem == false){
				SelectItem(2);
			}
		}
	}
	/**
	 * Runs once the service bridge exists, so every call here can reach the service. The host user
	 * is read only afterwards to seed mIsOnline, and the notify_type extra picks a target: item 2
	 * shows the message list, while item 4 starts WatchActivity rather than showing a fragment.
	 */
	@Override
	protected void onBridgeCreated() {
		mLog.v("testChatvoice onBridgeCreate");
		pullGroupMembers();
		performGetUserIntegral();
		checkGpsState();
		// The one-argument changeMap overload receives whether the device is judged to be in
		// China.
		changeMap(Helper.CheckIsInChina());
		openShakeAlarm();
		processChatNotify();
		mHostUser = getHostUser();
		if(mHostUser != null){
			mIsOnline = mHostUser.isOnline();
		}
		int notifytype = getIntent().getIntExtra("notify_type", 0);
		if (notifytype == Helper.NOTIFY_QINXIAOMI) {
			SelectItem(2);
		}else if(notifytype == Helper.NOTIFY_FEEDBACK){
			SelectItem(4);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: receivers and the sensor manager are set up before findView, and
		// SelectItem(1) needs the drawer list and titles that findView creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState != null) {
			mLog.d("onCreate savedInstanceState");
		}
		((QinmiApplication)getApplication()).setHomeActivity(this);
		
		PushManager.getInstance().initialize(this.getApplicationContext());
		Helper.setTestMode(SharedHelper.isTestService(this, Helper.isTestMode()));
		isHomeActivity = true;

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// An empty orientation sensor list marks the device as lacking the sensor;
		// setOrientionSensor checks again on each resume.
		if (mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).size() <= 0) {
			hasOrientionSensor = false;
		}

		bindService();

		findView();

		// Shows the map fragment first; this must follow findView because SelectItem sets the
		// checked drawer row and the title.
		SelectItem(1);
		
		// Receivers registered here are unregistered in onDestroy, so they live for the whole
		// activity.
		ReceiverInit();
		// Points the AMap SDK's offline cache at the app's SD cache directory before any map or
		// offline download starts.
		MapsInitializer.sdcardDir = AppUtils.getSdCacheDir(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
	}
	/**
	 * Back is handled in layers: from any other item it returns to the map; on the map it first
	 * closes open chat overlays, then the user info bubble, and only then arms exit. After arming,
	 * the next press calls the platform back handling, unless a touch resets mBackCount in
	 * between.
	 */
	@Override
	public final void onBackPressed() {
		if (mIsHomeItem == false) {
			SelectItem(1);
			RefreshDrawerList();
		} else {
			if (mBackCount > 0) {
				super.onBackPressed();
			} else {
				if (mHomeFragment != null) {
					if (mHomeFragment.isChatViewShow()
							|| mHomeFragment.isChatVoiceRecoedViewShow()
							|| mHomeFragment.isChatVoicePlayViewShow()
							|| mHomeFragment.isChatTipsViewShow()) {
						// With the emotion panel open, only the panel closes and the chat view
						// stays; the three close calls below run in both cases.
						if(mHomeFragment.isChatEmotionShow()){
							mHomeFragment.hideChatEmotion();
						}else{
							mHomeFragment.closeChatView();
						}
						mHomeFragment.closeChatVoiceRecordView();
						mHomeFragment.closeChatVoicePlayView();
						mHomeFragment.closeChatTipsView();
					} else {
						if (mHomeFragment.isUserInfoBubbleShow()) {
							mHomeFragment.closeUserInfoBubble();
						} else {
							mBackCount++;
							syncShowToast(R.string.msg_exit_app);
						} 
					}

				}

			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Reads the watch-bind result left in the application and acts on it 2000 ms later. Only the
	 * failure value (2) is reset in the application, so the success value is seen again on later
	 * restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mWatchBindError = ((QinmiApplication)getApplication()).getWatchBindFail();
		mLog.e("onRestart mWatchBindError = "+mWatchBindError);
		runOnUiThreadAtDelayed(new Runnable() {

			@Override
			public void run() {
				if (mWatchBindError == 2) {
					ProcessBindError();
					((QinmiApplication)getApplication()).setWatchBindFail(0);
				}else if (mWatchBindError == 1) {
					ProcessBindSuccess();
				}
			}
		}, 2000);
		// Re-enables the shake alarm that onStop turned off.
		openShakeAlarm();
		if(mHomeFragment != null){
			// Refreshes the chat view, since messages may have arrived while the activity was
			// stopped.
			mHomeFragment.chatViewRefresh();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registers the sensor again on every resume, because onStop unregisters this listener.
		setOrientionSensor();
		int index = getIntent().getIntExtra("start_from_push", 0);
		mLog.v("Notification called1index"+index);
		if (index > 0) {
			// The event id is built from the push index: for example index 3 gives "AP00301".
			MobclickAgent.onEvent(getApplicationContext(), "AP00" + index+"01");
		}
		// The offline map check and the upload of stored exception logs wait 5000 ms, so they do
		// not compete with the start of the screen.
		mBridgeHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startDownloadOfflineMap();
				List<String> logList=Helper.getUploadExceptionLogs();
				if(logList!=null&&logList.size()>0){
					for (String log : logList) {
						MobclickAgent.reportError(HomeActivity.this, log);
					}
				}
			}
		}, 5000);

	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
	public final void onStop() {
		super.onStop();
		// Stops orientation updates while hidden; setOrientionSensor registers them again in
		// onResume.
		mSensorManager.unregisterListener(this);
		closeShakeAlarm();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		mLog.v("onDestroy");
		// Clearing the fragment references makes late callbacks and delayed runnables, which check
		// these fields for null, skip their work.
		mHomeFragment = null;
		mHostFragment = null;
		mQinmiMsgFragment = null;
		mFeedbackFragment = null;
		mSetFragment = null;
		offlineMapManager=null;
		closeShakeAlarm();
		unregisterReceiver(mSystemReceiver);
		unregisterReceiver(mFromServiceReceiver);
		// The click receiver is registered with the first notification, as OfflineMapActivity does.
		if (mOfflineMapNotification != null) {
			unregisterReceiver(onClickReceiver);
		}
		// The notification is cancelled only when the download was paused by the user; an active
		// download keeps its notification after the activity is gone.
		if(isPause){
			if(mOfflineMapNotification!=null){
				notificationManager.cancel(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE);
			}
		}
	}
	/**
	 * Request codes must match those passed to startActivityForResult. The REQUEST_CODE_MODIFY_*
	 * codes come from the onModify methods, REQUEST_CODE_SHARE_POSITION from startShareActivity and
	 * REQUEST_CODE_WATCH_DETAIL from the watch detail action in onClick. On RESULT_OK, data is
	 * expected to carry the extras read below.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		mLog.e("onActivityResult requestCode = " + requestCode
				+ " resultCode = " + resultCode);
		// Only RESULT_OK results carry the extras read below; for any other result only the login
		// request is handled.
		if (resultCode == RESULT_OK) {
			if (requestCode == CommonConstants.REQUEST_CODE_MODIFY_NICKNAME) {
				String nickname = data.getExtras().getString("modifynickname");
				if (mHostFragment != null) {
					mHostFragment.mTxtNickName.setText(nickname);
				}
				mHostUser = getHostUser();
				RefreshDrawerList();
			} else if (requestCode == CommonConstants.REQUEST_CODE_MODIFY_PHONE) {
				String phone = data.getExtras().getString("modifyphone");
				if (mHostFragment != null) {
					mHostFragment.mTxtPhone.setText(phone);
				}
				mLog.v("onActivityResult phone = " + phone);
				mHostUser = getHostUser();
			} else if (requestCode == CommonConstants.REQUEST_CODE_MODIFY_MAIL) {
				String mail = data.getExtras().getString("modifymail");
				if (mHostFragment != null) {
					mHostFragment.mTxtMail.setText(mail);
				}
				mLog.v("onActivityResult mail = " + mail);
				mHostUser = getHostUser();
			} else if (requestCode == CommonConstants.REQUEST_CODE_MODIFY_THUMB) {
				mLog.v("onActivityResult REQUEST_CODE_MODIFY_THUMB");
				if(mHomeFragment != null){
					mLog.d("update thumb");
					// The new thumbnail is fetched after 500 ms rather than at once.
					runOnUiThreadAtDelayed(new Runnable() {
						
						@Override
						public void run() {
							mHomeFragment.getNewThumb();
							
						}
					}, 500);
				}
				if (mHostFragment != null) {
					mLog.d("update host");
					mHostFragment.RefreshHostFragment();
				}
				RefreshDrawerList();
			} else if (requestCode == CommonConstants.REQUEST_CODE_MODIFY_PASS) {
				mHostUser = getHostUser();
				mLog.e("onActivityResult user pass modified");
			} else if (requestCode == CommonConstants.REQUEST_CODE_SHARE_POSITION) {
				boolean issucc = data.getBooleanExtra("shareresult", false);
				mLog.e("onActivityResult REQUEST_CODE_SHARE_POSITION issucc = "
						+ issucc);
				if (issucc) {
					showOpenWifiDialog();
				}
			} else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19||
					requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS||
					requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CROP||
					requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA) {
				// If the host user is not loaded yet, it is read again after 1000 ms and the image
				// is processed then; if it is still missing, the picked image is dropped.
				if (mHostUser == null) {
					mLog.e("host user null");
					runOnUiThreadAtDelayed(new Runnable() {

						@Override
						public void run() {
							mHostUser = getHostUser();
							if (mHostUser != null) {
								processThumbFromAlbums(mHostUser.getUid(),
										requestCode, data);
							}
						}
					}, 1000);
				} else {
					processThumbFromAlbums(mHostUser.getUid(), requestCode,
							data);
				}
			}else if (requestCode == CommonConstants.REQUEST_CODE_WATCH_DETAIL) {
				long watchuid = data.getLongExtra("watchuid", 0);
				String watchname = data.getStringExtra("watchnick");
				boolean ishaveupdate = data.getBooleanExtra("watchthumb", false);
				mLog.e("onActivityResult REQUEST_CODE_WATCH_DETAIL watchname = "+watchname);
				// Renames only with a real watch uid and a non-empty name; a changed thumbnail is
				// fetched separately on the next condition.
				if (watchuid != 0 && watchname != null
						&& watchname.length() > 0)
					updateWatchName(watchuid, watchname);
				
				if(watchuid != 0 && ishaveupdate){
					if(mHomeFragment != null){
						mHomeFragment.getNewWatchThumb(watchuid);
					}
				}
			}
		} else {
			mLog.v("onActivityResult resultCode != RESULT_OK " + resultCode);
			// Returning from login without success still refreshes the host page and drawer to
			// show the current account state.
			if (requestCode == CommonConstants.REQUEST_CODE_LOGIN) {
				mHostFragment.RefreshHostFragment();
				RefreshDrawerList();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mLog.d("onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Lets the map fragment store its own state in the same bundle.
		if (mHomeFragment != null) {
			mHomeFragment.onSaveInstanceState(outState);
		}
	}
	@Override
	public void updateThumb() {
		mLog.e("updateThumb");
		if(mHomeFragment != null){
			runOnUiThreadAtDelayed(new Runnable() {
				
				@Override
				public void run() {
					mHomeFragment.getNewThumb();
					
				}
			}, 500);
		}
		if (mHostFragment != null) {
			mLog.d("update host");
			mHostFragment.RefreshHostFragment();
		}
		RefreshDrawerList();
	}
	private void setOrientionSensor(){
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION); 
		float[] values = new float[3]; 
		float[] R = new float[9]; 
		SensorManager.getOrientation(R, values);
		// Registers with the first orientation sensor at SENSOR_DELAY_UI; with no sensor the flag
		// is cleared and no listener is added.
		if (sensors.size() > 0) {
			Sensor sensor = sensors.get(0);
			mSensorManager.registerListener(HomeActivity.this, sensor,
					SensorManager.SENSOR_DELAY_UI);
		} else {
			hasOrientionSensor = false;
			mLog.d("no oriention sensor");
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes processChatNotify and other getIntent readers see this new intent
		// instead of the one that created the activity.
		setIntent(intent);
		mLog.v("testChatvoice onNewIntent");
		// An intent with post_request_by 6 cancels the pending finish that startBbsActivity
		// scheduled.
		if(intent.getIntExtra("post_request_by", 0) == 6){
			mLog.d("cancel finish runnable");
			if(mBridgeHandler != null){
				mBridgeHandler.removeCallbacks(cancelHomeRunnable);
			}
		}
		int notifytype = intent.getIntExtra("notify_type", 0);
		if (notifytype == Helper.NOTIFY_QINXIAOMI) {
			SelectItem(2);
		}else if (notifytype == Helper.NOTIFY_FEEDBACK) {
			SelectItem(4);
		}
		processChatNotify();
		long watchuid = intent.getLongExtra("watchuid", 0);
		String watchname = intent.getStringExtra("watchnick");
		if (watchuid != 0 && watchname != null
				&& watchname.length() > 0)
			updateWatchName(watchuid, watchname);
	}

	/**
	 * Stores the new name, reloads the full user, then copies it into the adapter's entry (or adds
	 * it if missing) and re-sorts. If this user is the checked one the map moves to them;
	 * otherwise only their marker is redrawn.
	 */
	public void updateWatchName(long uid, String name) {
		if (mHomeFragment != null) {
			HomeFragment.UsersAdapter adapter = mHomeFragment.getUsersAdapter();
			if (adapter != null) {
				updateUserName(uid, name);
				User user = getUserBy(uid);
				User tar = adapter.find(uid);
				if(tar != null){
					tar.copy(user);
				}else{
					adapter.add(user);
				}
				adapter.sort();
				if(user.getUid() == adapter.getCheckedUid()){
					mHomeFragment.locateTo(user);
				}else{
					mHomeFragment.updateMark(user);
				}
			}
		}
	}
	/**
	 * Chat counts come from the intent extras or, when either value is 0, from the values kept in
	 * SharedHelper. Once handled, both stored values are reset to 0 so the same notification is
	 * not replayed; nothing happens before the map fragment exists.
	 */
	public void processChatNotify(){
		if(mHomeFragment != null){
			Intent intent = getIntent();
			long uid = intent.getLongExtra("solomo.qinmi.action.activity.chat.message", 0);
			int count = intent.getIntExtra("solomo.qinmi.action.activity.chat.message.count", 0);
			if(uid == 0 || count == 0){
				uid = SharedHelper.getWatchvoiceUid(this);
				count = SharedHelper.getWatchvoiceCount(this);
				mLog.v("get uid and count form sharedHelper");
			}
			mLog.e("processChatNotify uid = "+uid+" count = "+count);
			if (uid != 0 && count != 0) {
				if (mIsHomeItem == false) {
					// Chat is shown on the map fragment, so the map item is selected first.
					SelectItem(1);
				}
				mHomeFragment.processChatNotify(uid, count);
				SharedHelper.saveWatchVoiceUid(this, 0L);
				SharedHelper.saveWatchVoiceCount(this, 0);
			}
		}
	}
	/**
	 * -1 is the default passed to TypedArray.getResourceId, meaning the icon array has no entry;
	 * that row then gets a null bitmap.
	 */
	public Bitmap getBitmapFromID(int resID) {
		
		if (resID == -1) {
			return null;
		}else {
			Resources res = getResources();
			return BitmapFactory.decodeResource(res, resID);
		}
		
		
	}
	private void findView() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout.setScrimColor(Color.TRANSPARENT); // 改變陰影得顏色
		Resources res = getResources();
		mNavMenuTitles = res.getStringArray(R.array.nav_drawer_items);
		mNavMenuIconsTypeArray = res.obtainTypedArray(R.array.nav_drawer_icons);
		mNavDrawerItems = new ArrayList<DrawerItem>();

		// Builds one drawer row per title; titles and icons are paired by index, so the two arrays
		// must be kept in the same order.
		for (int i = 0; i < mNavMenuTitles.length; i++) {
			mNavDrawerItems.add(new DrawerItem(mNavMenuTitles[i],
					getBitmapFromID(mNavMenuIconsTypeArray.getResourceId(i, -1))));
			mLog.v(mNavMenuTitles.length+"length");
		}
		// The TypedArray must be recycled after use; RefreshDrawerList obtains a fresh one each
		// time.
		mNavMenuIconsTypeArray.recycle();

		mNaviAdapter = new DrawerListAdapter(getApplicationContext(),
				mNavDrawerItems);
		mDrawerList.setAdapter(mNaviAdapter);

		mDrawerList.setOnItemClickListener(this);
		mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setIcon(R.drawable.icon_null);
			// The custom action bar view is attached 1500 ms after setup rather than immediately.
			runOnUiThreadAtDelayed(new Runnable() {

				@Override
				public void run() {
					View view = getCustomView();
					if (view != null) {
						mActionBar.setDisplayShowCustomEnabled(true);
						mActionBar.setCustomView(view, new ActionBar.LayoutParams(
								Gravity.RIGHT | Gravity.CENTER_VERTICAL));
					}
				}
			}, 1500l);

		}

		// Until the drawer has been opened once, the toggle shows the "new" icon;
		// HandleNavigationDrawerToggle replaces the toggle with the normal icon on first use.
		int drawerimage = R.drawable.drawer_icon;
		if (SharedHelper.isFirstUseActivityDrawer(this)) {
			drawerimage = R.drawable.drawer_icon_new;
		}
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				drawerimage, R.string.drawer_open,
				R.string.drawer_close) {

			@Override
			@SuppressLint("NewApi")
			public void onDrawerClosed(View view) {
				mLog.v("onDrawerClosed");
				invalidateOptionsMenu();
			}

			@Override
			@SuppressLint("NewApi")
			public void onDrawerOpened(View drawerView) {
				mLog.v("onDrawerOpened");
				// Opening the drawer hides the chat keyboard and the info bubble so they do not
				// sit under the drawer.
				if (mHomeFragment != null) {
					mHomeFragment.hideChatInput();
					mHomeFragment.closeUserInfoBubble();
				}
				invalidateOptionsMenu();

			}

		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	/**
	 * Hides the count badge in the custom action bar view; nothing happens if the view has not
	 * been inflated yet.
	 */
	private void updateCustomView(){
		if(mCustomView != null){
			TextView txtCount = (TextView) mCustomView.findViewById(R.id.home_top_mark_num);
			txtCount.setVisibility(View.INVISIBLE);
		}
	}
	private View getCustomView() {
		// Inflates a fresh view on each call and keeps it in mCustomView, so updateCustomView acts
		// on the most recent one.
		mCustomView = getLayoutInflater().inflate(R.layout.home_top_bar, null);
		
		return mCustomView;
	}
	private void showWatchBatteryMesh(){
		// show() comes before setContentView because an AlertDialog installs its own layout when
		// first shown, which would replace any content set earlier. Pressing OK on this guide
		// opens the signal guide next.
		final AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
		dialog.show();
		dialog.getWindow().setContentView(R.layout.watch_battery_mesh);
		Button button = (Button) dialog.getWindow().findViewById(R.id.watch_mesh_ok);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showWatchSignalMesh();
			}
		});
	}
	private void showWatchSignalMesh(){
		final AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
		dialog.show();
		dialog.getWindow().setContentView(R.layout.watch_signal_mesh);
		Button button = (Button) dialog.getWindow().findViewById(R.id.watch_mesh_ok);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	private void showAddFriendMesh(){
		// Posted to the UI thread because its caller, onGroupMembersLoaded, is a bridge callback.
		// The dialog fills the screen.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				@SuppressWarnings("deprecation")
				final Dialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
				dialog.show();
				dialog.getWindow().setContentView(R.layout.add_friend_mesh);
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				Button button = (Button) dialog.getWindow().findViewById(R.id.watch_mesh_ok);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		
	}
	/**
	 * 实现音量键的调整
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mLog.v("onKeyDown keyCode = " + keyCode);
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			HandleNavigationDrawerToggle();
			super.openOptionsMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			mLog.v("onKeyDown KEYCODE_BACK");
			onBackPressed();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mLog.v("Audio raise");
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mLog.v("Audio lower");
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mLog.v("onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mLog.v("onPrepareOptionsMenu");
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens the share-position screen; when it returns, onActivityResult may offer to turn on
	 * Wi-Fi.
	 */
	public void onTopBtnClick(View view) {
		startShareActivity();
	}
	/**
	 * Only runs when the map fragment exists. The pending finish posted here closes this activity
	 * after 30000 ms unless onNewIntent cancels it; the forum screen is started for a result under
	 * REQUEST_CODE_BBS.
	 */
	private void startBbsActivity(){
		if (mHomeFragment != null) {
			mLog.d("onTopBtnClick");
			setBbsPushAlarm();
			MobclickAgent.onEvent(getApplicationContext(), "AC08");
			mBridgeHandler.postDelayed(cancelHomeRunnable, 30000);
			Intent intent = new Intent();
			intent.setClass(this, BbsMainActivity.class);
			intent.putExtra("startby", "home");
			startActivityForResult(intent, CommonConstants.REQUEST_CODE_BBS);
			overridePendingTransition(R.anim.base_slide_right_in, 0);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// 判断item是哪一个后作相应的动作
		// 先关闭用户信息气泡
		if (mHomeFragment != null) {
			mHomeFragment.closeUserInfoBubble();
		}

		switch (item.getItemId()) {
		// 当home顯示為图标的時候使用（actionbar）
		case android.R.id.home:
			HandleNavigationDrawerToggle();
			break;
		// The help action opens the forum screen without the delayed finish that startBbsActivity
		// sets up.
		case R.id.action_help:
			if (mHomeFragment != null) {
				Intent intent = new Intent();
				intent.setClass(this, BbsMainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.base_slide_right_in, 0);
			} else {
				result = false;
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * On first use it marks the drawer as used and swaps in a toggle with the normal icon;
	 * syncState redraws the indicator. It then opens or closes the drawer. Opening hides the
	 * feedback keyboard, records the first-use flag and rebuilds the drawer rows so counts and the
	 * avatar are current; in both cases the chat input and emotions are closed.
	 */
	private void HandleNavigationDrawerToggle() {
		mLog.v("HandleNavigationDrawerToggle");

		if (SharedHelper.isFirstUseActivityDrawer(this)) {
			SharedHelper.saveFirstUseActivityDrawer(this);
			int drawerimage = R.drawable.drawer_icon;
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
					drawerimage, R.string.drawer_open,
					R.string.drawer_close) {

				@Override
				@SuppressLint("NewApi")
				public void onDrawerClosed(View view) {
					mLog.v("onDrawerClosed");
					invalidateOptionsMenu();
				}

				@Override
				@SuppressLint("NewApi")
				public void onDrawerOpened(View drawerView) {
					mLog.v("onDrawerOpened");
					if (mHomeFragment != null) {
						mHomeFragment.hideChatInput();
						mHomeFragment.closeUserInfoBubble();
					}
					invalidateOptionsMenu();

				}

			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			mDrawerToggle.syncState();
		}

		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			if (mFeedbackFragment != null) {
				hideInputMethod(mFeedbackFragment.mEdtFeedback);
			}
			if (SharedHelper.isFirstUse(getApplicationContext())) {
				SharedHelper.saveFirstUse(getApplicationContext());
				mLog.e("HandleNavigationDrawerToggle isFirstUse");
			}else {
				mLog.e("HandleNavigationDrawerToggle isFirstUse no");
			}
			MobclickAgent.onEvent(getApplicationContext(), "AC05");
			mDrawerLayout.openDrawer(mDrawerList);
			RefreshDrawerList();
		}
		if (mHomeFragment != null) {
			// 當抽屉打开后需要关闭聊天界面
			mHomeFragment.closeChatInputAndEmotion();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		mLog.v("onPostCreate");
		super.onPostCreate(savedInstanceState);
		// syncState after restore keeps the drawer indicator in step with the drawer's open state,
		// as ActionBarDrawerToggle requires.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mLog.v("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// The toggle has to be told about configuration changes to keep its indicator right.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Row 3 (help) acts at once with the drawer left open; other rows close the drawer first
		// and switch 100 ms later, so the switch happens as the drawer closes.
		if (position == 3) {
			SelectItem(position);
		} else {
			mDrawerLayout.closeDrawer(mDrawerList);
			runOnUiThreadAtDelayed(new Runnable() {
				
				@Override
				public void run() {
					SelectItem(position);
					
				}
			}, 100);
		}

	}
	/**
	 * Hides every created fragment whose index in this method differs from position: 0 host, 1
	 * map, 2 messages, 4 feedback, 5 settings. SelectItem then calls show on the target in the
	 * same transaction, after these hides.
	 */
	private void HideOtherFragments(FragmentTransaction transaction,int position){
		if (mHostFragment != null && position != 0) {
			transaction.hide(mHostFragment);
		}
		if (mHomeFragment != null && position != 1) {
			transaction.hide(mHomeFragment);
		}
		if(mQinmiMsgFragment != null && position != 2){
			transaction.hide(mQinmiMsgFragment);
		}
		if(mFeedbackFragment != null && position != 4){
			transaction.hide(mFeedbackFragment);
		}
		if(mSetFragment != null && position != 5){
			transaction.hide(mSetFragment);
		}
	}
	/**
	 * Service broadcasts (city switch, network error) and system broadcasts (screen on and off,
	 * unlock, close system dialogs) get separate receivers; both are unregistered in onDestroy.
	 */
	private void ReceiverInit()
	{
		mFromServiceReceiver = new ServiceBroadCastReceiver();
		IntentFilter intentFilterFromservice = new IntentFilter();
		intentFilterFromservice.addAction("solomo.qinmi.action.activity.city.switch");
		intentFilterFromservice.addAction("solomo.qinmi.action.activity.network.error.notify");
		registerReceiver(mFromServiceReceiver, intentFilterFromservice);
		
		mSystemReceiver = new SystemBroadcastReceiver();
		IntentFilter intentFilterSystem = new IntentFilter();
		intentFilterSystem.addAction(Intent.ACTION_SCREEN_ON);
		intentFilterSystem.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilterSystem.addAction(Intent.ACTION_USER_PRESENT);
		intentFilterSystem.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mSystemReceiver, intentFilterSystem);
	}
	private void ProcessBindError(){
		// Offers a details screen for the failed watch binding; the negative button only closes
		// the dialog.
		new AlertDialog.Builder(HomeActivity.this)
		.setTitle(R.string.dialog_title_common)
		.setMessage(getString(R.string.dialog_watch_bind_detail))
		.setPositiveButton(R.string.fail_detail,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Context mContext = getApplicationContext();
						startActivity(new Intent(mContext,WatchBindFailActivity.class));
					}
				})
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).show();
	}
	/**
	 * Only for mail accounts with no phone on record: asks for a phone number after a successful
	 * watch binding. The number is checked against mPhonePattern before performModifyAccount sends
	 * it, and rsp finishes the flow when the reply arrives.
	 */
	private void ProcessBindSuccess(){
		if (GetAccountType() == MsgBody.ACCOUNT_MAIL) {
			if (mHostUser == null) {
				mHostUser = getHostUser();
			}
			if (mHostUser==null || mHostUser.getPhone().equals("")) {
				//需要弹出对话框是否填写电话号码
				final View content = getLayoutInflater().inflate(R.layout.dialog_input_phone, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				builder.setTitle(R.string.dialog_title_common)
				       .setView(content)
				       .setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 阻止点击按钮后对话框自动关闭
							try {
								// Setting the dialog's private mShowing field to false makes the
								// automatic dismiss after the click a no-op, so the dialog stays
								// open while the number is checked and sent. rsp sets it back to
								// true before dismissing.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
							EditText edt = (EditText) content.findViewById(R.id.input_phone);
							String phone = edt.getText().toString();
							// An empty input and a number that fails the pattern both show the
							// same phone-error toast and leave the dialog open.
							if (phone == null || phone.length() < 1) {
								asyncShowToast(R.string.msg_input_error_phone);
							}else {
								Matcher matcher = mPhonePattern.matcher(phone);
								if (matcher.matches()) {
									showWaitingDialog(true,R.string.msg_later);
									performModifyAccount(MsgBody.PHONE, phone);
									mIsModifyPhone = true;
									mBindWatchModifyPhone = phone;
								} else {
									asyncShowToast(R.string.msg_input_error_phone);
								}
							}
							
						}
					});
				mAlertDialogBind = builder.show();
				mAlertDialogBind.setCanceledOnTouchOutside(false);
			}
		}
	}	
	/**
	 * The help request needs a logged-in account and at least two members in the adapter (the host
	 * is item 0); with group code 2081 or fewer members, the user is asked to invite friends. The
	 * host's site is passed to the help screen.
	 */
	private void SosAlarm() {
		if (mHomeFragment != null) {

			HomeFragment.UsersAdapter userAdapter = mHomeFragment.getUsersAdapter();
			User hostuser = userAdapter.getItem(0);
			// Turns off the alarm guide flag before the checks, so it is cleared even when the
			// help screen does not open.
			SharedHelper.setShowAlarmMesh(HomeActivity.this, false);
			if (checkAccount()) {
				if (getGroupCode() == 2081) {
					showJump2InviteFriends(R.string.msg_no_group_at_help);
				} else {
					if (userAdapter.getMembersCount() < 2) {
						showJump2InviteFriends(R.string.msg_no_group_at_help);
					} else {
						Intent intent = new Intent(getApplicationContext(),
								DangerHelpActivity.class);
						intent.putExtra("site", getMysite(hostuser));
						MobclickAgent.onEvent(getApplicationContext(), "AC04");
						startActivity(intent);
					}
				}
			}
		}
	}
	/**
	 * Maps a drawer position to an action. Positions 0, 1, 2 and 6 yield a fragment that is shown
	 * in the content frame; 3, 4 and 5 run help or start other activities, leave fragment null and
	 * end in the error log branch. mIsHomeItem is cleared first and set again only for the map.
	 */
	private void SelectItem(int position) {
		Fragment fragment = null;
		mIsHomeItem = false;
		switch (position) {
		case 0:
			// The host page needs a logged-in account; otherwise a toast is shown and no fragment
			// is switched in.
			if (isAccountLogined()) {
				MobclickAgent.onEvent(getApplicationContext(), "AC07");
				if (mHostFragment == null) {
					mHostFragment = new HostFragment();
				} else {
					mHostFragment.RefreshHostFragment();
				}
				fragment = mHostFragment;
			} else {
				asyncShowToast(R.string.msg_network_error_tips);
			}
			break;

		case 1:

			// The map fragment is rebuilt when it is missing or the bridge is not available yet.
			// Outside China the Google map is used when Play services report SUCCESS; otherwise
			// the AMap fragment is used after a message dialog.
			if (mHomeFragment == null || isBridgeNonnull() == false) {
				mLog.d("init home fragment");
				if (!Helper.CheckIsInChina()) {
					int retCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
					if (retCode == ConnectionResult.SUCCESS) {
						mGmapFragment = new HomeGmapFragment();
						mHomeFragment = mGmapFragment;
					} else {
						showCommonMsgDialog("您当前不在中国大陆时区，需使用google地图，请先安装Google Play和Google Play service。");
						mAmapFragment = new HomeAmapFragment();
						mHomeFragment = mAmapFragment;
					}
				}else{
					mLog.d("init amap");
					mAmapFragment = new HomeAmapFragment();
					mHomeFragment = mAmapFragment;
				}
			}
			fragment = mHomeFragment;
			
			mIsHomeItem = true;
			break;

		case 2:
			if (mQinmiMsgFragment == null) {
				mQinmiMsgFragment = new QinmiMsgFragment();
			} else {
				mQinmiMsgFragment.refreshQinmiMsg();
			}
			MobclickAgent.onEvent(getApplicationContext(), "AC0502");
			fragment = mQinmiMsgFragment;
			break;

		case 3: // 一键求助事件
			SosAlarm();
			break;
			
		case 4:
			MobclickAgent.onEvent(getApplicationContext(), "AW01");
			Intent intent2 = new Intent();
			intent2.setClass(this, WatchActivity.class);
			startActivity(intent2);
			break;
			
		case 5:
			SharedHelper.saveFirstUseActivity(this);
			MobclickAgent.onEvent(getApplicationContext(), "AC09");
			Intent intent = new Intent();
			intent.setClass(this, ActivityActivity.class);
			startActivity(intent);
			break;
		case 6:
			MobclickAgent.onEvent(getApplicationContext(), "AC0503");
			if (mSetFragment == null) {
				mSetFragment = new SetFragment();
			}
			fragment = mSetFragment;
			break;
		default:
			break;
		}
		if (fragment != null) {
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			// Sets the title from mNavMenuTitles at the same index, so titles must follow the
			// position order used here.
			setTitle(mNavMenuTitles[position]);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			List<Fragment> list = fragmentManager.getFragments();
		    if (list != null) {
		         // A fragment is added only if the manager does not hold it yet, since adding the
		         // same instance twice throws an IllegalStateException.
		         if (!list.contains(fragment)) {
		        	transaction.add(R.id.content_frame, fragment);
		         } 
		     }else {
		    	 transaction.add(R.id.content_frame, fragment);
			}
			HideOtherFragments(transaction, position);
			// commitAllowingStateLoss lets this run from delayed callbacks even after the state
			// was saved, accepting that the change may be lost on restore.
			transaction.show(fragment).commitAllowingStateLoss();
			mLog.d("SelectItem hide mOldFragment show newfragment");
		} else {
			mLog.e("SelectItem Error in creating fragment");
		}
		
	}

	/**
	 * Rebuilds the drawer rows in place: row 0 is the host's nickname and avatar, row 1 the map,
	 * row 2 messages with a badge when getMsgCount is above 0 (for example 5 shows "5"), and every
	 * later title from index 3 on. With no host user it returns before clearing, leaving the old
	 * rows.
	 */
	public void RefreshDrawerList() {
		mLog.v("RefreshDrawerList");
		int msgcount = getMsgCount();
		mHostUser = getHostUser();
		if (mHostUser == null) {
			return;
		}
		mNavDrawerItems.clear();
		mNavMenuIconsTypeArray = getResources().obtainTypedArray(
				R.array.nav_drawer_icons);
		String nickName = getNickname();
		Bitmap bitmap = null;
		bitmap = Helper.readThumbsrc(mHostUser);
		if (bitmap == null) {
			bitmap = getBitmapFromID(R.drawable.thumb_icon);
			// With no stored avatar the default icon is shown and the thumbnail holder is asked to
			// download the host's large image.
			HomeFragment.ThumbHolder holder = mHomeFragment.getThumbHolder();
			holder.checkNeedDownHostBig(mHostUser);
		}else {
			mLog.e("RefreshDrawerList bitmap != null ");
		}
		mNavDrawerItems.add(new DrawerItem(nickName, bitmap));
	
		mNavDrawerItems.add(new DrawerItem(mNavMenuTitles[1],
				getBitmapFromID(mNavMenuIconsTypeArray.getResourceId(1, -1))));
	
		if (msgcount > 0) {
			mNavDrawerItems.add(new DrawerItem(mNavMenuTitles[2],
					getBitmapFromID(mNavMenuIconsTypeArray.getResourceId(2, -1)), true,
					String.valueOf(msgcount)));	
		} else {
			mNavDrawerItems.add(new DrawerItem(mNavMenuTitles[2],
					getBitmapFromID(mNavMenuIconsTypeArray.getResourceId(2, -1))));
		}
		
		for (int i = 3; i < mNavMenuTitles.length; i++) {
			mNavDrawerItems.add(new DrawerItem(mNavMenuTitles[i],
					getBitmapFromID(mNavMenuIconsTypeArray.getResourceId(i, -1))));
		}
		mNavMenuIconsTypeArray.recycle();
		// The adapter keeps the same list object, so notifying it after the rebuild is enough to
		// redraw the rows.
		mDrawerList.requestLayout();
		mNaviAdapter.notifyDataSetChanged();
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch disarms the exit toast; the next back press must arm it again.
		mBackCount = 0;
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * After confirmation, sends a fixed one-letter SMS to the device's phone number through
	 * Helper.sendsms.
	 */
	public void onRefreshHardware(final String phone) {

		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_common)
				.setMessage(R.string.msg_hw_refresh)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Helper.sendsms(getApplicationContext(), phone,
										"W");
								asyncShowToast(R.string.msg_send_sms);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	public void onSignal(View view) {
		if (mHomeFragment != null) {
			User user = mHomeFragment.getUsersAdapter().getCheckedUser();
			// Shows the tip for cell signal or the other tip, according to the checked member's
			// signal type.
			if (user.getSignalType() != User.SIGNAL_TYPE.SIGNAL_CELL) {
				Toast.makeText(this, getString(R.string.watch_signal_tip2), Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(this, getString(R.string.watch_signal_tip1), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onShowInfo(View view) {
		mHomeFragment.showUserInfoBubble();
	}

	/**
	 * Refreshes the checked member's location by one of three paths: a temporary (invited) contact
	 * gets an SMS invitation, a hardware device gets the SMS confirmation dialog, and any other
	 * member gets a service request with a waiting dialog keyed by their uid. A uid below 1
	 * returns at once.
	 */
	public void onRefresh(View view) {

		if (mHomeFragment != null) {
			final User user = mHomeFragment.getUsersAdapter().getCheckedUser();
			final long uid = user.getUid();
			if (uid < 1) { // 說明你點击的是hostuser或者错误的值
				return;
			}
			final String name = user.getNickname();
			mLog.e("onRefresh uid = " + uid + " name = " + user.getNickname());
			MobclickAgent.onEvent(getApplicationContext(), "AC0305");
			if (isAccountLogined() == false) {
				asyncShowToast(R.string.msg_network_error_tips);
			} else {
				// 代表是一键邀请，使用短信
				if (user.isTemp()) {
					SmsManager smsManager = SmsManager.getDefault();
					if (mHostUser == null) {
						mHostUser = getHostUser();
					}
					if (mHostUser == null) {
						return;
					}
					String site = mHostUser.getSitename();

					// Site names longer than 10 characters are cut to 10 and "..." is added; a
					// 14-character name becomes its first 10 characters plus "...".
					if (site.length() > 10) {
						site = site.substring(0, 10) + "...";
					}
					String sms_content = getString(R.string.invite_Im_at)
							+ site + getString(R.string.invite_site)
							+ user.getUrl() + getString(R.string.invite_come_here);
					// 70 characters is the single-part limit for UCS-2 encoded SMS such as Chinese
					// text; longer content is split with divideMessage and each part is sent
					// separately.
					if (sms_content.length() > 70) {
						List<String> contents = smsManager
								.divideMessage(sms_content);
						for (String sms : contents) {
							smsManager.sendTextMessage(user.getTelphone(), null, sms,
									null, null);
						}
					} else {
						smsManager.sendTextMessage(user.getTelphone(), null, sms_content,
								null, null);
					}
					Toast.makeText(this, R.string.msg_send_refresh_sms,
							Toast.LENGTH_SHORT).show();
				} else if (user.isHardware()) {
					onRefreshHardware(user.getTelphone());
				} else {
					requestMemberUpdateLocation(uid);
					String msg = getString(R.string.msg_sending_update_new, name);
					showWaitingDialog(true, (int) uid, msg);
				}
			}
		}
	}

	/**
	 * Confirming shows a waiting dialog and sends the quit request; the CMD_QuitGroup reply in rsp
	 * shows the toast and returns to the map.
	 */
	private void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_quit_group)
				.setMessage(R.string.msg_quit_group)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showWaitingDialog(true, 0, R.string.msg_sending);
								quitGroup();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}
	
	public void showDeleteDialog(final String name,final long uid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_title_delete1)+name+getString(R.string.dialog_title_delete2))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// performDelete returns -1 when nothing was sent; otherwise the
								// value is kept so onMemberDeleted can close the waiting dialog
								// when the deletion arrives.
								mCmdValue = performDelete(uid);
								if (mCmdValue != -1) {
									showWaitingDialog(true, 0, R.string.msg_sending);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	public void onShare(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "AC0306");
		getShotAndURL();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mLog.d("onLowMemory");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLog.d("onRestoreInstanceState");
	}
	/**
	 * Runs on the UI thread for each location fix. It stores the fix in the application, finishes
	 * a pending quick-locate, and on the first fixes schedules centering on the host. The delay is
	 * 3000 ms minus the time since the map loaded, at least 0, or 3000 ms when the map has not
	 * loaded. For example a map loaded 1200 ms ago gives 1800 ms, and one loaded 5000 ms ago gives
	 * 0.
	 */
	private final class LocationRunnable implements Runnable {

		Location location;

		Runnable update(Location location) {
			this.location = location;
			return this;
		}

		@Override
		public void run() {
			boolean needLocate = false;
			((QinmiApplication)getApplication()).setHostLocation(location);
			if (waittingLocation) {
				waittingLocation = false;
				showQuickLocation();
				needLocate = true;
			}
			
			if (!hasLocation) {
				long elapsed = System.currentTimeMillis() - mapLoadedTime > 3000 ? 0
						: 3000 - (System.currentTimeMillis() - mapLoadedTime);
				long locateDelay = mapLoadedTime == 0 ? 3000 : elapsed;

				locateToHostDelay(locateDelay);
			}

			if (mHomeFragment != null) {
				// 每次更新location都要更新myLocation，否则会收到影响。
				mLog.d("updateHostUserInfo location");
				// Every fix is passed on, and needLocate tells the fragment to move the camera
				// only when quick locate was waiting.
				mHomeFragment.updateHostUserInfo(location, needLocate);

			}
		}
	}

	/**
	 * Opens sign-in with the host uid; it needs the map fragment and a loaded host user, and
	 * otherwise does nothing.
	 */
	public void startSignIn(){
		if (mHomeFragment != null) {
			if (mHostUser == null) {
				mHostUser = getHostUser();
			}
			if (mHostUser == null) {
				return;
			}
			MobclickAgent.onEvent(this, "AC10");
			Intent intent = new Intent();
			intent.putExtra("uid", mHostUser.getUid());
			intent.setClass(this, SignInActivity.class);
			startActivity(intent);
		}

	}
	/**
	 * Opens the share screen with a fresh map screenshot and the host location URL. Within 60000
	 * ms of the last share the old screenshot is reused. Otherwise other markers are hidden, the
	 * screenshot is taken after 200 ms and the URL is checked after 300 ms. With no URL yet, only
	 * a refresh is requested and the waiting dialog stays until something calls hideWaitingDialog,
	 * such as ShareNotifyHandler.
	 */
	private void getShotAndURL() {

		if (mHomeFragment != null) {
			if (mHostUser == null) {
				mHostUser = getHostUser();
			}
			if (mHostUser == null) {
				return;
			}
			mLog.v("getShotAndURL sitename = " + mHostUser.getSitename());

			// 自动判斷地址是否为空，如果为空就重新获取
			showWaitingDialog(true, 0, R.string.msg_share_loading);
			
			if (mLastShareTime == 0
					|| System.currentTimeMillis() - mLastShareTime > 60000) {
				mHomeFragment.hideOtherMarkers();
				runOnUiThreadAtDelayed(new Runnable() {

					@Override
					public void run() {
						Helper.deleteShareImage(mHostUser.getUid());
						mHomeFragment.getMapScreenShot();

					}
				}, 200);

				runOnUiThreadAtDelayed(new Runnable() {

					@Override
					public void run() {
						String strUrl = mHomeFragment.GetHostLocationUrl();
						if (strUrl == null || strUrl.equals("")) {
							mHomeFragment.RefreshHostLocationUrl();
						} else {
							hideWaitingDialog();
							toShareActivity();
							mLog.e("getShotAndURL ToShareActivity");
						}
					}
				}, 300);
			} else {
				String strUrl = mHomeFragment.GetHostLocationUrl();
				
				if (strUrl == null || strUrl.equals("")) {
					mHomeFragment.RefreshHostLocationUrl();
				} else {
					hideWaitingDialog();
					toShareActivity();
					mLog.e("getShotAndURL ToShareActivity");
				}
			}

		}
	}

	public void toShareActivity(){
		if (mHomeFragment != null) {
			if (mHostUser == null) {
				mHostUser = getHostUser();
			}
			if (mHostUser == null) {
				return;
			}
			
			// 记录这次分享时间
			mLastShareTime = System.currentTimeMillis();
			
			Intent intent = new Intent(getApplicationContext(),
					ShareActivity.class);
					// REORDER_TO_FRONT brings an existing share screen forward instead of stacking
					// another one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("account_user", mHostUser);
			intent.putExtra("shareurl",
					mHomeFragment.GetHostLocationUrl());
			intent.putExtra("sharecitychange", mIsCityChange);
			intent.putExtra("sharecitynew", mIsNewCity);
			startActivity(intent);
		}
	}
	public void onGuideMeshClick(View view) {
		findViewById(R.id.guide_mesh).setVisibility(View.GONE);

	}

	/**
	 * Besides hiding the guide, the circle opens invitations when the host is the only member.
	 */
	public void onGuideCircleClick(View view) {
		findViewById(R.id.guide_mesh).setVisibility(View.GONE);
		if (mHomeFragment.getUsersAdapter().getMembersCount() == 1) {
			openInviteActivity(0);
		}
	}

	public void onModifyNickname(View view) {
		Intent intent = new Intent(getApplicationContext(),
				ModifyNickNameActivity.class);
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_MODIFY_NICKNAME);
	}

	public void onModifyPhone(View view) {
		Intent intent = new Intent(getApplicationContext(),
				ModifyPhoneActivity.class);
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_MODIFY_PHONE);
	}

	public void onModifyMail(View view) {
		Intent intent = new Intent(getApplicationContext(),
				ModifyMailActivity.class);
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_MODIFY_MAIL);
	}

	/**
	 * Starts the shared thumbnail flow for the host; its results come back through the album,
	 * camera and crop request codes in onActivityResult.
	 */
	public void onModifyThumb(View view) {
		modifyThumb(getHostUid());
	}

	public void onModifyUserBind(View view){
		// Unbinds after confirmation if the account is already bound, and starts binding
		// otherwise.
		if (mHostFragment.CheckSinaBind() ) {
			showUnBindSinaDialog();
		}
		else
		{
			mHostFragment.UserBindSina();
		}
		
	}
	private void showUnBindSinaDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sina_unbind_title)
				.setMessage(R.string.sina_unbind_msg)
				.setPositiveButton(R.string.sina_unbind_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mHostFragment.UserUnBindSina();
							}
						})
				.setNegativeButton(R.string.sina_unbind_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}
	public void onModifyPass(View view) {
		Intent intent = new Intent(getApplicationContext(),
				ModifyPassActivity.class);
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_MODIFY_PASS);
	}

	// 隐身模式
	public void onSetStealth(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "AC050301");
		if (checkAccount()) {
			if (isBridgeNonnull()) {
				mOnlineModifying = true;
				showWaitingDialog(true, 0, R.string.msg_sending);
				switchStealthMode(mIsOnline);
			} else {
				onBridgeIsNull();
			}
		} else {
			asyncShowToast(R.string.msg_network_error_tips);
		}
	}

	public void onOfflineMapClick(View view){
		MobclickAgent.onEvent(getApplicationContext(), "AC050305");
		Intent intent=new Intent(this,OfflineMapActivity.class);
		startActivity(intent);
	}
    
	public void onWatchManagerClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "AC01");
		startActivity(new Intent(this, HardwareManagerActivity.class));
	}

	public void onCommonProblemClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "AC01");
		startActivity(new Intent(this, FaqActivity.class));
	}

	public void onAboutUsClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "AC050302");
		startActivity(new Intent(this, AboutUsActivity.class));
	}

	public void onFeedBackClick(View view) {
		Intent intent = new Intent();
		intent.setClass(this, CommonProblemActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("HostUser", getHostUser());
		intent.putExtras(bundle);
		startActivity(intent);
		mLog.v("onFeedBackClick");
	}

	/**
	 * runOnUiThread runs at once when called on the UI thread, as layout click handlers are, so
	 * the settings screen refreshes before the cached records are cleared.
	 */
	public void onClearUserCache(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "AC050303");

		// 先更新界面
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mSetFragment.RefreshUserCache();
			}
		});

		// 再清除数据中得纪录
		mSetFragment.ClearUserCache();
	}

	/**
	 * Logs out only when logged in, but always opens login and finishes this screen.
	 */
	public void onSignOutClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "AC01");
		if (isAccountLogined()) {
			performLogout();
		}
		final Intent intent = new Intent(getApplicationContext(),
				LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Hides the locating progress and shows the quick-locate button again.
	 */
	private void showQuickLocation() {
		findViewById(R.id.location_progress_layout).setVisibility(View.GONE);
		findViewById(R.id.quick_locate).setVisibility(View.VISIBLE);
	}

	private void startShareActivity() {
		MobclickAgent.onEvent(getApplicationContext(), "AC0308");
		Intent intent = new Intent(this, HomeShareActivity.class);
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_SHARE_POSITION);
	}

	/**
	 * Dispatches clicks from the map screen; nothing happens before the map fragment exists. The
	 * action buttons share the default branch: getActionClass chooses the target screen (or null
	 * when the action is not allowed) and each case adds its own extras.
	 */
	public void onClick(final View view) {
		if (mHomeFragment != null) {
			int id = view.getId();
			HomeFragment.UsersAdapter userAdapter = mHomeFragment.getUsersAdapter();
			switch (id) {
			case R.id.member_list:
				mHomeFragment.closeUserInfoBubble();
				mHomeFragment.getBottomBar().hideBottomBar();
				// When the adapter handles the home click, the list icon is reset 120 ms later;
				// otherwise the member list view is refreshed.
				if (userAdapter.onHomeClick()) {
					runOnUiThreadAtDelayed(new Runnable() {
						
						@Override
						public void run() { 
							((ImageView)view).setImageResource(R.drawable.member_list);
						}
					}, 120l);
				}else {
					mHomeFragment.updateMemberListView();
				}
				break;
			case R.id.action_share:
				startBbsActivity();
				
				break;

			case R.id.sign_in_button:
				startSignIn();
				break;
			case R.id.quick_locate:
				mHomeFragment.closeUserInfoBubble();
				// Before the first fix the button is swapped for a progress view and
				// waittingLocation is set; LocationRunnable restores it when a fix arrives.
				if (!hasLocation) {
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.location_progress);
					findViewById(R.id.location_progress_layout).setVisibility(
							View.VISIBLE);
					findViewById(R.id.quick_locate).setVisibility(View.INVISIBLE);
					waittingLocation = true;
				}
				User user = userAdapter.getItem(0);
				if (user != null) {
					// Index 0 is the host, so quick locate always selects and centers on the host.
					userAdapter.checkedIndex = 0;
					mHomeFragment.isPermitAutoZoom = true;
					mHomeFragment.locateTo(user);
					mHomeFragment.getBottomBar().onCheckedUserChanged();
				}
				
				MobclickAgent.onEvent(getApplicationContext(), "AC0302");
				break;
			default:
				mHomeFragment.closeUserInfoBubble();
				if (checkAccount()) {
					final User hostuser = userAdapter.getItem(0);
					final User checked = userAdapter.getCheckedUser();
					if (checked == null) {
						return;
					}

					Class<?> actionClass = getActionClass(view.getId(), checked);

					if (actionClass == null) {
						return;
					}

					final Intent intent = new Intent(getApplicationContext(),
							actionClass);

					switch (id) {
					case R.id.action_safety:
						intent.putExtra("site", getMysite(hostuser));
						intent.putExtra("uid", checked.getUid());
						intent.putExtra("checkedindex", userAdapter.checkedIndex);
						break;
					case R.id.action_track:
						MobclickAgent.onEvent(getApplicationContext(), "AW0302");
						TrackForm form = new TrackForm(getHostUid(),
								checked.getUid(), checked.getNickname());
						intent.putExtra("form", form);
						break;
					case R.id.action_nav:
						intent.putExtra("site", getMysite(hostuser));
						intent.putExtra("othersite", getMysite(checked));
						break;
					case R.id.action_audio:
						MobclickAgent.onEvent(getApplicationContext(), "AW0303");
						intent.putExtra("uid", checked.getUid());
						break;
					case R.id.action_detail:
						MobclickAgent.onEvent(getApplicationContext(), "AW0304");
						if (checked.isHardware()) {
							intent.putExtra("site", getMysite(checked));
							// The detail of a watch owned by the host is started for a result, so
							// onActivityResult can apply a changed name or thumbnail.
							if (checked.isBelongs()) {
								startActivityForResult(intent, CommonConstants.REQUEST_CODE_WATCH_DETAIL);
								return;
							}
						}
						break;
					default:
						intent.putExtra("uid", checked.getUid());
					}
					startActivity(intent);
				}
				break;
			}

		}
	}

	/**
	 * Chooses the screen for an action button or returns null when it must not open. Some cases
	 * also show toasts, invite prompts or log analytics events as a side effect.
	 */
	private Class<?> getActionClass(int id, User checked) {
		Class<?> result = null;
		if (mHomeFragment != null) {

			HomeFragment.UsersAdapter userAdapter = mHomeFragment.getUsersAdapter();

			switch (id) {
			case R.id.action_track:
				// 当當前对象为自己的時候，可以查詢，表示可以查看自己的轨迹
				long hostuid = getHostUid();
				// Blocks the track action only when the checked user is the host and the host uid
				// is 0 or below, which means no logged-in host.
				if(hostuid == checked.getUid() && hostuid <= 0){
					asyncShowToast(R.string.msg_network_error_tips);
					break;
				}
				
				if (checked.isHardware()) {
					MobclickAgent.onEvent(getApplicationContext(), "AW01");
				}else {
					MobclickAgent.onEvent(getApplicationContext(), "AC030404");
				}
				
				result = TrackQueryActivity.class;
				break;
			case R.id.action_safety:
				// 没有加入组或者没有好友的时候，需要提示邀请好友
				if (getGroupCode() == 2081) {
					showJump2InviteFriends(R.string.msg_no_group_at_report);

				} else {
					if (getMembersCount() == 0) {
						showJump2InviteFriends(R.string.msg_no_group_at_report);
					}else {
						if (userAdapter.isReportSafetyEnabled()) {
							MobclickAgent.onEvent(
									getApplicationContext(),
									userAdapter.checkedIndex > 0 ? "AC030302"
											: "AC030403");
							result = ReportSafetyNewActivity.class;
						} else {
							showJump2InviteFriends(R.string.msg_no_group_at_report);
						}
					}
				}
				break;
			case R.id.action_nav:

				MobclickAgent.onEvent(getApplicationContext(), "AC030304");
				// Navigation to oneself is not offered, so the result stays null.
				if (checked.getUid() != getHostUid()) {
					result = RouteOptionsNewActivity.class;
				}
				break;
			case R.id.action_remind:
				MobclickAgent.onEvent(getApplicationContext(), "AW0301");
				result = WatchRemindActivity.class;
				break;
			case R.id.action_audio:
				// Voice chat is for hardware members only; for others the button acts as
				// navigation.
				if (checked.isHardware()) {
					result = ChatVoiceActivity.class;
					
				}else{
					// 非手表用户按导航处理
					MobclickAgent.onEvent(getApplicationContext(), "AC06");
					MobclickAgent.onEvent(getApplicationContext(), "AC030304");
					if (checked.getUid() != getHostUid()) {
						result = RouteOptionsNewActivity.class;
					}
				}

				break;
			case R.id.action_detail:
				// The watch type does not change the result; only isBelongs picks between the
				// owner and the non-owner detail screen.
				if (checked.getWatchType() == 0) {
					result = checked.isBelongs() ? WatchDetailActivity.class : WatchDetailOtherActivity.class;
				}else{
					result = checked.isBelongs() ? WatchDetailActivity.class : WatchDetailOtherActivity.class;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Returns false and shows the network toast when not logged in, so callers need only test the
	 * result.
	 */
	private boolean checkAccount() {
		boolean result = true;
		if (isAccountLogined() == false) {
			asyncShowToast(R.string.msg_network_error_tips);
			result = false;
		}
		return result;
	}
	
	private void showDialogLoginedAtOtherDevice(){
		// Skipped while finishing, since showing a dialog on a finishing activity can fail.
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
		.setMessage(R.string.msg_logined_at_other_device)
		.setPositiveButton(R.string.iknow, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming tells the service to exit because of the other login, then closes
				// this screen.
				exitServiceByLoginedAtOtherDevice();
				finish();
			}
		}).show();
	}
	void showLoginWaitDialog() {
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
		.setMessage(R.string.msg_logining)
		.setPositiveButton(R.string.iknow, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	/**
	 * Asks to turn on Wi-Fi after a successful share only when Wi-Fi is off.
	 */
	private void showOpenWifiDialog(){
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			if (wifi.isWifiEnabled()) {
				mLog.e("showOpenWifiDialog");
			}else {
				needOpenWifi();
			}
		}
	}
	
	/**
	 * Centers the map on the host after the delay, unless it was centered already, the fragment is
	 * gone or the map was switched to Google. Both the first fix and setMapLoadedTime schedule it,
	 * and hasLocation makes only the first run take effect.
	 */
	private void locateToHostDelay(long delay) {
		mBridgeHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!hasLocation && mHomeFragment != null &&!isHasChangeMap()) {
					if (mHostUser == null) {
						mHostUser = getHostUser();
					}
					if (mHostUser != null) {
						mHomeFragment.locateTo(mHostUser);
						hasLocation = true;
					}

				}
			}
		}, delay);
	}
	@Override
	protected boolean isSendVisibleMsgEnabled() {
		return true;
	}
	// 切换到新的城市，或者是切换到老家的时候，提示跳转到分享界面
	private void ShowCityShareDialog(boolean isNew,String strCity)
	{
		// The title and message differ for a new city and a return home; accepting goes through
		// getShotAndURL to share.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (isNew) {
			String strTitle = getString(R.string.share_notify_go, strCity);
			builder.setTitle(strTitle).setMessage(R.string.share_notify_msg_go);
		}else {
			String strTitle = getString(R.string.share_notify_back, strCity);
			builder.setTitle(strTitle).setMessage(R.string.share_notify_msg_back);
		}
		builder.setPositiveButton(R.string.share_notify_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getShotAndURL();
					}
				})
				.setNegativeButton(R.string.share_notify_cancle,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}
	/**
	 * Bridge callback for the home screen. Methods that touch views or the adapter post their work
	 * with runOnUiThread.
	 */
	final class HomeCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl{
		
		@Override
		public void requestOpenGps() throws RemoteException {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// needOpenGPS comes from the base class and runs on the UI thread.
					needOpenGPS();
				}
			});
		}

		@Override
		public void popupCommonMsgDialog(final String msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showCommonMsgDialog(msg);
				}
			});
		}

		@Override
		public void whenLoginedAtOtherDevice() throws RemoteException {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mLog.v("whenLoginedAtOtherDevice");
					showDialogLoginedAtOtherDevice();
				}
			});
		}

		@Override
		public void requestOpenWifi() throws RemoteException {

		}

		@Override
		public boolean isHomeCallback() throws RemoteException {
			return true;
		}

		@Override
		public boolean isMapCallback() throws RemoteException {
			return true;
		}

		@Override
		public void closeActivityProcess() throws RemoteException {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Closes the screen and then kills the whole process, so no later code in the
					// process runs.
					mLog.v("closeActivityProcess");
					hideWaitingDialog();
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}
		
		@Override
		public void onServiceCrashed() throws RemoteException {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mLog.v("onServiceCrashed");
					hideWaitingDialog();
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}

		@Override
		public void onLocationChanged(Location location) throws RemoteException {
			mLog.v("onLocationChanged");
			// The shared LocationRunnable is updated and posted in one step.
			runOnUiThread(mLocationRunnable.update(location));
		}

		@Override
		public void onLogined(int code) throws RemoteException {
			mLog.v("onLogined");
			hideWaitingDialog();
		}

		@Override
		public void onRegistered(boolean successful, long uid) throws RemoteException {

		}

		@Override
		public void onAccountLoading() throws RemoteException {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showWaitingDialog(true, R.string.msg_logining);
				}
			});
		}

		@Override
		public void onGroupMembersLoading() throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showWaitingDialog(true, R.string.msg_group_loading);
				}
			});
		}

		/**
		 * Handles command replies. The integral command is handled first, even while paused, and
		 * hides the sign-in button on 200 or on the duplicate-add code. Otherwise nothing happens
		 * while paused; on failure, pending phone and stealth flags are cleared and a failure
		 * toast is shown, except for location updates.
		 */
		@Override
		public void rsp(final int cmd, int code) throws RemoteException {
			mLog.v("rsp cmd = " + cmd + " code = " + code);
			hideWaitingDialog();
			if (cmd == Donsonim.Cmd.CMD_AddUserIntegral_VALUE){
				if (code == 200 || code == CommonConstants.SERVICE_ERROR_DULICATE_ADD_INTEGRAL) {
					if (mHomeFragment != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mHomeFragment.showSignInButton(false);
								
							}
						});
					}
				}
				
				return;
			}
			
			if (mIsPause) {
				return;
			}
			
			// Any reply clears the pending delete value, so onMemberDeleted closes the waiting
			// dialog only if the deletion arrives before another reply.
			mCmdValue = -1;
			if (code != 200) {
				mIsModifyPhone = false;
				if (cmd == Donsonim.Cmd.CMD_SetUserInfo_VALUE) mOnlineModifying = false;
				if (cmd != Donsonim.Cmd.CMD_UpdateCurrentLocation_VALUE) {
					asyncShowToast(R.string.msg_send_msg_failure);
				}
			}

			// 查询成功或刪除成功，都需要刷新用户界面
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					switch (cmd) {
					case Donsonim.Cmd.CMD_QuitGroup_VALUE:
						asyncShowToast(R.string.msg_quite_group_successfully);
						SelectItem(1);
						break;
					case Donsonim.Cmd.CMD_SetUserInfo_VALUE:
						// Ends the watch-bind phone flow: the bind result stored in the
						// application is reset, the number is saved locally and the dialog gets
						// mShowing back so dismiss can close it.
						if (mIsModifyPhone) {
							((QinmiApplication)getApplication()).setWatchBindFail(0);
							mIsModifyPhone = false;
							updateUserInfo(MsgBody.PHONE, mBindWatchModifyPhone);
							asyncShowToast(R.string.watch_set_success);
							try {
								Field field = mAlertDialogBind.getClass().getSuperclass().getDeclaredField("mShowing");  
								field.setAccessible(true);
								field.set(mAlertDialogBind, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mAlertDialogBind.dismiss();
						}
						
						if (mOnlineModifying) {
							mOnlineModifying = false;
							// Reached only after a successful stealth switch, since a failure
							// already cleared mOnlineModifying.
							mIsOnline = !mIsOnline;
							asyncShowToast(mIsOnline ? R.string.msg_online_successfully
									: R.string.msg_offline_successfully);
						}
						if (mSetFragment != null) {
							mSetFragment.RefreshUserOnline();
						}

						break;
					case Donsonim.Cmd.CMD_ReqNowLocation_VALUE:
						mLog.e("CMD_ReqNowLocation_VALUE + "
								+ getString(R.string.msg_request_update_sended));
						break;
					default:
						break;
					}
				}
			});
		}

		/**
		 * Closes the loading dialog and forwards to onGroupChanged. With no members, the
		 * add-friend guide is shown once, only while its flag is set and more than 3600*24*1000 =
		 * 86400000 ms (one day) have passed since registration.
		 */
		@Override
		public void onGroupMembersLoaded(User host, List<User> list)
				throws RemoteException {
			mLog.v("onGroupMembersLoaded");
			isBridgeNonnull();

			hideWaitingDialog();
						
			if(host == null){
				mLog.e("onGroupMembersLoaded host == null");
			}
			
			if (list == null || list.size() < 1) {
				mLog.e("onGroupMembersLoaded list == null || list.size() < 1");
				if (SharedHelper.getShowAddFriendMesh(HomeActivity.this)
						&& System.currentTimeMillis()-SharedHelper.getRegisterTime(HomeActivity.this) > 3600*24*1000) {
					showAddFriendMesh();
					SharedHelper.setShowAddFriendMesh(HomeActivity.this, false);
				}
			}
			
			try {
				onGroupChanged(host, list);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Replaces the adapter contents with the host and list, recomputes the checked index and
		 * redraws markers 500 ms later. Members whose site name is empty or the default are
		 * geocoded to fill it in.
		 */
		@Override
		public void onGroupChanged(final User host, final List<User> list)
				throws RemoteException {
			
			mLog.v("onGroupChangedstart");
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mLog.v("onGroupChanged:" + (list == null ? 0 : list.size()));
					if (mHomeFragment == null) {
						mLog.v("onGroupChanged mHomeFragment == null");
						return;
					}

					HomeFragment.UsersAdapter adapter = mHomeFragment.getUsersAdapter();
					if (adapter == null) {
						mLog.v("onGroupChanged adapter == null");
						return;
					}

					adapter.addAll(host,list);
					adapter.detectCheckedIndex();

					mBridgeHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(mHomeFragment != null){
								mHomeFragment.updateMarkers();
							}
							mLog.v("onGroupChangedmiddle");
						}
					}, 500);
					
					for (int i = 0; list != null && i < list.size(); i++) {
						mLog.d("onGroupChanged "+list.get(i).getUid()+" stamp:"+list.get(i).getAvatarTime());
						if (list.get(i).getSitename().equals("") || list
								.get(i).getSitename().equals(getString(R.string.default_site))) {
							if (mHomeFragment != null) {
								mHomeFragment.getGeoCode(list.get(i));
							}
						}
					}
					
					User user = adapter.getCheckedUser();
					if (user != null)
						mLog.v("onGroupChanged user phone = " + user.getTelphone()
								+ " mail = " + user.getMail());
				}
			});
			
		}

		/**
		 * Returns -1 when no adapter exists yet.
		 */
		@Override
		public long getCheckedUid() throws RemoteException {
			HomeFragment.UsersAdapter userAdapter = mHomeFragment.getUsersAdapter();
			return userAdapter == null ? -1 : userAdapter.getCheckedUid();
		}

		@Override
		public boolean isRefreshable(long uid) throws RemoteException {
			// uid -1 acts as a wildcard: the map may refresh for any member as long as the
			// fragment allows it.
			return mHomeFragment.IsMapRefreshable()
					&& (uid == getCheckedUid() || uid == -1);
		}
		
		/**
		 * Drops every cached thumbnail state for this uid (holder entry, ids, big image, both
		 * success flags) so it is fetched again, then redraws that user's marker.
		 */
		@Override
		public void updateThumb(final long uid) throws RemoteException {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mLog.v("updateThumb");
					if (mHomeFragment != null) {
						HomeFragment.ThumbHolder holder = mHomeFragment.getThumbHolder();
						if (holder == null) {
							mLog.v("updateThumb holder = null");
							return;
						}
						holder.remove(uid);
						holder.deleteId(uid);
						holder.deleteIdBig(uid);
						holder.deleteIdSmallSucc(uid);
						holder.deleteIdBigSucc(uid);
						mHomeFragment.notifyDataSetChanged();
						HomeFragment.UsersAdapter userAdapter = mHomeFragment.getUsersAdapter();
						if (userAdapter == null) {
							mLog.v("updateThumb userAdapter = null");
							return;
						}
						User user = getUserBy(uid);
						if (user != null) {
							mHomeFragment.updateMark(user);
						}else{
							mLog.v("updateThumb user = null");
						}
						
					}
				}
			});
		}
		
		@Override
		public void updateSitename(final long uid,final String sitename) throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mHomeFragment != null) {
						HomeFragment.UsersAdapter userAdapter = mHomeFragment
								.getUsersAdapter();
						if (userAdapter == null) {
							return;
						}
						// Only members already in the adapter are updated; the bubble is redrawn
						// only when this member is the checked one.
						User user = userAdapter.find(uid);
						if (user != null) {
							user.setSitename(sitename);
							if (uid == userAdapter.getCheckedUid()) {
								mHomeFragment.updateBubbleInfo(null);
							} 

						}
					}
				}
			});
		}

		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Message types 1 and 9 both go to the invitation handler; other types are
					// ignored here.
					switch (msg.type()) {
					case 1:
					case 9:
						handleInvited(msg);
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onAddMember(final User user) throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mHomeFragment != null) {
						HomeFragment.UsersAdapter userAdapter = mHomeFragment
								.getUsersAdapter();
						if (userAdapter == null) {
							mLog.v("updateSitename userAdapter = null");
							return;
						}
						userAdapter.add(user);
						mHomeFragment.updateMark(user);
					}
				}
			});
		}

		@Override
		public void onMemberDeleted(final long uid) throws RemoteException {
			mLog.v("onMemberDeleted");
			// 刪除个人的消息返回本地执行
			// 查詢用户界面中是否存在该用户，如果存在就刪除
			if (mCmdValue == Donsonim.Cmd.CMD_DelFriend_VALUE && isWaitDialogShowing()) {
				mCmdValue = -1;
				hideWaitingDialog();
				asyncShowToast(R.string.delete_friend_success);
			}
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mHomeFragment != null) {
						HomeFragment.UsersAdapter userAdapter = mHomeFragment
								.getUsersAdapter();
						if (userAdapter == null) {
							mLog.v("onMemberDeleted adapter = null");
							return;
						}
						// The index is looked up before removal, because afterwards the user can
						// no longer be found for its marker.
						HomeFragment.UserIndex userIndex = userAdapter.findUserIndex(uid);
						userAdapter.remove(uid);
						if (userIndex == null) {
							mLog.v("onMemberDeleted userIndex = null");
							return;
						}
						mHomeFragment.removeMark(userIndex.user);
					}
				}
			});
		}

		/**
		 * Applies a batch of location updates. A member is geocoded when they moved more than 20
		 * metres from their stored point, or when the incoming site name is the default; && binds
		 * tighter than ||, so the default-name test runs even for unknown members.
		 */
		@Override
		public void onMultiMembersLocationChanged(final List<User> list) throws RemoteException {
			if (list != null) {
				mLog.e("onMultiMembersLocationChanged list size = "
						+ list.size());
			} else {
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mHomeFragment != null) {
						HomeFragment.UsersAdapter adapter = mHomeFragment
								.getUsersAdapter();
						if (adapter == null) {
							mLog.v("onMultiMembersLocationChanged adapter = null");
							return;
						}

						boolean needmove = false;
						User checked = adapter.getCheckedUser();
						for (User user : list) {
							User adaUser = adapter.find(user.getUid());
							
							if(adaUser != null && AMapUtils.calculateLineDistance(adaUser.getPoiLatLng(), user.toLatlng()) > 20 || user
									.getSitename().equals(
											getString(R.string.default_site))){
								mLog.e("onMultiMembersLocationChanged 1");
								mHomeFragment.getGeoCode(user);
							}
							
							// Updates are copied into the adapter only when a member is checked.
							// Once the checked user appears, needmove stays true for the rest of
							// the loop, so the checked user is relocated and geocoded for that
							// entry and every later entry.
							if (checked != null) {
								if(adaUser != null){
									adaUser.copy(user); 
								}
								if(checked.getUid() == user.getUid()){
									needmove = true;
								}else{
									mLog.e("onMultiMembersLocationChanged 2");
									mHomeFragment.updateMark(adaUser);
								}
								if(needmove){
									mLog.e("onMultiMembersLocationChanged 3");
									mHomeFragment.locateTo(checked);
									mHomeFragment.getGeoCode(checked);
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			});

		}

		@Override
		public void onMultiMembersStateChanged(final List<OnlineState> list)
				throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mHomeFragment != null) {
						HomeFragment.UsersAdapter adapter = mHomeFragment
								.getUsersAdapter();
						if (adapter == null) {
							mLog.v("onMultiMembersStateChanged adapter = null");
							return;
						}
						
						// 处理在线状态的變化
						adapter.onMembersStateChanged(list);
					}
				}
			});
		}

		@Override
		public void onSingleMemberChanged(final User user) throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mHomeFragment != null) {
						HomeFragment.UsersAdapter adapter = mHomeFragment
								.getUsersAdapter();
						if (adapter == null) {
							mLog.v("onSingleMemberChanged adapter = null");
							return;
						}
						mLog.e("onSingleMemberChanged user name = "+user.getNickname()+" lat = "+user.getLat());
						User tar = adapter.find(user.getUid());
						if(tar != null){
							tar.copy(user);
						}else{
							adapter.add(user);
						}
						adapter.sort();
						if(user.getUid() == adapter.getCheckedUid()){
							mHomeFragment.locateTo(user);
						}else{
							mHomeFragment.updateMark(user);
						}
						
					}
				}
			});		
		}

		@Override
		public boolean isMsgsCallback() throws RemoteException {
			mLog.v("IBridgeCallback isMsgsCallback");
			return true;
		}

		@Override
		public void onMsgReceivedNow(Imsg msg) throws RemoteException {
			mLog.v("IBridgeCallback onMsgReceivedNow");
			
		}
		@Override
		public void updateTempLocation(final long uid) throws RemoteException{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
				}
			});
		}

		/**
		 * Marks a sent chat message as sent (code 200) or failed, saves it and updates the view.
		 * Voice messages report through processVoiceSend and others through updateMessageState.
		 * Codes -8242 and -8243 also close the chat input and call processIosNotSupport; nothing
		 * runs while paused.
		 */
		@Override
		public void onChatMessagetAck(int code,long hostuid,final long otheruid, String num)
				throws RemoteException {
			if (mIsPause) {
				return;
			}
			mLog.e("onChatMessagetAck 0");
			if (mHomeFragment != null) {
				ChatMessage chatMessage = DatabaseBridge.readChatMessage(
						HomeActivity.this, hostuid, otheruid, num);
				if (chatMessage==null) {
					return;
				}
				mLog.e("onChatMessagetAck 1");
				if (code == 200) {
					chatMessage.setMessageStatus(ChatMessage.MessageStatus.MessageSuccess);
				} else {
					chatMessage.setMessageStatus(ChatMessage.MessageStatus.MessageFailed);
				}
				mLog.e("onChatMessagetAck MessageStatus = "+chatMessage.getMessageStatus());
				DatabaseBridge.saveChatMessage(HomeActivity.this, hostuid, chatMessage);
				if (chatMessage.getMessageType() == ChatMessage.MessageType.MessageVoice) {
					if (code == 200) {
						mHomeFragment.processVoiceSend(true);
					} else {
						mHomeFragment.processVoiceSend(false);
					}

				} else {
					mHomeFragment.updateMessageState(chatMessage,false);
				}
				if (code == -8242 || code == -8243) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mHomeFragment.closeChatInputAndEmotion();
							processIosNotSupport(otheruid);
						}
					});
				}
			}
		
		}
		@Override
		public void onRecvChatMessagesLoad(int code,final boolean isonline,final long uid,final List<ChatMessage> list) throws RemoteException {
			mLog.v("onRecvChatMessagesLoad HomeActivity");
			if (code == 200) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Messages go to the chat view only while the map is shown; otherwise they
						// become a notification.
						if (mIsHomeItem) {
							if (mHomeFragment != null) {
								mHomeFragment
										.processRecvMessages(isonline, list);
							}
						}else{
							showChatNotification(uid, list,true);
						}
						
					}
				});
			}
			
		}
		/**
		 * Stores the integral info in the application and shows the sign-in button only when there
		 * is no record of signing in today.
		 */
		@Override
		public void onGetUserIntegrals(final UserIntegralInfo integralInfo)
				throws RemoteException {
			super.onGetUserIntegrals(integralInfo);
			mLog.d("onGetUserIntegrals");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((QinmiApplication)getApplication()).setUserIntegralInfo(integralInfo);
					if (integralInfo != null && integralInfo.hasSignIn()) {
						if (mHomeFragment != null) {
							mHomeFragment.showSignInButton(false);
						}
					}else {
						mHomeFragment.showSignInButton(true);
					}
					
				}
			});
			
		}

	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		mLog.e("getBridgeCallback");
		// A new callback object is created on each call.
		return new HomeCallbackImpl();
	}

	/**
	 * Handles service broadcasts. A city switch selects and centers on the host (item 0),
	 * refreshes the host location URL and offers to share; the city and new-city flags are stored
	 * for toShareActivity. Network error broadcasts toggle the fragment's error notice.
	 */
	public class ServiceBroadCastReceiver  extends BroadcastReceiver {

		@Override
		public void onReceive(Context mContext, Intent intent) {
			String action = intent.getAction();
			if("solomo.qinmi.action.activity.city.switch".equals(action)){ // 参数需要从服务传送过来
				Bundle bundle = intent.getExtras();
				boolean isNewCity = bundle.getBoolean("isnew");
				String strCity = bundle.getString("city");
				mIsCityChange = true;
				mIsNewCity = isNewCity;
				HomeFragment.UsersAdapter userAdapter = mHomeFragment.getUsersAdapter();
				User user = userAdapter.getItem(0);
				if (user != null) {
					userAdapter.checkedIndex = 0;
					mHomeFragment.locateTo(user);
					mHomeFragment.getBottomBar().onCheckedUserChanged();
				}
				
				MobclickAgent.onEvent(getApplicationContext(), "AC0302");
				mHomeFragment.RefreshHostLocationUrl();
				ShowCityShareDialog(isNewCity, strCity);
			}else if("solomo.qinmi.action.activity.network.error.notify".equals(action)){
				boolean isok = intent.getExtras().getBoolean("isok");
				if(mHomeFragment != null){
					mHomeFragment.showNetworkErrorNotify(isok);
				}
			}
		}
		
	}
	
	/**
	 * Turns the shake alarm off when the screen goes off and back on only after unlock, not at
	 * screen on.
	 */
	private class SystemBroadcastReceiver extends BroadcastReceiver {
		private String action = null;
		
		@Override
		public void onReceive(Context mContext, Intent intent) {
			action = intent.getAction();
			mLog.e("ScreenBroadcastReceiver action = "+action);
			if (Intent.ACTION_SCREEN_ON.equals(action)) { 
				// 开屏
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
				closeShakeAlarm();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
				openShakeAlarm();
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) { 
				//按下Home键或者最近打开应用列表跳出
			}
		}
	}

	/**
	 * Every 20000 ms, marks as offline any hardware member shown online whose last upload is more
	 * than 600000 ms (10 minutes) old; an upload 11 minutes ago, for example, becomes offline.
	 * StopThread clears the run flag, checked before each pass. If the fragment or adapter is
	 * missing when a change is found, the thread ends.
	 */
	public class WatchOnlineCheckThread extends Thread {
		private boolean m_bRun = true;

		public void StopThread() {
			m_bRun = false;
		}

		@Override
		public synchronized void run() {
			while (!Thread.currentThread().isInterrupted() && m_bRun) {
				List<User> watchList = getMembers();
				for (User user : watchList) {
					// 手表超过十分钟没有上传数据，视为离线
					if (user.isHardware() && user.getOnline() == 1
							&& System.currentTimeMillis() - user.getTime() > 600000) {
						mLog.e("user 十分钟未上传数据，切换为不在线状态");
						user.setOnline(0);
						final List<OnlineState> olist = new ArrayList<OnlineState>();
						OnlineState state = new OnlineState(user.getUid(), user.getOnline());
						olist.add(state);
						if (mHomeFragment != null) {
							final HomeFragment.UsersAdapter adapter = mHomeFragment.getUsersAdapter();
							if (adapter != null) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										adapter.onMembersStateChanged(olist);
									}
								});
								// Moves on to the next member; the list update itself is posted to
								// the UI thread.
								continue;
							}
						}
						return;
					}
				}
				try {
					sleep(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mLog.e("WatchCheckThread 退出");
		}
	}

	/**
	 * Time of the last orientation forwarded to the map; 0 means none yet.
	 */
	private long lastUpdateTime;
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {

			// For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
			float x = event.values[0];

			long currentTime = System.currentTimeMillis();
			if (lastUpdateTime == 0) {
				lastUpdateTime = currentTime;
			}

			long timeInterval = currentTime - lastUpdateTime;

			// Throttles map updates to at most one per 50 ms: readings at 0, 30 and 60 ms forward
			// only the one at 60.
			if (timeInterval > 50) {
				lastUpdateTime = currentTime;

				if (mHomeFragment != null) {
					mHomeFragment.updateOriention(x);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// 使用方向传感器，表示是否认可可以使用
	public boolean isHasOrientionSensor() {
		return hasOrientionSensor;
	}
	/**
	 * Swaps between the Google and AMap fragments, reusing instances already created. The old
	 * fragment is hidden and the new one added if needed and shown. 1000 ms later the new adapter
	 * gets the old adapter's users and the checked index posi, markers are redrawn, hasChangeMap
	 * records the direction and the map moves to the checked user.
	 */
	public void changeMap(int posi,boolean change_to_google){
		
		mLog.e("changeMap posi = "+posi);
		HomeFragment oldFragment = mHomeFragment;
		final HomeFragment.UsersAdapter Newadapter = oldFragment.getUsersAdapter();
		
		if(change_to_google){
			if(mGmapFragment == null){
				mGmapFragment = new HomeGmapFragment();
			}
			mHomeFragment = mGmapFragment;
		}else{
			if(mAmapFragment == null){
				mAmapFragment = new HomeAmapFragment();
			}
			mHomeFragment = mAmapFragment;
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		transaction.hide(oldFragment);
		List<Fragment> list = fragmentManager.getFragments();
	    if (list != null) {
	         if (!list.contains(mHomeFragment)) {
	        	transaction.add(R.id.content_frame, mHomeFragment);
	         } 
	     }else {
	    	 transaction.add(R.id.content_frame, mHomeFragment);
		}
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.show(mHomeFragment).commitAllowingStateLoss();
		
		final int index = posi;
		final boolean turn_to_google = change_to_google;
		mBridgeHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				HomeFragment.UsersAdapter mNewAdapter = mHomeFragment.getUsersAdapter();
				mNewAdapter.addAll(Newadapter.getAll());
				mNewAdapter.checkedIndex = index;
				mHomeFragment.updateMarkers();
				if(turn_to_google){
					hasChangeMap = true;
				}else{
					hasChangeMap = false;
				}
				
				mHomeFragment.locateTo(Newadapter.getItem(index));
				mHomeFragment.mBottomBar.onCheckedUserChanged();
			}
		}, 1000);
	}

	public boolean isHasChangeMap() {
		return hasChangeMap;
	}

	public void setHasChangeMap(boolean hasChangeMap) {
		this.hasChangeMap = hasChangeMap;
	}

	/**
	 * Set by the map fragment when the map loads; LocationRunnable uses it to shorten its 3000 ms
	 * wait.
	 */
	private long mapLoadedTime;

	public long getMapLoadedTime() {
		return mapLoadedTime;
	}

	public void setMapLoadedTime(long time) {
		mapLoadedTime = time;
		// Schedules centering on the host 5000 ms after the map loads, in case no fix triggers it
		// earlier.
		locateToHostDelay(5000);
	}
	private OfflineMapManager offlineMapManager; 
	private NotificationManager notificationManager; 
	private Notification mOfflineMapNotification;
	private String downloadCity;
	
	/**
	 * Downloads the host city's offline map on Wi-Fi when auto download is enabled. It drops a
	 * trailing city suffix, skips cities already downloaded and removes a failed download (state
	 * -1) so it can start over. A download the user had paused with some progress is flagged to be
	 * paused again. On start, the notification is built and a notice shows for 5 seconds.
	 */
	private void startDownloadOfflineMap(){
		final TextView tv_notice=(TextView) findViewById(R.id.action_downloadmap);
		String city=getHostCity();
		if(TextUtils.isEmpty(city)){
			return;
		}
		
		if(city.endsWith(getString(R.string.city))){
			// Removes one character, so the city suffix resource is expected to be a single
			// character.
			city=city.substring(0, city.length()-1);
		}
		downloadCity=city;
		mLog.e("startDownloadOfflineMap:"+city);
		
		if(offlineMapManager==null){
			  // The download listener and the manager are set up only while offlineMapManager is
			  // null; onDownload nulls it after an error or status 4, so the next call sets them
			  // up again.
			  MyOfflineMapDownloadListener listener=MyOfflineMapDownloadListener.getInstance();
			  listener.addCallback(this);
		      offlineMapManager = ((QinmiApplication)getApplication()).getOfflineMapManager();
		}
	     if(offlineMapManager==null||!Helper.isWifiConnected(HomeActivity.this)||!SharedHelper.getWifiAutoDownLoad(HomeActivity.this)){
	    	 return;
	     }
	     
	     
	      List<OfflineMapCity> datas = offlineMapManager.getDownloadOfflineMapCityList();
	      for (int i = 0; i < datas.size(); i++) {
				OfflineMapCity data = datas.get(i);
				mLog.d("downloaded city:"+data.getCity());
				if (data.getCity().equals(city)) {
					mLog.d("has downloaded:"+city+" status:"+data.getState()+" complete:"+data.getcompleteCode());
                    return;
				}
	      }
	      
	      //还没下载过
	      
	      List<OfflineMapCity> downloaddatas = offlineMapManager.getDownloadingCityList();
	      for (int i = 0; i < downloaddatas.size(); i++) {
				OfflineMapCity data = downloaddatas.get(i);
				mLog.d("downloading city:"+data.getCity());
				if (data.getCity().equals(city) ) {
					if(data.getState()==-1){
						mLog.d("downloading error:"+city); 
						boolean result = offlineMapManager.remove(city);
						mLog.d("remove error downloading city:"+result);
					}
				}
	      }
	      
	      try {
	    	  // The pause flag alone is not enough: only a download with completeCode above 0 is
	    	  // paused again after restart.
	    	  if(SharedHelper.getPauseDownOfflineMap(HomeActivity.this)&&(offlineMapManager.getItemByCityName(downloadCity).getcompleteCode()>0)){
	    		    startFromPauseOfflinMap=true;
	    	  }
		      boolean start=offlineMapManager.downloadByCityName(city);
			  if(start){
				   
		           showDownloadOffmapNotification();
		           tv_notice.setVisibility(View.VISIBLE);
		           // The notice is hidden from a separate thread that sleeps 5000 ms and then
		           // posts back to the UI thread.
		           new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tv_notice.setVisibility(View.GONE);
							}
						});
					}
				}).start();
			  }
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handles the notification button: each click flips isPause, swaps the button image, reposts
	 * the notification and pauses or restarts the download on a new thread, storing the pause flag
	 * for the next launch.
	 */
	private BroadcastReceiver onClickReceiver=new BroadcastReceiver() {
		@Override
		  public void onReceive(Context mContext,Intent intent) {
		    if ("dorlavo.qinmi.status.click.action".equals(intent .getAction())) {
		//StatusBar被点击后应该处理的事
			  if(!isPause){
				    isPause=true;
				    mOfflineMapNotification.contentView.setImageViewResource(R.id.offlinemap_button, R.drawable.stop_button_notif);
				    notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);	
				    new Thread(new Runnable() {
						
						@Override
						public void run() {
							 offlineMapManager.pause();
						}
					}).start();
					  
					  SharedHelper.setPauseDownOfflineMap(HomeActivity.this, true);
			  }else{
				    isPause=false;
					  mOfflineMapNotification.contentView.setImageViewResource(R.id.offlinemap_button, R.drawable.start_button_notif);
					  notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
					  new Thread(new Runnable() {
						
						@Override
						public void run() {
							offlineMapManager.restart();
						}
					}).start();
					  SharedHelper.setPauseDownOfflineMap(HomeActivity.this, false);
			  }
		    	
		  }

		  }
	};
	
	 
	/**
	 * Builds the ongoing offline map notification but does not post it; onDownload posts it under
	 * id 1701 once progress arrives. onClickReceiver is registered for the button broadcast on
	 * the first call only.
	 */
	private void showDownloadOffmapNotification(){
		 NotificationCompat.Builder b = new NotificationCompat.Builder(this); 
		 RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_offlinemap_notification);
		 b.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
		    .setContent(remoteViews);
		//设置PendingIntent 
		Intent buttonIntent = new Intent("dorlavo.qinmi.status.click.action"); 
		// Request code 0 with no flags returns the same broadcast PendingIntent each time.
		PendingIntent pendButtonIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0); 
		remoteViews.setOnClickPendingIntent(R.id.offlinemap_button, pendButtonIntent); 

		PendingIntent pendingIntent=getOfflineMapPendingIntent();
	
		b.setContentIntent(pendingIntent); 
		
		// Registration depends on mOfflineMapNotification being null, so it must be checked before
		// the notification is assigned below.
		if (mOfflineMapNotification == null) {
			IntentFilter filter = new IntentFilter(); 
			filter.addAction("dorlavo.qinmi.status.click.action");
			registerReceiver(onClickReceiver,filter); 
		}
		mOfflineMapNotification = b.build();
		mOfflineMapNotification.contentIntent=pendingIntent;
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the download
		// runs.
		mOfflineMapNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		
	}
	private PendingIntent getOfflineMapPendingIntent(){
		Intent intent=new Intent(this,OfflineMapActivity.class);
		intent.putExtra("city", downloadCity);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing intent, so the city passed to
		// OfflineMapActivity stays current.
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 1701,intent , PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	/**
	 * Mirrors download progress into the notification. Status -1 cancels it, removes the city and
	 * drops the manager, 0 shows percent and progress, 1 shows a fixed text with the progress, and
	 * 4 cancels it and drops the manager. Callbacks before the notification is built are ignored.
	 */
	@Override
	public void onDownload(int status, int completeCode, String downName) {
		mLog.d("offlinemap download:"+downName+" status:"+status+"  complete:"+completeCode);
		if(mOfflineMapNotification==null){
			return;
		}
		
		 switch (status) {
		case -1:
			if(notificationManager!=null){
				notificationManager.cancel(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE);
			  }
			if(offlineMapManager!=null){
				boolean result = offlineMapManager.remove(downName);
				mLog.d("download on error remove "+downName+" "+result);
			}
			  offlineMapManager = null;
			break;
		  case 0:
			// From Honeycomb on, the custom RemoteViews layout is updated in place; older versions
			// rebuild a plain notification with title and text.
			if (Helper.runOnHoneycomb()) {
				mOfflineMapNotification.contentView.setTextViewText(R.id.content_progress_text, completeCode+"%");
				mOfflineMapNotification.contentView.setTextViewText(R.id.notif_title, getString(R.string.offline_map_download,downName));
				mOfflineMapNotification.contentIntent=getOfflineMapPendingIntent();
				mOfflineMapNotification.contentView.setProgressBar(R.id.content_view_progress,100, completeCode, false);
				
				// The first progress event after restarting a paused download pauses it again and
				// shows the paused button; the flag is cleared so it happens once.
				if(startFromPauseOfflinMap){
					isPause=true;        
					mOfflineMapNotification.contentView.setImageViewResource(R.id.offlinemap_button, R.drawable.stop_button_notif);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							offlineMapManager.pause();
						}
					}).start();
					startFromPauseOfflinMap=false;	 
				}
				
				
			}else{
		       NotificationCompat.Builder b = new NotificationCompat.Builder(this); 
		       b.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
		       .setContentTitle(getString(R.string.offline_map_download,downName)).setContentText("正在下载: "+completeCode+"%");
		       mOfflineMapNotification = b.build();
			   mOfflineMapNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			   mOfflineMapNotification.contentIntent=getOfflineMapPendingIntent();
			   
			}
			notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
			break;
		 case 1:
			 if (Helper.runOnHoneycomb()) {
				mOfflineMapNotification.contentView.setTextViewText(R.id.content_progress_text, "正在解压");
				mOfflineMapNotification.contentIntent=getOfflineMapPendingIntent();
				mOfflineMapNotification.contentView.setProgressBar(R.id.content_view_progress,100, completeCode, false);
			 }else{
			   NotificationCompat.Builder b = new NotificationCompat.Builder(this); 
			   b.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
			   .setContentText(getString(R.string.offline_map_download,downName)).setContentText("正在解压");
			   mOfflineMapNotification = b.build();
			   mOfflineMapNotification.contentIntent=getOfflineMapPendingIntent();
			   
			 }
			notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
			break;
		 case 4:
			notificationManager.cancel(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE);
			offlineMapManager = null;
			break;
		 default:
			break;
		 }
	}
	
     /**
      * The share dialog is built on first use and shown again afterwards, so its buttons are wired
      * only once.
      */
     public void onSharetofriend(View view) {
    	MobclickAgent.onEvent(getApplicationContext(), "AC050304");
    	if (mAlertDialog==null) {
            mAlertDialog = new AlertDialog.Builder(HomeActivity.this).create();
	    	mAlertDialog.show();
	    	mAlertDialog.getWindow().setGravity(Gravity.BOTTOM);
			mAlertDialog.getWindow().setContentView(R.layout.set_share_post_dialog);
			mAlertDialog.setCanceledOnTouchOutside(true);
			mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			Button mWechatButton = (Button)mAlertDialog.getWindow().findViewById(R.id.set_share_weixin);
			Button mCircleButton = (Button)mAlertDialog.getWindow().findViewById(R.id.set_share_circle);
			Button mSinaButton = (Button)mAlertDialog.getWindow().findViewById(R.id.set_share_sina);
			Button mCancleButton = (Button)mAlertDialog.getWindow().findViewById(R.id.set_share_cancel);
			mWechatButton.setOnClickListener(setShareClick);
			mCircleButton.setOnClickListener(setShareClick);
			mSinaButton.setOnClickListener(setShareClick);
			mCancleButton.setOnClickListener(setShareClick);
		}
	    mAlertDialog.show();
	  }
    /**
     * Shared listener for the four share dialog buttons; cancel only dismisses the dialog.
     */
    private View.OnClickListener setShareClick = new View.OnClickListener(){

    			@Override
    			public void onClick(View v) {
    				switch (v.getId()) {
    				case R.id.set_share_weixin:
    					MobclickAgent.onEvent(getApplicationContext(), "AC05030401");
    					shareToWechat();
    					break;

    				case R.id.set_share_circle:
    					MobclickAgent.onEvent(getApplicationContext(), "AC05030402");
    					shareToCircle();
					    break;
    				case R.id.set_share_sina:
    					MobclickAgent.onEvent(getApplicationContext(), "AC05030403");
    					shareToWeibo();
    					
    					break;	
    				case R.id.set_share_cancel:
    					mAlertDialog.dismiss();
    					break;
    				default:
    					break;
    				}

    			}
       
    };
    /**
     * Shares a fixed URL and invitation text through SocialShare; shareToCircle does the same to
     * the circle target.
     */
    public void shareToWechat(){
    String contentUrl = "www.share.example";
	String content = "我发现一款可以随时了解彼此位置的应用，赶紧下载一起来玩“亲觅”吧。";
	SocialShare.getInstance(HomeActivity.this).shareToWeixin(null, contentUrl, content);
  }	
    public void shareToCircle(){
    String contentUrl = "www.share.example";
	String content = "我发现一款可以随时了解彼此位置的应用，赶紧下载一起来玩“亲觅”吧。";
	SocialShare.getInstance(HomeActivity.this).shareToCircle(null, contentUrl, content);
    }

    	
  
    /**
     * Weibo sharing opens the invite screen instead of calling SocialShare.
     */
    public void shareToWeibo(){
    	Intent intent = new Intent(getApplicationContext(),InviteWeiboActivity.class);
		startActivity(intent);
    }
	/**
	 * Drawer list adapter with a separate layout per position, so rows are inflated fresh each
	 * time without reusing the recycled view. itemLayouts limits the list to seven rows.
	 */
	class DrawerListAdapter extends BaseAdapter {
		int sdk = Build.VERSION.SDK_INT;
		private Context mContext;
		private List<DrawerItem> mDrawerItems;
		private int[] itemLayouts = { R.layout.drawer_list_host,
				R.layout.drawer_list, R.layout.drawer_list_qinxiaomi,
				R.layout.drawer_list_qinxiaomi, R.layout.drawer_list,
				R.layout.drawer_list_activity,R.layout.drawer_list_settting };

		public DrawerListAdapter(Context context, List<DrawerItem> drawerItems) {
			mContext = context;
			mDrawerItems = drawerItems;
		}

		@Override
		public int getCount() {
			return mDrawerItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mDrawerItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = null;
			DrawerItem drawerItem = mDrawerItems.get(position);

			if (drawerItem == null) {
				return rowView;
			}

			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			rowView = mInflater.inflate(itemLayouts[position], null);
			ImageView imgIcon = (ImageView) rowView
					.findViewById(R.id.drawer_image);
			TextView txtTitle = (TextView) rowView
					.findViewById(R.id.drawer_title);
			switch (position) {
			// Row 0 draws the host avatar cropped round with the edit mark, sized to 50 dp.
			case 0:
				Resources res = getResources();
				if (res == null) {
					return rowView;
				}
				txtTitle.setText(drawerItem.getTitle());
				Bitmap bitmap = drawerItem.getIcon();
				if (bitmap != null) {
					Bitmap bar = BitmapFactory.decodeResource(res,
							R.drawable.thumb_edit);
					imgIcon.setImageBitmap(ThumbHelper.toRegularRoundThumbEdit(bitmap, bar,(int)(50 * getResources().getDisplayMetrics().density)));
				} else {
					mLog.e("getView bitmap = null");
				}
				break;

			case 1:
			    bitmap=drawerItem.getIcon();
				imgIcon.setImageBitmap(bitmap);
				txtTitle.setText(drawerItem.getTitle());
				break;

			// Rows 2 and 3 share a layout with a count badge, shown only when the item carries a
			// counter.
			case 2:
			case 3:
				TextView txtCount = (TextView) rowView
						.findViewById(R.id.drawer_tip);
			    bitmap=drawerItem.getIcon();
				imgIcon.setImageBitmap(bitmap);
				txtTitle.setText(drawerItem.getTitle());
				if (drawerItem.getCounterVisibility()) {
					txtCount.setText(String.valueOf(drawerItem.getCount()));
					txtCount.setVisibility(View.VISIBLE);
				} else {
					txtCount.setVisibility(View.GONE);
				}
				break;

			case 4:
				ImageView arrowImageView = (ImageView) rowView
						.findViewById(R.id.drawer_arrow);
				arrowImageView.setVisibility(View.VISIBLE);
				bitmap=drawerItem.getIcon();
				imgIcon.setImageBitmap(bitmap);
				txtTitle.setText(drawerItem.getTitle());
				break;

			case 5:
				txtCount = (TextView) rowView.findViewById(R.id.drawer_tip);
				imgIcon.setImageBitmap(drawerItem.getIcon());
				txtTitle.setText(drawerItem.getTitle());
				mLog.e("getView txtTitle = "+drawerItem.getTitle());
				
				// The new-activity badge shows 1 until SelectItem(5) records the first visit.
				if(SharedHelper.isFirstUseActivity(HomeActivity.this)){
					txtCount.setText(String.valueOf(1));
					txtCount.setVisibility(View.VISIBLE);
					mLog.e("getView isFirstUseActivity");
				}else {
					mLog.e("getView isFirstUseActivity false");
					txtCount.setVisibility(View.GONE);
				}
				
				int heightPixels = getResources().getDisplayMetrics().heightPixels;
				// The bottom padding takes half the screen height left after 540 dp: at 1920 px
				// and density 3.0, 540 dp is 1620 px, so the padding is 150 px.
				rowView.setPadding(0, (int)(13f*density), 0, (int)(heightPixels-540f*density)/2);
				break;
				
			case 6:
				imgIcon.setImageBitmap(drawerItem.getIcon());
				txtTitle.setText(drawerItem.getTitle());
				int heightPixels2 = getResources().getDisplayMetrics().heightPixels;
				mLog.v("case 6");
				// The settings row takes a third of the same space as top padding: at 1920 px and
				// density 3.0 that is 100 px, with 90 px (30 dp) on the right and 50 px at the
				// bottom.
				rowView.setPadding(0, (int)(heightPixels2-540f*density)/3, (int)(30f*density), 50);
				break;
				
			default:
				break;
			}

			return rowView;

		}

	}
}
