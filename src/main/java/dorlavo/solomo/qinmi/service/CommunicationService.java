package dorlavo.solomo.qinmi.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import dorlavo.im.Donsonim;
import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.BbsMsg;
import dorlavo.solomo.qinmi.account.ContactTask;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.Notes;
import dorlavo.solomo.qinmi.account.OnlineState;
import dorlavo.solomo.qinmi.account.Telphone;
import dorlavo.solomo.qinmi.account.UidNickname;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.bbs.ui.BbsPostDetailActivity;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.database.TrackHelper;
import dorlavo.solomo.qinmi.database.WatchRemindHelper;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.model.AccountAlterInfo;
import dorlavo.solomo.qinmi.model.AccountLoginInfo;
import dorlavo.solomo.qinmi.model.Delayedable;
import dorlavo.solomo.qinmi.model.FriendInviteInfo;
import dorlavo.solomo.qinmi.model.HwBeforeInfo;
import dorlavo.solomo.qinmi.model.HwBindTimedout;
import dorlavo.solomo.qinmi.model.MemberRemoveInfo;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.network.SimpleImageCallback;
import dorlavo.solomo.qinmi.network.SocketCallback;
import dorlavo.solomo.qinmi.network.Socketable;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.watch.WatchHealthStepModel;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmHelperActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs in the :location process. It owns the account, the socket to the server, the location
 * updates and the local store, serves the screens' IBridge calls through the binder onBind
 * returns, and passes every reply on to the callbacks the screens registered, picked by their
 * role flags.
 */
public class CommunicationService extends Service implements SocketCallback, LocationListener {

	/** Callback roles, matched against the is*Callback flags; ROLE_ALL takes every callback. */
	private static final int ROLE_ALL = 0;
	private static final int ROLE_HOME = 1;
	private static final int ROLE_ACCOUNT = 2;
	private static final int ROLE_INVITE = 4;
	private static final int ROLE_MSGS = 8;
	private static final int ROLE_HARDWARE = 16;
	private static final int ROLE_MAP = 32;

	/** 一次停留内的移动范围（米） */
	private static final float TRACK_RANGE = 200;
	/** Location updates: every minute or 50 m, every 10 s while the location is shared. */
	private static final long LOCATION_INTERVAL = 60000L;
	private static final long SHARE_INTERVAL = 10000L;
	/** Foreground time that completes the daily app-using task. */
	private static final long USING_TASK_TIME = 10 * 60000L;

	private Logcat mLog = new Logcat(getClass().getSimpleName());
	private final RemoteCallbackList<IBridgeCallback> mCallbacks = new RemoteCallbackList<IBridgeCallback>();
	private IAccount mAccount;
	private Socketable mSocket;
	private HandlerThread mWorkThread;
	private Handler mWorkHandler;
	private LocationManager mLocationManager;
	private BroadcastReceiver mReceiver;
	private ContentObserver mContactObserver;
	private boolean mIsForground;
	private boolean mIsLogouting;
	private boolean mIsTestMode = Helper.isTestMode();
	/** Requests waiting for their reply, one per Delayedable type. */
	private final SparseArray<Delayedable> mDelayed = new SparseArray<Delayedable>();
	private String mRegisterNickname;
	private boolean mIsUnbindingHw;
	/** The watch whose timer tips were asked for last; the reply does not name it. */
	private long mTimerTipsUid;
	/** Members whose location was asked for and the retries left. */
	private final LongSparseArray<TimesUid> mTimesUids = new LongSparseArray<TimesUid>();
	private TrackHolder mTrack;
	private long mShareLocationEnd;

	private final IBridgeService.Stub mBinder = new BridgeImpl();

	@Override
	public void onCreate() {
		super.onCreate();
		mLog.d("onCreate");
		mAccount = new IAccount();
		mAccount.onCreate(this);
		mAccount.loadLocalGroupMembers(this);
		mAccount.setInternal(SharedHelper.isInternal(this, true));
		LatlonHolder last = DatabaseBridge.readLocation(this);
		if (last != null) {
			mAccount.initUserLocation(last);
		}
		Stack<TrackHolder> tracks = new TrackHelper(this).getTrackHolderByUid(mAccount.getUid());
		if (!tracks.isEmpty()) {
			mTrack = tracks.peek();
		}

		mWorkThread = new HandlerThread("CommunicationService");
		mWorkThread.start();
		mWorkHandler = new Handler(mWorkThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// ContactTask's results; arg1 2 is the complete list.
				if (msg.what == CommonConstants.MSG_GET_CONTACTS && msg.obj != null) {
					@SuppressWarnings("unchecked")
					final List<Telphone> contacts = (List<Telphone>) msg.obj;
					report(ROLE_ALL, cb -> cb.onContactLoaded(contacts));
				}
			}
		};
		mSocket = Socketable.Creator.newWorkspace(this);

		// a change in the address book has ContactTask upload what changed on its next read
		mContactObserver = new ContentObserver(mWorkHandler) {
			@Override
			public void onChange(boolean selfChange) {
				SharedHelper.setContactDirty(CommunicationService.this, true);
			}
		};
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);

		mReceiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(CommonConstants.ACTION_PROXIMITY_ALERT);
		filter.addAction(CommonConstants.ACTION_CHECKUP_LOADING);
		registerReceiver(mReceiver, filter);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		requestLocationUpdates(LOCATION_INTERVAL);

		if (mAccount.isAvailableAccount()) {
			openAccount();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int startby = intent != null ? intent.getIntExtra(CommonConstants.START_BY, CommonConstants.START_BY_WECOME)
				: CommonConstants.START_BY_WECOME;
		mLog.d("onStartCommand startby = " + startby);
		// the periodic check restarts a connection that hangs before login; onCreate opened the
		// account, and an open here could race a login that is about to hand its channel over
		if (startby == CommonConstants.START_BY_CHECK) {
			mSocket.checkConnecteState();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mLog.d("onDestroy");
		mSocket.close();
		unregisterReceiver(mReceiver);
		getContentResolver().unregisterContentObserver(mContactObserver);
		mLocationManager.removeUpdates(this);
		mWorkThread.quit();
		mCallbacks.kill();
		super.onDestroy();
	}

	/**
	 * Logs in with the stored account and loads what the account keeps on the server.
	 */
	private void openAccount() {
		report(ROLE_HOME, cb -> cb.onAccountLoading());
		mSocket.open(mAccount);
		mSocket.pullGroupMembers(mAccount);
		loadFences();
	}

	private String hostUid() {
		return String.valueOf(mAccount.getUid());
	}

	private Delayedable getDelayed(int type) {
		synchronized (mDelayed) {
			return mDelayed.get(type);
		}
	}

	private void putDelayed(int type, Delayedable delayed) {
		synchronized (mDelayed) {
			mDelayed.put(type, delayed);
		}
	}

	private void removeDelayed(int type) {
		synchronized (mDelayed) {
			mDelayed.remove(type);
		}
	}

	// ------------------------------------------------------- 回调分发

	private interface Report {
		void run(IBridgeCallback cb) throws RemoteException;
	}

	/**
	 * Calls report on each registered callback that takes one of roles. The list is copied first,
	 * so a callback may call back into the service.
	 */
	private void report(int roles, Report report) {
		List<IBridgeCallback> list = new ArrayList<IBridgeCallback>();
		synchronized (mCallbacks) {
			int n = mCallbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				list.add(mCallbacks.getBroadcastItem(i));
			}
			mCallbacks.finishBroadcast();
		}
		for (IBridgeCallback cb : list) {
			try {
				if (roles == ROLE_ALL || (roles(cb) & roles) != 0) {
					report.run(cb);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private int roles(IBridgeCallback cb) throws RemoteException {
		int roles = 0;
		roles |= cb.isHomeCallback() ? ROLE_HOME : 0;
		roles |= cb.isAccountCallback() ? ROLE_ACCOUNT : 0;
		roles |= cb.isInviteCallback() ? ROLE_INVITE : 0;
		roles |= cb.isMsgsCallback() ? ROLE_MSGS : 0;
		roles |= cb.isHardwareCallback() ? ROLE_HARDWARE : 0;
		roles |= cb.isMapCallback() ? ROLE_MAP : 0;
		return roles;
	}

	/**
	 * Shown only while no screen of the app is in front; a screen in front shows its own popup.
	 */
	private void notifyInBackground(int id, String title, String text, Intent intent) {
		if (mIsForground) {
			return;
		}
		PendingIntent pi = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
				.setAutoCancel(true).setDefaults(android.app.Notification.DEFAULT_ALL).setContentIntent(pi);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	private Intent homeIntent(int notifyType) {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("notify_type", notifyType);
		return intent;
	}

	// ------------------------------------------------------- SocketCallback

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void whenNetworkUnavailable() {
		sendNetworkState(false);
		report(ROLE_HOME, cb -> cb.requestOpenWifi());
	}

	private void sendNetworkState(boolean isok) {
		sendBroadcast(new Intent(CommonConstants.ACTION_NETWORK_ERROR_NOTIFY).putExtra("isok", isok));
	}

	@Override
	public IAccount getAccount() {
		return mAccount;
	}

	@Override
	public boolean isRunOnForground() {
		return mIsForground;
	}

	@Override
	public void dispatchRunnable(Runnable runnable) {
		mWorkHandler.post(runnable);
	}

	@Override
	public void onRegistered(boolean success, long uid) {
		mLog.d("onRegistered success = " + success + " uid = " + uid);
		AccountLoginInfo info = (AccountLoginInfo) getDelayed(Delayedable.type_acc_reg);
		removeDelayed(Delayedable.type_acc_reg);
		if (success && info != null) {
			int type = info.getAccountType();
			String account = type == MsgBody.ACCOUNT_PHONE ? info.getTelphone()
					: type == MsgBody.ACCOUNT_MAIL ? info.getMail() : info.getThirdkey();
			mAccount.onUserRegistered(uid, type, account, info.getPassword(), mRegisterNickname);
			mTrack = null;
			mAccount.saveAccountNew(this);
			SharedHelper.saveAvailableAccount(this, true);
			SharedHelper.setRegisterTime(this);
			new HttpNetwork().execute(new StatisticsImpl(this, mAccount.getTelphone(), Delayedable.type_acc_reg));
		}
		report(ROLE_ACCOUNT | ROLE_HOME, cb -> cb.onRegistered(success, uid));
	}

	@Override
	public void onAccountChecked(boolean bSuccess) {
		report(ROLE_ALL, cb -> cb.onAccountChecked(bSuccess));
	}

	/**
	 * Receives (code, uid, roleid, phone, nickname, avatar time, false). A login the user typed
	 * stores its account; a login with the stored account only refreshes it.
	 */
	@Override
	public void onLogined(int errcode, long uid, int roleId, String phone, String nickname, long avatarTime,
			boolean skipTest) {
		mLog.d("onLogined code = " + errcode + " uid = " + uid);
		AccountLoginInfo info = (AccountLoginInfo) getDelayed(Delayedable.type_acc_login);
		if (errcode == 200) {
			removeDelayed(Delayedable.type_acc_login);
			mIsLogouting = false;
			if (info != null) {
				int type = info.getAccountType();
				String account = type == MsgBody.ACCOUNT_PHONE ? info.getTelphone()
						: type == MsgBody.ACCOUNT_MAIL ? info.getMail() : info.getThirdkey();
				if (mAccount.getUid() != uid) {
					mAccount.clear();
					mTrack = null;
				}
				mAccount.onUserLogined(uid, type, account, nickname, avatarTime, info.getPassword());
				new HttpNetwork().execute(new StatisticsImpl(this, phone, Delayedable.type_acc_login));
			} else {
				mAccount.setNickname(nickname);
				mAccount.getHost().setAvatarTime(avatarTime);
			}
			if (phone.length() > 0) {
				mAccount.setPhone(phone);
			}
			mAccount.saveAccountNew(this);
			SharedHelper.saveAvailableAccount(this, mAccount.isAvailableAccount());
			if (info != null) {
				mSocket.pullGroupMembers(mAccount);
				loadFences();
			}
		}
		report(ROLE_ACCOUNT | ROLE_HOME, cb -> cb.onLogined(errcode));
	}

	@Override
	public void commonrsp(Cmd cmd, int code) {
		mLog.d("commonrsp cmd = " + cmd + " code = " + code);
		switch (cmd) {
		case CMD_SetUserInfo:
			AccountAlterInfo alter = (AccountAlterInfo) getDelayed(Delayedable.type_acc_alter);
			removeDelayed(Delayedable.type_acc_alter);
			if (code == 200 && alter != null) {
				applyAlter(alter);
			}
			break;
		case CMD_DelFriend:
			MemberRemoveInfo remove = (MemberRemoveInfo) getDelayed(Delayedable.type_delete_member);
			removeDelayed(Delayedable.type_delete_member);
			if (code == 200 && remove != null) {
				removeMember(remove.getUid());
			}
			if (mIsUnbindingHw) {
				// 25 is the hardware unbind reply HardwareDetailActivity waits for.
				mIsUnbindingHw = false;
				report(ROLE_ALL, cb -> cb.rsp(25, code));
				return;
			}
			break;
		case CMD_HandleAddingFriend:
			FriendInviteInfo invite = (FriendInviteInfo) getDelayed(Delayedable.type_friend_invite);
			removeDelayed(Delayedable.type_friend_invite);
			if (code == 200 && invite != null) {
				DatabaseBridge.deleteInviteMsg(this, mAccount.getUid(), invite.getMsg().uid());
				if (invite.getMsg().approve()) {
					mSocket.pullGroupMembers(mAccount);
				}
			}
			break;
		case CMD_QuitGroup:
			if (code == 200) {
				List<User> left = mAccount.onQuiteGroup();
				DatabaseBridge.clearGroupMember(this, mAccount.getUid());
				final List<User> list = left != null ? new ArrayList<User>(left) : new ArrayList<User>();
				DatabaseBridge.saveGroupMembers(this, mAccount.getUid(), list);
				report(ROLE_HOME, cb -> cb.onGroupChanged(mAccount.getHost(), list));
			}
			break;
		case CMD_Logout:
			// A logout the user did not ask for: the account was taken by another device.
			if (!mIsLogouting) {
				report(ROLE_HOME, cb -> cb.whenLoginedAtOtherDevice());
			}
			break;
		default:
			break;
		}
		report(ROLE_ALL, cb -> cb.rsp(cmd.getNumber(), code));
	}

	private void applyAlter(AccountAlterInfo alter) {
		int type = alter.getModifyType();
		if (type == MsgBody.STEALTH) {
			mAccount.setStealth(alter.isInvisiable());
		} else if (type == MsgBody.NICKNAME) {
			mAccount.setNickname(alter.getNickname());
		} else if (type == MsgBody.PASSWORD) {
			mAccount.setUserPass(alter.getPass());
		}
		// phone and mail are stored by the screens through updateUserInfo
		mAccount.saveAccountNew(this);
	}

	private void removeMember(final long uid) {
		mAccount.remove(uid);
		DatabaseBridge.deleteGroupMember(this, mAccount.getUid(), uid);
		report(ROLE_HOME, cb -> cb.onMemberDeleted(uid));
	}

	@Override
	public void onChatMessagetAck(int code, long srcUid, long dstUid, String msgNum) {
		report(ROLE_ALL, cb -> cb.onChatMessagetAck(code, srcUid, dstUid, msgNum));
	}

	/**
	 * The socket broke; it is opened again at once the first time, then after a growing pause.
	 */
	@Override
	public void onWorkspaceReconnectByException(int reconnectCount) {
		mLog.d("onWorkspaceReconnectByException " + reconnectCount);
		sendNetworkState(false);
		mWorkHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAccount.isAvailableAccount()) {
					mSocket.open(mAccount);
				}
			}
		}, Math.min(reconnectCount, 6) * 5000L);
	}

	/**
	 * Receives (code, isonline, allcount, is_remind, msgtype, msgarray). The messages are stored,
	 * acknowledged and reported as coming from the first sender.
	 */
	@Override
	public void onRecvChatMessagesLoad(int code, boolean isOnline, int allCount, int isNew, int msgType, JSONArray array) {
		final List<ChatMessage> list = new ArrayList<ChatMessage>();
		long hostuid = mAccount.getUid();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.optJSONObject(i);
				ChatMessage.MessageType type = ChatMessage.MessageType.ValueOf(jo.optInt("msgtype"));
				ChatMessage message = new ChatMessage(hostuid, jo.optLong("uid"));
				message.setChatMessage(type, ChatMessage.MessageDirect.MessageReceive,
						type == ChatMessage.MessageType.MessageText ? ChatMessage.MessageStatus.MessageSuccess
								: ChatMessage.MessageStatus.MessageCreate,
						jo.optString("msg"), jo.optInt("msglen"), jo.optLong("timestamp"), jo.optString("msgnum"),
						jo.optDouble("lat", 0), jo.optDouble("lng", 0));
				// voice is kept under the watch that sent it, with where the watch was
				message.setWatchUid(jo.optLong("uid"));
				list.add(message);
			}
		}
		final long uid = list.isEmpty() ? 0 : list.get(0).getOtherUid();
		if (!list.isEmpty()) {
			DatabaseBridge.saveChatMessageList(this, hostuid, list);
			String[] nums = new String[list.size()];
			for (int i = 0; i < nums.length; i++) {
				nums[i] = list.get(i).getMessageNum();
			}
			mSocket.post(new MsgBody(Cmd.CMD_SendChatMessageAck, hostUid(), nums, msgType));
			SharedHelper.saveWatchVoiceUid(this, uid);
			SharedHelper.saveWatchVoiceCount(this, list.size());
			User sender = mAccount.find(uid);
			Intent intent = homeIntent(0);
			intent.putExtra(CommonConstants.ACTION_ACTIVITY_CHAT_MESSAGE, uid);
			intent.putExtra(CommonConstants.ACTION_ACTIVITY_CHAT_MESSAGE_COUNT, list.size());
			notifyInBackground((int) uid, sender != null ? sender.getNickname() : getString(R.string.app_name),
					list.get(list.size() - 1).getMessage(), intent);
		}
		report(ROLE_ALL, cb -> cb.onRecvChatMessagesLoad(code, isOnline, uid, list));
	}

	/**
	 * Receives (nickname, isMale, phone, email).
	 */
	@Override
	public void onUserInfoLoaded(String nickname, boolean isMale, String phone, String email) {
		mAccount.setNickname(nickname);
		mAccount.setPhone(phone);
		mAccount.setMail(email);
		mAccount.saveAccountNew(this);
	}

	@Override
	public void onInvitedResult(int rescode, String[] users, String tid) {
		report(ROLE_INVITE, cb -> cb.onInviteRsp(mAccount.getGroupCode(), rescode, users, tid));
	}

	@Override
	public void onPutGroupMembers(int rescode, JSONArray membersdes) {
		final List<User> list = new ArrayList<User>(mAccount.onAddGroupMembers(rescode, membersdes));
		long hostuid = mAccount.getUid();
		DatabaseBridge.clearGroupMember(this, hostuid);
		DatabaseBridge.saveGroupMembers(this, hostuid, list);
		mAccount.saveAccountNew(this);
		applyHwBefore();
		report(ROLE_HOME, cb -> cb.onGroupMembersLoaded(mAccount.getHost(), list));
	}

	@Override
	public void onPerformLogout() {
		mAccount.onLogout(this);
		SharedHelper.saveAvailableAccount(this, false);
		DatabaseBridge.clearGroupMember(this, mAccount.getUid());
	}

	@Override
	public void onStartRequestGroupMembers() {
		report(ROLE_HOME, cb -> cb.onGroupMembersLoading());
	}

	@Override
	public void onPushDebugMessage(int code) {
		report(ROLE_ALL, cb -> cb.onWatchDebugPush(code));
	}

	/**
	 * Receives (code, name, elect, rate, dial, version).
	 */
	@Override
	public void onWatchBaseLoad(int result, String nick, int elect, int rate, String dial, String version) {
		report(ROLE_ALL, cb -> cb.onWatchBaseLoad(result, nick, elect, rate, dial, version));
	}

	@Override
	public void onWatchHealthLoad(int result, List<WatchHealthStepModel> records) {
		report(ROLE_ALL, cb -> cb.onWatchHealthRecord(result, records));
	}

	@Override
	public void onWatchCardLoad(int result, String cardNum, String cardTime, String cardFlag) {
		report(ROLE_ALL, cb -> cb.onWatchCardLoad(result, cardNum, cardTime, cardFlag));
	}

	@Override
	public void onWatchNetFlowLoad(int result, int dayUsed, int monthUsed, int remain, int total) {
		report(ROLE_ALL, cb -> cb.onWatchNetFlowLoad(result, dayUsed, monthUsed, remain, total));
	}

	@Override
	public void onWatchMoveAlarmLoad(int result, int moveGap, WatchSleepInfo sleepTime,
			WatchSleepInfo launchTime) {
		report(ROLE_ALL, cb -> cb.onWatchMoveAlarmLoad(result, moveGap, sleepTime, launchTime));
	}

	/**
	 * The reminders are kept under the watch they were asked for.
	 */
	@Override
	public void onWatchTimerTipsLoad(int resultCode, List<WatchRemindModel> record) {
		if (resultCode == 200) {
			for (WatchRemindModel model : record) {
				model.setWid(mTimerTipsUid);
			}
			new WatchRemindHelper(this, mAccount.getUid()).saveRemindFromService(mTimerTipsUid, record);
		}
		report(ROLE_ALL, cb -> cb.onWatchTimerTipsLoad(resultCode, record));
	}

	@Override
	public void onWatchTempAlarmLoad(int errorcode, int lower, int upper) {
		report(ROLE_ALL, cb -> cb.onWatchTempAlarmLoad(errorcode, lower, upper));
	}

	@Override
	public void onWatchParamSet(Cmd cmd, int resultCode) {
		report(ROLE_ALL, cb -> cb.onWatchParamSet(cmd.getNumber(), resultCode));
	}

	@Override
	public void onWatchBind(int result, long dUid, int status, long userUid, String account, int accType) {
		if (result == 200) {
			mSocket.pullGroupMembers(mAccount);
		}
		report(ROLE_ALL, cb -> cb.onWatchBind(result, dUid, status, userUid, account, accType));
	}

	@Override
	public void onWatchUnBind(int result, long uid) {
		if (result == 200) {
			DatabaseBridge.saveWatchUbindRecord(this, uid, System.currentTimeMillis());
			DatabaseBridge.deleteChatMessageForWatch(this, mAccount.getUid(), uid);
			removeMember(uid);
		}
		report(ROLE_ALL, cb -> cb.onWatchUnBind(result, uid));
	}

	@Override
	public void onWatchShareListLoad(int result, List<String> sharedlist) {
		report(ROLE_ALL, cb -> cb.onWatchShareListLoad(result, sharedlist));
	}

	@Override
	public void onWatchHealthRecordUpdate(int result, int phonehealthmode) {
		report(ROLE_ALL, cb -> cb.onWatchHealthRecordUpdate(result, phonehealthmode));
	}

	@Override
	public void onDelWatchTimerTip(int resultCode) {
		report(ROLE_ALL, cb -> cb.onDelWatchTimerTip(resultCode));
	}

	@Override
	public void onGetUserIntegrals(int result, UserIntegralInfo integrals) {
		if (result == 200) {
			mAccount.setUserIntegralInfo(integrals);
		}
		report(ROLE_ALL, cb -> cb.onGetUserIntegrals(integrals));
	}

	/**
	 * Receives (code, task type). 15086 means the task was already counted today.
	 */
	@Override
	public void onAddUserIntegral(int result, int taskType) {
		UserIntegralInfo info = mAccount.getUserIntegralInfo();
		if (result == 200 && info != null && taskType >= 0 && taskType < UserIntegralInfo.USER_TASK_TYPE.values().length) {
			info.addTaskValue(UserIntegralInfo.USER_TASK_TYPE.values()[taskType]);
		}
		report(ROLE_ALL, cb -> cb.rsp(Cmd.CMD_AddUserIntegral.getNumber(), result));
	}

	// ------------------------------------------------------- 通知

	/**
	 * A notice from the server: stored, acted on by its type and shown to the screens.
	 */
	@Override
	public void pushmsg(final Imsg msg) {
		final long hostuid = mAccount.getUid();
		mLog.d("pushmsg type = " + msg.type());
		switch (msg.type()) {
		case 1:
		case 9: // 入群邀请
			DatabaseBridge.saveInviteMsg(this, msg, hostuid);
			DatabaseBridge.saveMsg(this, msg, hostuid);
			report(ROLE_ALL, cb -> cb.onMsgNeedHandle(msg));
			notifyInBackground(msg.type(), getString(R.string.dialog_title_invite), msg.msg(),
					homeIntent(Helper.NOTIFY_QINXIAOMI));
			break;
		case 2:
		case 3: // 邀请结果与成员变化
			DatabaseBridge.saveMsg(this, msg, hostuid);
			mSocket.pullGroupMembers(mAccount);
			break;
		case 11: // 求救：跟踪对方位置
			synchronized (mTimesUids) {
				mTimesUids.put(msg.uid(), new TimesUid(msg));
			}
			requestLocation(msg.uid(), Cmd.CMD_ReqNowLocation);
			DatabaseBridge.saveMsg(this, msg, hostuid);
			notifyInBackground(msg.type(), getString(R.string.qinmi_danger), msg.usernickname(),
					homeIntent(Helper.NOTIFY_QINXIAOMI));
			break;
		case 12: // 在线状态
			if (msg.notes() != null) {
				final List<OnlineState> states = new ArrayList<OnlineState>();
				for (Notes note : msg.notes()) {
					User user = mAccount.findOther(note.uid());
					if (user != null) {
						user.setOnline(note.online() ? 1 : 0);
						DatabaseBridge.saveGroupMember(this, hostuid, user);
					}
					states.add(new OnlineState(note.uid(), note.online()));
				}
				report(ROLE_HOME, cb -> cb.onMultiMembersStateChanged(states));
			}
			return;
		case 13: // 成员位置
			if (msg.notes() != null) {
				final List<User> users = updateLocations(msg.notes());
				report(ROLE_HOME, cb -> cb.onMultiMembersLocationChanged(users));
			}
			return;
		case 22:
		case 26: // 手表位置与状态
			if (msg.wnote() != null) {
				List<User> users = updateLocations(new Notes[] { msg.wnote() });
				if (!users.isEmpty()) {
					final User user = users.get(0);
					report(ROLE_HOME | ROLE_HARDWARE, cb -> cb.onSingleMemberChanged(user));
				}
			}
			return;
		case 14: // 头像
			User avatar = mAccount.find(msg.uid());
			if (avatar != null) {
				avatar.setAvatarTime(msg.msgtime());
				if (avatar == mAccount.getHost()) {
					mAccount.saveAccountNew(this);
				} else {
					DatabaseBridge.saveGroupMember(this, hostuid, avatar);
				}
				Helper.deleteUserThumb(msg.uid());
			}
			report(ROLE_HOME, cb -> cb.updateThumb(msg.uid()));
			return;
		case 15: // 昵称
			updateMemberName(msg.uid(), msg.usernickname());
			return;
		case 16: // 手机号
			User phone = mAccount.findOther(msg.uid());
			if (phone != null) {
				phone.setTelphone(msg.phone());
				DatabaseBridge.saveGroupMember(this, hostuid, phone);
			}
			return;
		case 20: // 手表短信
			DatabaseBridge.saveSmsMsg(this, msg, hostuid);
			break;
		case 21:
		case 25: // 手表报警
			DatabaseBridge.saveMsg(this, msg, hostuid);
			if (isWatchAlarmWanted(msg)) {
				report(ROLE_ALL, cb -> cb.popupWatchAlarmCloseDialog(msg, true));
				Intent intent = new Intent(this, WatchAlarmHelperActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("msg", msg);
				notifyInBackground(msg.type(), getString(R.string.app_name), msg.msg(), intent);
			}
			break;
		case 23: // 社区消息
			SharedHelper.setBbsPushMsgCount(this, hostuid, SharedHelper.getBbsPushMsgCount(this, hostuid) + 1);
			if (SharedHelper.getNeedBbsPush(this) && msg.getExtraData() instanceof BbsMsg) {
				BbsMsg bbs = (BbsMsg) msg.getExtraData();
				Intent intent = new Intent(this, BbsPostDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("post_request_by", 1);
				intent.putExtra("bbs_notif_content", bbs);
				notifyInBackground(msg.type(), bbs.getTitle(), msg.msg(), intent);
			}
			return;
		case 24: // 意见反馈回复
			DatabaseBridge.saveMsg(this, msg, hostuid);
			notifyInBackground(msg.type(), getString(R.string.app_name), msg.msg(),
					homeIntent(Helper.NOTIFY_FEEDBACK));
			break;
		case 27: // 手表步数
			report(ROLE_ALL, cb -> cb.onWatchHealthRecordUpdate(msg.getWatch_step_hour(), msg.getWatch_step_count()));
			return;
		case 28: // 手表解绑
			removeMember(msg.uid());
			break;
		default:
			DatabaseBridge.saveMsg(this, msg, hostuid);
			notifyInBackground(msg.type(), getString(R.string.app_name), msg.msg(),
					homeIntent(Helper.NOTIFY_QINXIAOMI));
			break;
		}
		report(ROLE_MSGS, cb -> cb.onMsgReceivedNow(msg));
	}

	/**
	 * Stores the positions and returns the members they belong to. A member whose location was
	 * asked for and who has not moved is asked again, up to TimesUid's limit.
	 */
	private List<User> updateLocations(Notes[] notes) {
		long hostuid = mAccount.getUid();
		DatabaseBridge.updateLocationOfMembers(this, hostuid, notes);
		mAccount.loadLocalGroupMembers(this);
		List<User> users = new ArrayList<User>(notes.length);
		for (Notes note : notes) {
			User user = mAccount.findOther(note.uid());
			if (user != null) {
				users.add(user);
			}
			TimesUid times;
			synchronized (mTimesUids) {
				times = mTimesUids.get(note.uid());
			}
			if (times != null) {
				if (times.getLat() == note.lat() && times.getLng() == note.lng()) {
					times.plus();
				} else {
					times.update(note.lat(), note.lng());
				}
				if (times.isvalid() && user != null) {
					requestLocation(note.uid(), Cmd.CMD_ReqNowLocation);
				} else {
					synchronized (mTimesUids) {
						mTimesUids.remove(note.uid());
					}
				}
			}
		}
		return users;
	}

	private void updateMemberName(final long uid, String nickname) {
		mAccount.updateMemberName(uid, nickname);
		final User user = mAccount.findOther(uid);
		if (user != null) {
			DatabaseBridge.saveGroupMember(this, mAccount.getUid(), user);
			report(ROLE_HOME, cb -> cb.onSingleMemberChanged(user));
		}
	}

	/**
	 * Watch alarm types: 0 and 1 low temperature, 2 high, 4 move, 5 fall. An alarm the user
	 * refused, or closed for today, is not shown.
	 */
	private boolean isWatchAlarmWanted(Imsg msg) {
		long uid = msg.uid();
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		switch (msg.secondtype()) {
		case 0:
		case 1:
			return !SharedHelper.getWatchLowAlarmRefuse(this, uid)
					&& !today.equals(SharedHelper.getWatchLowAlarmDate(this, uid));
		case 2:
			return !SharedHelper.getWatchHighAlarmRefuse(this, uid)
					&& !today.equals(SharedHelper.getWatchHighAlarmDate(this, uid));
		case 4:
			return !SharedHelper.getWatchMoveAlarmRefuse(this, uid)
					&& !today.equals(SharedHelper.getWatchMoveAlarmDate(this, uid));
		case 5:
			return !SharedHelper.getWatchFallAlarmRefuse(this, uid)
					&& !today.equals(SharedHelper.getWatchFallAlarmDate(this, uid));
		default:
			return true;
		}
	}

	/**
	 * A watch is asked to upload its position; a phone member is asked through the server.
	 */
	private void requestLocation(long uid, Cmd cmd) {
		User user = mAccount.findOther(uid);
		if (user != null && user.isHardware()) {
			mSocket.post(new MsgBody(Cmd.CMD_ActiveDeviceUploadLocation, String.valueOf(uid)));
		} else {
			mSocket.post(new MsgBody(cmd, hostUid(), new String[] { String.valueOf(uid) }));
		}
	}

	// ------------------------------------------------------- 硬件

	/**
	 * The nickname and visibility given before binding are applied once the hardware shows up in
	 * the group.
	 */
	private void applyHwBefore() {
		HwBeforeInfo before = (HwBeforeInfo) getDelayed(6);
		if (before != null) {
			User user = mAccount.findOther(before.getHwphone());
			if (user != null) {
				removeDelayed(6);
				removeDelayed(8);
				updateMemberName(user.getUid(), before.getNickname());
				DatabaseBridge.saveHwInfo(this, mAccount.getUid(), user.getUid(), before.isVisiable());
			}
		}
	}

	// ------------------------------------------------------- 定位与足迹

	private void requestLocationUpdates(long interval) {
		mLocationManager.removeUpdates(this);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (mLocationManager.getAllProviders().contains(provider)
					&& (provider.equals(LocationManager.NETWORK_PROVIDER) || SharedHelper.isOpenGpsEnabled(this))) {
				mLocationManager.requestLocationUpdates(provider, interval, 50, this, mWorkThread.getLooper());
			}
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		mAccount.updateLatLngTime(lat, lng, location.getTime());
		DatabaseBridge.updateLocationOfHost(this, mAccount.toLocation());
		if (mAccount.isAvailableAccount()) {
			mSocket.post(new MsgBody(hostUid(), lat, lng));
			updateTrack(location);
		}
		if (mShareLocationEnd > 0 && System.currentTimeMillis() > mShareLocationEnd) {
			mShareLocationEnd = 0;
			requestLocationUpdates(LOCATION_INTERVAL);
		}
		report(ROLE_MAP, cb -> cb.onLocationChanged(location));
	}

	/**
	 * A stay lasts while the host keeps within TRACK_RANGE. Leaving it closes the stay, and the
	 * closed stays of over ten minutes are uploaded.
	 */
	private void updateTrack(Location location) {
		long uid = mAccount.getUid();
		float[] distance = new float[1];
		if (mTrack != null) {
			Location.distanceBetween(mTrack.lat(), mTrack.lng(), location.getLatitude(), location.getLongitude(),
					distance);
		}
		// a stay not yet judged lasts until the leaving fix too: a phone lying still has no fixes within it
		if (mTrack != null && (distance[0] < TRACK_RANGE || mTrack.getState() == TrackHolder.TRACK_STATE.TRACK_START)) {
			mTrack.resetEndtime(location.getTime());
			if (mTrack.getState() == TrackHolder.TRACK_STATE.TRACK_START && mTrack.isValidTrack()) {
				mTrack.setState(TrackHolder.TRACK_STATE.TRACK_VALID);
			}
		}
		if (mTrack != null && distance[0] < TRACK_RANGE) {
			mTrack.setPoiInfo(mAccount.getPoi(), mAccount.getSiteType(), mAccount.getCity(), mAccount.getDistrict());
			mTrack.save(this, uid);
			return;
		}
		if (mTrack != null && mTrack.getState() == TrackHolder.TRACK_STATE.TRACK_VALID) {
			String poi = mTrack.getPoi();
			if (poi != null && poi.length() > 0) {
				mTrack.setState(TrackHolder.TRACK_STATE.TRACK_WITH_POI);
			} else {
				mTrack.setState(TrackHolder.TRACK_STATE.TRACK_WITHOUT_POI);
			}
			mTrack.save(this, uid);
		}
		mTrack = new TrackHolder();
		mTrack.copy(location.getLatitude(), location.getLongitude());
		mTrack.resetTime(location.getTime(), location.getTime());
		mTrack.save(this, uid);

		TrackHelper helper = new TrackHelper(this);
		helper.deleteOldData(uid);
		List<TrackHolder> uploads = new ArrayList<TrackHolder>();
		for (TrackHolder track : helper.getTrackHolderByUid(uid)) {
			if (track.needToUpload()) {
				uploads.add(track);
			}
		}
		if (!uploads.isEmpty()) {
			new HttpNetwork().execute(new TrackUploadImpl(this, uploads, uid));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Loads the host's geofences and asks for an alert when the host enters or leaves one.
	 */
	private void loadFences() {
		new HttpNetwork().execute(new SimpleHttpPostCallback(this, Api.getEfence()) {
			@Override
			public void onCreatePostForm(List<BasicNameValuePair> forms) {
				forms.add(new BasicNameValuePair("uid", hostUid()));
			}

			@Override
			public void handle(HttpResponse response) {
				JSONObject obj = Helper.convertJSONObject(response);
				JSONObject info = obj != null ? obj.optJSONObject("info") : null;
				JSONArray array = info != null ? info.optJSONArray("data") : null;
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject jo = array.optJSONObject(i);
					int id = jo.optInt("id");
					Intent intent = new Intent(CommonConstants.ACTION_PROXIMITY_ALERT).putExtra("proximityid", id);
					intent.setPackage(getPackageName());
					PendingIntent pi = PendingIntent.getBroadcast(CommunicationService.this, id, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
					mLocationManager.addProximityAlert(jo.optDouble("lat"), jo.optDouble("lng"),
							jo.optInt("rang", 300), -1, pi);
				}
			}
		});
	}

	/**
	 * The day's splash advert (WelcomeActivity's daily alarm): its picture is kept where
	 * Helper.getLoadingImage finds it, with the page a tap opens and its end in seconds.
	 */
	private void loadLoadingPage() {
		new HttpNetwork().execute(new SimpleHttpCallback(this, Api.checkLoadingUrl(1)) {
			@Override
			public void handle(HttpResponse response) {
				JSONObject obj = Helper.convertJSONObject(response);
				JSONObject info = obj != null ? obj.optJSONObject("info") : null;
				final JSONObject data = info != null ? info.optJSONObject("data") : null;
				if (data == null || data.optString("img").length() == 0) {
					return;
				}
				new HttpNetwork().execute(new SimpleImageCallback(CommunicationService.this, data.optString("img")) {
					@Override
					public void onImageDownloaded(Bitmap bitmap) {
						try (FileOutputStream out = new FileOutputStream(new File(Helper.getDstDir("loading"), "loading.jpg"))) {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
						SharedHelper.saveLoadingUrl(CommunicationService.this, data.optString("url"));
						SharedHelper.saveLoadingOverTime(CommunicationService.this, data.optLong("overtime"));
					}
				});
			}
		});
	}

	private final class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (CommonConstants.ACTION_PROXIMITY_ALERT.equals(intent.getAction())) {
				// flag 1 entering, 0 leaving
				boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
				new HttpNetwork().execute(new UploadEfenceImpl(context, mAccount.getUid(),
						intent.getIntExtra("proximityid", 0), entering ? 1 : 0));
			} else if (CommonConstants.ACTION_CHECKUP_LOADING.equals(intent.getAction())) {
				loadLoadingPage();
			} else if (Helper.isNetworkConnected(context)) {
				mSocket.onNetworkConnected();
				sendNetworkState(true);
				if (mAccount.isAvailableAccount()) {
					mSocket.open(mAccount);
				}
			} else {
				mSocket.onNetworkDisconnected();
				sendNetworkState(false);
			}
		}
	}

	// ------------------------------------------------------- Binder

	private final class BridgeImpl extends IBridgeService.Stub {

		@Override
		public void registerCallback(IBridgeCallback cb) {
			mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IBridgeCallback cb) {
			mCallbacks.unregister(cb);
		}

		/**
		 * Tells the server whether the app is in front, and counts the time in front towards the
		 * day's app-using task.
		 */
		@Override
		public void setRunOnForground(boolean forground) {
			long now = System.currentTimeMillis();
			mIsForground = forground;
			if (forground) {
				mSocket.onRunOnForgroud(mAccount);
				if (!Helper.getCurDate().equals(Helper.getDate(mAccount.getFirstTimeStamp()))) {
					mAccount.setFirstTimeStamp(now);
					mAccount.setUsingTimeCount(0);
				}
				mAccount.setCurrentOpenTimeStamp(now);
				return;
			}
			mSocket.onRunOnBackgroud(mAccount);
			if (mAccount.getCurrentOpenTimeStamp() > 0) {
				mAccount.setUsingTimeCount(mAccount.getUsingTimeCount() + now - mAccount.getCurrentOpenTimeStamp());
				mAccount.setCurrentOpenTimeStamp(0);
			}
			if (mAccount.getUsingTimeCount() > USING_TASK_TIME && mAccount.getUserIntegralInfo() != null
					&& !mAccount.isCompleteAppUsingTask()) {
				performAddUserIntegral(UserIntegralInfo.USER_TASK_TYPE.TASK_OPEN_FORGROUND.ordinal());
			}
		}

		@Override
		public void setHwInfoBefore(String hwphone, String nickname, boolean visible) {
			putDelayed(6, new HwBeforeInfo(hwphone, nickname, visible));
		}

		/**
		 * The hardware has two minutes to join the group after the bind SMS.
		 */
		@Override
		public void beginBindTimedout(final String hwphone) {
			final HwBindTimedout timedout = new HwBindTimedout(hwphone);
			putDelayed(timedout.type(), timedout);
			mWorkHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getDelayed(timedout.type()) == timedout) {
						removeDelayed(timedout.type());
						final String text = getString(R.string.msg_watch_bind_fail);
						report(ROLE_HOME, cb -> cb.popupCommonMsgDialog(text));
					}
				}
			}, 120000L);
		}

		@Override
		public void performAlterHwNickname(long uid, String nickname) {
			updateMemberName(uid, nickname);
		}

		@Override
		public void performAlterHwVisible(long uid, boolean visible) {
			DatabaseBridge.saveHwInfo(CommunicationService.this, mAccount.getUid(), uid, visible);
		}

		@Override
		public void unbindHardware(long uid) {
			mIsUnbindingHw = true;
			performDelete(uid);
		}

		/**
		 * The server is chosen when a connection opens, so a new mode gets a new network.
		 */
		@Override
		public void changeService(boolean isDebug) {
			if (isDebug != mIsTestMode) {
				mIsTestMode = isDebug;
				Helper.setTestMode(isDebug);
				mSocket.close();
				mSocket = Socketable.Creator.newWorkspace(CommunicationService.this);
				if (mAccount.isAvailableAccount()) {
					mSocket.open(mAccount);
				}
			}
		}

		@Override
		public void changeMap(boolean isSate) {
			mAccount.setInternal(isSate);
			SharedHelper.setInternal(CommunicationService.this, isSate);
		}

		@Override
		public void requestMemberUpdateLocation(long uid) {
			User user = mAccount.findOther(uid);
			if (user != null) {
				synchronized (mTimesUids) {
					TimesUid times = mTimesUids.get(uid);
					if (times == null) {
						mTimesUids.put(uid, new TimesUid(user));
					} else {
						times.update(user.getLat(), user.getLng());
					}
				}
			}
			requestLocation(uid, Cmd.CMD_ReqNowLocation);
		}

		@Override
		public void requestMemberUpdateLocationForClick(long uid) {
			requestLocation(uid, Cmd.CMD_ReqNowLocationForClick);
		}

		@Override
		public void updateUserInfo(int type, String value) {
			if (type == MsgBody.PHONE) {
				mAccount.setPhone(value);
			} else if (type == MsgBody.MAIL) {
				mAccount.setMail(value);
			} else if (type == MsgBody.NICKNAME) {
				mAccount.setNickname(value);
			} else if (type == MsgBody.PASSWORD) {
				mAccount.setUserPass(value);
			}
			mAccount.saveAccountNew(CommunicationService.this);
		}

		@Override
		public void pullGroupMembers() {
			mSocket.pullGroupMembers(mAccount);
		}

		/**
		 * Stores the place a screen looked up for a member or the host.
		 */
		@Override
		public void updateSiteName(User entity) {
			final long uid = entity.getUid();
			User user = mAccount.find(uid);
			if (user == null) {
				return;
			}
			String city = user.getCity();
			user.updateLocationInfo(entity.getSitename(), entity.getPoi(), entity.getSitetype(), entity.getCity(),
					entity.getDistrict());
			if (user == mAccount.getHost()) {
				mAccount.saveAccountNew(CommunicationService.this);
				String now = entity.getCity();
				if (city != null && city.length() > 0 && now != null && now.length() > 0 && !now.equals(city)) {
					sendBroadcast(new Intent(CommonConstants.ACTION_SHARE_CITY_SWITCH).putExtra("isnew", true)
							.putExtra("city", now));
				}
			} else {
				DatabaseBridge.saveGroupMember(CommunicationService.this, mAccount.getUid(), user);
			}
			final String sitename = entity.getSitename();
			report(ROLE_HOME, cb -> cb.updateSitename(uid, sitename));
		}

		@Override
		public User getUserBy(long uid) {
			return mAccount.find(uid);
		}

		@Override
		public String getSitename() {
			return mAccount.getSitename();
		}

		@Override
		public void updateGroupMember() {
			DatabaseBridge.saveGroupMembers(CommunicationService.this, mAccount.getUid(), mAccount.getGroupMembers());
		}

		@Override
		public String getNickname() {
			return mAccount.getNickname();
		}

		@Override
		public void updateThumb() {
			final long uid = mAccount.getUid();
			report(ROLE_HOME, cb -> cb.updateThumb(uid));
		}

		@Override
		public List<User> getMembers() {
			return new ArrayList<User>(mAccount.getGroupMembers());
		}

		@Override
		public List<UidNickname> getMembersNoWatch() {
			return mAccount.getMembersNoWatch();
		}

		@Override
		public long getHostUid() {
			return mAccount.getUid();
		}

		@Override
		public List<User> getBelongsHw() {
			List<User> list = new ArrayList<User>();
			for (User user : mAccount.getGroupMembers()) {
				if (user.isHardware() && user.isBelongs()) {
					list.add(user);
				}
			}
			return list;
		}

		@Override
		public void setBbsMsgCount(int count) {
			SharedHelper.setBbsPushMsgCount(CommunicationService.this, mAccount.getUid(), count);
		}

		@Override
		public void setBbsPushAlarm() {
			SharedHelper.setBbsLastTime(CommunicationService.this, System.currentTimeMillis());
		}

		@Override
		public int getBbsMsgCount() {
			return SharedHelper.getBbsPushMsgCount(CommunicationService.this, mAccount.getUid());
		}

		@Override
		public String getTelphone() {
			return mAccount.getTelphone();
		}

		@Override
		public boolean isStealth() {
			return mAccount.isStealth();
		}

		@Override
		public boolean isHomeActivityOpened() {
			final boolean[] opened = new boolean[1];
			report(ROLE_HOME, cb -> opened[0] = true);
			return opened[0];
		}

		@Override
		public int getMembersCount() {
			return mAccount.getMembersCount();
		}

		@Override
		public void updateUserName(long uid, String nickname) {
			updateMemberName(uid, nickname);
		}

		@Override
		public void updateUserThumb(final long uid, long version) {
			User user = mAccount.find(uid);
			if (user != null) {
				user.setAvatarTime(version);
				if (user == mAccount.getHost()) {
					mAccount.saveAccountNew(CommunicationService.this);
				} else {
					DatabaseBridge.saveGroupMember(CommunicationService.this, mAccount.getUid(), user);
				}
			}
			report(ROLE_HOME, cb -> cb.updateThumb(uid));
		}

		@Override
		public void clearMsgCount() {
			SharedHelper.clearMsgsCount(CommunicationService.this);
		}

		@Override
		public int getMsgCount() {
			return SharedHelper.getMsgsCount(CommunicationService.this);
		}

		@Override
		public void checkIsRegistered(int type, String username) {
			mSocket.verify(new MsgBody(type, username));
		}

		@Override
		public User getHostUser() {
			return mAccount.getHost();
		}

		/**
		 * true asks to go invisible.
		 */
		@Override
		public void switchStealthMode(boolean b) {
			putDelayed(Delayedable.type_acc_alter, new AccountAlterInfo(b));
			mSocket.post(new MsgBody(hostUid(), b));
		}

		@Override
		public void helpAlarm() {
			mSocket.post(new MsgBody(Cmd.CMD_TouchAlarm, hostUid()));
		}

		/**
		 * Returns the command number, which the reply carries back, or -1 when nothing was sent.
		 */
		@Override
		public int performDelete(long id) {
			if (!mAccount.isAvailableAccount()) {
				return -1;
			}
			putDelayed(Delayedable.type_delete_member, new MemberRemoveInfo(id));
			mSocket.post(new MsgBody(Cmd.CMD_DelFriend, hostUid(), new String[] { String.valueOf(id) }));
			return Cmd.CMD_DelFriend.getNumber();
		}

		@Override
		public void openGPS() {
			SharedHelper.saveOpenGpsEnabled(CommunicationService.this, true);
			requestLocationUpdates(LOCATION_INTERVAL);
		}

		@Override
		public void closeGPS() {
			SharedHelper.saveOpenGpsEnabled(CommunicationService.this, false);
			requestLocationUpdates(LOCATION_INTERVAL);
		}

		@Override
		public void checkGpsState() {
			if (SharedHelper.isOpenGpsEnabled(CommunicationService.this)
					&& !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				report(ROLE_HOME, cb -> cb.requestOpenGps());
			}
		}

		@Override
		public void quitGroup() {
			mSocket.post(new MsgBody(Cmd.CMD_QuitGroup, hostUid()));
		}

		/**
		 * Logs out, closes the screens' process and stops both services.
		 */
		@Override
		public void exitServiceByLoginedAtOtherDevice() {
			mIsLogouting = true;
			mSocket.performLogout(hostUid());
			mSocket.close();
			report(ROLE_ALL, cb -> cb.closeActivityProcess());
			sendBroadcast(new Intent(CommonConstants.ACTION_KILL_STICKY_SERVICE));
			stopSelf();
		}

		@Override
		public String getHostCity() {
			return mAccount.getCity();
		}

		@Override
		public void readContacts() {
			new Thread(new ContactTask(CommunicationService.this, mWorkHandler, mAccount.getHost(),
					mAccount.getGroupMembers())).start();
		}

		@Override
		public int GetAccountType() {
			return mAccount.getAccountType();
		}

		@Override
		public boolean isAccountLogined() {
			return mSocket.isAccountLogined();
		}

		@Override
		public boolean isAccountAvailable() {
			return mAccount.isAvailableAccount();
		}

		@Override
		public void performModifyAccount(int type, String account) {
			putDelayed(Delayedable.type_acc_alter, new AccountAlterInfo(type, account));
			mSocket.post(new MsgBody(hostUid(), type, account));
		}

		@Override
		public void performRegister(int type, String account, String password, String nickname) {
			putDelayed(Delayedable.type_acc_reg, new AccountLoginInfo(type, account, password));
			mRegisterNickname = nickname;
			mSocket.verify(new MsgBody(type, account, password, nickname));
		}

		@Override
		public void performLogin(int type, String accountOrEmail, String password) {
			putDelayed(Delayedable.type_acc_login, new AccountLoginInfo(type, accountOrEmail, password));
			mSocket.verify(new MsgBody(type, accountOrEmail, password));
		}

		@Override
		public void performLogout() {
			mIsLogouting = true;
			mSocket.performLogout(hostUid());
		}

		@Override
		public int performHandleMsg(Imsg imsg) {
			putDelayed(Delayedable.type_friend_invite, new FriendInviteInfo(imsg));
			mSocket.post(new MsgBody(Cmd.CMD_HandleAddingFriend, hostUid(), imsg));
			return Cmd.CMD_HandleAddingFriend.getNumber();
		}

		@Override
		public int getGroupCode() {
			return mAccount.getGroupCode();
		}

		@Override
		public void performSendChatMessage(ChatMessage chatMsg) {
			mSocket.post(new MsgBody(Cmd.CMD_SendChatMessage, chatMsg));
		}

		@Override
		public void performSendChatAck(long target, String[] transIds) {
			mSocket.post(new MsgBody(Cmd.CMD_SendChatMessageAck, String.valueOf(target), transIds, 0));
		}

		@Override
		public void performRecvChatMessage(long uid, long max, int count, int groupCode) {
			mSocket.post(new MsgBody(Cmd.CMD_RecvChatMessage, String.valueOf(uid), max, count, groupCode));
		}

		@Override
		public void performGetWatchHealthRecord(long uid, String startdate, String enddate) {
			performGetWatchParamExtra(uid, 2, startdate, enddate);
		}

		@Override
		public void performGetWatchParam(long uid, int type) {
			if (type == 5) {
				mTimerTipsUid = uid;
			}
			mSocket.post(new MsgBody(Cmd.CMD_GetWatchParam, String.valueOf(uid), type));
		}

		@Override
		public void performWatchUnBind(long uid) {
			mSocket.post(new MsgBody(Cmd.CMD_WatchUnBind, String.valueOf(uid)));
		}

		@Override
		public void performWatchBind(String imei) {
			mSocket.post(new MsgBody(Cmd.CMD_WatchBind, imei));
		}

		@Override
		public void performWatchDebug(long uid, int type) {
			mSocket.post(new MsgBody(Cmd.CMD_WatchDebug, String.valueOf(uid), Donsonim.WatchDebugType.forNumber(type)));
		}

		@Override
		public void performSetWatchBase(long uid, int type, String value) {
			mSocket.post(new MsgBody(Cmd.CMD_SetWatchBase, String.valueOf(uid), type, value));
		}

		@Override
		public void performSetWatchShareList(long uid, String[] uids) {
			mSocket.post(new MsgBody(Cmd.CMD_SetWatchShareList, String.valueOf(uid), uids));
		}

		@Override
		public void performSetWatchTempAlarm(long uid, int low, int high) {
			mSocket.post(new MsgBody(Cmd.CMD_SetWatchTempAlarm, String.valueOf(uid), low, high));
		}

		@Override
		public void performSetWatchWarmTips(long uid, int type, String text, String number) {
			mSocket.post(new MsgBody(Cmd.CMD_SetWatchWarmTips, String.valueOf(uid), type, text, number));
		}

		@Override
		public void performSetWatchMoveAlarm(long uid, WatchSleepInfo sleep, WatchSleepInfo launch, int gap) {
			mSocket.post(new MsgBody(Cmd.CMD_SetWatchMoveAlarm, String.valueOf(uid), sleep, launch, gap));
		}

		@Override
		public void performSetWatchTimerTips(long uid, List<WatchRemindModel> items) {
			mSocket.post(new MsgBody(Cmd.CMD_SetWatchTimerTips, String.valueOf(uid), items.get(0).getType(), items));
		}

		@Override
		public void performDelWatchTimerTip(long uid, int type) {
			mSocket.post(new MsgBody(Cmd.CMD_DelWatchTimerTip, String.valueOf(uid), type));
		}

		@Override
		public void performWatchRestart(long uid) {
			mSocket.post(new MsgBody(Cmd.CMD_DeviceRestart, String.valueOf(uid)));
		}

		@Override
		public void performGetWatchParamExtra(long uid, int type, String startdate, String enddate) {
			MsgBody body = new MsgBody(Cmd.CMD_GetWatchParamExtra, String.valueOf(uid), type);
			body.setExtraDate(startdate, enddate);
			mSocket.post(body);
		}

		@Override
		public void performGetWatchDialUrl(String product_id) {
			MsgBody body = new MsgBody(Cmd.CMD_GetWatchDialUrl);
			body.setDialVersion(product_id);
			mSocket.post(body);
		}

		/**
		 * Today's points are kept once loaded, so only the first call of a day asks the server.
		 */
		@Override
		public void performGetUserIntegral() {
			final UserIntegralInfo info = mAccount.getUserIntegralInfo();
			if (info != null) {
				report(ROLE_ALL, cb -> cb.onGetUserIntegrals(info));
			} else {
				mSocket.post(new MsgBody(Cmd.CMD_GetUserIntegral));
			}
		}

		/**
		 * The host's location was shared for minutes, so it is reported more often until then.
		 */
		@Override
		public void performUpdateLocationTimes(int minutes) {
			mShareLocationEnd = System.currentTimeMillis() + minutes * 60000L;
			requestLocationUpdates(SHARE_INTERVAL);
		}

		@Override
		public void performAddUserIntegral(int type) {
			mSocket.post(new MsgBody(Cmd.CMD_AddUserIntegral, hostUid(), type));
		}

		@Override
		public boolean performInvite(int type, String content) {
			if (!mAccount.isAvailableAccount()) {
				return false;
			}
			mSocket.post(new MsgBody(Cmd.CMD_AddFriend, hostUid(), type, new String[] { content }));
			return true;
		}

		@Override
		public boolean checkAccountInGroup(int type, String content) {
			return mAccount.findOtherByAccount(type, content) != null;
		}

		@Override
		public void reportSafety(long[] uids, String sitename) {
			String[] others = new String[uids.length];
			for (int i = 0; i < uids.length; i++) {
				others[i] = String.valueOf(uids[i]);
			}
			mSocket.post(new MsgBody(hostUid(), others, mAccount.getLat(), mAccount.getLng(), sitename));
		}
	}
}
