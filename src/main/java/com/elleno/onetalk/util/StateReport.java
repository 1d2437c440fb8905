/*
 * Buffers analytics events for the signed-in uid as one JSON object per line in a per-user
 * state.txt and uploads them in batches. start must run first: it loads the uid and last upload
 * time. The non-null lastMillis marks the reporter as started and is also the lock for file writes
 * and uploads. count appends a line and calls submit once ten minutes have passed since the last
 * upload. onSubmit turns the lines into a JSON array, stamps device and user fields on each entry
 * and posts them, clearing the file and saving the time on success; the other count methods build
 * specific app, login and call events, with lastTalk carrying the current call between them.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class StateReport implements Runnable {
    private static final String KEY_LAST_MILLIS = "state_report";
    private static final String KEY_USER_TYPE = "state_user_type";

    /**
     * Ten minutes in milliseconds; count starts an upload only after this much time since the last
     * successful upload.
     */
    private static final long COUNT_INTERVAL = 600000L;
    private static final char DELIM = '\n';

    /**
     * Path is <user cache dir>/<uid>/state.txt, set by start and cleared by close.
     */
    private static File outputFile;
    /**
     * Time of the last successful upload; null until start finds a uid, and after close.
     */
    private static AtomicLong lastMillis;
    /**
     * True while an upload or countLogin's write is under way; submit, run and isExpired back off
     * while it is set.
     */
    private static boolean sending;
    /**
     * Start of the current foreground span, or 0 when none is open.
     */
    private static long activeTime;
    private static String uid;

    @Override
    public void run() {
        if (lastMillis == null) return;
        if (sending) return;
        onSubmit();
    }

    /**
     * From the main looper the upload goes through TaskDispatcher.start on a new instance, so
     * onSubmit's HTTP request is not made there; other threads upload directly.
     */
    public static void submit() {
        if (lastMillis == null) return;
        if (sending) return;
        if (TaskDispatcher.isMainLooper()) {
            TaskDispatcher.start(new StateReport());
        } else {
            onSubmit();
        }
    }

    public static void onSubmit() {
        // Reads the field once, because close may null it; the re-check inside the block catches a
        // close that happened before the lock was taken.
        AtomicLong lock = lastMillis;
        if (lock == null) return;
        synchronized (lock) {
            if (lastMillis == null) return;
            String reportInfo = DataUtil.readText(outputFile);
            if (!LangUtil.hasLength(reportInfo)) return;
            CoreActivity activity = CoreActivity.getActivity(0);
            if (activity == null || activity.isFinishing()) return;
            CoreInfo info = activity.getSetting();
            // Returns before sending is set, so an early exit never leaves the flag stuck.
            if (info == null || info.getA2Map() == null) return;
            sending = true;
            JsonModal stated;
            try {
                // Lines "{a}\n{b}\n" become "{a},{b}" and then the array "[{a},{b}]".
                reportInfo = reportInfo.trim().replace(DELIM, ',');
                stated = new JsonModal("[" + reportInfo + "]");
            } catch (Exception e) {
                Logger.t(TAG, "state report error", e);
                // Unparseable content is discarded by truncating the file, so one bad line cannot
                // block every later upload.
                DataUtil.copyTo(new byte[0], outputFile, false);
                sending = false;
                return;
            }
            JsonModal user = getUserInfo(activity, info);
            // Each entry is entered with ofModal and left with pop, so the puts land in that entry
            // and not in the array.
            for (int i = 0; i < stated.length(); i++) {
                stated.ofModal(i);
                stated.put("s_platform", "android");
                stated.put("s_model", Build.MODEL);
                stated.put("s_os", String.valueOf(Build.VERSION.SDK_INT));
                stated.put("s_did", info.getDid());
                stated.put("i_version", info.getAppVersion());
                stated.put("status", 1);
                // The title field repeats the entry's s_event.
                stated.put("title", stated.opt("s_event"));
                // User fields are merged in only for registered users; getUserInfo returns null
                // otherwise.
                if (user != null) LangUtil.join(stated.toGeneric(), user.toGeneric());
                stated.pop();
            }
            int state = activity.getMainHttp().reqCode("notice.entries", new String[]{"?doctype=data_1203"}, stated, NetClient.AUXI_TEXT);
            // The buffer is cleared and the time saved only on state 0 and while not closed; on
            // any other state the lines stay for the next try.
            if (state == 0 && lastMillis != null) {
                DataUtil.copyTo(new byte[0], outputFile, false);
                lastMillis.set(System.currentTimeMillis());
                activity.getUserEdit(uid).putLong(KEY_LAST_MILLIS, lastMillis.get()).commit();
            }
            Logger.t(TAG, "state report [" + state + "]", Logger.LEVEL_INFO);
            sending = false;
        }
    }

    /**
     * govArea is split on "/", so "/A/B/C" gives province A, city B and district C; index 0 is
     * skipped, and s_gov_area is set only when there is at least one part after it.
     */
    private static JsonModal getUserInfo(CoreActivity activity, CoreInfo info) {
        if (info.getRegStatus() == 0) return null;
        JsonModal user = new JsonModal(false);
        user.put("s_uid", uid);
        user.put("i_user_type", activity.getUserPref(uid).getInt(KEY_USER_TYPE, 0));
        JsonModal base = info.getUserInfo();
        if (base != null) {
            String name = base.optString("nickname");
            if (LangUtil.hasLength(name)) user.put("s_user_name", name);
            String orgId = base.optString("orgId");
            if (LangUtil.hasLength(orgId)) user.put("s_org_id", orgId);
            String govArea = base.optString("govArea");
            if (govArea != null) {
                String[] areas = govArea.split("/");
                if (areas.length > 1) {
                    user.put("s_gov_area", govArea);
                    user.put("province", areas[1]);
                }
                if (areas.length > 2) {
                    user.put("city", areas[2]);
                }
                if (areas.length > 3) {
                    user.put("district", areas[3]);
                }
            }
        }
        if (info.getTeamMemberId() != null) {
            user.put("s_member_id", info.getTeamMemberId());
        }
        return user;
    }

    private static boolean isExpired() {
        CoreActivity activity = CoreActivity.getActivity(0);
        if (activity == null || activity.isFinishing()) return false;
        if (sending || lastMillis == null) return false;
        // Uses the clock gap against the last successful upload, not the time of the first
        // buffered event.
        return System.currentTimeMillis() - lastMillis.longValue() >= COUNT_INTERVAL;
    }

    /**
     * Appends under the lock so lines from several threads don't interleave with an upload's read
     * and truncate.
     */
    public static void count(JsonModal item) {
        AtomicLong lock = lastMillis;
        if (lock == null) return;
        synchronized (lock) {
            if (lastMillis == null) return;
            DataUtil.copyTo(item.toString() + DELIM, outputFile, true);
        }
        if (isExpired()) submit();
    }

    /**
     * items are key/value pairs; an odd trailing key is ignored, e.g. ("s_event","x","s_y") puts
     * only s_event=x.
     */
    public static void count(JsonModal map, String... items) {
        if (map == null) {
            map = new JsonModal(false);
        }
        for (int i = 1; i < items.length; i += 2) {
            map.put(items[i - 1], items[i]);
        }
        count(map);
    }

    public static void countClick(String... items) {
        JsonModal map = new JsonModal(false);
        map.put("ts_click_time", System.currentTimeMillis());
        count(map, items);
    }

    /**
     * Records the install event and uploads it at once on the calling thread, returning the
     * install time, or 0 before start.
     */
    public static long countInstall() {
        if (lastMillis == null) {
            return 0L;
        }
        long t = System.currentTimeMillis();
        JsonModal map = new JsonModal(false);
        map.put("s_event", "app-install");
        map.put("ts_install_time", t);
        count(map);
        onSubmit();
        return t;
    }

    public static void countForeground() {
        if (lastMillis == null) {
            return;
        }
        // Only one active span at a time; repeated foreground calls keep the first start time.
        if (activeTime != 0L) {
            return;
        }
        // On the main looper a running upload may hold the lock that count needs, so the event is
        // skipped and the main looper does not wait on the network.
        if (sending && TaskDispatcher.isMainLooper()) {
            return;
        }
        activeTime = System.currentTimeMillis();
        JsonModal map = new JsonModal(false);
        map.put("s_event", "app-active");
        map.put("ts_active_time", activeTime);
        count(map);
    }

    public static void countBackground() {
        if (lastMillis == null) {
            return;
        }
        if (activeTime == 0L) {
            return;
        }
        if (sending && TaskDispatcher.isMainLooper()) {
            return;
        }
        long t = System.currentTimeMillis();
        JsonModal map = new JsonModal(false);
        map.put("s_event", "app-inactive");
        map.put("ts_inactive_time", t);
        // Duration of the span; e.g. active at 1000 and inactive at 61000 gives 60000 ms.
        map.put("i_duration", t - activeTime);
        count(map);
        activeTime = 0L;
    }

    private static JsonModal lastTalk;

    public static void countLogin() {
        CoreActivity activity = CoreActivity.getActivity(0);
        if (activity == null || activity.baseLayout == null) {
            return;
        }
        boolean managed = false;
        // Setting sending stops count() from starting an upload for the login event below. managed
        // makes this method clear only the flag it set.
        if (!sending) {
            sending = managed = true;
        }
        // The login record is stored as JSON text; its i_user_type is kept per uid for
        // getUserInfo's later uploads.
        String logined = (String) activity.getShared("login_report", true);
        if (logined != null) {
            JsonModal stated = new JsonModal(logined);
            int userType = stated.optInt("i_user_type");
            activity.getUserEdit(uid).putInt(KEY_USER_TYPE, userType).commit();
            count(stated);
        }
        if (managed) sending = false;
        countForeground();
        // Uploads when a login record was just written and no upload is running, or when the
        // ten-minute interval has passed; otherwise returns.
        if ((logined == null || sending) && !isExpired()) return;
        TaskDispatcher.start(new StateReport());
    }

    public static void countTalkCreate(JsonModal users, JsonModal call) {
        boolean isConf = false;
        // Calls in the onertc module whose extras carry app "conf" are conference joins and are
        // not counted as created calls.
        if ("onertc".equals(call.opt("module"))) {
            JsonModal extras = call.asModal("extras");
            if (extras != null) {
                isConf = "conf".equals(call.optString("app"));
                call.pop();
            }
        }
        if (isConf) return;
        JsonModal map = new JsonModal(false);
        map.put("s_event", "rtc-call");
        map.put("s_sid", call.opt("sid"));
        map.put("s_module", call.opt("module"));
        map.put("ts_begin", System.currentTimeMillis());
        map.put("s_from_id", uid);
        // s_to_id and s_subsid are comma-joined in the same order, so the nth entries belong to
        // the same user.
        if (users.asModal("users") != null) {
            if (users.length() > 0) {
                StringBuilder toIds = new StringBuilder();
                StringBuilder subs = new StringBuilder();
                for (int i = 0; i < users.length(); i++) {
                    if (i > 0) {
                        toIds.append(",");
                        subs.append(",");
                    }
                    users.ofModal(i);
                    toIds.append(users.opt("uid"));
                    subs.append(users.opt("subsid"));
                    users.pop();
                }
                map.put("s_to_id", toIds.toString());
                map.put("s_subsid", subs.toString());
            }
            users.pop();
        }
        count(map);
    }

    public static void countTalkLive(String sid) {
        JsonModal map = new JsonModal(false);
        map.put("s_event", "rtc-meeting");
        map.put("s_sid", sid);
        map.put("s_module", "onertc");
        map.put("ts_join", System.currentTimeMillis());
        count(map);
    }

    public static void countTalkCall(JsonModal call) {
        lastTalk = new JsonModal(false);
        lastTalk.put("sid", call.opt("sid"));
        lastTalk.put("module", call.opt("module"));
    }

    /**
     * Counts the first notification for a sid only; a repeat for the sid already in lastTalk
     * returns. The new lastTalk keeps sid, subsid and module for later ring and report events.
     */
    public static void countTalkInit(JsonModal call) {
        Object sid = call.opt("sid");
        if (lastTalk != null && sid.equals(lastTalk.opt("sid"))) return;
        lastTalk = new JsonModal(false);
        lastTalk.put("sid", sid);
        lastTalk.put("subsid", call.opt("subsid"));
        lastTalk.put("module", call.opt("module"));
        JsonModal map = new JsonModal(false);
        map.put("s_event", "rtc-init");
        map.put("s_sid", sid);
        map.put("s_subsid", call.opt("subsid"));
        map.put("s_module", call.opt("module"));
        map.put("i_type", call.opt("inviterType"));
        map.put("s_from_id", call.opt("inviter"));
        map.put("s_to_id", uid);
        map.put("ts_begin", call.optLong("inviteTime"));
        map.put("ts_notify_time", System.currentTimeMillis());
        String nch = "rtc";
        // The channel defaults to rtc. When the call has a queued entry, the first one decides:
        // msgId means push, cid means mqtt.
        if (call.queue() > 0) {
            JsonModal push = call.clone(0);
            if (push.exist("msgId")) nch = "push";
            else if (push.exist("cid")) nch = "mqtt";
        }
        map.put("s_nch", nch);
        count(map);
    }

    public static void countTalkRing() {
        if (lastTalk == null) {
            return;
        }
        // The ring flag on lastTalk makes rtc-ring fire once per call.
        if (lastTalk.exist("ring")) {
            return;
        }
        lastTalk.put("ring", true);
        JsonModal map = new JsonModal(false);
        map.put("s_event", "rtc-ring");
        map.put("s_sid", lastTalk.opt("sid"));
        map.put("s_subsid", lastTalk.opt("subsid"));
        map.put("ts_ring_time", System.currentTimeMillis());
        count(map);
    }

    public static void countTalkAnswer(String sid, int reason) {
        JsonModal map = new JsonModal(false);
        map.put("s_event", "rtc-answer");
        // A sid like "abc@def" yields s_sid abc and s_subsid def; without '@' the whole text is
        // s_sid.
        int which = sid.indexOf('@');
        if (which == -1) {
            map.put("s_sid", sid);
        } else {
            map.put("s_sid", sid.substring(0, which));
            map.put("s_subsid", sid.substring(which + 1));
        }
        map.put("ts_answer_time", System.currentTimeMillis());
        // i_action is 1 when reason is 0, otherwise 2 with the reason attached.
        map.put("i_action", reason != 0 ? 2 : 1);
        if (reason != 0) {
            map.put("i_reason", reason);
        }
        count(map);
    }

    public static void countTalkMeeting(int state) {
        if (lastTalk == null) {
            return;
        }
        JsonModal map = new JsonModal(false);
        map.put("s_event", "rtc-report");
        map.put("s_sid", lastTalk.opt("sid"));
        map.put("s_subsid", lastTalk.opt("subsid"));
        map.put("ts_rpt_time", System.currentTimeMillis());
        // A non-zero state reports join status 4 with state as the error code; zero reports 0.
        map.put("i_join_status", state != 0 ? 4 : 0);
        if (state != 0) {
            map.put("i_err_code", state);
        }
        count(map);
    }

    public static void clearTalkData() {
        lastTalk = null;
    }

    /**
     * Inserts hyphens into a 32-character id to give the 8-4-4-4-12 form, e.g.
     * "0123456789abcdef0123456789abcdef" gives "01234567-89ab-cdef-0123-456789abcdef". Input
     * shorter than 20 characters throws StringIndexOutOfBoundsException.
     */
    public static String fitUUID(String uuid) {
        StringBuilder sb = new StringBuilder(36);
        sb.append(uuid.substring(0, 8)).append("-");
        sb.append(uuid.substring(8, 12)).append("-");
        sb.append(uuid.substring(12, 16)).append("-");
        sb.append(uuid.substring(16, 20)).append("-");
        sb.append(uuid.substring(20));
        return sb.toString();
    }

    public static String getUid() {
        return uid;
    }

    private static File getFile(Context context) {
        String action = context.getString(R.string.file_user_cache);
        String domain = AppUtil.getFilePath(context, action);
        String path = domain + '/' + uid + "/state.txt";
        return new File(path);
    }

    /**
     * Runs once per session: returns while already started, and stays unstarted if no uid is
     * stored, so every count method keeps returning early.
     */
    public static void start(Context context) {
        if (lastMillis != null) {
            return;
        }
        if (CoreActivity.MAIN_PREF_NAME == null) {
            // The main preference file name must be set before getAppMainPref reads it.
            CoreActivity.MAIN_PREF_NAME = context.getString(R.string.file_main_prefs);
        }
        uid = CoreActivity.getAppMainPref(context).getString("uid", null);
        if (uid == null) return;
        long millis = CoreActivity.getAppUserPref(context, uid).getLong(KEY_LAST_MILLIS, 0L);
        lastMillis = new AtomicLong(millis);
        outputFile = getFile(context);
        Logger.t(TAG, "state file: " + outputFile.getAbsolutePath(), Logger.LEVEL_INFO);
    }

    /**
     * Nulling lastMillis stops every count and upload path; the buffered file stays on disk for
     * the next start.
     */
    public static void close(Context context) {
        if (lastMillis == null) return;
        uid = null;
        lastMillis = null;
        outputFile = null;
        lastTalk = null;
    }

    private static final String TAG = "StateReport";
    /**
     * Five minutes in milliseconds; the gap check reaches submit from this shorter interval than
     * the one count uses.
     */
    private static final long CHECK_INTERVAL = 300000L;

    public static void check() {
        if (lastMillis == null) return;
        long now = System.currentTimeMillis();
        if (now - lastMillis.longValue() < CHECK_INTERVAL) return;
        submit();
    }
}
