package dorlavo.solomo.qinmi.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import dorlavo.solomo.qinmi.R;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 通用工具
 */
public final class AppUtils {

	private AppUtils() {}

	public static byte[] MD5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// lower-case hex, two digits per byte
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Token sent with stamptime (seconds): md5 hex of the package name and the stamp.
	 */
	public static String getHttpToken(Context context, long stamp) {
		return bytesToHexString(MD5(context.getPackageName() + stamp));
	}

	/**
	 * Whether a running service lives in the process of that name, e.g. "dorlavo.solomo.qinmi:location".
	 */
	public static boolean isServiceRunning(Context context, String processName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (processName.equals(info.process)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isAirplaneModeOn(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Whether the top activity of the front task is className.
	 */
	public static boolean isActivityShow(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& className.equals(tasks.get(0).topActivity.getClassName());
	}

	public static boolean isEn(Context context) {
		return "en".equals(context.getResources().getConfiguration().locale.getLanguage());
	}

	/**
	 * Offline map directory of the map SDK.
	 */
	public static String getSdCacheDir(Context context) {
		if (Helper.isSdcardExist()) {
			return Helper.getDstDir("amap").getPath() + "/";
		}
		return context.getCacheDir().getPath() + "/";
	}

	/**
	 * Decodes the file scaled down by a power of two so it still covers width x height.
	 */
	public static Bitmap createImageBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The picture of a post as JPEG, at most 1280 pixels on the long side.
	 */
	public static byte[] compressPostBitmap(String path) {
		Bitmap bitmap = createImageBitmap(path, 1280, 1280);
		if (bitmap == null) {
			return new byte[0];
		}
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide > 1280) {
			float scale = 1280f / longSide;
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
					(int) (bitmap.getHeight() * scale), true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	 * Drawable names of the emotions, "ee_1" to "ee_count". The list may be added to.
	 */
	public static List<String> getExpressionRes(int count) {
		List<String> list = new ArrayList<String>(count + 1);
		for (int i = 1; i <= count; i++) {
			list.add("ee_" + i);
		}
		return list;
	}

	// "yyyy-MM-dd HH:mm" of a time in ms
	public static String getFormatTimeFromStamp(Context context, long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * How long ago a time in seconds was: minutes within the hour, hours within the day, else
	 * the date.
	 */
	public static String getFormatTimeDuration(Context context, long time) {
		long minutes = (System.currentTimeMillis() / 1000 - time) / 60;
		if (minutes < 60) {
			return Math.max(minutes, 1) + context.getString(R.string.minute);
		}
		if (minutes < 24 * 60) {
			return minutes / 60 + context.getString(R.string.hour);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time * 1000));
	}
}
