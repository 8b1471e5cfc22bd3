/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by a Long id, evicting the least
 * recently used entries once their total size passes the limit. getInstance creates the single
 * instance on first use with double-checked locking on a volatile field.
 */
package dorlavo.solomo.qinmi.chat;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageCache {

    private static volatile ImageCache mImageCache = null;
    
    private LruCache<Long, Bitmap> mLruCache = null;

    private ImageCache() {
        // sizeOf counts each entry by its bitmap's bytes, so the limit is 2097152 bytes.
        mLruCache = new LruCache<Long, Bitmap>(2*1024*1024) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static ImageCache getInstance() {
        if (mImageCache == null) {
            synchronized (ImageCache.class) {
                if (mImageCache == null)
                    mImageCache = new ImageCache();
            }
        }
        return mImageCache;
    }

    public Bitmap put(Long key, Bitmap value) {
        // Returns the bitmap previously stored under the key, or null if there was none.
        return mLruCache.put(key, value);
    }

    public Bitmap get(Long key) {
        return mLruCache.get(key);
    }

    /**
     * 清空缓存
     */
    public void clear() {
        mLruCache.evictAll();
    }
}
