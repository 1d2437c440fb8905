/*
 * Runs a foreground service that feeds location fixes to a shared list of requesters and stops
 * when none remain. require() adds a requester to the static reqs list, creating the list and
 * starting the service when it is null; onStartCommand shows the notification, adds any requester
 * left in the app-shared slot and starts updates from LocateClient.GPS or the system
 * LocationManager. Each fix becomes a six-field JsonModal passed to every requester, where a
 * ViewPost sends one script message per ref id to its view. remove() drops ids or requesters and
 * stops the service once the list empties, or at once when view is null.
 */
package com.elleno.onetalk.util;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.map.GpsManager;
import com.elleno.map.GpsSystem;
import com.elleno.map.LocateClient;
import com.elleno.onetalk.app.R;
import com.elleno.util.AjwxPost;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

import java.util.ArrayList;

//位置获取服务，该服务是全局性质的（保证其它页面关闭后也能继续获取位置）
public class BgLocService extends Service implements LocationListener {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static final String TAG = "BgLocService";
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.t(TAG, "bg loc service create", Logger.LEVEL_INFO);
    }

    private GpsManager locationManager;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.t(TAG, "bg loc service start", Logger.LEVEL_INFO);
        // Comes first because a service started with startForegroundService must call
        // startForeground within a short time.
        notifyForeground();
        if (reqs == null) reqs = new ArrayList<>();
        // Picks up a requester stored under TAG before starting the service, if any.
        Object target = CoreActivity.getAppShared(TAG, true);
        if (target != null) reqs.add((AjwxPost)target);

        // Updates are requested once per service life; later start commands only add requesters.
        if (locationManager == null) {
            locate();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so require() and remove() can reach it. It is null while the service is neither
     * running nor starting, and onDestroy sets it back to null.
     */
    private static ArrayList<AjwxPost> reqs;

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        if (reqs != null) {
            // Nulling reqs makes the next require() start the service again instead of adding to a
            // list nobody reads.
            reqs = null;
        }
        Logger.t(TAG, "bg loc service destroy", Logger.LEVEL_INFO);
        AppUtil.cancelNotification(this, NOTIFICATION_CODE);
        super.onDestroy();
    }

    private static final int NOTIFICATION_CODE = 5;
    private void notifyForeground() {
        String text = getString(R.string.app_name);
        Notification notification = AppUtil.createNotification(
                this, NOTIFICATION_CODE,
                0, 0, AssistUtil.createIntent(this), text,
                new String[]{text, "正在后台定位"}
        );
        startForeground(NOTIFICATION_CODE, notification);
    }

    private void locate() {
        if (LocateClient.GPS != null)
            locationManager = LocateClient.GPS;
        else locationManager = new GpsSystem((LocationManager)getSystemService(LOCATION_SERVICE));
        try {
            locationManager.requestLocationUpdates(this);
            Logger.t(TAG, "bg gps updating", Logger.LEVEL_INFO);
        } catch (Exception err) {
            Logger.t(TAG, "bg gps updating error", err);
            locationManager = null;
            // A null view means stop outright, whatever requesters remain.
            remove(this, null, 0);
        }
    }

    private void submit(JsonModal result) {
        // Iterates over a copy because ViewPost.post may remove itself from reqs during the loop.
        AjwxPost[] posts = reqs.toArray(new AjwxPost[0]);
        for (int i = 0; i < posts.length; i++) {
            posts[i].post(result);
        }
        // Stops once every requester has dropped out, e.g. each ViewPost whose web view closed.
        if (reqs.isEmpty()) remove(this, null, 0);
    }
    @Override
    public void onLocationChanged(Location location) {
        // Ignores fixes that arrive after onDestroy has cleared the list.
        if (reqs == null) return;
        JsonModal model = new JsonModal(false);
        model.put("latitude", location.getLatitude());
        model.put("longitude", location.getLongitude());
        model.put("accuracy", location.getAccuracy());
        model.put("altitude", location.getAltitude());
        model.put("heading", location.getBearing());
        model.put("speed", location.getSpeed());
        submit(model);
    }

    @Override
    public void onProviderDisabled(String provider) {
        locationManager.removeUpdates(this);
        locationManager = null;
        Logger.t(TAG, "bg gps cannot update", Logger.LEVEL_INFO);
        remove(this, null, 0);
    }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    public static void require(Context context, Object view, long refId) {
        try {
            ArrayList<AjwxPost> reqs = BgLocService.reqs;
            // With the service running or starting, a view seen before gets the new id appended,
            // duplicates included, otherwise a new entry is added; no second start is made.
            if (reqs != null) {
                AjwxPost[] posts = reqs.toArray(new AjwxPost[0]);
                for (int i = 0; i < posts.length; i++) {
                    if (!(posts[i] instanceof ViewPost)) continue;
                    ViewPost post = (ViewPost) posts[i];
                    if (post.view == view) {
                        post.ids.add(refId);
                        return;
                    }
                }
                if (!reqs.contains(view)) {
                    if (view instanceof AuxiPost)
                        reqs.add(new ViewPost((AuxiPost)view, refId));
                    else reqs.add((AjwxPost)view);
                }
                return;
            }
            Object target;
            if (view instanceof AuxiPost)
                target = new ViewPost((AuxiPost)view, refId);
            else target = view;
            ArrayList<AjwxPost> pending = new ArrayList<>();
            pending.add((AjwxPost) target);
            // The list is published before the start so calls made before onStartCommand runs add
            // to it rather than starting again; a failed start puts null back.
            BgLocService.reqs = pending;
            try {
                context.startForegroundService(new Intent(context, BgLocService.class));
            } catch (RuntimeException startErr) {
                BgLocService.reqs = null;
                throw startErr;
            }
        } catch (Exception err) {
            Logger.t(TAG, "bg loc service error", err);
            // Clears the shared slot so a later start picks up no stale requester.
            CoreActivity.setAppShared(TAG, null);
        }
    }
    public static void remove(Context context, Object view, long refId) {
        try {
            ArrayList<AjwxPost> reqs = BgLocService.reqs;
            if (reqs == null) return;
            // Example: a view with ids [7, 9]; remove with 7 leaves [9] and keeps the entry;
            // remove with 9 empties it and drops the entry; refId 0 or less drops the whole entry
            // at once. The service stops only if reqs is then empty.
            if (view != null) {
                boolean found = false;
                AjwxPost[] posts = reqs.toArray(new AjwxPost[0]);
                for (int i = 0; i < posts.length; i++) {
                    if (!(posts[i] instanceof ViewPost)) continue;
                    ViewPost post = (ViewPost) posts[i];
                    if (post.view == view) {
                        found = true;
                        if (refId > 0) {
                            post.ids.remove(refId);
                            if (post.ids.size() > 0) break;
                        }
                        reqs.remove(post);
                        break;
                    }
                }
                // A requester added directly, not wrapped in a ViewPost, is removed by equality.
                if (!found) reqs.remove(view);
                if (reqs.size() > 0) return;
            }
            context.stopService(new Intent(context, BgLocService.class));
        } catch (Exception err) {
            Logger.t(TAG, "bg loc service error", err);
        }
    }

    public static class ViewPost implements AjwxPost {
        /**
         * ids is a list, so an id required twice is sent twice and needs two removals.
         */
        AuxiPost view;
        ArrayList<Long> ids;
        public ViewPost(AuxiPost view, long refId) {
            this.view = view;
            this.ids = new ArrayList<>();
            this.ids.add(refId);
        }
        @Override
        public void post(Object result) {
            if (view instanceof WebCoreView) {
                WebCoreView coreView = (WebCoreView) view;
                // A closed web view removes its own entry, so submit() can stop the service when
                // nothing else is left.
                if (coreView.isClosed || coreView.main.isFinishing()) {
                    reqs.remove(this); return;
                }
            }
            Long[] refIds = ids.toArray(new Long[0]);
            for (int i = 0; i < refIds.length; i++) {
                // For ref id 7 the script is "_ot_watch_loc_7(" plus the result's string form plus
                // ")".
                String script = String.format("_ot_watch_loc_%d(%s)", refIds[i], result);
                view.onMessage((View) view, script, null);
            }
        }
    }
}
