package dorlavo.solomo.qinmi.utils;

import android.content.Context;

import java.io.File;

/**
 * 论坛头像上传文件: the crop result for one uid and the name it is uploaded under.
 */
public class UploadThumbHelper {

	private final Context mContext;
	private final long uid;

	public UploadThumbHelper(Context context, long uid) {
		this.mContext = context;
		this.uid = uid;
	}

	/**
	 * The crop and upload file, on the sd card when there is one.
	 */
	public File check() {
		File dir = Helper.isSdcardExist() ? Helper.getQinmiDir() : mContext.getCacheDir();
		return new File(dir, thumbname());
	}

	public String thumbname() {
		return "bbsthumb_" + uid + ".jpg";
	}
}
