package dorlavo.solomo.qinmi.utils;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小与清理
 */
public final class ClearCash {

	private ClearCash() {}

	/**
	 * Total size of the files under dir, e.g. "1.20MB". A null dir throws.
	 */
	public static String getCacheSize(File dir) {
		double size = sizeOf(dir);
		String[] units = { "B", "KB", "MB", "GB" };
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f%s", size, units[unit]);
	}

	private static long sizeOf(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	/**
	 * Deletes the files directly in dir; subdirectories are kept.
	 */
	public static void deleteFilesByDirectory(File dir) {
		if (dir != null && dir.isDirectory()) {
			File[] items = dir.listFiles();
			if (items == null) {
				return;
			}
			for (File item : items) {
				if (item.isFile()) {
					item.delete();
				}
			}
		}
	}
}
