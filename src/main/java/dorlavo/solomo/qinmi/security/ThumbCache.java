package dorlavo.solomo.qinmi.security;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import dorlavo.solomo.qinmi.utils.Helper;

public class ThumbCache {

	/**
	 * Without a sizeOf override the limit counts entries, not bytes.
	 */
	final LruCache<Long, Bitmap> cache = new LruCache<>(4*1024*1024);
	
	public Bitmap get(long uid) {
		Bitmap bitmap = cache.get(uid);
		// Recycled bitmaps are read again. A failed read is not cached and returns null.
		if (bitmap==null || bitmap.isRecycled()) {
			bitmap = Helper.readUserThumb(uid);
			if (bitmap != null) {
				cache.put(uid, bitmap);
			}
		}
		return bitmap;
	}

}
