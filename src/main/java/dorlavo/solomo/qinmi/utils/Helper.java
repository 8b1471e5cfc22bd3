package dorlavo.solomo.qinmi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.SiteType;
import dorlavo.solomo.qinmi.account.Track;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.service.TrackHolder;
import dorlavo.solomo.qinmi.track.TrackInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindTypeModel;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindTypeModel.REMIND_CATEGORY;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局工具: environment, time formats, files under the sd card directory "qinmi", thumbnails,
 * tracks and logs. Times are local; "date" is yyyy-MM-dd and "time" yyyy-MM-dd HH:mm:ss.
 */
@SuppressLint("SimpleDateFormat")
public final class Helper {

	private Helper() {}

	/** "notify_type" extras of the notifications that open the home drawer */
	public static final int NOTIFY_QINXIAOMI = 1;
	public static final int NOTIFY_FEEDBACK = 2;

	public static final DateFormat mFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final String DATE = "yyyy-MM-dd";

	/** the account of the Qinxiaomi assistant in the member list */
	private static final long XIAOMI_UID = 10000L;

	/** time zones of mainland China */
	private static final List<String> CHINA_ZONES = Arrays.asList("Asia/Shanghai", "Asia/Chongqing",
			"Asia/Chungking", "Asia/Harbin", "Asia/Urumqi", "Asia/Kashgar", "PRC");

	// test servers instead of the online ones; set per process
	private static boolean isTestMode = false;

	public static boolean isTestMode() {
		return isTestMode;
	}

	public static void setTestMode(boolean testMode) {
		isTestMode = testMode;
	}

	/* ---------------- environment ---------------- */

	/**
	 * Whether the device is set to a mainland China time zone, which decides AMap over Google.
	 */
	public static boolean CheckIsInChina() {
		return CHINA_ZONES.contains(TimeZone.getDefault().getID());
	}

	/**
	 * Whether the screen is small (480 pixels wide or less), where input text is drawn smaller.
	 */
	public static boolean CheckDisplay(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels <= 480;
	}

	/**
	 * Language sent in the request header: 0 Chinese, 1 any other.
	 */
	public static int GetSystemLanguage(Context context) {
		return isZh(context) ? 0 : 1;
	}

	public static boolean isZh(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
	}

	/**
	 * The UMENG_CHANNEL meta-data of the application, or "" without one.
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
				return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The IMEI, or ANDROID_ID where it cannot be read.
	 */
	@SuppressLint("MissingPermission")
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return new PackageInfo();
		}
	}

	public static int getVerCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getVerName(Context context) {
		return getPackageInfo(context).versionName;
	}

	// remark sent with feedback
	public static String getVersionAndDeviceInfo(Context context) {
		return "version:" + getVerName(context) + "(" + getVerCode(context) + ") model:" + Build.MODEL
				+ " android:" + Build.VERSION.RELEASE;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static boolean runOnHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isSdcardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sends text to phone, in several parts when it is long.
	 */
	public static void sendsms(Context context, String phone, String text) {
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(text);
		sms.sendMultipartTextMessage(phone, null, parts, null, null);
	}

	public static long getXiaomiUid() {
		return XIAOMI_UID;
	}

	/* ---------------- JSON and HTTP ---------------- */

	/**
	 * The body as a string in UTF-8, or null when it cannot be read.
	 */
	public static String convertString(HttpResponse response) {
		try {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONObject convertJSONObject(HttpResponse response) {
		return convertJSONObject(convertString(response));
	}

	/**
	 * null when text is null or not a JSON object.
	 */
	public static JSONObject convertJSONObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/* ---------------- dates and times ---------------- */

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	// 0 when text does not start with the pattern
	private static long parse(String pattern, String text) {
		Date date = text == null ? null : new SimpleDateFormat(pattern).parse(text, new ParsePosition(0));
		return date == null ? 0 : date.getTime();
	}

	// yyyy-MM-dd HH:mm:ss
	public static String getCurTime() {
		return getTime(System.currentTimeMillis());
	}

	// yyyy-MM-dd
	public static String getCurDate() {
		return getDate(System.currentTimeMillis());
	}

	public static String getDate(long time) {
		return format(DATE, time);
	}

	/**
	 * isSecond tells that time is in seconds instead of ms.
	 */
	public static String getDate(long time, boolean isSecond) {
		return getDate(isSecond ? time * 1000 : time);
	}

	public static String getDate(Date date) {
		return getDate(date.getTime());
	}

	/**
	 * ms of a yyyy-MM-dd date, at its start unless a time follows; 0 if unreadable.
	 */
	public static long getDate(String date) {
		long time = getTime(date);
		return time != 0 ? time : parse(DATE, date);
	}

	public static String getTime(long time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	/**
	 * HH:mm of the time; isSecond tells that time is in seconds instead of ms.
	 */
	public static String getTime(long time, boolean isSecond) {
		return format("HH:mm", isSecond ? time * 1000 : time);
	}

	/**
	 * ms of a yyyy-MM-dd HH:mm:ss time, 0 if unreadable.
	 */
	public static long getTime(String time) {
		return parse("yyyy-MM-dd HH:mm:ss", time);
	}

	// MM-dd HH:mm
	public static String getTime2(long time) {
		return format("MM-dd HH:mm", time);
	}

	// HH:mm
	public static String getShortTime(Date date) {
		return format("HH:mm", date.getTime());
	}

	// a duration in minutes as H:mm, e.g. 90 gives "1:30"
	public static String getTimeStringFromMin(int minutes) {
		return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
	}

	/* ---------------- files ---------------- */

	public static File getQinmiDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "qinmi");
		dir.mkdirs();
		return dir;
	}

	public static File getDstDir(String name) {
		File dir = new File(getQinmiDir(), name);
		dir.mkdirs();
		return dir;
	}

	public static File getTempImageFile() {
		return new File(getQinmiDir(), "temp_" + System.currentTimeMillis() + ".jpg");
	}

	public static File getTempRecordFile() {
		return new File(getQinmiDir(), "temp_record.amr");
	}

	private static File getVoiceDir(boolean send, long uid) {
		return getDstDir("voice/" + (send ? "send" : "recv") + "/" + uid);
	}

	/**
	 * A new voice file of the chat with uid, named by the time.
	 */
	public static File getVoiceFile(boolean send, long uid) {
		return new File(getVoiceDir(send, uid), System.currentTimeMillis() + ".amr");
	}

	// for the index-th of several files made at once
	public static File getVoiceFile(boolean send, long uid, int index) {
		return new File(getVoiceDir(send, uid), System.currentTimeMillis() + "_" + index + ".amr");
	}

	/**
	 * The voice file of that name, or null when it is not there.
	 */
	public static File readVoiceFile(boolean send, long uid, String name) {
		File file = new File(getVoiceDir(send, uid), name);
		return file.isFile() ? file : null;
	}

	/**
	 * Local file of a forum voice clip by its key, or null without an sd card.
	 */
	public static File getBbsAudioFile(String key) {
		if (!isSdcardExist()) {
			return null;
		}
		return new File(getDstDir("bbsaudio"), key.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	public static boolean isBbsAudioFileDownload(String key) {
		File file = getBbsAudioFile(key);
		return file != null && file.length() > 0;
	}

	/**
	 * The downloaded splash picture, or null when there is none.
	 */
	public static String getLoadingImage() {
		File file = new File(getDstDir("loading"), "loading.jpg");
		return file.isFile() ? file.getPath() : null;
	}

	/**
	 * Paths of the downloaded watch dials, or null when there are none.
	 */
	public static List<String> getWatchDialBitmapNames() {
		File[] files = getDstDir("dial").listFiles();
		if (files == null || files.length == 0) {
			return null;
		}
		Arrays.sort(files);
		List<String> names = new ArrayList<String>(files.length);
		for (File file : files) {
			names.add(file.getPath());
		}
		return names;
	}

	private static void saveBitmap(Bitmap bitmap, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copyFile(File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buffer = new byte[4096];
					int length;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int read = 0;
				while (read < data.length) {
					read += in.read(data, read, data.length - read);
				}
				return new String(data, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void writeFile(File file, String text, boolean append) {
		try {
			FileWriter writer = new FileWriter(file, append);
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/* ---------------- thumbnails ----------------
	 * Member avatars are "thumb/<uid>_<avatar time>.png" (small) and "thumbsrc/<uid>_<avatar time>.png"
	 * (large); a new avatar time makes them outdated. Forum avatars are "thumbsrc/<uid><stamp>.png". */

	private static File thumbFile(String dir, long uid, long timestamp) {
		return new File(getDstDir(dir), uid + "_" + timestamp + ".png");
	}

	// any stored picture of uid in dir
	private static File findThumb(String dir, long uid) {
		File[] files = getDstDir(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(uid + "_")) {
					return file;
				}
			}
		}
		return null;
	}

	private static Bitmap decode(File file) {
		return file != null && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	// replaces the older pictures of uid
	private static void saveThumb(String dir, Bitmap bitmap, long uid, long timestamp) {
		deleteThumbs(dir, uid);
		saveBitmap(bitmap, thumbFile(dir, uid, timestamp));
	}

	// every stored picture of uid in dir, from one listing
	private static void deleteThumbs(String dir, long uid) {
		File[] files = getDstDir(dir).listFiles();
		if (files != null) {
			for (File old : files) {
				if (old.getName().startsWith(uid + "_")) {
					old.delete();
				}
			}
		}
	}

	public static Bitmap readUserThumb(long uid) {
		return decode(findThumb("thumb", uid));
	}

	public static Bitmap readUserThumb(User user) {
		return decode(thumbFile("thumb", user.getUid(), user.getAvatarTime()));
	}

	public static Bitmap readThumbsrc(User user) {
		return decode(thumbFile("thumbsrc", user.getUid(), user.getAvatarTime()));
	}

	public static boolean isThumbExists(User user) {
		return thumbFile("thumb", user.getUid(), user.getAvatarTime()).isFile();
	}

	public static boolean isThumbsrcExists(User user) {
		return thumbFile("thumbsrc", user.getUid(), user.getAvatarTime()).isFile();
	}

	public static void saveUserThumb(Bitmap bitmap, long uid, long timestamp) {
		saveThumb("thumb", bitmap, uid, timestamp);
	}

	public static void saveThumbsrc(Bitmap bitmap, long uid, long timestamp) {
		saveThumb("thumbsrc", bitmap, uid, timestamp);
	}

	public static void saveThumbsrc(Bitmap bitmap, User user) {
		saveThumbsrc(bitmap, user.getUid(), user.getAvatarTime());
	}

	public static void deleteUserThumb(long uid) {
		deleteThumbs("thumb", uid);
		deleteThumbs("thumbsrc", uid);
	}

	public static void deleteThumbDir() {
		deleteDir(getDstDir("thumb"));
	}

	public static void deleteThumbSrcDir() {
		deleteDir(getDstDir("thumbsrc"));
	}

	// key is the uid and the stamp
	public static File getThumbsrcFile(String key) {
		return new File(getDstDir("thumbsrc"), key + ".png");
	}

	public static Bitmap readBbsUserThumb(String key) {
		return decode(getThumbsrcFile(key));
	}

	public static void saveBbsThumb(Bitmap bitmap, long uid, String stamp) {
		saveBitmap(bitmap, getThumbsrcFile(uid + stamp));
	}

	public static void copyBbsThumbsrc(File src, long uid, String stamp) {
		copyFile(src, getThumbsrcFile(uid + stamp));
	}

	/**
	 * The forum avatar starts as the member avatar, the large one if stored.
	 */
	public static void copyBbsThumbFromDefault(long uid, String stamp) {
		File src = findThumb("thumbsrc", uid);
		if (src == null) {
			src = findThumb("thumb", uid);
		}
		if (src != null) {
			copyFile(src, getThumbsrcFile(uid + stamp));
		}
	}

	private static File shareImageFile(long uid) {
		return new File(getDstDir("share"), uid + ".png");
	}

	public static Bitmap readShareImage(long uid) {
		return decode(shareImageFile(uid));
	}

	public static void saveShareImage(Bitmap bitmap, long uid) {
		saveBitmap(bitmap, shareImageFile(uid));
	}

	public static void deleteShareImage(long uid) {
		shareImageFile(uid).delete();
	}

	/* ---------------- tracks ----------------
	 * Downloaded tracks are kept in "track/<host uid>/<other uid>/<name>"; those that may still
	 * change (today, this month) in its "temp" directory. */

	private static File trackFile(long hostuid, long dstuid, String name, boolean isPermanent) {
		String dir = "track/" + hostuid + "/" + dstuid + (isPermanent ? "" : "/temp");
		return new File(getDstDir(dir), name);
	}

	/**
	 * The saved days with tracks of a month, or null when none are saved.
	 */
	public static JSONArray readMonthTrack(long hostuid, long dstuid, String name, boolean isPermanent) {
		String json = readFile(trackFile(hostuid, dstuid, "month_" + name, isPermanent));
		try {
			return json == null ? null : new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveMonthTrack(long hostuid, long dstuid, String name, String json, boolean isPermanent) {
		writeFile(trackFile(hostuid, dstuid, "month_" + name, isPermanent), json, false);
	}

	/**
	 * Adds the tracks of a day reply to tracks, typed by their place category, and saves the
	 * reply for readTrackFromLocal.
	 */
	public static void parseTrack(JSONArray array, List<Track> tracks, SiteType siteType, TrackInfo info) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				tracks.add(new Track(item, siteType.convert(item.optString("type", ""))));
			}
		}
		writeFile(trackFile(info.getHostUid(), info.getOtherUid(), "day_" + info.getSaveName(), info.isPermanent()),
				array.toString(), false);
	}

	/**
	 * The saved tracks of a day, or null when none are saved.
	 */
	public static List<Track> readTrackFromLocal(TrackInfo info, SiteType siteType) {
		String json = readFile(trackFile(info.getHostUid(), info.getOtherUid(), "day_" + info.getSaveName(),
				info.isPermanent()));
		if (json == null) {
			return null;
		}
		List<Track> tracks = new ArrayList<Track>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					tracks.add(new Track(item, siteType.convert(item.optString("type", ""))));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return tracks;
	}

	/**
	 * {"uid":uid,"data":[{"begintime","endtime" (ms),"lat","lng","poi","type","city","district"}]}
	 */
	public static String fromTrack2Json(long uid, List<TrackHolder> tracks) {
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (TrackHolder track : tracks) {
				JSONObject item = new JSONObject();
				item.put("begintime", track.getBegintime());
				item.put("endtime", track.getEndtime());
				item.put("lat", track.lat());
				item.put("lng", track.lng());
				item.put("poi", track.getPoi());
				item.put("type", track.getType());
				item.put("city", track.getCity());
				item.put("district", track.getDistrict());
				array.put(item);
			}
			json.put("uid", uid);
			json.put("data", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	// keeps what was uploaded
	public static void backupSuccessTrack(String json, long uid) {
		if (isSdcardExist()) {
			writeFile(new File(getDstDir("track/" + uid), "uploaded.txt"), json, true);
		}
	}

	/* ---------------- watch reminders ----------------
	 * The bundled reminders are the string-arrays "watch_timed_remind" and "watch_warm_remind"
	 * with the drawable arrays "watch_timed_remind_icons" and "watch_warm_remind_icons"; their
	 * type id is the index. Downloaded ones are "<type id>_<description>.png" in "timedremind"
	 * and "warmremind". */

	private static List<WatchRemindTypeModel> readBundledReminds(Context context, int namesId, int iconsId,
			REMIND_CATEGORY category) {
		Resources res = context.getResources();
		List<WatchRemindTypeModel> list = new ArrayList<WatchRemindTypeModel>();
		String[] names = res.getStringArray(namesId);
		TypedArray icons = res.obtainTypedArray(iconsId);
		for (int i = 0; i < names.length; i++) {
			list.add(new WatchRemindTypeModel(category, i, icons.getResourceId(i, 0), names[i], String.valueOf(i)));
		}
		icons.recycle();
		return list;
	}

	public static SparseArray<WatchRemindTypeModel> getDefaultReminds(Context context) {
		SparseArray<WatchRemindTypeModel> array = new SparseArray<WatchRemindTypeModel>();
		for (WatchRemindTypeModel model : readBundledReminds(context, R.array.watch_timed_remind,
				R.array.watch_timed_remind_icons, REMIND_CATEGORY.TIMER_REMIND)) {
			array.put(model.getTypeId(), model);
		}
		for (WatchRemindTypeModel model : getDownloadReminds(context, 0)) {
			array.put(model.getTypeId(), model);
		}
		return array;
	}

	public static List<WatchRemindTypeModel> getDefaultWarmReminds(Context context) {
		List<WatchRemindTypeModel> list = readBundledReminds(context, R.array.watch_warm_remind,
				R.array.watch_warm_remind_icons, REMIND_CATEGORY.WARM_REMIND);
		list.addAll(getDownloadReminds(context, 1));
		return list;
	}

	/**
	 * kind 0 timed, 1 warm reminders, sorted by type id.
	 */
	public static List<WatchRemindTypeModel> getDownloadReminds(Context context, int kind) {
		List<WatchRemindTypeModel> list = new ArrayList<WatchRemindTypeModel>();
		File[] files = getDstDir(kind == 0 ? "timedremind" : "warmremind").listFiles();
		if (files == null) {
			return list;
		}
		for (File file : files) {
			String name = file.getName();
			int split = name.indexOf('_');
			int dot = name.lastIndexOf('.');
			if (split <= 0 || dot <= split) {
				continue;
			}
			try {
				int typeId = Integer.parseInt(name.substring(0, split));
				WatchRemindTypeModel model = new WatchRemindTypeModel(kind == 0 ? REMIND_CATEGORY.TIMER_REMIND
						: REMIND_CATEGORY.WARM_REMIND, typeId, 0, name.substring(split + 1, dot), String.valueOf(typeId));
				model.setImagePath(file.getPath());
				list.add(model);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		Collections.sort(list);
		return list;
	}

	/* ---------------- logs on the sd card ---------------- */

	private static void appendLog(String name, String text) {
		if (isSdcardExist()) {
			writeFile(new File(getDstDir("log"), name), text.endsWith("\n") ? text : text + "\n", true);
		}
	}

	// connection and location updates
	public static void SaveLocationUpdateRecord(String text) {
		appendLog("location_update.txt", text);
	}

	public static void saveGroupMembers(String text) {
		appendLog("group_members.txt", text);
	}

	/**
	 * Keeps a crash report until getUploadExceptionLogs hands it out.
	 */
	public static void saveForExceptionLog(String text) {
		if (isSdcardExist()) {
			writeFile(new File(getDstDir("exception"), "crash_" + System.currentTimeMillis() + ".txt"), text, false);
		}
	}

	/**
	 * The stored crash reports, each once: they are deleted when read. null when there are none.
	 */
	public static List<String> getUploadExceptionLogs() {
		if (!isSdcardExist()) {
			return null;
		}
		File[] files = getDstDir("exception").listFiles();
		if (files == null || files.length == 0) {
			return null;
		}
		List<String> logs = new ArrayList<String>(files.length);
		for (File file : files) {
			String text = readFile(file);
			if (text != null) {
				logs.add(text);
			}
			file.delete();
		}
		return logs;
	}
}
