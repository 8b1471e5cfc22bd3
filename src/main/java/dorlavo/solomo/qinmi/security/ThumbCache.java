/*
 * Caches user thumbnail bitmaps by uid within a 4 MiB byte budget, evicting the least recently
 * used first. get reloads through Helper.readUserThumb on a miss or on a recycled bitmap, caches
 * only non-null results, and may return null.
 */
package dorlavo.solomo.qinmi.security;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import dorlavo.solomo.qinmi.utils.Helper;

public class ThumbCache {

	/**
	 * The sizeOf override makes the limit count bytes, not entries.
	 */
	final LruCache<Long, Bitmap> cache = new LruCache<Long, Bitmap>(4*1024*1024) {
		@Override
		protected int sizeOf(Long key, Bitmap value) {
			return value.getByteCount();
		}
	};
	
	public Bitmap get(long uid) {
		Bitmap bitmap = cache.get(uid);
		if (bitmap==null || bitmap.isRecycled()) {
			bitmap = Helper.readUserThumb(uid);
			if (bitmap != null) {
				cache.put(uid, bitmap);
			}
		}
		return bitmap;
	}

}
