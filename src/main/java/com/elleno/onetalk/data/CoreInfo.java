/*
 * Extends Setting with client state: web app addresses with built-in fallbacks, tag descriptors,
 * the organization contact tree, and a few flags and theme colours. setOrgContacts is the main
 * path. It turns a flat org list into orgMap keyed by org_id, with children nested under next,
 * plus a root list orgRoot, per-org member arrays in perMap and a flat perList, and it marks
 * managed subtrees with mgr and adds counts. JsonModal acts as a cursor here: ofModal, push and a
 * non-null asModal step into a child, and each is paired with pop to step back out. Tag lookups go
 * through getTagInfo, and tagInfo slot 3 holds the pager.
 */
package com.elleno.onetalk.data;

import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.CaptchaTask;
import com.elleno.onetalk.util.LogoutTask;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.onetalk.util.TeamUtil;
import com.elleno.social.Setting;
import com.elleno.util.JsonModal;

public class CoreInfo extends Setting
{
    //
    // 服务地址处理
    //

    private String uiAppHome;
    /**
     * Falls back to the built-in address when none was set, then appends arg after ? or &
     * depending on whether a query already exists, e.g. arg a=1 on .../webapp/?x=2 gives
     * .../webapp/?x=2&a=1. arg must not be null; an empty arg leaves the address unchanged.
     */
    public String getUiAppHome(String arg) {
        String uri = this.uiAppHome;
        if (uri == null) uri = "https://cdn.zaiyaa.com/cdn/desktop/webapp/";
        if (arg.length() > 0) {
            uri += (uri.indexOf('?') != -1 ? "&" : "?") + arg;
        }
        return uri;
    }

    private JsonModal uiAppInfo;
    public JsonModal getUiAppInfo() {
        return this.uiAppInfo;
    }

    private String uiAppLogin;
    /**
     * Uses the same joining rule as getUiAppHome, with the login page as fallback.
     */
    public String getUiAppLogin(String arg) {
        String uri = this.uiAppLogin;
        if (uri == null) uri = "https://cdn.zaiyaa.com/cdn/desktop/webapp/login.html";
        if (arg.length() > 0) {
            uri += (uri.indexOf('?') != -1 ? "&" : "?") + arg;
        }
        return uri;
    }

    /**
     * Three-state cache: 0 not yet computed, -1 neither address set, 1 at least one set.
     */
    private int uiAppPreset;
    public boolean isUiAppPreset() {
        // The result is computed only on the first call; setting uiAppHome or uiAppLogin later
        // does not change the answer.
        if (this.uiAppPreset == 0) {
            this.uiAppPreset = this.uiAppHome == null
                    && this.uiAppLogin == null
                    ? -1 : 1;
        }
        return this.uiAppPreset == 1;
    }

    public void setUiAppHome(String url) {
        this.uiAppHome = url;
    }

    public void setUiAppInfo(JsonModal info) {
        this.uiAppInfo = info;
    }

    public void setUiAppLogin(String url) {
        this.uiAppLogin = url;
    }

    private String loginUrl;
    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    private String rtcUrl;
    public String getRtcUrl() {
        return rtcUrl;
    }

    public void setRtcUrl(String rtcUrl) {
        this.rtcUrl = rtcUrl;
    }

    //
    // 标签管理
    //

    private TagInfo[] tagInfo;
    public TagInfo[] getTagInfo() {
        return tagInfo;
    }

    public void setTagInfo(TagInfo[] tags) {
        this.tagInfo = tags;
    }

    private JsonModal tagData;
    public JsonModal getTagData() {
        return this.tagData;
    }

    public void setTagData(JsonModal info) {
        this.tagData = info;
    }

    private long tagRefresh;
    public long getTagRefresh() {
        return this.tagRefresh;
    }

    public void setTagRefresh(long modified) {
        this.tagRefresh = modified;
    }

    //
    // 通讯录管理
    //

    private JsonModal orgMap; // { Map<org_id,orgInfo[,next]> }
    private JsonModal orgRoot; // [orgInfo,...]
    private JsonModal perMap; // { <org_id,[orgPer]> }
    private JsonModal perList; // [orgPer,...]

    /**
     * Sets mgr=1 on the entry under the cursor and recurses into each child in next that lacks
     * mgr, so an existing mgr stops descent into that child's subtree. The cursor must be on the
     * org when called and is back there on return.
     */
    private void setOrgMgr(JsonModal org) {
        org.put("mgr", 1);
        JsonModal next = org.asModal("next");
        if (next != null) {
            int size = next.length();
            for (int i = 0; i < size; i++) {
                next.ofModal(i);
                if (!next.exist("mgr")) {
                    setOrgMgr(next);
                }
                next.pop();
            }
            next.pop();
        }
    }

    /**
     * Takes the user's org, or the first of getUserOrgs when none is set. With more than one root,
     * it gives that org show_order 1, raises every other positive show_order by one and removes
     * zero or negative ones. For example, roots at 1 and 2 plus the user's org end at 2, 3 and 1.
     * With a single root or no org id nothing changes, and orgRoot must be non-null.
     */
    public void fixOrgRoot() {
        String uid = getUserOrg();
        if (uid == null && getUserOrgs() != null) {
            JsonModal orgs = getUserOrgs();
            if (orgs.length() > 0) {
                orgs.ofModal(0);
                uid = orgs.optString("orgId");
                orgs.pop();
            }
        }
        if (orgRoot.length() > 1 && uid != null) {
            int size = orgRoot.length();
            for (int i = 0; i < size; i++) {
                orgRoot.ofModal(i);
                if (uid.equals(orgRoot.opt("org_id"))) {
                    orgRoot.put("show_order", 1);
                }
                else if (orgRoot.exist("show_order")) {
                    if (orgRoot.optInt("show_order") > 0)
                        orgRoot.put("show_order", 1 + orgRoot.optInt("show_order"));
                    else
                        orgRoot.remove("show_order");
                }
                orgRoot.pop();
            }
        }
    }

    /**
     * Returns true when the user apps or its pages entry is missing. Otherwise it returns true
     * only if some page's url is app:contacts. length is read after asModal has stepped into
     * pages, so it counts pages, and the final pop steps back out.
     */
    public boolean isExistContact() {
        JsonModal apps = getUserApps();
        if (apps == null) return true;
        if (apps.asModal("pages") == null) return true;
        int size = apps.length();
        boolean result = false;
        for (int i = 0; i < size; i++) {
            apps.ofModal(i);
            String url = apps.optString("url");
            if ("app:contacts".equals(url)) result = true;
            apps.pop();
            if (result) break;
        }
        apps.pop();
        return result;
    }

    /**
     * When contacts are not among the user's apps, all four structures become empty and info is
     * ignored.
     */
    public void setOrgContacts(JsonModal info) {
        // info = {<org,[orgInfo]>,<per,[orgPer]>}
        if (!isExistContact()) {
            this.orgMap = new JsonModal(false);
            this.orgRoot = new JsonModal(true);
            this.perMap = new JsonModal(false);
            this.perList = new JsonModal(true);
            return;
        }

        // org分析
        String[] oids = null;
        this.orgMap = new JsonModal(false);
        this.orgRoot = new JsonModal(true);
        // A non-null asModal leaves info pointing at the org array, so the following length and
        // ofModal calls walk org entries.
        JsonModal tmp = info.asModal("org");
        if (tmp != null) {
            int size = info.length();
            String[] ids = new String[size];
            for (int i = 0; i < size; i++) {
                info.ofModal(i);
                // Entries without parent_org_id become roots, and every entry is also stored in
                // orgMap under its org_id.
                if (!info.exist("parent_org_id")) {
                    this.orgRoot.putNotCast(info.toGeneric());
                }
                String uid = info.optString("org_id");
                this.orgMap.putNotCast(uid, info.toGeneric());
                info.pop();
                ids[i] = uid;
            }
            // Second pass: each entry whose parent exists in orgMap is added to that parent's next
            // array and stays at the top level under its own id. An entry with an unknown parent
            // stays only at the top level.
            for (int i = 0; i < size; i++) {
                this.orgMap.ofModal(ids[i]);
                String pid = this.orgMap.optString("parent_org_id");
                if (pid != null) {
                    Object item = this.orgMap.toGeneric();
                    this.orgMap.pop();
                    if (this.orgMap.asModal(pid) != null) { // 父节点存在
                        if (this.orgMap.asModal("next") == null) {
                            this.orgMap.push("next", true);
                        }
                        this.orgMap.putNotCast(item);
                        this.orgMap.pop();
                    }
                }
                this.orgMap.pop();
            }
            // Orgs exist but none is a root. The stored org data is deleted, orgMap is emptied,
            // and info becomes an empty object, so the member pass below finds no per and oids
            // stays null.
            if (size > 0 && this.orgRoot.length() == 0) {
                OrgUtil.deleteAll(getUid());
                this.orgMap = new JsonModal(false);
                info = new JsonModal(false);
            } else {
                info.pop();
                oids = ids;
            }
            fixOrgRoot();
        }
        // per分析
        this.perMap = new JsonModal(false);
        // The whole per array is cloned into perList, then each member is appended to the perMap
        // array for its org_id, which is created on first use.
        if (info.asModal("per") != null) { // 有per
            this.perList = info.clone();
            int size = info.length();
            String uid = getUid();
            for (int i = 0; i < size; i++) {
                info.ofModal(i);
                String oid = info.optString("org_id");
                if (this.perMap.asModal(oid) == null) {
                    this.perMap.push(oid, true);
                }
                this.perMap.putNotCast(info.toGeneric());
                // A member entry for the current user with a non-zero admin_flag gives that org
                // and its nested next entries mgr, unless the org already has it. getUid must be
                // non-null here.
                if (info.optInt("admin_flag") != 0 && uid.equals(info.opt("rel_uid"))) {
                    if (this.orgMap.asModal(oid) != null) {
                        if (!this.orgMap.exist("mgr")) {
                            setOrgMgr(this.orgMap);
                        }
                        this.orgMap.pop();
                    }
                }
                this.perMap.pop();
                info.pop();
            }
            info.pop();
        } else {
            this.perList = new JsonModal(true);
        }
        // 结果更新
        if (oids != null && oids.length > 0) {
            for (int i = 0; i < oids.length; i++) {
                this.orgMap.ofModal(oids[i]);
                if (this.orgMap.asModal("next") != null) {
                    int count = this.orgMap.length();
                    this.orgMap.pop();
                    this.orgMap.put("org_count", count);
                }
                if (this.perMap.asModal(oids[i]) != null) {
                    this.orgMap.put("per_count", this.perMap.length());
                    this.perMap.pop();
                }
                this.orgMap.pop();
            }
        }
        // info arrives here with its cursor back at the top level, or as the empty object from the
        // reset branch.
        OrgUtil.joinNextV2(this, info);
    }

    public JsonModal getOrgMap() {
        return this.orgMap;
    }

    public void setOrgMap(JsonModal map) {
        this.orgMap = map;
    }

    public JsonModal getOrgRoot() {
        return this.orgRoot;
    }

    public void setOrgRoot(JsonModal root) {
        this.orgRoot = root;
    }

    public JsonModal getPerMap() {
        return this.perMap;
    }

    public void setPerMap(JsonModal map) {
        this.perMap = map;
    }

    public JsonModal getPerList() {
        return this.perList;
    }

    public void setPerList(JsonModal list) {
        this.perList = list;
    }

    /**
     * Scans an array of member entries in order and returns a clone of the first whose rel_uid
     * equals uid, or null. Every scanned entry is expected to carry rel_uid.
     */
    private JsonModal getContactAtOrg(JsonModal list, String uid) {
        int size = list.length();
        JsonModal result = null;
        for (int i = 0; i < size; i++) {
            list.ofModal(i);
            if (list.get("rel_uid").equals(uid)) {
                result = list.clone();
                list.pop();
                break;
            }
            list.pop();
        }
        return result;
    }

    /**
     * Searches only the member array of org oid, and gives null when perMap has no array for that
     * org.
     */
    public JsonModal getContactAtOrg(String oid, String uid) {
        JsonModal result;
        if (this.perMap.asModal(oid) != null) {
            result = getContactAtOrg(this.perMap, uid);
            this.perMap.pop();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Searches the flat perList first, then falls back to OrgUtil.getPublic.
     */
    public JsonModal getContactAtOrg(String uid) {
        JsonModal result = getContactAtOrg(this.perList, uid);
        if (result == null) result = OrgUtil.getPublic(uid);
        return result;
    }

    /**
     * Prefers the inherited getContact result, then the org lookups.
     */
    public JsonModal getContactAtAll(String uid) {
        JsonModal result = getContact(uid);
        if (result == null) result = getContactAtOrg(uid);
        return result;
    }

    /**
     * Until setOrgContacts runs again, getContactAtOrg and fixOrgRoot must not be called, since
     * they use these fields directly.
     */
    public void clearOrgContacts() {
        this.orgMap = null;
        this.orgRoot = null;
        this.perMap = null;
        this.perList = null;
    }

    //
    // 客户端设置
    //

    @Override
    public void setTeamMemberId(String id) {
        super.setTeamMemberId(id);
        TeamUtil.init(id);
    }

    @Override
    public void clearUserData() {
        super.clearUserData();
        clearOrgContacts();
        TeamUtil.reset();
    }

    @Override
    public void logout(int type, String from) {
        LogoutTask.logout(type, from);
    }

    @Override
    public String forbid(byte[] data) {
        return CaptchaTask.forbid(data);
    }

    private String updateChannel;
    public String getUpdateChannel() {
        return this.updateChannel;
    }

    public void setUpdateChannel(String value) {
        this.updateChannel = value;
    }

    private boolean experiment;
    public boolean isExperiment() {
        return experiment;
    }

    public void setExperiment(boolean value) {
        this.experiment = value;
    }

    private boolean console;
    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean value) {
        this.console = value;
    }

    //
    // 组织应用管理
    //

    public JsonModal getPager() {
        return this.tagInfo[3].getPager();
    }

    /**
     * Builds an array with one fixed pager entry whose id is RE. push(false) opens an object
     * element inside the array and pop closes it.
     */
    public JsonModal getDefaultPager() {
        JsonModal result = new JsonModal(true);
        result.push(false);
        result.put("id", "RE");
        result.put("title", "推荐");
        result.put("fixed", true);
        result.pop();
        return result;
    }

    public void initPager(Object data) {
        setPager((JsonModal)data);
    }

    public void setPager(JsonModal data) {
        this.tagInfo[3].setPager(data);
    }

    public void setActivePager(int data) {
        this.tagInfo[3].setPager(data);
    }

    public TagInfo getPagerTag() {
        return this.tagInfo[3];
    }

    /**
     * A null or empty tag selects slot 0. A one-character tag is parsed as a digit index, so a
     * non-digit throws NumberFormatException and an index past the end fails. A longer tag is
     * matched by name and gives null when nothing matches.
     */
    private TagInfo getTagInfo(String tag) {
        TagInfo result;
        if (tag == null || tag.length() == 0) {
            result = this.tagInfo[0];
        } else if (tag.length() == 1) {
            result = this.tagInfo[Integer.parseInt(tag)];
        } else {
            TagInfo[] items = this.tagInfo;
            int size = items.length, i = 0;
            for (; i < size; i++) {
                TagInfo item = items[i];
                if (tag.equals(item.getTag())) {
                    return item;
                }
            }
            result = null;
        }
        return result;
    }

    /**
     * Returns "1" when a message went to the tag's wrap, else "0". Data "*" sends the tag's url,
     * resolved against home, with reset whatever the visibility. Other data is sent only when
     * visibility parsed as an int equals the wrap's current visibility.
     */
    public String postTagData(String tag, String visibility, String data) {
        String result = "0";
        TagInfo info = getTagInfo(tag);
        if (info != null && info.getWrap() != null) {
            String url;
            if ("*".equals(data)) {
                url = getAbsUrlWithHome(info.getUrl());
                info.getWrap().onMessage(info.getWrap(), url, "reset");
                result = "1";
            }
            else if (info.getWrap().getVisibility()
                    == Integer.parseInt(visibility)) {
                info.getWrap().onMessage(info.getWrap(), data, null);
                result = "1";
            }
        }
        return result;
    }

    /**
     * Looks only at the tag's first widget. It gives null for a webview without a url, for a
     * slides widget without child widgets, or for a tag with no widgets.
     */
    public JsonModal getWidget(String tag) {
        JsonModal result;
        TagInfo info = getTagInfo(tag);
        if (info == null) {
            result = null;
        } else if (info.getWidgets() != null && info.getWidgets().size() > 0) {
            info = info.getWidgets().get(0);
            if ("webview".equals(info.getTag())) { //动态内容
                if (info.getUrl() == null) { //无地址
                    result = null;
                } else {
                    result = new JsonModal(info);
                }
            } else if ("slides".equals(info.getTag())) { //动态内容
                if (info.getWidgets() == null //无组件
                        || info.getWidgets().size() == 0) { result = null; }
                else {
                    result = new JsonModal(info);
                }
            } else {
                result = new JsonModal(info);
            }
        } else {
            result = null;
        }
        return result;
    }

    public JsonModal getWidgets(String tag) {
        JsonModal result;
        TagInfo info = getTagInfo(tag);
        if (info == null) {
            result = null;
        } else if (info.getWidgets() != null && info.getWidgets().size() > 0) {
            result = new JsonModal(info.getWidgets());
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Appends each widget tag followed by a dot, e.g. tags a and b give "a.b.". An empty widget
     * list gives "", while a missing list or tag gives null.
     */
    public String getWidgetList(String tag) {
        String result;
        TagInfo info = getTagInfo(tag);
        if (info == null) {
            result = null;
        } else if (info.getWidgets() != null) {
            StringBuilder tmp = new StringBuilder();
            for (TagInfo inf : info.getWidgets()) {
                tmp.append(inf.getTag());
                tmp.append(".");
            }
            result = tmp.toString();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Returns 0 when the tag is not found.
     */
    public int getTagType(String tag) {
        int result;
        TagInfo info = getTagInfo(tag);
        if (info == null) {
            result = 0;
        } else {
            result = info.getType();
        }
        return result;
    }

    public Object getTagStyle(String tag, String key) {
        Object result;
        TagInfo info = getTagInfo(tag);
        if (info == null) {
            result = null;
        } else if (info.getStyle() != null) {
            result = info.getStyle().opt(key);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Maps the chatsAssit style of tag 0: 1 gives 0, 2 gives 1, and any other value gives 2,
     * including an absent one. A stored value must be a Number.
     */
    public int getChatsAssit() {
        Object data = getTagStyle("0", "chatsAssit");
        int value = data != null ? ((Number)data).intValue() : 0;
        return value == 1 ? 0 : (value == 2 ? 1 : 2);
    }

    //
    // 皮肤设置
    //

    private int theme;
    public int getTheme() {
        return this.theme;
    }
    public void setTheme(int theme) {
        this.theme = theme;
    }

    private int titleBackground;
    public int getTitleBackground() {
        return this.titleBackground;
    }
    public void setTitleBackground(int titleBackground) {
        this.titleBackground = titleBackground;
    }

    private int titleForeground;
    public int getTitleForeground() {
        return this.titleForeground;
    }
    public void setTitleForeground(int titleForeground) {
        this.titleForeground = titleForeground;
    }

    //
    // 直播管理
    //

    public String getLiveUrl() {
        return FixUtil.getLiveUrl();
    }
}
