/*
 * Keeps decoded bitmaps in one process-wide LRU cache sized to an eighth of the heap, plus a key
 * set that marks entries as missing, claimed or undecodable. Chat images are read from the CDN
 * cache path of a key, sampled down, and enlarged if tiny. Plain images are decoded at full size
 * by file path. Both structures are created lazily on first access. increaseCounter and
 * recycleCounter pair up so the cache empties when the last user leaves.
 */
package com.elleno.onetalk.fix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.util.LruCache;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.util.AppUtil;

import java.io.File;
import java.util.HashSet;

public class ImageCacheManager {
    private static LruCache<String, Bitmap> mCache;
    private static HashSet<String> mNotExists;
    private static boolean mClearing;
    private static void create() {
        synchronized (ImageCacheManager.class) {
            if(mCache == null) {
                // Cache units are kilobytes: maxMemory()/1024 gives the heap limit in KB, and
                // sizeOf reports each bitmap in KB. With a 256 MB heap, 262144 KB / 8 gives a
                // 32768 KB budget.
                int memClass = (int) (Runtime.getRuntime().maxMemory() / (1 * 1024));
                int maxSize = memClass / 8;
                mCache = new LruCache<String, Bitmap>(maxSize) {
                    protected int sizeOf(String key, Bitmap value) {
                        return value == null ? 0 : value.getByteCount() / 1024;
                    }

                    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        super.entryRemoved(evicted, key, oldValue, newValue);
                        // Only evicted bitmaps are recycled. clear() and release() drop entries
                        // without recycling, since callers may still display those bitmaps.
                        if(evicted && !mClearing) oldValue.recycle();
                    }
                };
                mNotExists = new HashSet<String>();
            }
        }
    }
    /**
     * Counts users of the cache. Once recycleCounter brings it to zero or below, it is reset to
     * zero so extra calls cannot drive it negative, and the cache is cleared.
     */
    private static int counter;
    public static void increaseCounter() {
        counter ++;
    }
    public static void recycleCounter() {
        counter --;
        if(counter > 0) return ;
        counter = 0;
        clear();
    }
    /**
     * Returns a scaled copy and recycles the input, so callers must use only the returned bitmap.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap mBitmap = Bitmap.createBitmap(bitmap
                ,0 ,0 ,width ,height ,matrix ,true);
        bitmap.recycle(); // 释放原对象
        return mBitmap;
    }
    private static Bitmap loadBitmap(String key) {
        CoreActivity activity = CoreActivity.getActivity(0);
        String path = CdnUploadTask.getCachePath(activity, key);
        Bitmap bitmap = null;
        File file = new File(path);
        if(file.exists()) {
            // Sampling targets the maximum chat bubble width in both directions, so large files
            // decode near that size.
            int maxWH = activity.getResources()
                    .getDimensionPixelOffset(R.dimen.chat_max_bubble_width);
            BitmapFactory.Options options = AppUtil.decodeBitmapOptionsFromFile(path);
            options.inJustDecodeBounds = false;
            AssistUtil.calculateSample(options, maxWH, maxWH);
            bitmap = BitmapFactory.decodeFile(path, options);
            // A failed decode marks the key in mNotExists; a missing file returns null without
            // marking it.
            if(bitmap != null) {
                // An image under 40 dp on either side is enlarged until that side reaches 40 dp,
                // checking width first. At density 2, max is 80: a 40x100 decode scales by 80/40 =
                // 2 to become 80x200, while a 100x50 decode uses its height and scales by 1.6.
                int max = (int) (CoreActivity.DEVICE_DENSITY * 40);
                if (options.outWidth < max || options.outHeight < max) {
                    int sample = options.outWidth < max ? options.outWidth : options.outHeight;
                    bitmap = ImageCacheManager.scaleBitmap(bitmap, max * 1f / sample);
                }
                mCache.put(key, bitmap);
            } else mNotExists.add(key);
        }
        return bitmap;
    }
    public static Bitmap getBitmapFromCache(String key) {
        if(mCache == null) create();
        Bitmap bitmap = mCache.get(key);
        return bitmap != null ? bitmap : loadBitmap(key);
    }
    /**
     * Always rereads from disk, replacing any cached entry, and unmarks the key once a bitmap is
     * obtained.
     */
    public static Bitmap addBitmapToCache(String key) {
        if(mCache == null) create();
        Bitmap bitmap = loadBitmap(key);
        if(bitmap != null) mNotExists.remove(key);
        return bitmap;
    }

    private static Bitmap loadImage(String path) {
        Bitmap bitmap = null;
        File file = new File(path);
        if(file.exists()) {
            // Decodes at full size with no sampling, keyed by the file path itself.
            bitmap = BitmapFactory.decodeFile(path);
            if(bitmap != null) mCache.put(path, bitmap);
            else mNotExists.add(path);
        }
        return bitmap;
    }
    public static Bitmap getImageFromCache(String path) {
        if(mCache == null) create();
        Bitmap bitmap = mCache.get(path);
        return bitmap != null ? bitmap : loadImage(path);
    }
    public static Bitmap addImageToCache(String path) {
        if(mCache == null) create();
        Bitmap bitmap = loadImage(path);
        if(bitmap != null) mNotExists.remove(path);
        return bitmap;
    }
    /**
     * Works as a one-shot claim. The first call for a key marks it and returns true. Later calls
     * return false until an add*ToCache call succeeds for that key or the cache is cleared.
     */
    public static boolean isNotLock(String key) {
        if(mCache == null) create();
        if(mNotExists.contains(key)) return false;
        mNotExists.add(key);
        return true;
    }
    public static boolean contains(String key) {
        if(mCache == null) return false;
        return (mCache.get(key) != null || mNotExists.contains(key));
    }
    public static void clear() {
        if(mCache == null) return ;
        synchronized (ImageCacheManager.class) {
            if(mCache != null) {
                // evictAll reports every entry as evicted, so mClearing is what stops entryRemoved
                // from recycling here.
                mClearing = true;
                mCache.evictAll();
                mClearing = false;
                mNotExists.clear();
            }
        }
    }
    public static void release() {
        if(mCache == null) return ;
        synchronized (ImageCacheManager.class) {
            if(mCache != null) {
                mClearing = true;
                mCache.evictAll();
                mClearing = false;
                // Nulling the cache makes the next getter call create() again.
                mCache = null;
                mNotExists.clear();
                mNotExists = null;
            }
        }
    }
}
