/*
 * Keeps the app's flags, counters, timestamps and per-user settings in one private preferences
 * file named by USER_DATA, with one static getter and setter per value. Each method opens the file
 * again with MODE_MULTI_PROCESS, so a value written by another process of the app is reloaded from
 * disk on older platforms rather than served from a stale in-memory copy. Each writer uses
 * commit(), which writes synchronously and returns false if the disk write fails, and hands that
 * result straight back to the caller. Most keys are fixed strings. Others append a decimal uid so
 * that each user or peer gets its own entry, for example "newchatmsgcount" plus 42 gives
 * "newchatmsgcount42". The getters' defaults carry meaning: the "first use" style flags default to
 * true and are only ever written as false, so each reports true until its save method runs once.
 */
package dorlavo.solomo.qinmi.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

/**
 * MODE_MULTI_PROCESS was added in API level 11 (Honeycomb), so TargetApi marks the class for that
 * level and InlinedApi is suppressed because the compiler copies the constant's value into this
 * class.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("InlinedApi")
final public class SharedHelper {
	/**
	 * Name of the single preference file behind every method. Renaming it would leave all
	 * previously stored values unreadable under the new name.
	 */
	static final String USER_DATA = "user_data";

	/**
	 * Sets the "account" flag. isAvailableAccount reads it with a default of false, so it reports
	 * false until this has been called with true.
	 */
	public static boolean saveAvailableAccount(Context context, boolean isAvailableAccount) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("account", isAvailableAccount);
		// commit() returns false when the disk write fails, and that is the only failure signal
		// the caller gets.
		return editor.commit();
	}
	
	public static boolean isAvailableAccount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("account", false);
	}
	
	public static boolean saveBackupPhone(Context context, String phone) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putString("phone", phone);
		return editor.commit();
	}
	
	/**
	 * When saveBackupPhone was never called, the marker text "not_enter_phone" comes back instead
	 * of null, so absence is signalled by that marker.
	 */
	public static String getBackupPhone(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getString("phone", "not_enter_phone");
	}
	
	public static boolean saveBackupMail(Context context, String mail) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putString("mail", mail);
		return editor.commit();
	}
	
	/**
	 * Same pattern as the phone getter, with "not_enter_mail" as the absent marker.
	 */
	public static String getBackupMail(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getString("mail", "not_enter_mail");
	}

	/**
	 * Adds one to the global "msgcount". It reads the current value (0 when absent),
	 * pre-increments it and writes it back, so a stored 4 becomes 5 and an absent key becomes 1.
	 * The read and the write are separate steps on the same key.
	 */
	public static boolean saveMsgsCount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		int msgcount = spre.getInt("msgcount", 0);
		Editor editor = spre.edit();
		editor.putInt("msgcount", ++msgcount);
		return editor.commit();
	}

	/**
	 * Reads the counter kept by saveMsgsCount and clearMsgsCount, defaulting to 0.
	 */
	public static int getMsgsCount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getInt("msgcount", 0);
	}
	
	/**
	 * Writes 0 instead of removing the key. getMsgsCount returns 0 in both cases.
	 */
	public static boolean clearMsgsCount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putInt("msgcount", 0);
		return editor.commit();
	}

	/**
	 * Per-peer unread counter: the key is "newchatmsgcount" followed by otheruid in decimal. Each
	 * call adds one, so a stored 3 for uid 42 becomes 4 under "newchatmsgcount42".
	 */
	public static boolean saveNewChatMsgCount(Context context, long otheruid) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		int msgcount = spre.getInt("newchatmsgcount" + otheruid, 0);
		Editor editor = spre.edit();
		editor.putInt("newchatmsgcount" + otheruid, ++msgcount);
		return editor.commit();
	}
	
	/**
	 * Subtracts one from the same per-peer counter with no lower bound. An absent key reads as 0
	 * and is stored as -1, and a stored 0 also becomes -1.
	 */
	public static boolean deleteNewChatMsgCount(Context context, long otheruid) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		int msgcount = spre.getInt("newchatmsgcount" + otheruid, 0);
		Editor editor = spre.edit();
		editor.putInt("newchatmsgcount" + otheruid, --msgcount);
		return editor.commit();
	}

	/**
	 * Overload that adds count to the stored value instead of one. With a stored 3 and count 2 it
	 * writes 5, and a negative count lowers it. The sum is plain int arithmetic, so it wraps past
	 * Integer.MAX_VALUE.
	 */
	public static boolean saveNewChatMsgCount(Context context, long otheruid, int count) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		int msgcount = spre.getInt("newchatmsgcount" + otheruid, 0);
		Editor editor = spre.edit();
		editor.putInt("newchatmsgcount" + otheruid, msgcount + count);
		return editor.commit();
	}

	/**
	 * Reads the per-peer counter shared with the three update methods above and
	 * clearNewChatMsgCount, returning 0 for a peer never written.
	 */
	public static int getNewChatMsgCount(Context context, long otheruid) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getInt("newchatmsgcount" + otheruid, 0);
	}

	/**
	 * Resets only this peer's counter to 0. Other peers' "newchatmsgcount" keys are left
	 * untouched.
	 */
	public static boolean clearNewChatMsgCount(Context context, long otheruid) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putInt("newchatmsgcount" + otheruid, 0);
		return editor.commit();
	}
	
	/**
	 * One-way flag: this writes false and getFirstOffline defaults to true. The getter therefore
	 * reports true until this runs once, and nothing in this class writes true back.
	 */
	public static boolean saveFirstOffline(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("isFirstOffline", false);
		return editor.commit();
	}
	
	public static boolean getFirstOffline(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("isFirstOffline", true);
	}
	

	/**
	 * Same one-way pattern: true until saveFirstUseChat has committed false under
	 * "isfirstusechat".
	 */
	public static boolean isFirstUseChat(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("isfirstusechat", true);
	}
	
	public static boolean saveFirstUseChat(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("isfirstusechat", false);
		return editor.commit();
	}
	
	/**
	 * Same one-way pattern under "isfirstuseactivity", cleared by saveFirstUseActivity.
	 */
	public static boolean isFirstUseActivity(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("isfirstuseactivity", true);
	}
	
	public static boolean saveFirstUseActivity(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("isfirstuseactivity", false);
		return editor.commit();
	}

	/**
	 * Same one-way pattern under "isfirstuseactivitydrawer", cleared by
	 * saveFirstUseActivityDrawer.
	 */
	public static boolean isFirstUseActivityDrawer(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("isfirstuseactivitydrawer", true);
	}
	
	public static boolean saveFirstUseActivityDrawer(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("isfirstuseactivitydrawer", false);
		return editor.commit();
	}
	
	/**
	 * Count of increments made by saveOpenChatViewCount. It is 0 when absent, and no method here
	 * resets it.
	 */
	public static int getOpenChatViewCount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getInt("openchatviewcount", 0);
	}
	
	/**
	 * Read-increment-write like saveMsgsCount, but on its own key: an absent value becomes 1.
	 */
	public static boolean saveOpenChatViewCount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		int opencount = spre.getInt("openchatviewcount", 0);
		Editor editor = spre.edit();
		editor.putInt("openchatviewcount", ++opencount);
		return editor.commit();
	}
	
	/**
	 * One-way flag under "isfirstusechatforclose", true until saveFirstUseChatForClose commits
	 * false.
	 */
	public static boolean isFirstUseChatForClose(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("isfirstusechatforclose", true);
	}
	
	public static boolean saveFirstUseChatForClose(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("isfirstusechatforclose", false);
		return editor.commit();
	}
	

	/**
	 * Returns 0 when saveLastChatTime was never called. The unit is whatever the caller stored, as
	 * the value is kept unchanged.
	 */
	public static long getLastChatTime(Context context){
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getLong("lastchattime", 0);
	}
	
	public static boolean saveLastChatTime(Context context, long time) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putLong("lastchattime", time);
		return editor.commit();
	}
	
	/**
	 * Returns 0 when no uid has been stored, so a real uid of 0 cannot be told apart from absence.
	 */
	public static long getUidForChatNotify(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getLong("uidforchatnotify", 0);
	}
	
	public static boolean setUidForChatNotify(Context context, long uid) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putLong("uidforchatnotify", uid);
		return editor.commit();
	}
	
	public static int getMsgCountForChatNotify(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getInt("msgcountforchatnotify", 0);
	}
	
	/**
	 * Overwrites the stored count with the given value rather than adding to it, unlike the
	 * message counters above.
	 */
	public static boolean setMsgCountForChatNotify(Context context, int count) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putInt("msgcountforchatnotify", count);
		return editor.commit();
	}
	

	/**
	 * Same read-increment-write as saveMsgsCount but on the separate "pushcount" key, so the two
	 * counters never affect each other.
	 */
	public static boolean savePushsCount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		int msgcount = spre.getInt("pushcount", 0);
		Editor editor = spre.edit();
		editor.putInt("pushcount", ++msgcount);
		return editor.commit();
	}

	public static int getPushsCount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getInt("pushcount", 0);
	}

	/**
	 * Writes 0 rather than removing the key, matching clearMsgsCount.
	 */
	public static boolean clearPushsCount(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putInt("pushcount", 0);
		return editor.commit();
	}

	/**
	 * Returns 0 when never saved. It shares no key with the chat time above.
	 */
	public static long getLastPushTime(Context context){
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getLong("lastpushtime", 0);
	}
	
	public static boolean saveLastPushTime(Context context, long time) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putLong("lastpushtime", time);
		return editor.commit();
	}
	
	
	/**
	 * Defaults to true, so the setting reads as enabled until saveOpenGpsEnabled stores false.
	 */
	public static boolean isOpenGpsEnabled(Context context){
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("opengpsenabled", true);
	}
	
	public static boolean saveOpenGpsEnabled(Context context, boolean isEnabled) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("opengpsenabled", isEnabled);
		return editor.commit();
	}
	
	/**
	 * One-way flag under "isfirstuse", cleared by saveFirstUse.
	 */
	public static boolean isFirstUse(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("isfirstuse", true);
	}

	public static boolean saveFirstUse(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("isfirstuse", false);
		return editor.commit();
	}
	
	/**
	 * Reads and consumes the flag in one call. The first call returns true and commits false, so
	 * later calls return false.
	 */
	public static boolean isFirstRegister(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		boolean isfirstregister = spre.getBoolean("isfirstregister", true);
		
		// Writes only while the flag is still true, so later calls skip the disk write entirely.
		if (isfirstregister) {
			Editor editor = spre.edit();
			editor.putBoolean("isfirstregister", false);
			// The commit result does not change what is returned. If the write fails, this call
			// still returns true and the flag remains true on disk for the next call.
			if (editor.commit()) {
				
			}
		}
		
		// Returns the value read before the write, not the value just stored.
		return isfirstregister;
	}
	
	public static boolean saveVersionCode(Context context, int code) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putInt("versioncode", code);
		return editor.commit();
	}

	/**
	 * Defaults to 10, not 0, when no code was saved. Callers comparing against this get 10 on a
	 * fresh install.
	 */
	public static int getVersionCode(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getInt("versioncode", 10);
	}

	public static boolean saveAppVersion(Context context, int code) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putInt("appversion", code);
		return editor.commit();
	}

	/**
	 * Separate key from "versioncode" but with the same default of 10. The two values are stored
	 * and read independently.
	 */
	public static int getAppVersion(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getInt("appversion", 10);
	}
	
	/**
	 * Returns 0 until saveLastCheckUpdateTime runs. The key is "updatetime".
	 */
	public static long getLastCheckUpdateTime(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getLong("updatetime", 0);
	}

	public static boolean saveLastCheckUpdateTime(Context context, long time) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putLong("updatetime", time);
		return editor.commit();
	}
	
	/**
	 * Key "cancelTime" is mixed-case, and keys are case-sensitive, so the setter and getter must
	 * match exactly. Returns 0 when absent.
	 */
	public static long getLastCancelUpdateTime(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getLong("cancelTime", 0);
	}

	public static boolean saveLastCancelUpdateTime(Context context, long time) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putLong("cancelTime", time);
		return editor.commit();
	}
	
	/**
	 * Returns 0 until saveCurrentUserLoginTime stores a value under "curlogintime".
	 */
	public static long getCurrentUserLoginTime(Context context) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getLong("curlogintime", 0);
	}

	public static boolean saveCurrentUserLoginTime(Context context, long time) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putLong("curlogintime", time);
		return editor.commit();
	}
	
	/**
	 * The caller supplies the default: args is returned only while "isTest" has never been written
	 * by setService.
	 */
	public static boolean isTestService(Context context, boolean args) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("isTest", args);
	}
	
	public static boolean setService(Context context, boolean args) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("isTest", args);
		return editor.commit();
	}
	
	/**
	 * Same caller-supplied default as isTestService, on the "isInternal" key written by
	 * setInternal.
	 */
	public static boolean isInternal(Context context, boolean args) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getBoolean("isInternal", args);
	}
	
	public static boolean setInternal(Context context, boolean args) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putBoolean("isInternal", args);
		return editor.commit();
	}

	/**
	 * Defaults to false until setAccessContact stores true.
	 */
	public static boolean hasAccessContact(Context context) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("hascontact", false);
	}

	public static boolean setAccessContact(Context context, boolean args) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("hascontact", args);
		return editor.commit();
	}
	
	/**
	 * Defaults to false, so contacts read as not dirty until setContactDirty stores true.
	 */
	public static boolean isContactDirty(Context context) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("contactdirty", false);
	}
	
	public static boolean setContactDirty(Context context, boolean args) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("contactdirty", args);
		return editor.commit();
	}
	
	/**
	 * Per-user flag under "uploadcontact" followed by the uid. It defaults to false for any uid
	 * never written.
	 */
	public static boolean hasUploadContact(Context context, long uid) {
		SharedPreferences prefs = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean("uploadcontact" + uid, false);
	}
	
	/**
	 * The uid is a boxed Long, so string concatenation turns a null uid into the key
	 * "uploadcontactnull". hasUploadContact takes a primitive long and so never reads that key.
	 */
	public static boolean setUploadContact(Context context, Long uid, boolean args) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("uploadcontact" + uid, args);
		return editor.commit();
	}

	/**
	 * Defaults to true, so the prompt reads as shown until setShowAlarmMesh stores false.
	 */
	public static boolean showAlarmMesh(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean("showalarm", true);
	}
	
	public static boolean setShowAlarmMesh(Context context, boolean args) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("showalarm", args);
		return editor.commit();
	}

	/**
	 * Stored under "loadingUrlAd" and overwritten on each call.
	 */
	public static boolean saveLoadingUrl(Context context, String url) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putString("loadingUrlAd", url);
		return editor.commit();
	}

	public static String getLoadingUrl(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return prefs.getString("loadingUrlAd","");
	}
	
	public static boolean setAdvertisingDate(Context context,String date){
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putString("AdvertisingDate", date);
		return editor.commit();
	}
	
	/**
	 * Returns null when setAdvertisingDate was never called. The string is stored and returned
	 * unchanged, with no date parsing here.
	 */
	public static String getAdvertisingDate(Context context){
		SharedPreferences prefs = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return prefs.getString("AdvertisingDate", null);
	}

	public static boolean saveLoadingOverTime(Context context, long time) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putLong("loadingtime", time);
		return editor.commit();
	}

	/**
	 * Returns 0 until saveLoadingOverTime stores a value under "loadingtime".
	 */
	public static long getLoadingOverTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return prefs.getLong("loadingtime",0);
	}
	
	/**
	 * Despite the setter name, this stores a long time value under "hardwarenotiftime". The getter
	 * returns 0 when absent.
	 */
	public static boolean setHardwareBatteryNotification(Context context, long time) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putLong("hardwarenotiftime", time);
		return editor.commit();
	}

	public static long getHardwareBatteryNotification(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return prefs.getLong("hardwarenotiftime",0);
	}

	/**
	 * One of four per-uid refuse flags (move, low, high, fall), each on its own key prefix
	 * followed by the uid. Each defaults to false, and setting one kind never affects the others.
	 */
	public static boolean setWatchMoveAlarmRefuse(Context context, boolean isrefuse, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("watchmovealarmrefuse" + uid, isrefuse);
		return editor.commit();
	}

	/**
	 * Reads "watchmovealarmrefuse" plus uid. A uid never written reads false.
	 */
	public static boolean getWatchMoveAlarmRefuse(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("watchmovealarmrefuse" + uid, false);
	}
	
	public static boolean setWatchLowAlarmRefuse(Context context, boolean isrefuse, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("watchlowalarmrefuse" + uid, isrefuse);
		return editor.commit();
	}

	public static boolean getWatchLowAlarmRefuse(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("watchlowalarmrefuse" + uid, false);
	}
	
	public static boolean setWatchHighAlarmRefuse(Context context, boolean isrefuse, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("watchhighalarmrefuse" + uid, isrefuse);
		return editor.commit();
	}

	public static boolean getWatchHighAlarmRefuse(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("watchhighalarmrefuse" + uid, false);
	}
	
	public static boolean setWatchFallAlarmRefuse(Context context, boolean isrefuse, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("watchfallalarmrefuse" + uid, isrefuse);
		return editor.commit();
	}

	public static boolean getWatchFallAlarmRefuse(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("watchfallalarmrefuse" + uid, false);
	}
	
	/**
	 * One of four per-uid date strings matching the refuse flags, with prefixes
	 * "watchmovealarmdate", "watchlowalarmdate", "watchhighalarmdate" and "watchfallalarmdate".
	 * Each getter returns null until its setter runs for that uid.
	 */
	public static boolean setWatchMoveAlarmDate(Context context, String date, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putString("watchmovealarmdate" + uid, date);
		return editor.commit();
	}
	
	public static String getWatchMoveAlarmDate(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getString("watchmovealarmdate" + uid, null);
	}
	
	public static boolean setWatchLowAlarmDate(Context context, String date, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putString("watchlowalarmdate" + uid, date);
		return editor.commit();
	}
	
	public static String getWatchLowAlarmDate(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getString("watchlowalarmdate" + uid, null);
	}
	
	public static boolean setWatchHighAlarmDate(Context context, String date, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putString("watchhighalarmdate" + uid, date);
		return editor.commit();
	}
	
	public static String getWatchHighAlarmDate(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getString("watchhighalarmdate" + uid, null);
	}
	
	
	public static boolean setWatchFallAlarmDate(Context context, String date, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putString("watchfallalarmdate" + uid, date);
		return editor.commit();
	}
	
	public static String getWatchFallAlarmDate(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getString("watchfallalarmdate" + uid, null);
	}
	
	/**
	 * The default is the current time, not 0. Before setRegisterTime runs, each call returns the
	 * moment of the call, so time elapsed since registration computes as about zero.
	 */
	public static long getRegisterTime(Context context) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getLong("registertime", System.currentTimeMillis());
	}
	
	/**
	 * Stamps the current time and overwrites any earlier value, so calling it again moves the
	 * stored registration time forward.
	 */
	public static boolean setRegisterTime(Context context) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putLong("registertime", System.currentTimeMillis());
		return editor.commit();
	}

	/**
	 * Plain flag under "showaddfriendmesh". The getter below defaults to false, the opposite of
	 * the alarm prompt's default.
	 */
	public static boolean setShowAddFriendMesh(Context context, boolean args) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("showaddfriendmesh", args);
		return editor.commit();
	}
	
	public static boolean getShowAddFriendMesh(Context context) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("showaddfriendmesh", false);
	}
	

	/**
	 * Per-uid count under "bbspushcount" followed by the uid, 0 when absent.
	 */
	public static int getBbsPushMsgCount(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getInt("bbspushcount" + uid, 0);
	}
	
	/**
	 * Overwrites the per-uid count with the given value. No increment helper exists for this key.
	 */
	public static boolean setBbsPushMsgCount(Context context, long uid, int count) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putInt("bbspushcount" + uid, count);
		return editor.commit();
	}
	
	public static boolean setPauseDownOfflineMap(Context context, boolean args) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("pausedownofflinemap", args);
		return editor.commit();
	}
	
	/**
	 * Defaults to false, so the download reads as not paused until setPauseDownOfflineMap stores
	 * true.
	 */
	public static boolean getPauseDownOfflineMap(Context context) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("pausedownofflinemap", false);
	}

	/**
	 * Returns 0 until setBbsLastTime stores a value.
	 */
	public static long getBbsLastTime(Context context){
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return spre.getLong("bbslasttime", 0);
	}
	
	public static boolean setBbsLastTime(Context context, long time) {
		SharedPreferences spre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = spre.edit();
		editor.putLong("bbslasttime", time);
		return editor.commit();
	}
	
	/**
	 * Defaults to true until setNeedBbsPush stores false.
	 */
	public static boolean getNeedBbsPush(Context context){
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("bbspush", true);
	}
	
	public static boolean setNeedBbsPush(Context context, boolean args) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("bbspush", args);
		return editor.commit();
	}
	
	public static boolean setWifiAutoDownLoad(Context context,boolean flag) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		editor.putBoolean("auto_download", flag);
		return editor.commit();
	}

	/**
	 * Defaults to true, so automatic download reads as on until setWifiAutoDownLoad stores false.
	 */
	public static boolean getWifiAutoDownLoad(Context context){
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getBoolean("auto_download",true);
	}
	
	
	/*
	 * 手表第三方语音功能，存储发送语音用户的uid。
	 */
	public static boolean saveWatchVoiceUid(Context context, long uid) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		// Single global key, not per uid: each save replaces the previous uid.
		editor.putLong("WatchVoiceUid", uid);
		return editor.commit();
	}
	
	/**
	 * Reads the same "WatchVoiceUid" key written by saveWatchVoiceUid despite the different
	 * capitalisation in the method name. It returns 0 when absent.
	 */
	public static long getWatchvoiceUid(Context context){
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getLong("WatchVoiceUid", 0);
	}

	/*
	 * 存储 要发送的手表第三方语音总数
	 */
	public static boolean saveWatchVoiceCount(Context context, int count) {
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPre.edit();
		// Overwrites the stored total with count rather than adding to it.
		editor.putInt("WatchVoiceCount", count);
		return editor.commit();
	}
	
	/**
	 * Reads "WatchVoiceCount", returning 0 until saveWatchVoiceCount has run.
	 */
	public static int getWatchvoiceCount(Context context){
		SharedPreferences sharedPre = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPre.getInt("WatchVoiceCount", 0);
	}

}
