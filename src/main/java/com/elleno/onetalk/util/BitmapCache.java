/*
 * Caches avatar bitmaps by uid in a HashMap whose values are a Bitmap or a Boolean miss marker. A
 * lookup first tries AccountUtil.loadAvatar with its last argument false. If that finds nothing
 * and the lookup asks to create, a second load runs with true through loadAvatar and is then read
 * back from the map. On the main looper that second load runs on a dispatched task awaited for up
 * to 10 s; on any other thread it runs inline. clear recycles every cached Bitmap and empties the
 * map.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;
import android.os.Looper;

import com.elleno.app.CoreActivity;
import com.elleno.social.AccountUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Values are a Bitmap, Boolean.FALSE or Boolean.TRUE. FALSE records that a creating load found
 * nothing, so later lookups return null at once instead of trying again. TRUE records a miss of a
 * lookup that did not create, so only a later lookup that asks to create loads again.
 */
public class BitmapCache {
    private HashMap<String,Object> cache = new HashMap<String,Object>();
    private CoreActivity main = CoreActivity.getActivity(0);
    /**
     * 获得头像
     */
    public Bitmap getAvatar(String uid, boolean create, int width) {
        Object v = cache.get(uid);
        // A cached value is reused unless it is the TRUE marker on a creating lookup. For example,
        // a cached TRUE with create=false returns null, and a cached FALSE returns null for either
        // flag.
        if(v != null && (!Boolean.TRUE.equals(v) || !create)) {
            return v instanceof Bitmap? (Bitmap)v : null;
        }
        Bitmap av = AccountUtil.loadAvatar(main, uid, width, false);
        if(av != null) {
            cache.put(uid, av); return av;
        }
        // The marker is stored before the slower load, so if that load fails or times out, a
        // creating lookup leaves FALSE and later creating lookups do not retry.
        cache.put(uid, create ? Boolean.FALSE : Boolean.TRUE);

        if(!create) return av;
        // On the main looper the load runs as a reflected call to loadAvatar(String, int) on a
        // dispatched task, awaited for at most 10000 ms.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            TaskReflex task = new TaskReflex(this, "loadAvatar",
                    new Class[]{String.class, Integer.TYPE},
                    new Object[]{uid, width});
            TaskDispatcher.join(task, 10000);
        } else {
            this.loadAvatar(uid, width);
        }
        // loadAvatar stores its result in the map instead of returning it, so the result is read
        // back here; if it is not ready, the method returns null.
        Object loaded = cache.get(uid);
        if(loaded instanceof Bitmap) av = (Bitmap)loaded;
        return av;
    }

    public Bitmap getAvatar(String uid, boolean create) {
        // Passes width 0.
        return this.getAvatar(uid, create, 0);
    }

    /**
     * Leaves the map unchanged when nothing loads, so the marker set by the caller stays.
     */
    public void loadAvatar(String uid, int width) {
        Bitmap av = AccountUtil.loadAvatar(main, uid, width, true);
        if(av != null) {
            cache.put(uid, av);
        }
    }

    /**
     * Loads from the given user model with no second attempt; any cached marker, TRUE included,
     * makes it return null.
     */
    public Bitmap getAvatar(String uid, JsonModal user, int width) {
        Object v = cache.get(uid);
        if(v != null) {
            return v instanceof Bitmap? (Bitmap)v : null;
        }

        Bitmap av = AccountUtil.loadAvatar(user, width);
        if(av != null) {
            cache.put(uid, av);
        }else{
            cache.put(uid, Boolean.FALSE);
        }
        return av;
    }

    public void clear() {
        // Each Bitmap is recycled before the map is emptied, so Bitmaps already handed out by
        // getAvatar must not be drawn after this call.
        if(cache.size() > 0) {
            Collection cos = cache.values();
            Iterator ite = cos.iterator();
            while(ite.hasNext()) {
                Object o = ite.next();
                if(o instanceof Bitmap) ((Bitmap)o).recycle();
            }
            cache.clear();
        }
    }
}
