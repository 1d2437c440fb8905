/*
 * Builds JsonModal command maps and hands them to AjwxUtil.runAjwxTask to close the top view, show
 * menus, choice lists and search, and open pages, chats, images, video, web apps, documents and
 * whiteboards. Most openers follow one shape: a top-level key or url with an intent, then an extra
 * node, sometimes with a head node nested inside it for the title bar, closed by matching pops,
 * then fixOpen. fixOpen, fixMain and fixPort turn an AjwxPort into the activity or parent that
 * should run a command when the caller is a FixCoreView or WebCoreView. The person and contact
 * openers first store a detail map with setShared on the activity and then open their page. The
 * whiteboard and live helpers build URLs from the CDN and ajax URLs in CoreInfo.
 */
package com.elleno.onetalk.fix;

import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.AuxiAmapPage;
import com.elleno.onetalk.view.AuxiChoiceView;
import com.elleno.onetalk.view.AuxiLiteAppPage;
import com.elleno.onetalk.view.AuxiMenuView;
import com.elleno.onetalk.view.AuxiMultiZoomPage;
import com.elleno.onetalk.view.AuxiSearchMessage;
import com.elleno.onetalk.view.AuxiThirdView;
import com.elleno.onetalk.view.AuxiVideoPage;
import com.elleno.onetalk.view.AuxiZoomPage;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

public class FixUtil {

    /**
     * 关闭顶层视图
     */
    static public void closeTop(FixCoreView main) {
        // The FixCoreView form sends the fix.layout task with type $t, while the CoreActivity
        // overload below sends layout without a type; both pass remove -1.
        JsonModal cmd = new JsonModal(false);
        cmd.put("type", "$t");
        cmd.put("remove", -1);
        AjwxUtil.runAjwxTask(main, "fix.layout", cmd, null);
    }

    static public void closeTop(CoreActivity main) {
        JsonModal cmd = new JsonModal(false);
        cmd.put("remove", -1);
        AjwxUtil.runAjwxTask(main, "layout", cmd, null);
    }

    /**
     * 打开菜单
     *
     * @param entry 命令入口
     * @param menus 菜单项
     */
    static public void openMenu(CoreActivity main, String entry, String[] menus) {
        // Delegates with layout 0, which the four-argument form reads as no custom layout, so
        // menuLayout is left out.
        openMenu(main, entry, 0, menus);
    }
    /** 打开菜单, layout不为0时指定菜单布局 **/
    static public void openMenu(CoreActivity main, String entry, int layout, String[] menus) {
        JsonModal cmd = new JsonModal(false);
        cmd.put("entry", entry);
        cmd.put("buttons", menus);
        cmd.put("cancelWhenTap", true);
        cmd.put("smallMenu", true);
        // Zero is the only value that skips menuLayout; any other value, negative ones included,
        // is sent as it is.
        if (layout != 0) cmd.put("menuLayout", layout);
        cmd.put("type", "$t");
        // The view is named by the class's simple name, so renaming AuxiMenuView changes the key
        // this command sends.
        cmd.put("key", AuxiMenuView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", cmd, null);
    }

    /**
     * 打开选择列表
     *
     * @param entry 命令入口
     * @param name 列表项
     * @param type 选择类型
     * @param value 选择项
     */
    static public void openChoice(FixCoreView main, String entry, String[] name, int type, int value) {
        // type and value are passed through unchanged as choiceType and checked, next to the
        // choice names and the entry.
        JsonModal cmd = new JsonModal(false);
        cmd.put("choices", name);
        cmd.put("choiceType", type);
        cmd.put("checked", value);
        cmd.put("entry", entry);
        cmd.put("type", "$t");
        cmd.put("key", AuxiChoiceView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "fix.layout", cmd, null);
    }

    /**
     * 跳转到搜索页面
     * <p/>
     * <pre>
     * data是条件
     * </pre>
     *
     * @param mode 搜索类型
     * @param entry 命令入口
     * @param edit 搜索框提示文字
     * @param city 大区, 为null时不传递
     */
    static public void openSearch(CoreActivity main, int mode, String entry, String edit, String city, JsonModal data) {
        // When the caller passes data, that same map is filled in place and keeps city, text,
        // entry, mode and key after the call; null gets a fresh map.
        if (data == null)
            data = new JsonModal(false);
        // Only city is optional; text and entry are put even when they are null.
        if (city != null)
            data.put("city", city);
        data.put("text", edit);
        data.put("entry", entry);
        data.put("mode", mode);
        data.put("key", AuxiSearchMessage.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }
    static public void openSearch(CoreActivity main, int mode, String entry, String edit, String city) {
        // Both shorter overloads pass null for the missing city and data, so city is left out and
        // a new map is built.
        openSearch(main, mode, entry, edit, city, null);
    }
    static public void openSearch(CoreActivity main, int mode, String entry, String edit) {
        openSearch(main, mode, entry, edit, null, null);
    }

    /**
     * 通过主窗口打开页面
     */
    static public void fixOpen(AjwxPort main, JsonModal map) {
        // A FixCoreView runs open through its main activity; any other port runs the command
        // itself.
        if (main instanceof FixCoreView) {
            FixCoreView cm = (FixCoreView) main;
            AjwxUtil.runAjwxTask(cm.main, "open", map, null);
        } else {
            AjwxUtil.runAjwxTask(main, "open", map, null);
        }
    }

    /**
     * Checked in order: FixCoreView and WebCoreView give their main field, null falls back to
     * CoreActivity.getActivity(-1), and anything else is cast, so a port of another type throws
     * ClassCastException.
     */
    static public CoreActivity fixMain(AjwxPort main) {
        if (main instanceof FixCoreView)
            return ((FixCoreView) main).main;
        if (main instanceof WebCoreView) return ((WebCoreView) main).main;
        if (main == null) return CoreActivity.getActivity(-1);
        return (CoreActivity) main;
    }

    /**
     * Only FixCoreView is unwrapped, to its parent rather than its main as in fixMain; every other
     * port, null included, is returned unchanged.
     */
    static public AjwxPort fixPort(AjwxPort main) {
        if (main instanceof FixCoreView)
            return ((FixCoreView) main).parent;
        else
            return main;
    }

    /**
     * 打开普通页面
     */
    static public void openPage(AjwxPort main, Class<?> page, Class<?> intent, JsonModal head, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        // page is required: its simple name becomes the page key.
        map.put("key", page.getSimpleName());
        // A null intent means the page opens in AuxiActivity; otherwise the intent class's simple
        // name is sent.
        map.put("intent", intent == null ? "AuxiActivity" : intent.getSimpleName());
        // A caller's extra map is used as the extra node, otherwise push false starts an empty
        // one; putNotCast of head happens before pop, so head sits inside extra.
        map.push("extra", extra == null ? false : extra);
        if (head != null) map.putNotCast("head", head.toGeneric());
        map.pop();
        fixOpen(main, map);
    }
    static public void openPage(AjwxPort main, Class<?> page, JsonModal head, JsonModal extra) {
        openPage(main, page, null, head, extra);
    }
    static public void openPage(AjwxPort main, Class<?> page, JsonModal extra) {
        // The (JsonModal) null cast selects the head overload; a bare null would match both the
        // JsonModal head form and the String title form, and the call would not compile.
        openPage(main, page, null, (JsonModal) null, extra);
    }
    static public void openPage(AjwxPort main, Class<?> page, Class<?> intent, JsonModal extra) {
        openPage(main, page, intent, (JsonModal) null, extra);
    }
    static public void openPage(AjwxPort main, Class<?> page, Class<?> intent, String title, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        map.put("key", page.getSimpleName());
        map.put("intent", intent == null ? "AuxiActivity" : intent.getSimpleName());
        map.push("extra", extra == null ? false : extra);

        // With a null title no head node is written, so the page gets no title bar description.
        if (title != null) {
            map.push("head", false);
            map.put("key", "AuxiTitleBarT1");
            map.put("text", title);
            map.pop();
        }
        // This pop closes extra; the inner pop above closes head first, and dropping either would
        // leave later puts in the wrong node.
        map.pop();
        fixOpen(main, map);
    }
    static public void openPage(AjwxPort main, Class<?> page, String title, JsonModal extra) {
        openPage(main, page, null, title, extra);
    }
    /** 指定标题栏按钮及其命令入口, entry为null时使用无按钮的标题栏 */
    static public void openPage(AjwxPort main, Class<?> page, Class<?> intent, String title, String entry, String button, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        map.put("key", page.getSimpleName());
        map.put("intent", intent == null ? "AuxiActivity" : intent.getSimpleName());
        map.push("extra", extra == null ? false : extra);

        // Unlike the title overload, a head is always written: a non-null entry gives
        // AuxiTitleBarT2 with entry and button, while a null entry gives AuxiTitleBarT1 and button
        // is not sent.
        map.push("head", false);
        if (entry != null) {
            map.put("key", "AuxiTitleBarT2");
            map.put("entry", entry);
            map.put("button", button);
        } else
            map.put("key", "AuxiTitleBarT1");
        map.put("text", title);
        map.pop();

        map.pop();
        fixOpen(main, map);
    }
    static public void openPage(AjwxPort main, Class<?> page, String title, String entry, String button, JsonModal extra) {
        openPage(main, page, null, title, entry, button, extra);
    }

    /**
     * 打开TabHost页面
     */
    static public void openTabsPage(FixCoreView main, Class<?> page, String[] title, JsonModal extra) {
        // The intent is fixed to AuxiActivity and the head is always AuxiTitleBarT4, whose tabs
        // are the given titles and whose entry is tabs_changed.
        JsonModal map = new JsonModal(false);
        map.put("key", page.getSimpleName());
        map.put("intent", "AuxiActivity");
        map.push("extra", extra == null ? false : extra);

        map.push("head", false);
        map.put("key", "AuxiTitleBarT4");
        map.put("entry", "tabs_changed");
        map.put("tabs", title);

        map.pop();
        map.pop();
        // Unlike fixOpen, open goes straight to main.parent, the port fixPort would return, not to
        // main.main.
        AjwxUtil.runAjwxTask(main.parent, "open", map, null);
    }

    /**
     * 渐入渐出打开页面
     */
    static public void openFadePage(AjwxPort main, Class<?> page, Class<?> intent, String title, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        map.put("key", page.getSimpleName());
        // The fade flags sit at the top level beside key, outside the extra node.
        map.put("fadeIn", true);
        map.put("fadeOut", true);
        map.put("intent", intent == null ? "AuxiActivity" : intent.getSimpleName());
        map.push("extra", extra == null ? false : extra);

        if (title != null) {
            map.push("head", false);
            map.put("key", "AuxiTitleBarT1");
            map.put("text", title);
            map.pop();
        }
        map.pop();
        fixOpen(main, map);
    }
    static public void openFadePage(AjwxPort main, Class<?> page, String intent, String title, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        map.put("key", page.getSimpleName());
        map.put("fadeIn", true);
        map.put("fadeOut", true);
        // This overload takes the intent as a string and sends it as given, with no class name
        // lookup.
        map.put("intent", intent == null ? "AuxiActivity" : intent);
        map.push("extra", extra == null ? false : extra);

        if (title != null) {
            map.push("head", false);
            map.put("key", "AuxiTitleBarT1");
            map.put("text", title);
            map.pop();
        }
        map.pop();
        fixOpen(main, map);
    }
    /**
     * Same as the head form of openPage plus the fade flags; a null head leaves the head out.
     */
    static public void openCustomFadePage(AjwxPort main, Class<?> page, Class<?> intent, JsonModal head, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        map.put("key", page.getSimpleName());
        map.put("fadeIn", true);
        map.put("fadeOut", true);
        map.put("intent", intent == null ? "AuxiActivity" : intent.getSimpleName());
        map.push("extra", extra == null ? false : extra);

        if (head != null) map.putNotCast("head", head.toGeneric());
        map.pop();
        fixOpen(main, map);
    }

    /**
     * 打开地图页面
     */
    static public void openAmap(AjwxPort main, String title, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        map.put("key", AuxiAmapPage.class.getSimpleName());
        map.put("fadeIn", true);
        map.put("fadeOut", true);
        map.put("intent", "AuxiActivity");
        map.push("extra", extra == null ? false : extra);

        // The map page always gets an AuxiTitleBarT2 head with the home_edit3 button wired to
        // onClickHead.
        map.push("head", false);
        map.put("key", "AuxiTitleBarT2");
        map.put("entry", "onClickHead");
        map.put("text", title);
        map.put("button", "home_edit3");
        map.pop();

        map.pop();
        fixOpen(main, map);
    }

    /**
     * 访问联系人信息.
     *
     * @param addIfNecessary 必要时添加联系人
     * @param hideIfFriend 已是好友时隐藏
     * @param joinOptions 大于0时传递
     * @param joinObject 不为null时传递
     */
    static public void openPerson(AjwxPort main, String uid, boolean addIfNecessary, boolean hideIfFriend, int joinOptions, Object joinObject) {
        // The detail map is stored under user_detail on CoreActivity.getActivity(0) before the
        // page opens; joinOptions of 0 or less and a null joinObject are left out.
        JsonModal map = new JsonModal(false);
        map.put("uid", uid);
        map.put("addIfNecessary", addIfNecessary);
        map.put("hideIfFriend", hideIfFriend);
        if (joinOptions > 0)
            map.put("joinOptions", joinOptions);
        if (joinObject != null)
            map.put("joinObject", joinObject);
        CoreActivity ca = CoreActivity.getActivity(0);
        ca.setShared("user_detail", map);

        // map is replaced by a new command that opens user-info.html by url rather than a page
        // key, with a navi_more button on onClickHead.
        map = new JsonModal(false);
        map.put("url", "user-info.html");
        map.put("intent", "AuxiActivity");
        map.push("extra", false);

        map.push("head", false);
        map.put("key", "AuxiTitleBarT2");
        map.put("entry", "onClickHead");
        map.put("button", "navi_more");
        map.put("text", "个人信息");
        map.pop();

        map.pop();
        fixOpen(main, map);
    }

    static public void openPerson(AjwxPort main, String uid, boolean addIfNecessary, boolean hideIfFriend) {
        openPerson(main, uid, addIfNecessary, hideIfFriend, 0, null);
    }

    /**
     * 访问组织联系信息.
     *
     * @param id   组织ID
     * @param name 组织名称, 同时作为标题
     */
    static public void openContact(AjwxPort main, String id, String name) {
        // id is written both as id and as sub, and name as subName, which is also the page title
        // below.
        JsonModal map = new JsonModal(false);
        map.put("id", id);
        // push uri true followed at once by pop leaves an empty uri node in the detail map.
        map.push("uri", true);
        map.pop();
        map.put("sub", id);
        map.put("subName", name);
        map.put("spec", true);

        // The org detail goes under org_detail on the same activity index as openPerson, before
        // tab-contact-c.html is opened.
        CoreActivity ca = CoreActivity.getActivity(0);
        ca.setShared("org_detail", map);

        map = new JsonModal(false);
        map.put("url", "tab-contact-c.html");
        map.put("intent", "AuxiActivity");
        map.push("extra", false);

        map.push("head", false);
        map.put("key", "AuxiTitleBarT1");
        map.put("text", name);
        map.pop();

        map.pop();
        fixOpen(main, map);
    }

    /**
     * 打开聊天页面.
     *
     * @param chatId   聊天ID
     * @param chatType 聊天类型, 仅在force为真时传递
     * @param bot      force为真时可标记为机器人
     */
    static public void openChatting(AjwxPort main, String uid, String chatId, int chatType, boolean force, boolean bot) {
        JsonModal map = new JsonModal(false);
        map.put("key", "AuxiChattingPage");
        map.put("intent", "ChatActivity");
        map.push("extra", false);

        map.push("head", false);
        map.put("key", "AuxiTitleBarT2");
        map.put("entry", "onClickMembers");
        // The members button depends on both values: chatId c1 with chatType 2 gives navi_friends,
        // while a null chatId or chatType 0 gives navi_friend.
        if (chatId == null || chatType == 0)
            map.put("button", "navi_friend");
        else
            map.put("button", "navi_friends");
        map.put("text", "聊天");
        map.pop();

        // uid and chat_id are put after head is popped, so they land in extra.
        map.put("uid", uid);
        map.put("chat_id", chatId);
        // chat_type and bot are sent only when force is true; without force chatType affects just
        // the button and bot is ignored.
        if (force) {
            map.put("chat_type", chatType);
            if (bot)
                map.put("bot", true);
        }

        map.pop();
        fixOpen(main, map);
    }

    static public void openChatting(AjwxPort main, String uid, String chatId, int chatType, boolean force) {
        openChatting(main, uid, chatId, chatType, force, false);
    }
    /**
     * The shorter overloads default force and bot to false.
     */
    static public void openChatting(AjwxPort main, String uid, String chatId, int chatType) {
        openChatting(main, uid, chatId, chatType, false);
    }

    /**
     * 打开Web页面.
     */
    static public void openWebPage(AjwxPort main, String file, String label, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        map.put("url", file);
        map.put("intent", "AuxiActivity");
        // The label form always writes an AuxiTitleBarT1 head, while the overload below takes a
        // prebuilt head and may leave it out.
        map.push("extra", extra == null ? false : extra);

        map.push("head", false);
        map.put("key", "AuxiTitleBarT1");
        map.put("text", label);
        map.pop();

        map.pop();
        fixOpen(main, map);
    }
    static public void openWebPage(AjwxPort main, String file, JsonModal head, JsonModal extra) {
        JsonModal map = new JsonModal(false);
        map.put("url", file);
        map.put("intent", "AuxiActivity");
        map.push("extra", extra == null ? false : extra);

        if (head != null) map.putNotCast("head", head.toGeneric());
        map.pop();
        fixOpen(main, map);
    }
    /** 启动onetalk的x5内核WebApp */
    static public void openWebApp(AjwxPort main, String url, String title, boolean head) {
        JsonModal map = new JsonModal(false);
        map.put("key", X5WebView.class.getSimpleName());
        map.put("intent", "TaskActivity");
        map.push("extra", false);
        map.push("head", false);
        map.put("key", "AuxiTitleBarT1");
        // A null title is replaced by the app_name string from the activity fixMain resolves.
        if (title == null) {
            CoreActivity ca = fixMain(main);
            title = ca.getString(R.string.app_name);
        }
        map.put("text", title);
        // The head always carries close true, whatever head is.
        map.put("close", true);
        map.pop();
        // The head flag is sent as useTitle inside extra, apart from the head node, which is
        // written in every case.
        map.put("useTitle", head);
        map.put("quickClass", AuxiThirdView.class.getSimpleName());
        map.put("x5", url);
        map.pop();
        fixOpen(main, map);
    }

    static public void openNewsPage(FixCoreView main, String url, String head) {
        JsonModal map = new JsonModal(false);
        // Any url starting with http, https included, opens directly as a web page; anything else
        // is read as a news id, so 123 becomes news-detail.html?id=123 in TaskActivity.
        if (url.startsWith("http")) {
            map.put("url", url);
            map.put("intent", "AuxiActivity");
            map.push("extra", false);
            map.put("strictMode", true);
            map.put("progress", true);
            map.put("blockImage", 1);
            map.put("longClickFlag", 0);
            map.push("head", false);
            map.put("key", "AuxiTitleBarT1");
            // Both branches fall back to 正文 when head is null.
            map.put("text", head != null ? head : "正文");
            map.pop();
            map.pop();
        } else {
            map.put("url", "news-detail.html" + "?id=" + url);
            map.put("intent", "TaskActivity");
            map.push("extra", false);
            map.put("longClickFlag", 0);
            map.put("quickClass", "AuxiNewsView");

            map.push("head", false);
            map.put("key", "AuxiTitleBarT1");
            map.put("text", head != null ? head : "正文");
            map.pop();

            // Only the news-id branch adds a foot node: AuxiFootBarT1 on onClickFoot with height
            // 40.
            map.push("foot", false);
            map.put("key", "AuxiFootBarT1");
            map.put("entry", "onClickFoot");
            map.put("height", 40);
            map.pop();

            map.pop();
        }
        // Like openTabsPage, this sends to main.parent directly, not through fixOpen.
        AjwxUtil.runAjwxTask(main.parent, "open", map, null);
    }

    /**
     * @param original 原图链接
     * @param size 原图大小; 无原图且小于0时不允许保存
     * */
    static public void openImage(FixCoreView main, String path, String original, long size, String key) {
        JsonModal map = new JsonModal(false);
        map.put("key", AuxiZoomPage.class.getSimpleName());
        map.put("fadeIn", true);
        map.put("fadeOut", true);
        map.put("intent", "FullScreenActivity");
        map.push("extra", false);

        map.put("path", path);
        map.put("entry", key);
        // With an original link, size is sent only when above 0; without one, a negative size sets
        // notSaved. Original x with size -1 sends neither; no original with size -1 sends
        // notSaved.
        if (original != null) {
            map.put("original", original);
            if (size > 0) map.put("size", size);
        } else if (size < 0) map.put("notSaved", true);
        map.pop();

        AjwxUtil.runAjwxTask(main.parent, "open", map, null);
    }
    static public void openImage(FixCoreView main, String[] arr, long size, String key) {
        JsonModal map = new JsonModal(false);
        map.put("key", AuxiMultiZoomPage.class.getSimpleName());
        map.put("fadeIn", true);
        map.put("fadeOut", true);
        map.put("intent", "FullScreenActivity");
        map.push("extra", false);

        map.put("entry", key);
        // The urls node collects the non-null entries in order, so a, null, b gives two urls.
        map.push("urls", true);
        for (String val : arr) {
            if (val != null) map.put(val);
        }
        map.pop();

        // Size 0 sends neither size nor notSaved.
        if (size > 0) map.put("size", size);
        else if (size < 0) map.put("notSaved", true);
        map.pop();

        AjwxUtil.runAjwxTask(main.parent, "open", map, null);
    }
    static public void openImage(FixCoreView main, String path, String original, long size) {
        // The four-argument form passes a null key, so entry is put as null.
        openImage(main, path, original, size, null);
    }

    /**
     * 打开视频页
     * @param landscape 横屏播放
     */
    static public void openVideo(AjwxPort main, String url, boolean landscape, String key) {
        JsonModal map = new JsonModal(false);
        map.put("key", AuxiVideoPage.class.getSimpleName());
        map.put("fadeIn", true);
        map.put("fadeOut", true);
        // landscape picks FullRotateActivity, otherwise FullScreenActivity.
        map.put("intent", landscape ? "FullRotateActivity" : "FullScreenActivity");
        map.push("extra", false);
        map.put("path", url);
        map.put("entry", key);
        map.pop();
        fixOpen(main, map);
    }
    /**
     * 打开视频页
     *
     * @param key 命令入口
     */
    static public void openVideo(AjwxPort main, String url, String key) {
        openVideo(main, url, false, key);
    }
    static public void openVideo(AjwxPort main, String url) {
        openVideo(main, url, false, null);
    }
    static public void openVideo(AjwxPort main, String url, boolean landscape) {
        openVideo(main, url, landscape, null);
    }

    /**
     * 获取在线直播的地址.
     */
    static public String getLiveUrl() {
        // getSetting's result is cast to CoreInfo.
        CoreInfo info = (CoreInfo) CoreActivity.getActivity(-1).getSetting();
        // replace swaps every http: in the CDN URL for https:, and a URL already on https passes
        // through unchanged before /websdk/live/ is added.
        return info.getCdnUrl().replace("http:", "https:") + "/websdk/live/";
    }

    /**
     * find serverEnv belong to ajax.url
     */
    static public String getDrawPadWithQuery(String query) {
        CoreInfo info = (CoreInfo) CoreActivity.getActivity(-1).getSetting();
        String apage = info.getCdnUrl().replace("http:", "https:") + "/websdk/draw/v1/app/?";
        // An ajax URL containing //lab. adds serverEnv=test: query roomId=5 gives
        // …/app/?serverEnv=test&roomId=5, otherwise …/app/?roomId=5.
        if (info.getAjaxUrl().indexOf("//lab.") != -1) {
            apage += "serverEnv=test";
            if (query != null)
                apage += "&";
        }
        return apage + query;
    }

    static public void openDrawPadWithQuery(AjwxPort main, String query) {
        String url = getDrawPadWithQuery(query);
        // Both openers go through openWebApp with the fixed title 电子白板 and useTitle false.
        openWebApp(main, url, "电子白板", false);
    }

    /**
     * 获取电子白板专属URL. @param roomId String
     */
    static public String getDrawPad(String roomId) {
        // roomId is formatted with %s, so roomId 42 gives the query roomId=42.
        return getDrawPadWithQuery(String.format("roomId=%s", roomId));
    }

    static public String getDrawPad(String roomId, boolean forward) {
        StringBuilder param = new StringBuilder();
        param.append(String.format("roomId=%s", roomId));
        // With forward, roomId 42 gives roomId=42&fromLiveApp=1.
        if (forward) param.append(String.format("&fromLiveApp=%d", 1));
        return getDrawPadWithQuery(param.toString());
    }

    /**
     * 打开电子白板 @param roomId String
     */
    static public void openDrawPad(AjwxPort main, String roomId) {
        String url = getDrawPad(roomId);
        openWebApp(main, url, "电子白板", false);
    }

    static public void openDrawpad(AjwxPort main, String sid) {
        CoreActivity ca = CoreActivity.getActivity(-1);
        // Nothing opens without a baseLayout, or when the behind port's tag already reads
        // close_drawpad.
        if (ca.baseLayout == null) return;
        if (TextUtils.equals(String.valueOf(ca.baseLayout.getBehindPort().getTag()), "close_drawpad")) return;
        // The whiteboard opens as a lite page with forward true and close_drawpad as its entry
        // key, the same string both guards compare the tag with.
        openLitePage(main, getDrawPad(sid, true), "白板", true, "close_drawpad");
    }

    /**
     * 关闭电子白板
     */
    static public void closeDrawpad() {
        CoreActivity ca = CoreActivity.getActivity(-1);
        // String.valueOf turns a null tag into the text null, so it never matches and the activity
        // is finished only on a close_drawpad tag.
        if (ca != null && ca.baseLayout != null && TextUtils.equals(String.valueOf(ca.baseLayout.getBehindPort().getTag()), "close_drawpad"))
            ca.finish();
    }

    /**
     * 打开轻应用.
     *
     * @param url 其中的{uid}、{mobile}、{email}会被替换为当前用户的信息
     */
    static public void openLitePage(AjwxPort main, String url, String title, boolean useTitle) {
       openLitePage(main, url, title, useTitle, null);
    }

    static public void openLitePage(AjwxPort main, String url, String title, boolean useTitle, String key) {
        openLitePage(main, url, title, useTitle, key, null);
    }

    static public void openLitePage(AjwxPort main, String url, String title, boolean useTitle, String key, JsonModal data) {
        CoreActivity ca = CoreActivity.getActivity(-1);
        // Without an activity the call returns and opens nothing.
        if (ca == null) return;
        CoreInfo info = ca.getSetting();
        JsonModal user = info.getUserInfo();
        if (user == null)
            user = new JsonModal(false);
        // url is trimmed and the placeholders are filled: uid u7 turns a{uid} into au7, and a
        // missing user map or field makes {mobile} and {email} empty strings.
        url = url.trim().replace("{uid}", info.getUid())
                .replace("{mobile}", user.optString("mobile", ""))
                .replace("{email}", user.optString("email", ""));
        JsonModal body = new JsonModal(false);
        body.put("key", AuxiLiteAppPage.class.getSimpleName());
        body.put("intent", "TaskActivity");
        body.put("fadeIn", true);
        body.put("fadeOut", true);
        // useTitle, text, link, entry and extras all go into the extra node; no head node is
        // written, unlike openWebApp.
        body.push("extra", false);
        body.put("useTitle", useTitle);
        if (title == null) {
            title = fixMain(main).getString(R.string.app_name);
        }
        body.put("text", title);
        body.put("link", url);
        body.put("entry", key);
        body.put("extras", data);
        body.pop();
        fixOpen(main, body);
    }

    /**
     * 打开文档
     *
     * @param file 本地文件
     * @param tips 标题文字
     */
    static public void openDocument(AjwxPort main, String file, String tips) {
        JsonModal map = new JsonModal(false);
        // The key is written as the literal x5.AuxiOfficePage rather than a class's simple name,
        // so renaming that class does not change it.
        map.put("key", "x5.AuxiOfficePage");
        map.put("intent", "AuxiActivity");
        map.push("extra", false);

        map.push("head", false);
        map.put("key", "AuxiTitleBarT1");
        map.put("text", tips);
        map.pop();
        // path is put after head is popped, so it sits in extra with tips as the title.
        map.put("path", file);
        map.pop();
        fixOpen(main, map);
    }
}
