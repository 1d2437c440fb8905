/*
 * Normalises the options a web page passes to create a call. Invitees become one comma-separated
 * string, the numeric options become integers and style becomes an object; widgets and contains
 * then read lists from that style.
 */
package com.elleno.onetalk.util;

import com.elleno.util.JsonModal;

import org.json.JSONArray;

/**
 * 网页发起通话(create)的选项: 规整成通话页面与会话请求使用的形式
 */
public class WebCallOptions {
    private static final String[] INT_KEYS = {"mode", "scene", "pushCtrl", "callType", "chatType", "simulcast"};

    /**
     * 复制网页的选项并规整: invitees 为逗号分隔的文本, mode/scene/pushCtrl/callType/chatType/simulcast
     * 为整数(mode缺省时按isAudio), style 为对象(缺省为空对象, 文本时解析); style不是对象时抛出异常.
     */
    public static JsonModal buildSceneOptions(JsonModal a) throws Exception {
        JsonModal out = new JsonModal(a.toString());
        out.remove("method");
        Object invitees = out.opt("invitees");
        // Entries are trimmed and blanks skipped, e.g. ["a", " b ", "", "c"] gives "a,b,c". Any
        // other non-null value is kept as its text.
        if (invitees instanceof JSONArray) {
            JSONArray arr = (JSONArray) invitees;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                String qn = arr.optString(i, "").trim();
                if (qn.length() == 0) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(qn);
            }
            out.put("invitees", sb.toString());
        } else if (invitees != null) {
            out.put("invitees", invitees.toString());
        }
        // Runs before the integer pass. isAudio true gives mode 1 and false gives mode 0, but an
        // explicit mode always wins.
        if (!out.exist("mode") && out.exist("isAudio")) out.put("mode", out.optBoolean("isAudio") ? 1 : 0);
        for (String key : INT_KEYS) {
            if (out.exist(key)) out.put(key, out.getInt(key));
        }
        // Defaults are set after the integer pass, so scene and mode are present as 0 when they
        // were absent.
        if (!out.exist("scene")) out.put("scene", 0);
        if (!out.exist("mode")) out.put("mode", 0);
        if (out.exist("sid")) out.put("sid", out.getString("sid").trim());
        Object style = out.opt("style");
        // A missing style becomes an empty object, text is parsed and must yield an object, and an
        // existing object is kept. Anything else, such as an array, throws
        // IllegalArgumentException.
        if (style == null) {
            out.put("style", new JsonModal(false));
        } else if (style instanceof String) {
            JsonModal parsed = new JsonModal(style);
            if (!parsed.isObject()) throw new IllegalArgumentException("style is not an object");
            out.put("style", parsed);
        } else if (!(style instanceof org.json.JSONObject)) {
            throw new IllegalArgumentException("style is not an object");
        }
        return out;
    }

    /** 样式中的挂件列表, 没有时为空数组 */
    public static JsonModal widgets(JsonModal style) {
        JsonModal widgets = style == null ? null : style.optModal("widgets");
        // Returns a fresh empty array when style or its widgets entry is missing or widgets is not
        // an array, so callers can loop without null checks.
        if (widgets == null || !widgets.isArray()) return new JsonModal(true);
        return widgets;
    }

    /** 数组中是否有该文本 */
    public static boolean contains(JsonModal array, String name) {
        if (array == null || !array.isArray() || name == null) return false;
        for (int i = 0; i < array.length(); i++) {
            if (name.equals(array.optString(i))) return true;
        }
        return false;
    }
}
