/*
 * Downloads a zip of reminder images from the server for the given type and max, saves it as
 * temp.zip in the app directory, then extracts each entry into the timedremind folder (type 0) or
 * the warmremind folder (any other type). Download and extraction run in order within one run
 * call, and the file is fully written and closed before it is reopened for reading. Entries whose
 * resolved path falls outside the target folder are skipped. Any exception ends the run and is
 * only printed.
 */
package dorlavo.solomo.qinmi.watch;

import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.zip.ZipEntry;
import dorlavo.solomo.qinmi.zip.ZipInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 解压图片的Runnable，初始化两种remind的时候均需使用
 */
public class GetWatchRemindRunnable implements Runnable {
	/**
	 * 0: Timed Remind
	 * 1: Warm Remind
	 */
	private int type = 0;
	private int max=0;

	public GetWatchRemindRunnable(int type,int max) {
		this.type = type;
		this.max=max;
	}

	@Override
	public void run() {

		// The same temp.zip path is used on every run, and FileOutputStream truncates it, so each
		// download replaces the previous one.
		File zipPackage = new File(Helper.getQinmiDir(), "temp.zip");
		try {
			// the server's reminders from type id max on
			InputStream in = new URL(Api.getWatchReminds(type, max)).openStream();
			try {
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(zipPackage));
				try {
					byte[] data = new byte[512];
					int count;
					// The last read usually fills less than 512 bytes, so only count bytes are
					// written.
					while ((count = in.read(data)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			ZipInputStream zin = new ZipInputStream(new FileInputStream(
					zipPackage));
			try {
			ZipEntry zipEntry = null;
			while ((zipEntry = zin.getNextEntry()) != null) {
				File dst = null;
				File base = null;
				if (this.type == 0) {
					dst = new File(Helper.getDstDir("timedremind"),
							zipEntry.getName());
					base = new File(Helper.getDstDir("timedremind"), ".");

				} else {
					dst = new File(Helper.getDstDir("warmremind"),
							zipEntry.getName());
					base = new File(Helper.getDstDir("warmremind"), ".");
				}
				// Entry names with ".." or absolute parts can resolve outside the folder;
				// closeEntry moves past such an entry without writing it.
				if (!isInside(base, dst)) {
					zin.closeEntry();
					continue;
				}
				decompressFile(dst, zin);
				zin.closeEntry();
			}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve "." and ".." first. The trailing separator stops a base of
	 * /x/timedremind from matching /x/timedremind2/a.png.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private static void decompressFile(File dstFile, ZipInputStream zin)
			throws Exception {
		int BUFFER = 512;
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(dstFile));
		byte[] data = new byte[BUFFER];
		int count;
		try {
			// Reads the current entry until the stream returns -1 at its end; an existing file
			// with the same name is overwritten.
			while ((count = zin.read(data, 0, BUFFER)) != -1) {
				bos.write(data, 0, count);
			}
		} finally {
			bos.close();
		}
	}

}
