/*
 * Polls the server for a system announcement on a twenty-minute schedule and shows each new one
 * once, in a dialog. start loads the next due time from preferences, and check dispatches a
 * SystemAnnouncement when that time is reached. The same instance's run is called twice. Off the
 * main looper it fetches the newest notice, keeps its title and content in fields, persists the
 * next due time and posts itself; on the main looper it shows the dialog. The id of the last shown
 * notice is saved so the same notice is not shown again.
 */
package com.elleno.onetalk.util;

import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

public class SystemAnnouncement implements Runnable {
    private static final String KEY_EXPIRES = "sys_ann_expires";
    private static final String KEY_LAST = "sys_ann_last";
    /**
     * Twenty minutes in milliseconds.
     */
    private static final long delta = 60000L * 20L;

    /**
     * Next due time in epoch millis; 0 means start has not loaded it yet.
     */
    private static long expires;
    private String title;
    private String content;

    public static void start() {
        if (expires != 0L) {
            check();
            return;
        }
        CoreActivity activity = CoreActivity.getActivity(-1);
        if (activity == null) return;

        expires = activity.getMainPref().getLong(KEY_EXPIRES, 0L);
        // With nothing stored, the first check is due at once.
        if (expires == 0L) expires = System.currentTimeMillis();
        check();
    }

    public static void check() {
        if (expires == 0L) return;
        long now = System.currentTimeMillis();
        if (now < expires) return;
        CoreActivity activity = CoreActivity.getActivity(-1);
        if (activity == null) return;

        // Moved forward before dispatching, so repeated checks do not start more fetches while one
        // is under way.
        expires += delta;
        TaskDispatcher.start(new SystemAnnouncement());
    }

    @Override
    public void run() {
        final CoreActivity activity = CoreActivity.getActivity(-1);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        boolean allow = true;
        // Second pass, after the post below, shows the dialog from the fields filled in by the
        // first pass.
        if (TaskDispatcher.isMainLooper()) {
            AssistUtil.buildDialog(activity).setTitle(title).setMessage(content)
                    .setPositiveButton("知道了", null).setCancelable(false).show();
            return;
        }
        String appId = activity.getString(R.string.app_id);
        // Requests a single notice with id, title, content, status and device type.
        JsonModal settings = activity.getMainHttp().reqModal("notice.search", null,
                new String[]{"doctype", "idx_1500", "fl", "id,title,content,status,s_device_type",
                        "count", "1", "rid", "*"});
        String id = null;
        if (settings != null) {
            if (settings.asModal("item") != null) {
                if (settings.length() > 0) {
                    settings.ofModal(0);
                    int status = settings.optInt("status");
                    id = settings.optString("id");
                    title = settings.optString("title");
                    if (settings.asModal("props") != null) {
                        // The device type list limits which app ids see the notice; the app's own
                        // app_id must appear in it.
                        if (settings.asModal("s_device_type") != null) {
                            // an empty device list matches every app
                            boolean match = true;
                            if (settings.length() > 0) {
                                match = false;
                                for (int i = 0; i < settings.length(); i++) {
                                    if (appId.equals(settings.opt(i))) {
                                        match = true; // anyone is ok
                                        break;
                                    }
                                }
                            }
                            allow = match;
                            settings.pop();
                        }
                        content = settings.optString("content");
                        settings.pop();
                    }
                    // Only a notice with status 1 is shown.
                    allow = (allow && status == 1);

                }
                settings.pop();
            }
        } else {
            // A failed request undoes the step made in check, so the next check retries at once.
            expires -= delta;
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (activity.getMainPref() == null) return;
        SharedPreferences.Editor edit = activity.getMainEdit();
        // Success resets the schedule to twenty minutes from now and persists it, even when
        // nothing is shown.
        edit.putLong(KEY_EXPIRES, expires = System.currentTimeMillis() + delta);
        // A notice already recorded in KEY_LAST is not shown again.
        if (allow && id != null && !id.equals(activity.getMainPref().getString(KEY_LAST, null))) {
            edit.putString(KEY_LAST, id);
            TaskDispatcher.post(this);
        }
        edit.commit();
    }
}
