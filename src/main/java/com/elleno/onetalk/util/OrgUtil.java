/*
 * Keeps the signed-in user's organisation directory (departments and people) available to the UI,
 * pulling it from the server, reshaping it and caching it in CoreInfo. Every JsonModal here is
 * walked like a cursor: ofModal, asModal and push step into a child that the code then works on,
 * and each successful step is matched by a pop, so that later reads and writes land on the right
 * level. getContacts2 fetches corporations or one organisation page, syncContacts stores that
 * result through cfg.setOrgContacts, and getContacts then serves either the cached tree or a live
 * contact.org answer built by getOnline. The V1 path diffs contact.org records into the org_t and
 * org_c tables, keyed by a last-modified mark kept in the user's preferences.
 */
package com.elleno.onetalk.util;

import android.os.Looper;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetClient;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.OrgCDiff;
import com.elleno.onetalk.data.OrgCTb;
import com.elleno.onetalk.data.OrgTDiff;
import com.elleno.onetalk.data.OrgTTb;
import com.elleno.social.AccountUtil;
import com.elleno.social.ClauseUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskCallRef;
import com.elleno.util.TaskDispatcher;

import java.util.concurrent.atomic.AtomicLong;

public class OrgUtil
{
    /**
     * Used in two places: as the user-preference key for the highest synced modified time in
     * syncContactsV1, and as a shared key whose presence makes getContacts return null when
     * avoidApi is set.
     */
    public static final String KEY_ORG_MODIFIED = "org_modified";
    public static final String KEY_ORG_V1_MODIFIED = "org_v1_modified";

    /**
     * Both markers are matched as raw substrings of the extras JSON text, so spacing must match
     * exactly: text holding "orglink": 1 with a space does not match FL_ORGLINK.
     */
    private static final String FL_ALIAS = "\"alias\":\"";
    private static final String FL_ORGLINK = "\"orglink\":1";

    /**
     * Writes each department record into org_t as a delete followed by an insert, and raises max
     * to the largest modified value it sees. Any database failure, or the activity finishing,
     * makes it return false. The caller then leaves the stored mark unchanged, so the next sync
     * asks for the same records again.
     */
    private static boolean updateOrg(CoreActivity main, JsonModal list, String uid, AtomicLong max)
    {
        String deleteRoot = SQLite.getClause("wr_uid_orgId_for_root");
        String deleteParent = SQLite.getClause("wr_uid_orgId_parentOrgId");
        String[] diff = ClauseUtil.getDiff(OrgTDiff.class);
        String[] columns = ClauseUtil.getColumns(OrgTTb.class);

        ProgressBuilder progress = null;
        // A progress note appears only for 1000 or more rows, and estimates 20 ms per row; 1500
        // rows gives 1500*20/1000 = 30 seconds.
        int len = list.length();
        if (len >= 1000)
        {
            progress = new ProgressBuilder(main);
            progress.show("部门同步需要约"+(len*20/1000) +"秒，请耐心等待");
        }
        for (int i=0; i<len; i++)
        {
            list.ofModal(i);
            // The mark moves up before the row is written. It only reaches preferences when the
            // whole run returns true.
            if (list.optLong("modified") > max.longValue())
                max.set(list.optLong("modified"));
            // 删除历史数据
            String parentId = list.optString("parentOrgId");
            int r;
            // Root departments have no parentOrgId, so they are matched by uid and orgId alone;
            // other departments also match on the parent.
            if (parentId == null)
                r = SQLiteHelper.delete("org_t", deleteRoot, new String[] {uid, list.getString("orgId")});
            else
                r = SQLiteHelper.delete("org_t", deleteParent, new String[] {uid, list.getString("orgId"), parentId});
            // Popping before the return leaves the list cursor back at the list level after a
            // failure.
            if (r == -1)
            {
                list.pop();
                return false;
            }
            // 插入新的数据
            if (list.getInt("status") != 9)
            {
                ClauseUtil.mapDiff(list, diff);
                list.put("uid", uid);
                long n = SQLiteHelper.save("org_t", ClauseUtil.copy(list, null, columns));
                if (n == -1)
                {
                    list.pop();
                    return false;
                }
            }
            list.pop();
            // Checked after each row, so closing the activity stops a long sync partway through.
            if (main.isFinishing())
                return false;
        }
        if (progress != null)
            progress.hide();
        return true;
    }

    /**
     * Same delete-then-insert loop as updateOrg, but for org_c person rows. Each person is matched
     * by uid, orgId and the person's own uid, and gets a short pinyin form of the nickname in cns.
     */
    private static boolean updatePer(CoreActivity main, JsonModal list, String uid, AtomicLong max)
    {
        String deleteRoot = SQLite.getClause("wr_uid_orgId_relUid");
        String[] diff = ClauseUtil.getDiff(OrgCDiff.class);
        String[] columns = ClauseUtil.getColumns(OrgCTb.class);

        ProgressBuilder progress = null;
        int len = list.length();
        if (len >= 1000)
        {
            progress = new ProgressBuilder(main);
            progress.show("用户同步需要约"+(len*20/1000) +"秒，请耐心等待");
        }
        for (int i=0; i<len; i++)
        {
            list.ofModal(i);
            if (list.optLong("modified") > max.longValue())
                max.set(list.optLong("modified"));
            // 删除历史数据
            int r = SQLiteHelper.delete("org_c", deleteRoot, new String[] {uid, list.getString("orgId"), list.getString("uid")});
            if (r == -1)
            {
                list.pop();
                return false;
            }
            // 插入新的数据
            if (list.getInt("status") != 9)
            {
                try
                {
                    // If pinyin conversion throws, the error is logged and the row is still saved
                    // without cns.
                    list.put("cns", ContactUtil.getShortPinyin(list.getString("nickname")));
                }
                catch (Exception e)
                {
                    Logger.t("OrgUtil", "create pinyin error: " + list.toGeneric(), e);
                }
                ClauseUtil.mapDiff(list, diff);
                list.put("uid", uid);
                long n = SQLiteHelper.save("org_c", ClauseUtil.copy(list, null, columns));
                if (n == -1)
                {
                    list.pop();
                    return false;
                }
            }
            list.pop();
            if (main.isFinishing())
                return false;
        }
        if (progress != null)
            progress.hide();
        return true;
    }

    /**
     * Reads every org_t and org_c row for the user into dat under org and per. On each step it
     * returns null if the activity is finishing.
     */
    public static JsonModal loadContactsV1(CoreActivity main, String uid)
    {
        JsonModal dat = new JsonModal(false);
        String clause = ClauseUtil.getClause("wr_uid");
        JsonModal map = SQLiteHelper.queryMap("org_t", null, clause, new String[] {uid}, null, null);
        if (main.isFinishing()) return null;
        dat.put("org", map);
        map = SQLiteHelper.queryMap("org_c", null, clause, new String[] {uid}, null, null);
        if (main.isFinishing()) return null;
        dat.put("per", map);
        // With more than 3 person rows, ContactDefer runs on TaskDispatcher and is given
        // map.clone() rather than the map stored in dat. Otherwise it runs inline on the same map.
        if (map.length() > 3) // 如果列表项多，新开线程处理
        {
            ContactDefer task = new ContactDefer(main, map.clone(), -1);
            TaskDispatcher.start(task);
        }
        else
            ContactDefer.defer(main, map, -1);
        return dat;
    }

    /**
     * Returns a modal whose org and per entries are both empty lists. The V1 sync returns it as
     * its result.
     */
    public static JsonModal loadContacts(CoreActivity main, String uid)
    {
        JsonModal dat = new JsonModal(false);

        dat.push("org", true);
        dat.pop();

        dat.push("per", true);
        dat.pop();

        return dat;
    }

    /**
     * Collects into a new list every element whose modified value is strictly greater than modc.
     * For example, with modc 100, the records 90, 100 and 120 leave only 120.
     */
    private static JsonModal filterBiggerThan(JsonModal olds, long modc)
    {
        JsonModal re = new JsonModal(true);
        int len = olds.length();
        for (int n = 0; n < len; n++)
        {
            olds.ofModal(n);
            long mod = olds.optLong("modified");
            if (mod > modc)
                re.putNotCast(olds.toGeneric());
            olds.pop();
        }
        return re;
    }

    /**
     * Trims the list under key down to records newer than modc. If none remain, or the list is
     * empty, the key is removed.
     */
    private static void increaseList(String key, JsonModal data, long modc)
    {
        if (data.asModal(key) == null)
            return;
        // An empty list is dropped at once, so the caller's exist checks treat it as absent.
        if (data.length() > 0 == false)
        {
            data.pop();
            data.remove(key);
            return;
        }
        // Only the first element is checked. When it is already newer than modc, the whole list is
        // kept unfiltered.
        data.ofModal(0);
        long mod = data.optLong("modified");
        data.pop();
        // 首项不比上次新时才需要过滤
        if (mod <= modc)
        {
            JsonModal news = filterBiggerThan(data, modc);
            if (news.length() > 0)
            {
                data.pop();
                data.push(key, news);
            }
            else
            {
                data.pop();
                data.remove(key);
            }
        }
        data.pop();
    }

    /**
     * Applies the newer-than filter to both the org and person lists of a contact.org reply.
     */
    private static void increaseList(JsonModal data, long modc)
    {
        increaseList("org", data, modc);
        increaseList("person", data, modc);
    }

    /**
     * 从云端获取联系人，并保存联系人
     */
    @SuppressWarnings("ConstantConditions") private static JsonModal syncContactsV1(CoreActivity main, String uid, boolean queryIfNotFound)
    {
        // The mark defaults to 0 for a new user, which makes the server return the full directory.
        long orgMod = main.getUserPref(uid).getLong(KEY_ORG_MODIFIED, 0);

        int timeout = NetClient.SOCKET_TIMEOUT;
        // The socket timeout is raised to ten minutes only around this one request and then set
        // back to the value saved above.
        Net2Client.updateNetwork(0, 10 * 60 * 1000);
        JsonModal dat = main.getMainHttp().reqModal("contact.org", null, new String[] {"lastModified", String.valueOf(orgMod)});
        Net2Client.updateNetwork(0, timeout);
        if (main.isFinishing())
            return null;
        if (dat != null)
            increaseList(dat, orgMod);

        // When neither list is left after filtering, there is nothing to store. queryIfNotFound
        // then decides between null and an empty result.
        if (dat == null || dat.exist("org") == false && dat.exist("person") == false)
        {
            if (queryIfNotFound)
                return null;

            return loadContacts(main, uid);
        }

        // news starts at the old mark, so the stored value can only stay the same or move forward.
        AtomicLong news = new AtomicLong(orgMod);
        boolean can = true;

        if (dat.asModal("org") != null)
        {
            can = updateOrg(main, dat, uid, news);
            dat.pop();

            if (main.isFinishing())
                return null;
        }

        if (can && dat.asModal("person") != null)
        {
            can = updatePer(main, dat, uid, news);
            dat.pop();

            if (main.isFinishing())
                return null;
        }

        // The new mark is committed only when both table updates succeeded, so the next request
        // starts from the last complete sync.
        if (can)
        {
            orgMod = news.longValue();
            main.getUserEdit(uid).putLong(KEY_ORG_MODIFIED, orgMod).commit();
        }
        return loadContacts(main, uid);
    }

    /**
     * Fetches the corporation list with nextV2 mapping and records the current time under
     * KEY_ORG_V1_MODIFIED when the result is non-empty. getContacts reads that time to throttle
     * refreshes.
     */
    private static JsonModal syncContacts(CoreActivity main, String uid, boolean queryIfNotFound)
    {
        JsonModal dat = getContacts2(main, null, null, true);
        if (dat.length() > 0)
            main.setShared(KEY_ORG_V1_MODIFIED, System.currentTimeMillis());
        return dat;
    }

    /**
     * Syncs for the user in the current setting and installs the result in that setting when it is
     * non-null.
     */
    public static void syncContacts(CoreActivity main, boolean queryIfNotFound)
    {
        CoreInfo cfg = main.getSetting();
        JsonModal dat = syncContacts(main, cfg.getUid(), queryIfNotFound);
        if (dat != null)
            cfg.setOrgContacts(dat);
    }

    /**
     * Copies one cached department into a display entry that getContacts returns.
     */
    private static void copyOrg(JsonModal src, JsonModal dst)
    {
        dst.putNotCast("org_id", src.opt("org_id"));
        dst.putNotCast("org_title", src.opt("org_title"));
        dst.putNotCast("org_type", src.opt("org_type"));
        dst.putNotCast("show_order", src.opt("show_order"));

        String exts = src.optString("extras");
        // For departments joined by link, the counts come from sub_org_num and person_num. If both
        // are null, no_count is set instead of two zero counts.
        if (exts != null && exts.contains(FL_ORGLINK))
        {
            if (src.isNull("sub_org_num") && src.isNull("person_num"))
                dst.putNotCast("no_count", true);
            else
            {
                dst.putNotCast("org_count", src.optInt("sub_org_num"));
                dst.putNotCast("per_count", src.optInt("person_num"));
            }
        }
        else
        {
            dst.putNotCast("org_count", src.opt("org_count"));
            dst.putNotCast("per_count", src.opt("per_count"));
        }

        // An alias in extras replaces the title. For example, extras text {"alias":"Dev"} gives
        // org_title Dev, the text between the marker and the next double quote.
        if (exts != null && exts.contains(FL_ALIAS))
        {
            int p = exts.indexOf(FL_ALIAS) + FL_ALIAS.length();
            String s = exts.substring(p, exts.indexOf('"', p));
            dst.putNotCast("org_title", s);
        }

        dst.putNotCast("mgr", src.opt("mgr"));
    }

    /**
     * With orgId null it returns the top level from cfg.getOrgRoot(), after an optional refresh.
     * With an orgId it builds that department's children from the cache, or fetches them through
     * getOnline. It returns null when a needed sync fails.
     */
    public static JsonModal getContacts(CoreActivity main, CoreInfo cfg, String orgId, boolean avoidApi)
    {
        // The first call with an empty cache always syncs, whatever avoidApi says.
        if (cfg.getPerList() == null)
        {
            JsonModal dat = syncContacts(main, cfg.getUid(), false);
            if (dat == null)
                return null;
            cfg.setOrgContacts(dat);
        }
        else if (orgId == null && avoidApi)
        {
            // With avoidApi, the presence of this shared key is enough to return null without
            // using the network.
            Object tmm = main.getShared(KEY_ORG_MODIFIED, false);
            if (tmm != null)
                return null;

            JsonModal dat = syncContacts(main, cfg.getUid(), true);
            if (dat == null)
                return null;
            cfg.setOrgContacts(dat);
        }
        if (orgId == null)
        {
            // 距上次同步超过 1 秒将重新同步
            if (!avoidApi)
            {
                // Resyncs when no sync time is recorded or more than 1000 ms have passed. A sync
                // 1500 ms ago gives ddt 1500 and triggers it; one 500 ms ago does not.
                Object tnn = main.getShared(KEY_ORG_V1_MODIFIED, false);
                long ddt = 0;
                if (tnn != null)
                    ddt = System.currentTimeMillis() - (Long) tnn;
                if (tnn == null || ddt > 1000)
                {
                    JsonModal dat = syncContacts(main, cfg.getUid(), true);
                    if (dat != null)
                        cfg.setOrgContacts(dat);
                }
            }

            // Each root department is copied into a new object inside the org list, and both
            // cursors are popped every turn.
            JsonModal dat = new JsonModal(false);
            dat.push("org", true);
            JsonModal src = cfg.getOrgRoot();
            int len = src.length();
            for (int n = 0; n < len; n++)
            {
                src.ofModal(n);
                dat.push(false);
                copyOrg(src, dat);
                dat.pop();
                src.pop();
            }
            dat.pop();
            return dat;
        }

        // A department missing from the cache, or one marked with orglink, is always fetched live.
        JsonModal map = cfg.getOrgMap();
        if (map.asModal(orgId) == null)
            return getOnline(main, cfg, orgId);
        String exts = map.optString("extras");
        if (exts != null && exts.contains(FL_ORGLINK))
        {
            // 组织机构通过链接加入的，从线上获取
            map.pop();
            return getOnline(main, cfg, orgId);
        }

        JsonModal dat = new JsonModal(false);
        dat.push("org", true);
        if (map.asModal("next") != null)
        {
            int len = map.length();
            for (int n = 0; n < len; n++)
            {
                map.ofModal(n);
                dat.push(false);
                copyOrg(map, dat);
                dat.pop();
                map.pop();
            }
            map.pop();
        }
        map.pop();
        dat.pop();
        // The department's people come straight from the per map by orgId and may be null when it
        // has none.
        dat.putNotCast("per", cfg.getPerMap().opt(orgId));
        return dat;
    }

    /**
     * 为每个部门附加下一级数据
     */
    public static void joinNext(CoreActivity main, CoreInfo cfg, JsonModal dat)
    {
        // Adds next to each department entry under dat's org list. The contents come from
        // getCacheOrOnline, which can make a network request per department.
        dat.ofModal("org");
        int len = dat.length();
        for (int n = 0; n < len; n++)
        {
            dat.ofModal(n);
            // getString throws when org_id is missing, so each entry must carry one.
            dat.put("next", getCacheOrOnline(main, cfg, dat.getString("org_id")));
            dat.pop();
        }
        dat.pop();
    }

    /**
     * 优先从缓存获取部门的下一级数据，缓存中没有该部门时联机获取
     */
    private static JsonModal getCacheOrOnline(CoreActivity ctx, CoreInfo cfg, String orgId)
    {
        // Returns a modal with org and per taken from the cached department's next object. An
        // empty modal is returned when there is no next, and a live fetch is made when the
        // department is not cached.
        JsonModal map = cfg.getOrgMap();
        if (map.asModal(orgId) == null)
            return getOnline(ctx, cfg, orgId);

        JsonModal next = null;
        // next is used only when it is an object. Any other shape yields an empty modal.
        if (map.asModal("next") != null)
        {
            if (map.isObject())
            {
                next = new JsonModal(false);
                next.putNotCast("org", map.opt("org"));
                next.putNotCast("per", map.opt("per"));
            }
            map.pop();
        }
        if (next == null)
            next = new JsonModal(false);
        map.pop();
        return next;
    }

    /**
     * 从本地获取的部门里面附加加再下一级的数据(每次都为所有部门加载第二层)
     */
    public static void joinNextV2(CoreInfo cfg, JsonModal dat)
    {
        // Copies each cached department's nextV2 into the matching dat entry as next. Entries not
        // in the cache are left alone.
        if (dat.asModal("org") == null)
            return;
        int len = dat.length();
        for (int n = 0; n < len; n++)
        {
            dat.ofModal(n);
            JsonModal orgs = cfg.getOrgMap();
            if (orgs.asModal(dat.getString("org_id")) != null)
            {
                // nextV2 is removed from the cache as it is moved. A later call therefore finds
                // nothing and leaves next as it was.
                Object nextv2 = orgs.remove("nextV2");
                if (nextv2 != null)
                    dat.putNotCast("next", nextv2);
                // Tagging the cached department with orglink makes getContacts and isOnline fetch
                // it live from then on.
                orgs.put("extras", "{\"orglink\":1}");
                orgs.pop();
            }
            dat.pop();
        }
        dat.pop();
    }

    /** 调用业务接口 */
    public static JsonModal reqData(CoreActivity main, String method, Object data)
    {
        JsonModal re = main.getMainHttp().reqModal(method, null, data);
        return re;
    }

    /** 安全调路由，以避免在主函数中调用网络产生ANR */
    public static JsonModal reqSafe(CoreActivity ctx, String key, Object args)
    {
        JsonModal map = null;
        // On the main thread the request runs on TaskDispatcher and this thread waits up to 15000
        // ms for it. On any other thread it runs directly.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            // The task finds reqData by name and parameter types through reflection, so renaming
            // reqData or changing its signature breaks this call.
            TaskCallRef r = new TaskCallRef(OrgUtil.class,
                    "reqData", new Class[]{CoreActivity.class, String.class, Object.class},
                    new Object[]{ctx, key, args});
            TaskDispatcher.startLatch(r, 15000L);
            map = (JsonModal) r.value();
        }
        else {
            map = reqData(ctx, key, args);
        }
        return map;
    }

    ////////////////
    private static void mapPerson(CoreActivity ctx, JsonModal src, JsonModal dst)
    {
            // Maps the server's camelCase person fields onto the snake_case keys the contact views
            // read, such as uid to rel_uid.
            dst.putNotCast("rel_uid", src.opt("uid"));
            dst.putNotCast("nickname", src.opt("nickname"));

            dst.putNotCast("org_id", src.opt("orgId"));
            dst.putNotCast("org_title", src.opt("orgTitle"));

            dst.putNotCast("job_title", src.opt("jobTitle"));
            dst.putNotCast("mobile", src.opt("mobile"));
            dst.putNotCast("mobiles", src.opt("mobiles"));
            dst.putNotCast("show_order", src.opt("showOrder"));
            dst.putNotCast("admin_flag", src.opt("adminFlag"));
            dst.putNotCast("open_flag", src.opt("openFlag"));

        // avatarType
        if (src.optInt("avatarType") > 0)
        {
            // Avatar fields are copied and checked only for a positive avatarType. A zero or
            // missing type leaves them out.
            dst.putNotCast("avatar_type", src.get("avatarType"));
            dst.putNotCast("avatar_modified", src.get("avatarModified"));
            AccountUtil.checkAvatar(ctx, src.optString("uid"), dst, -1);
        }

    }
    /**
     * Maps department fields the same way mapPerson maps person fields, keeping the parent id and
     * display order.
     */
    private static void mapDept(JsonModal src, JsonModal dst)
    {
            dst.putNotCast("org_id", src.opt("orgId"));
            dst.putNotCast("org_title", src.opt("orgTitle"));

            dst.putNotCast("org_type", src.opt("orgType"));
            dst.putNotCast("chat_flag", src.opt("chatFlag"));

            dst.putNotCast("parent_org_id", src.opt("parentOrgId"));
            dst.putNotCast("show_order", src.opt("showOrder"));

    }
    /**
     * Adds rdn and icon on top of mapDept. It is used for the corporation data from getContacts2.
     */
    private static void mapDept2(JsonModal src, JsonModal dst)
    {
        mapDept(src, dst);

            dst.putNotCast("rdn", src.opt("rdn"));
            dst.putNotCast("icon", src.opt("icon"));

    }

    /**
     * 判断某个部门是否需要联机获取
     */
    public static boolean isOnline(CoreInfo cfg, String home)
    {
        // Returns true when the department is not in the cache or is marked with orglink, the same
        // test getContacts uses before calling getOnline.
        JsonModal map = cfg.getOrgMap();
        if (map.asModal(home) == null)
            return true;
        String exts = map.optString("extras");
        if (exts != null && exts.contains(FL_ORGLINK))
        {
            // 组织机构通过链接加入的，从线上获取
            map.pop();
            return true;
        }
        map.pop();
        return false;
    }

    /** 联机获取联系人 */
    public static JsonModal getOnline(CoreActivity ctx, CoreInfo cfg, String home)
    {
        // Requests one level below home (depth 1). The reply carries a person list and an org list
        // that are mapped into per and org.
        JsonModal map = reqSafe(ctx, "contact.org", new String[] {"mode", "1", "orgOrDeptId", home, "depth", "1"});
        JsonModal dat = new JsonModal(false);
        if (map != null)
        {
            String myid = cfg.getUid();
            boolean isMgr = false;

            JsonModal rec;
            // People are processed before departments, so isMgr is settled before any department
            // entry is written.
            if (map.asModal("person") != null)
            {
                dat.push("per", true);
                int i = 0, len = map.length();
                for (; i<len; i++)
                {
                    map.ofModal(i);
                    rec = map;
                    dat.push(false);
                    mapPerson(ctx, rec, dat);
                    // 判断是否是管理员
                    if (isMgr == false && rec.optInt("adminFlag") != 0)
                    {
                        // The user counts as a manager when a person with a nonzero adminFlag has
                        // the current user's uid. Every department in this reply then gets mgr 1.
                        Object uid = rec.opt("uid");
                        if (myid.equals(uid))
                            isMgr = true;
                    }
                    dat.pop();
                    map.pop();
                }
                dat.pop();
                map.pop();
            }

            if (map.asModal("org") != null)
            {
                dat.push("org", true);
                int i = 0, len = map.length();
                for (; i<len; i++)
                {
                    map.ofModal(i);
                    JsonModal src = map;

                    // 过滤自身
                    String orgId = src.optString("orgId");
                    // The reply includes home itself in its org list. It is skipped, so only
                    // sub-departments are listed.
                    if (home.equals(orgId))
                    {
                        src.pop();
                        continue;
                    }

                    dat.push(false);
                    mapDept(src, dat);
                    // org_count ...
                    if (src.isNull("subOrgNum") && src.isNull("personNum"))
                        dat.putNotCast("no_count", true);
                    else {
                        dat.putNotCast("org_count", src.optInt("subOrgNum"));
                        dat.putNotCast("per_count", src.optInt("personNum"));
                    }

                    if (isMgr)
                        dat.putNotCast("mgr", 1);

                    // asModal steps into extras only when it is present, and the pop below undoes
                    // that step whether or not an alias is found.
                    if (src.asModal("extras") != null)
                    {
                        if (src.exist("alias"))
                            dat.putNotCast("org_title", src.opt("alias"));
                        src.pop();
                    }

                    dat.pop();
                    src.pop();
                }
                dat.pop();
                map.pop();
            }
        }
        return dat;
    }

    /**
     * Looks up one person through contact.public with the first open activity as context, and
     * returns it mapped, or null when the request fails.
     */
    public static JsonModal getPublic(String uid)
    {
        CoreActivity ctx = CoreActivity.getActivity(0);
        JsonModal rec = reqSafe(ctx, "contact.public", new String[] {"idt", "0", "id", uid});
        if (rec != null)
        {
            JsonModal dat = new JsonModal(false);
            mapPerson(ctx, rec, dat);
            return dat;
        }
        return null;
    }

    /**
     * Fetches the organisation one level deep and scans its people for uid. It returns null when
     * the person list is missing or no entry matches.
     */
    public static JsonModal getPublic(String orgId, String uid)
    {
        CoreActivity ctx = CoreActivity.getActivity(0);
        JsonModal map = reqSafe(ctx, "contact.org", new String[] {"mode", "1", "orgOrDeptId", orgId, "depth", "1"});
        JsonModal dat = null;
        if (map != null)
        {
            if (map.asModal("person") != null)
            {
                int i = 0, len = map.length();
                for (; i<len; i++)
                {
                    map.ofModal(i);
                    JsonModal rec = map;
                    if (uid.equals(rec.optString("uid")))
                    {
                        dat = new JsonModal(false);
                        mapPerson(ctx, rec, dat);
                        map.pop();
                        break;
                    }
                    map.pop();
                }
                map.pop();
                // After the scan the cursor is back at the root, whether or not a match broke the
                // loop, because the matching branch pops before it breaks.
                return dat;
            }
        }
        return null;
    }

    /**
     * Uses depth 0 and keeps only the org entry whose orgId equals the requested one. It returns
     * null when none matches.
     */
    public static JsonModal getDept(String orgId)
    {
        CoreActivity ctx = CoreActivity.getActivity(0);
        JsonModal map = reqSafe(ctx, "contact.org", new String[] {"mode", "1", "orgOrDeptId", orgId, "depth", "0"});
        JsonModal dat = null;
        if (map != null)
        {
            if (map.asModal("org") != null)
            {
                int i = 0, len = map.length();
                for (; i<len; i++)
                {
                    map.ofModal(i);
                    JsonModal rec = map;
                    if (orgId.equals(rec.optString("orgId")))
                    {
                        dat = new JsonModal(false);
                        mapDept(rec, dat);
                        map.pop();
                        break;
                    }
                    map.pop();
                }
                map.pop();
                return dat;
            }
        }
        return null;
    }

    /**
     * Returns the cached mgr flag when present. Otherwise it asks contact.admin and stores the
     * answer back on the cached department for later calls.
     */
    public static Object getMgr(CoreActivity ctx, CoreInfo cfg, String orgId)
    {
        JsonModal map = cfg.getOrgMap();
        if (map.asModal(orgId) != null)
        {
            Object rng = map.opt("mgr");
            map.pop();
            if (rng != null)
                return rng;
        }

        // A failed request returns null, and nothing is cached, so the next call asks again.
        JsonModal rec = ctx.getMainHttp().reqModal("contact.admin", new String[] {orgId}, null);
        if (rec != null)
        {
            Integer adm = rec.optInt("adminFlag");
            // The answer is written to the cache only when the department is already cached; no
            // new cache entry is created.
            if (map.asModal(orgId) != null)
            {
                map.putNotCast("mgr", adm);
                map.pop();
            }
            return adm;
        }
        return null;
    }

    ////////////////// 非UI的业务功能 //////////////////

    /** 获取联系人列表 */
    public static JsonModal getContacts(CoreActivity ctx, CoreInfo cfg)
    {
        // Syncs once when the person list is not loaded, then returns the cached list. Later calls
        // make no network request.
        if (cfg.getPerList() == null)
        {
            JsonModal dat = syncContacts(ctx, cfg.getUid(), false);
            if (dat == null)
                return null;
            cfg.setOrgContacts(dat);
        }

        return cfg.getPerList();
    }

    /**
     * Searches the cached person list by rel_uid and returns a clone of the first match, or null.
     */
    public static JsonModal getContact(CoreActivity ctx, CoreInfo cfg, String rel_uid)
    {
        JsonModal src, dat = null;
        int i, len;
        if (cfg.getPerList() == null)
        {
            src = syncContacts(ctx, cfg.getUid(), false);
            if (src == null)
                return null;
            cfg.setOrgContacts(src);
        }
        src = cfg.getPerList();
        i = 0;
        len = src.length();
        for (; i<len; i++)
        {
            src.ofModal(i);
            // Each entry must have rel_uid, because get is called on it directly before the
            // comparison.
            if (src.get("rel_uid").equals(rel_uid))
            {
                dat = src.clone();
                src.pop();
                break;
            }
            src.pop();
        }
        return dat;
    }

    /** 删除用户所有联系人数据 */
    public static void deleteAll(String uid)
    {
        // Clears both V1 tables for this uid, removing all of its departments and people.
        SQLiteHelper.delete("org_t", "uid=?", new String[] {uid});
        SQLiteHelper.delete("org_c", "uid=?", new String[] {uid});
    }

    //////////////
    private static void mapContacts2(CoreActivity ctx, JsonModal src, JsonModal dat, boolean mapNextV2)
    {
        // Copies page fields such as path, cursor and total, then maps persons into per and orgs
        // into org.
        dat.putNotCast("org_id", src.opt("orgId"));
        dat.putNotCast("org_title", src.opt("orgTitle"));
        dat.putNotCast("path", src.opt("path"));
        dat.putNotCast("cursor", src.opt("cursor"));
        dat.putNotCast("total", src.opt("total"));
        JsonModal rec;

        // 加载人员数据
        if (src.asModal("persons") != null)
        {
            dat.push("per", true);
            int i = 0, len = src.length();
            for (; i<len; i++)
            {
                src.ofModal(i);
                rec = src; // 记录
                dat.push(false);
                mapPerson(ctx, rec, dat);
                dat.pop();
                src.pop();
            }
            dat.pop();
            src.pop();
        }

        // 加载组织机构数据
        if (src.asModal("orgs") != null)
        {
            dat.push("org", true);
            int i = 0, len = src.length();
            for (; i<len; i++)
            {
                // With mapNextV2, orgs without an orgId are skipped. Any such entry is not a
                // sub-department.
                src.ofModal(i);
                // 过滤不是下级的数据
                if (mapNextV2 && src.isNull("orgId"))
                {
                    src.pop();
                    continue;
                }
                dat.push(false);
                mapDept2(src, dat);
                if (src.isNull("subOrgNum") && src.isNull("personNum"))
                    dat.putNotCast("no_count", true);
                else {
                    dat.putNotCast("org_count", src.optInt("subOrgNum"));
                    dat.putNotCast("per_count", src.optInt("personNum"));
                }
                dat.pop();
                src.pop();
            }
            dat.pop();
            src.pop();
        }
    }

    /**
     * 获取机构列表或者某个机构、部门的数据
     * @param mapNextV2  为 true 时下一级数据放入 nextV2，并过滤没有 orgId 的部门
     */
    public static JsonModal getContacts2(CoreActivity ctx, String orgId, String[] cursor, boolean mapNextV2)
    {
        JsonModal req;//原始请求数据
        JsonModal dat = new JsonModal(false);//要返回的处理之后的数据

        // With no orgId, every corporation becomes one org entry. Its own people and departments
        // move under nextV2 or next, and joinNextV2 reads that data later.
        if (orgId == null)
        {
            req = ctx.getMainHttp().reqModal("corp.list", null, (Object[]) null);
            if (req != null && req.length() > 0)
            {
                // 有多个机构
                dat.push("org", true);
                int i = 0, len = req.length();
                for (; i<len; i++)
                {
                    req.ofModal(i);
                    dat.push(false);
                    mapContacts2(ctx, req, dat, mapNextV2);
                    // remove
                    Object org = dat.remove("org");
                    Object per = dat.remove("per");
                    if (mapNextV2)
                        dat.push("nextV2", false);
                    else
                        dat.push("next", false);
                    dat.putNotCast("org", org);
                    dat.putNotCast("per", per);
                    dat.pop();
                    // show order add
                    dat.put("show_order", i+1);
                    dat.pop();
                    req.pop();
                }
                dat.pop();
            }
        }
        else
        {
            // 获取机构或者部门数据
            String path = NetA2Mapper.formatUrl(orgId + "?", cursor);
            req = ctx.getMainHttp().reqModal("corp.uri", new String[] {path}, (Object[]) null);
            if (req != null)
                mapContacts2(ctx, req, dat, mapNextV2);
        }
        return dat;
    }

    /** 获取用户所在机构所有部门 */
    public static JsonModal getUserDepts(CoreActivity ctx, String uid) {
        // Returns the raw corp.depts reply for uid without any mapping.
        return ctx.getMainHttp().reqModal("corp.depts", new String[] { uid }, (Object[]) null);
    }
}
