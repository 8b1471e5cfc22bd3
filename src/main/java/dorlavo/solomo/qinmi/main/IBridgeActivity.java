package dorlavo.solomo.qinmi.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.InviteFriendActivity;
import dorlavo.solomo.qinmi.account.InviteFriendOutsideActivity;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.account.UidNickname;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.security.DangerHelpActivity;
import dorlavo.solomo.qinmi.security.ReportSafetyDialog;
import dorlavo.solomo.qinmi.service.CommunicationService;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.IBridgeService;
import dorlavo.solomo.qinmi.service.LatlonHolder;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmCloseDialog;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Base of every screen that talks to CommunicationService. bindService() connects it, every
 * IBridge call goes over the binder (doing nothing, or giving a default, while unbound), and
 * getBridgeCallback() is what the service reports to. The dialog and toast helpers may be called
 * from binder threads.
 */
public abstract class IBridgeActivity extends FragmentActivity implements IBridge {
	protected String TAG = getClass().getSimpleName();
	protected final Logcat mLog = new Logcat(TAG);
	protected boolean mIsPause;
	protected Handler mBridgeHandler = new Handler(Looper.getMainLooper());
	protected boolean isHomeActivity;
	protected float density;
	protected Dialog mWaitingDialog;

	private IBridgeService mBridge;
	private IBridgeCallback mCallback;
	private boolean mIsBound;
	private WatchAlarmCloseDialog mAlarmDialog;
	private SensorManager mSensorManager;
	private ShakeListener mShakeListener;

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mLog.v("onServiceConnected");
			mBridge = IBridgeService.Stub.asInterface(service);
			mCallback = getBridgeCallback();
			post(b -> b.registerCallback(mCallback));
			if (!mIsPause) {
				sendVisible(true);
			}
			onBridgeCreated();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mLog.v("onServiceDisconnected");
			mBridge = null;
		}
	};

	/**
	 * What the service reports to by default: the popups every screen shows. A screen that needs
	 * more extends this class and returns it from getBridgeCallback().
	 */
	public class IbridgeCallbackImpl extends SimpleBridgeCallback {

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
		public void onRecvChatMessagesLoad(int status, boolean append, long id,
				List<ChatMessage> messages) throws RemoteException {
			if (!mIsPause && status == 200 && messages != null && messages.size() != 0) {
				showChatNotification(id, messages, true);
			}
		}

		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 1 and 9 are invitations to a group
					if (msg.type() == 1 || msg.type() == 9) {
						handleInvited(msg);
					}
				}
			});
		}

		@Override
		public void popupWatchAlarmCloseDialog(final Imsg msg, final boolean isfirst) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mIsPause) {
						return;
					}
					// A later alarm replaces the text of the dialog still on screen; a first one
					// opens a new dialog.
					if (!isfirst && mAlarmDialog != null && mAlarmDialog.isShowing()) {
						mAlarmDialog.setWatchImsg(msg);
					} else {
						if (mAlarmDialog != null) {
							mAlarmDialog.dismiss();
						}
						mAlarmDialog = new WatchAlarmCloseDialog(IBridgeActivity.this, R.style.CustomDialog, msg);
						mAlarmDialog.show();
					}
				}
			});
		}

		/**
		 * A watch setting was answered: the waiting dialog the screen showed for it closes.
		 */
		@Override
		public void onWatchParamSet(int type, int code) throws RemoteException {
			hideWaitingDialog();
		}

		@Override
		public void closeActivityProcess() throws RemoteException {
			exitProcess();
		}

		@Override
		public void onServiceCrashed() throws RemoteException {
			exitProcess();
		}
	}

	/**
	 * Ends the screens' process, as the service asks when it stops or fails.
	 */
	private void exitProcess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideWaitingDialog();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		density = getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsPause = false;
		sendVisible(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsPause = true;
		sendVisible(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCallback != null) {
			post(b -> b.unregisterCallback(mCallback));
		}
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
		mBridge = null;
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
		}
	}

	protected int getLayoutId() {
		return 0;
	}

	protected IBridgeCallback getBridgeCallback() {
		return new IbridgeCallbackImpl();
	}

	/**
	 * Whether this screen tells the service when it comes to the foreground or goes back.
	 */
	protected boolean isSendVisibleMsgEnabled() {
		return false;
	}

	/**
	 * Runs on the main thread once the service is bound and the callback registered.
	 */
	protected void onBridgeCreated() {
	}

	protected void onBridgeIsNull() {
		hideWaitingDialog();
		syncShowToast(R.string.msg_network_error_tips);
		bindService();
	}

	protected void bindService() {
		mIsBound = bindService(new Intent(this, CommunicationService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean isBridgeNonnull() {
		return mBridge != null;
	}

	private void sendVisible(final boolean visible) {
		if (isSendVisibleMsgEnabled()) {
			post(b -> b.setRunOnForground(visible));
		}
	}

	private interface Task {
		void run(IBridgeService bridge) throws RemoteException;
	}

	private interface Call<T> {
		T run(IBridgeService bridge) throws RemoteException;
	}

	private void post(Task task) {
		IBridgeService bridge = mBridge;
		if (bridge != null) {
			try {
				task.run(bridge);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private <T> T call(Call<T> call, T def) {
		IBridgeService bridge = mBridge;
		if (bridge != null) {
			try {
				return call.run(bridge);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return def;
	}

	// ------------------------------------------------------- 等待框与提示

	public void showWaitingDialog(boolean cancelable, int msgId) {
		showWaitingDialog(cancelable, 0, msgId);
	}

	public void showWaitingDialog(boolean cancelable, int titleId, int msgId) {
		showWaitingDialog(cancelable, titleId, getString(msgId));
	}

	/**
	 * titleId 0 shows no title. HomeActivity passes a uid here, so only an app resource id is
	 * taken as a title.
	 */
	public void showWaitingDialog(final boolean cancelable, final int titleId, final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				hideWaitingDialog();
				getWaitDialog(titleId, msg);
				mWaitingDialog.setCancelable(cancelable);
				mWaitingDialog.show();
			}
		});
	}

	/**
	 * The dialog closes by itself after timeout seconds.
	 */
	public void showWaitingDialog(boolean cancelable, int titleId, int msgId, int timeout) {
		showWaitingDialog(cancelable, titleId, msgId);
		mBridgeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideWaitingDialog();
			}
		}, timeout * 1000L);
	}

	/**
	 * Builds the waiting dialog without showing it.
	 */
	public Dialog getWaitDialog(int titleId, int msgId) {
		return getWaitDialog(titleId, getString(msgId));
	}

	private Dialog getWaitDialog(int titleId, String msg) {
		ProgressDialog dialog = new ProgressDialog(this);
		if (titleId != 0 && (titleId >>> 24) == 0x7f) {
			dialog.setTitle(titleId);
		}
		dialog.setMessage(msg);
		mWaitingDialog = dialog;
		return dialog;
	}

	public boolean isWaitDialogShowing() {
		return mWaitingDialog != null && mWaitingDialog.isShowing();
	}

	public void hideWaitingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isWaitDialogShowing()) {
					mWaitingDialog.dismiss();
				}
			}
		});
	}

	public void asyncShowToast(final int resId) {
		asyncShowToast(getString(resId));
	}

	public void asyncShowToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				syncShowToast(text);
			}
		});
	}

	public void syncShowToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void syncShowToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void runOnUiThreadAtDelayed(Runnable r, long delayMillis) {
		mBridgeHandler.postDelayed(r, delayMillis);
	}

	public void onNetworkConnectedTimedout(int error) {
		mLog.e("onNetworkConnectedTimedout error = " + error);
		hideWaitingDialog();
		asyncShowToast(R.string.msg_network_error_tips);
	}

	/**
	 * Called by share.SocialShare when a share ends.
	 */
	public void onShareCompleteListener(int code) {
		mLog.d("onShareCompleteListener code = " + code);
	}

	// ------------------------------------------------------- 输入法与窗口

	public void showInputMethod(final EditText view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideInputMethod(final EditText view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}

	public boolean isInputMethodShow(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.isActive(view);
	}

	public void setInputAdjustPan() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	public void setInputAdjustResize() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	protected void fullScreen(boolean enable) {
		if (enable) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	// ------------------------------------------------------- 弹框与跳转

	public void showCommonMsgDialog(String msg) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_common).setMessage(msg)
				.setPositiveButton(R.string.ok_single, null).show();
	}

	/**
	 * Puts the received chats of uid in the notification bar; tapping it opens the chat on the
	 * home screen. The uid and count are kept too, for a home screen already open.
	 */
	public void showChatNotification(final long uid, final List<ChatMessage> list, boolean sound) {
		ChatMessage last = list.get(list.size() - 1);
		User user = getUserBy(uid);
		String title = user != null ? user.getNickname() : getString(R.string.app_name);
		String text = last.getMessageType() == ChatMessage.MessageType.MessageText ? last.getMessage()
				: getString(R.string.is_receive);
		SharedHelper.saveWatchVoiceUid(this, uid);
		SharedHelper.saveWatchVoiceCount(this, list.size());
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("solomo.qinmi.action.activity.chat.message", uid);
		intent.putExtra("solomo.qinmi.action.activity.chat.message.count", list.size());
		PendingIntent pi = PendingIntent.getActivity(this, (int) uid, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
				.setNumber(list.size()).setAutoCancel(true).setContentIntent(pi);
		if (sound) {
			builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
		}
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify((int) uid, builder.build());
	}

	/**
	 * Asks whether to join the inviter's group; either answer goes back to the server.
	 */
	public void handleInvited(final Imsg msg) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				msg.setApprove(which == DialogInterface.BUTTON_POSITIVE);
				performHandleMsg(msg);
			}
		};
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_invite).setMessage(msg.msg())
				.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener)
				.setCancelable(false).show();
	}

	public void showJump2InviteFriends(int msgId) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_common).setMessage(msgId)
				.setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openInviteActivity(0);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Opens the phone invite screen in China and the mail one elsewhere.
	 */
	public void openInviteActivity(int from) {
		mLog.d("openInviteActivity from = " + from);
		startActivity(new Intent(this, Helper.CheckIsInChina() ? InviteFriendActivity.class
				: InviteFriendOutsideActivity.class));
	}

	public void openHomeActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void finishNoAnim() {
		finish();
		overridePendingTransition(0, 0);
	}

	public void needOpenWifi() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_common).setMessage(R.string.network_error)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	public void needOpenGPS() {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Chat codes -8242 and -8243: the other side's phone cannot take this message.
	 */
	public void processIosNotSupport(long uid) {
		mLog.d("processIosNotSupport uid = " + uid);
		hideWaitingDialog();
		asyncShowToast(R.string.chat_voice_send_failed);
	}

	public Site getMysite(User user) {
		Site site = new Site(user.getUid(), user.getLat(), user.getLng());
		site.set(user.getNickname(), user.getSitename(), Helper.getDate(user.getTime()));
		return site;
	}

	public void showReportSafetyDialog(Activity activity, String url, String sitename) {
		new ReportSafetyDialog(activity, null, R.style.CustomDialog, url, sitename).show();
	}

	/**
	 * A shake opens the help screen, or the invite prompt while the host has nobody to alert.
	 */
	public void openShakeAlarm() {
		if (mShakeListener == null) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mShakeListener = new ShakeListener();
			mSensorManager.registerListener(mShakeListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void closeShakeAlarm() {
		if (mShakeListener != null) {
			mSensorManager.unregisterListener(mShakeListener);
			mShakeListener = null;
		}
	}

	private final class ShakeListener implements SensorEventListener {
		/** 约两倍重力加速度才算摇动 */
		private static final float SHAKE_THRESHOLD = 2 * SensorManager.GRAVITY_EARTH;
		private long mLastShake;

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			long now = System.currentTimeMillis();
			// One shake every 3 s at most, so a long shake opens the screen once.
			if (!mIsPause && x * x + y * y + z * z > SHAKE_THRESHOLD * SHAKE_THRESHOLD
					&& now - mLastShake > 3000) {
				mLastShake = now;
				User host = getHostUser();
				if (host == null || getMembersCount() < 1) {
					showJump2InviteFriends(R.string.msg_no_group_at_help);
				} else {
					Intent intent = new Intent(IBridgeActivity.this, DangerHelpActivity.class);
					intent.putExtra("site", getMysite(host));
					startActivity(intent);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	// ------------------------------------------------------- 头像

	/**
	 * The file a picked photo is cropped into for uid.
	 */
	public File check(long uid) {
		return new UploadThumbHelper(this, uid).check();
	}

	public void modifyThumb(final long uid) {
		CharSequence[] items = { getString(R.string.text_from_photo), getString(R.string.text_from_albums) };
		new AlertDialog.Builder(this).setTitle(R.string.select_icon)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							fromCamera();
						} else {
							fromAlbums(uid);
						}
					}
				}).show();
	}

	/**
	 * The photo is written to tempphoto.jpg and comes back as request 23.
	 */
	public void fromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Helper.getQinmiDir(), "tempphoto.jpg")));
		try {
			startActivityForResult(intent, CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Comes back as request 21, or 22 from KitKat on, where the picker returns a document uri.
	 * An old crop of uid is dropped first.
	 */
	public void fromAlbums(long uid) {
		check(uid).delete();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		int code = CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			code = CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19;
		}
		try {
			startActivityForResult(intent, code);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests 21, 22 and 23 crop the photo into check(uid), which comes back as 24; 24 uploads it
	 * as uid's thumbnail.
	 */
	public void processThumbFromAlbums(long uid, int requestCode, Intent data) {
		switch (requestCode) {
		case CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS:
			cropPicture(this, data.getData(), check(uid));
			break;
		case CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19:
			String path = getPath(this, data.getData());
			cropPicture(this, path != null ? Uri.fromFile(new File(path)) : data.getData(), check(uid));
			break;
		case CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA:
			File photo = new File(Helper.getQinmiDir(), "tempphoto.jpg");
			if (photo.exists()) {
				cropPicture(this, Uri.fromFile(photo), check(uid));
			}
			break;
		case CommonConstants.REQUEST_CODE_THUMB_FROM_CROP:
			if (check(uid).exists()) {
				showWaitingDialog(true, R.string.msg_loading);
				new HttpNetwork().execute(new ThumbUploadImpl(uid));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A 480x480 square crop written to outFile, coming back as request 24.
	 */
	protected void cropPicture(Activity activity, Uri data, File outFile) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
		activity.startActivityForResult(intent, CommonConstants.REQUEST_CODE_THUMB_FROM_CROP);
	}

	/**
	 * The file path of a picked image, for document uris (KitKat pickers) as well as content and
	 * file uris; null when the provider has none.
	 */
	protected String getPath(Context context, Uri uri) {
		Uri contentUri = uri;
		String selection = null;
		String[] args = null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String id = DocumentsContract.getDocumentId(uri);
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				selection = MediaStore.Images.Media._ID + "=?";
				args = new String[] { id.split(":")[1] };
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				try {
					contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(id));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(contentUri,
				new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Uploads check(uid) as uid's thumbnail. The reply's stamp becomes the new avatar time.
	 */
	private final class ThumbUploadImpl extends SimpleHttpPostCallback {
		private final long uid;
		private final UploadThumbHelper helper;

		ThumbUploadImpl(long uid) {
			super(getApplicationContext(), Api.uploadThumb());
			this.uid = uid;
			this.helper = new UploadThumbHelper(getApplicationContext(), uid);
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> forms) {
			addToken(forms);
			forms.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		}

		@Override
		public ContentBody getBody() {
			try {
				return new InputStreamBody(new FileInputStream(helper.check()), "image/jpeg", helper.thumbname());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return super.getBody();
			}
		}

		@Override
		public String getBodyName() {
			return "icon_file";
		}

		@Override
		public void handle(HttpResponse response) {
			JSONObject json = Helper.convertJSONObject(response);
			if (json == null || json.optInt("status", 0) != 200) {
				onError(0);
				return;
			}
			JSONObject data = json.optJSONObject("info").optJSONObject("data");
			long stamp = data.optLong("stamp", System.currentTimeMillis() / 1000);
			Bitmap bitmap = BitmapFactory.decodeFile(helper.check().getPath());
			Helper.deleteUserThumb(uid);
			Helper.saveThumbsrc(bitmap, uid, stamp);
			updateUserThumb(uid, stamp);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateThumb();
					hideWaitingDialog();
				}
			});
		}

		@Override
		public void onError(int code) {
			hideWaitingDialog();
			asyncShowToast(R.string.msg_thumb_fail);
		}
	}

	// ------------------------------------------------------- 硬件 (不属于IBridge)

	public void setHwInfoBefore(String hwphone, String nickname, boolean visible) {
		post(b -> b.setHwInfoBefore(hwphone, nickname, visible));
	}

	public void beginBindTimedout(String hwphone) {
		post(b -> b.beginBindTimedout(hwphone));
	}

	public void performAlterHwNickname(long uid, String nickname) {
		post(b -> b.performAlterHwNickname(uid, nickname));
	}

	public void performAlterHwVisible(long uid, boolean visible) {
		post(b -> b.performAlterHwVisible(uid, visible));
	}

	public void unbindHardware(long uid) {
		post(b -> b.unbindHardware(uid));
	}

	// ------------------------------------------------------- IBridge

	@Override
	public void changeService(boolean isDebug) {
		post(b -> b.changeService(isDebug));
	}

	@Override
	public void changeMap(boolean isSate) {
		post(b -> b.changeMap(isSate));
	}

	@Override
	public void requestMemberUpdateLocation(long uid) {
		post(b -> b.requestMemberUpdateLocation(uid));
	}

	@Override
	public void requestMemberUpdateLocationForClick(long uid) {
		post(b -> b.requestMemberUpdateLocationForClick(uid));
	}

	@Override
	public void updateUserInfo(int type, String value) {
		post(b -> b.updateUserInfo(type, value));
	}

	@Override
	public void pullGroupMembers() {
		post(b -> b.pullGroupMembers());
	}

	@Override
	public void updateSiteName(User entity) {
		post(b -> b.updateSiteName(entity));
	}

	@Override
	public User getUserBy(long uid) {
		return call(b -> b.getUserBy(uid), null);
	}

	@Override
	public String getSitename() {
		return call(b -> b.getSitename(), null);
	}

	@Override
	public void updateGroupMember() {
		post(b -> b.updateGroupMember());
	}

	@Override
	public String getNickname() {
		return call(b -> b.getNickname(), null);
	}

	/**
	 * Tells the open screens that the host's thumbnail changed.
	 */
	@Override
	public void updateThumb() {
		post(b -> b.updateThumb());
	}

	@Override
	public List<User> getMembers() {
		return call(b -> b.getMembers(), null);
	}

	@Override
	public List<UidNickname> getMembersNoWatch() {
		return call(b -> b.getMembersNoWatch(), null);
	}

	@Override
	public long getHostUid() {
		return call(b -> b.getHostUid(), -1L);
	}

	@Override
	public List<User> getBelongsHw() {
		return call(b -> b.getBelongsHw(), null);
	}

	@Override
	public void setBbsMsgCount(int count) {
		post(b -> b.setBbsMsgCount(count));
	}

	@Override
	public void setBbsPushAlarm() {
		post(b -> b.setBbsPushAlarm());
	}

	@Override
	public int getBbsMsgCount() {
		return call(b -> b.getBbsMsgCount(), 0);
	}

	@Override
	public String getTelphone() {
		return call(b -> b.getTelphone(), null);
	}

	@Override
	public boolean isStealth() {
		return call(b -> b.isStealth(), false);
	}

	@Override
	public boolean isHomeActivityOpened() {
		return call(b -> b.isHomeActivityOpened(), false);
	}

	@Override
	public int getMembersCount() {
		return call(b -> b.getMembersCount(), 0);
	}

	@Override
	public void updateUserName(long uid, String nickname) {
		post(b -> b.updateUserName(uid, nickname));
	}

	@Override
	public void updateUserThumb(long uid, long version) {
		post(b -> b.updateUserThumb(uid, version));
	}

	@Override
	public void clearMsgCount() {
		post(b -> b.clearMsgCount());
	}

	@Override
	public int getMsgCount() {
		return call(b -> b.getMsgCount(), 0);
	}

	@Override
	public void checkIsRegistered(int type, String username) {
		post(b -> b.checkIsRegistered(type, username));
	}

	@Override
	public User getHostUser() {
		return call(b -> b.getHostUser(), null);
	}

	/**
	 * The last location the service stored, read here from the database.
	 */
	@Override
	public LatlonHolder getCurrLatlon() {
		return DatabaseBridge.readLocation(this);
	}

	@Override
	public void switchStealthMode(boolean b) {
		post(bridge -> bridge.switchStealthMode(b));
	}

	@Override
	public void helpAlarm() {
		post(b -> b.helpAlarm());
	}

	@Override
	public int performDelete(long id) {
		return call(b -> b.performDelete(id), -1);
	}

	@Override
	public void openGPS() {
		post(b -> b.openGPS());
	}

	@Override
	public void closeGPS() {
		post(b -> b.closeGPS());
	}

	@Override
	public void checkGpsState() {
		post(b -> b.checkGpsState());
	}

	@Override
	public void quitGroup() {
		post(b -> b.quitGroup());
	}

	@Override
	public void exitServiceByLoginedAtOtherDevice() {
		post(b -> b.exitServiceByLoginedAtOtherDevice());
	}

	@Override
	public String getHostCity() {
		return call(b -> b.getHostCity(), null);
	}

	@Override
	public void readContacts() {
		post(b -> b.readContacts());
	}

	@Override
	public int GetAccountType() {
		return call(b -> b.GetAccountType(), 0);
	}

	@Override
	public boolean isAccountLogined() {
		return call(b -> b.isAccountLogined(), false);
	}

	@Override
	public boolean isAccountAvailable() {
		return call(b -> b.isAccountAvailable(), false);
	}

	@Override
	public void performModifyAccount(int type, String account) {
		post(b -> b.performModifyAccount(type, account));
	}

	@Override
	public void performRegister(int type, String account, String password, String nickname) {
		post(b -> b.performRegister(type, account, password, nickname));
	}

	@Override
	public void performLogin(int type, String accountOrEmail, String password) {
		post(b -> b.performLogin(type, accountOrEmail, password));
	}

	@Override
	public void performLogout() {
		post(b -> b.performLogout());
	}

	@Override
	public int performHandleMsg(Imsg imsg) {
		return call(b -> b.performHandleMsg(imsg), -1);
	}

	@Override
	public int getGroupCode() {
		return call(b -> b.getGroupCode(), 0);
	}

	@Override
	public void performSendChatMessage(ChatMessage chatMsg) {
		post(b -> b.performSendChatMessage(chatMsg));
	}

	@Override
	public void performSendChatAck(long target, String[] transIds) {
		post(b -> b.performSendChatAck(target, transIds));
	}

	@Override
	public void performRecvChatMessage(long uid, long max, int count, int groupCode) {
		post(b -> b.performRecvChatMessage(uid, max, count, groupCode));
	}

	/**
	 * Called as (uid, startdate, enddate).
	 */
	@Override
	public void performGetWatchHealthRecord(long uid, String startdate, String enddate) {
		post(b -> b.performGetWatchHealthRecord(uid, startdate, enddate));
	}

	/**
	 * The second argument is the parameter type 1 to 6.
	 */
	@Override
	public void performGetWatchParam(long uid, int type) {
		post(b -> b.performGetWatchParam(uid, type));
	}

	@Override
	public void performWatchUnBind(long uid) {
		post(b -> b.performWatchUnBind(uid));
	}

	@Override
	public void performWatchBind(String imei) {
		post(b -> b.performWatchBind(imei));
	}

	@Override
	public void performWatchDebug(long uid, int type) {
		post(b -> b.performWatchDebug(uid, type));
	}

	/**
	 * Called as (uid, type, value).
	 */
	@Override
	public void performSetWatchBase(long uid, int type, String value) {
		post(b -> b.performSetWatchBase(uid, type, value));
	}

	@Override
	public void performSetWatchShareList(long uid, String[] uids) {
		post(b -> b.performSetWatchShareList(uid, uids));
	}

	/**
	 * Called as (uid, low, high).
	 */
	@Override
	public void performSetWatchTempAlarm(long uid, int low, int high) {
		post(b -> b.performSetWatchTempAlarm(uid, low, high));
	}

	@Override
	public void performSetWatchWarmTips(long uid, int type, String text, String number) {
		post(b -> b.performSetWatchWarmTips(uid, type, text, number));
	}

	@Override
	public void performSetWatchMoveAlarm(long uid, WatchSleepInfo sleep, WatchSleepInfo launch, int gap) {
		post(b -> b.performSetWatchMoveAlarm(uid, sleep, launch, gap));
	}

	@Override
	public void performSetWatchTimerTips(long uid, List<WatchRemindModel> items) {
		post(b -> b.performSetWatchTimerTips(uid, items));
	}

	@Override
	public void performDelWatchTimerTip(long uid, int type) {
		post(b -> b.performDelWatchTimerTip(uid, type));
	}

	@Override
	public void performWatchRestart(long uid) {
		post(b -> b.performWatchRestart(uid));
	}

	/**
	 * Called as (uid, type, startdate, enddate).
	 */
	@Override
	public void performGetWatchParamExtra(long uid, int type, String startdate, String enddate) {
		post(b -> b.performGetWatchParamExtra(uid, type, startdate, enddate));
	}

	@Override
	public void performGetWatchDialUrl(String product_id) {
		post(b -> b.performGetWatchDialUrl(product_id));
	}

	@Override
	public void performGetUserIntegral() {
		post(b -> b.performGetUserIntegral());
	}

	@Override
	public void performUpdateLocationTimes(int minutes) {
		post(b -> b.performUpdateLocationTimes(minutes));
	}

	@Override
	public void performAddUserIntegral(int type) {
		post(b -> b.performAddUserIntegral(type));
	}

	@Override
	public boolean performInvite(int type, String content) {
		return call(b -> b.performInvite(type, content), false);
	}

	@Override
	public boolean checkAccountInGroup(int type, String content) {
		return call(b -> b.checkAccountInGroup(type, content), false);
	}

	/**
	 * The second argument is the site name the safety report carries.
	 */
	@Override
	public void reportSafety(long[] uids, String sitename) {
		post(b -> b.reportSafety(uids, sitename));
	}
}
