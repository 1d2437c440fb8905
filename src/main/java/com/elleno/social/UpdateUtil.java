/*
 * Checks whether a newer build of the app is available and returns the result as a JsonModal. When
 * the configured "app.update" request URL ends with '/', the HTML page at that URL is fetched and
 * the apk names in its anchor hrefs are compared by the number after the last '-'. Any other
 * configured URL sends the "app.update" request to the server instead. updateAS asks the
 * "app.updateAS" service and compares its reported code and version with the caller's. Results
 * carry url, version, type and code, plus name and msg from a notes text or a default message.
 */
package com.elleno.social;

import com.elleno.app.CoreActivity;
import com.elleno.social.net.NetA2Req;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateUtil {
    /**
     * Looks only at the first key="..." in the tag and returns its value when it has at least two
     * characters, so href="a" and href="" both give null.
     */
    private static String getTagAttribute(String html, String key) {
        key += "=\"";
        int i1 = html.indexOf(key);
        if (i1 != -1) {
            int i2 = i1 + key.length();
            i1 = html.indexOf("\"", i2);
            if ((i1 - i2) > 1) return html.substring(i2, i1);
        }
        return null;
    }

    /**
     * Returns null when the page text cannot be fetched, otherwise the hrefs that match filter in
     * full (String.matches), possibly none.
     */
    private static String[] findAnchor(String url, String filter) {
        String html = CoreActivity.getAppMainHttp().reqText(url, null, null);
        if (html != null) {
            List<String> rst = new ArrayList<String>();
            Matcher qc = Pattern.compile("<a [^>]+>").matcher(html);
            if (qc.find())do {
                String val = getTagAttribute(qc.group(), "href");
                if (val != null && val.matches(filter)) {
                    rst.add(val);
                }
            } while (qc.find());
            return rst.toArray(new String[rst.size()]);
        }
        return null;
    }

    private static String[] filterApk(String[] arr, String filter) {
        List<String> rst = new ArrayList<String>();
        for (String val : arr) {
            if (val.matches(filter)) {
                rst.add(val);
            }
        }
        return rst.toArray(new String[rst.size()]);
    }

    /**
     * Picks the name with the highest number between the last '-' and the last '.', e.g.
     * "app-x-12.apk" gives 12; the first of equal numbers wins and numbers of 0 or less are never
     * chosen.
     */
    private static Object[] filterLatestApk(String[] arr) {
        String value = null;
        Integer code = 0;
        for (int i = 0; i < arr.length; i++ ) {
            String val = arr[i];
            int pos = val.lastIndexOf('-');
            int tmp = Integer.parseInt(val.substring(pos + 1, val.lastIndexOf('.')));
            if (tmp <= code) continue;
            value = val;
            code = tmp;
        }
        return value != null ? new Object[]{value, code} : null;
    }

    /**
     * Only ASCII lowercase letters count here.
     */
    private static boolean isAlphabetic(int codePoint) {
        return (codePoint >= 'a' && codePoint <= 'z');
    }
    /**
     * Name layout is prefix-version-code.apk; the type is the last dot-separated part of the
     * version when it starts with a lowercase letter, e.g. "app-1.2.b2x-15.apk" has code 15 and
     * type "b2x".
     */
    private static Object[] filterLatestApk(String[] arr, int ver, String type) {
        String val_max = null;
        String typ_max = null;
        int cod_max = 0;
        for (int i = 0; i < arr.length; i++ ) {
            String val = arr[i];
            int pos = val.lastIndexOf('-');
            int tmp = Integer.parseInt(val.substring(pos + 1, val.lastIndexOf('.')));
            if (tmp > cod_max) {
                pos = val.lastIndexOf('.', pos) + 1;
                if (isAlphabetic(val.charAt(pos))) {
                    typ_max = val.substring(pos, val.lastIndexOf('-'));
                }
                else typ_max = null;
                cod_max = tmp;
                val_max = val;
            } else if (tmp == cod_max) {
                pos = val.lastIndexOf('.', pos) + 1;
                String tmp_type;
                if (isAlphabetic(val.charAt(pos))) {
                    tmp_type = val.substring(pos, val.lastIndexOf('-'));
                } else tmp_type = null;
                if (typ_max != null)  {
                    if (tmp_type != null && tmp_type.compareTo(typ_max) > 0) {
                        typ_max = tmp_type;
                        val_max = val;
                    }
                } else {
                    if (tmp_type != null) {
                        typ_max = tmp_type;
                        val_max = val;
                    }
                }
            }
        }
        // A trailing lowercase letter of the type is split off as key: "b2x" becomes type "b2" and
        // key "x", and the returned name "1.2.b2x" loses the same letter to give "1.2.b2".
        String key = null;
        if (typ_max != null && isAlphabetic(typ_max.charAt(typ_max.length() - 1))) {
            key = typ_max.substring(typ_max.length() - 1);
            typ_max = typ_max.substring(0, typ_max.length() - 1);
        }
        // A newer code always wins; an equal code wins only when the caller's type sorts below the
        // remaining type.
        if (val_max != null && (ver < cod_max || ver == cod_max && typ_max != null && type.compareTo(typ_max) < 0)) {
            String name = val_max.substring(val_max.indexOf('-') + 1, val_max.lastIndexOf('-'));
            if (key != null) name = name.substring(0, name.length() - 1);
            return new Object[]{val_max, name, typ_max, cod_max, key};
        }
        return null;
    }

    private static String getDefaultMsg(Object version) {
        return "亲，最新版本来袭："+version+"。惊喜功能等着您，是否下载？";
    }

    /**
     * Notes of the form "[(x.apk)V2] text" give file "x.apk", name "V2" and msg "text"; without a
     * leading '[' the whole trimmed text is msg and def becomes the name. A leading '[' needs a
     * later ']', and a '(' needs a later ')'.
     */
    private static void getUpdateMsg(String txt, JsonModal rst, Object def) {
        String msg, name;
        if (txt.charAt(0) == '[') {
            int i1 = txt.indexOf(']');
            name = txt.substring(1, i1);
            msg = txt.substring(i1 + 1).trim();
            if (name.charAt(0) == '(') {
                i1 = name.indexOf(')');
                rst.put("file", name.substring(1, i1));
                name = name.substring(i1 + 1);
            }
            rst.put("name", name);
        } else {
            msg = txt.trim();
            rst.put("name", def);
        }
        rst.put("msg", msg);
    }

    /** 读取安装包服务上的最新版本 */
    public static JsonModal filterLatestApk(String url, String homeUrl, String filter, Integer ver, String type) {
        // Hrefs are treated as relative to url, since the chosen name is appended to it.
        String[] arr = findAnchor(url, ".+-.+-\\d+\\.apk");
        JsonModal rst;
        if (filter != null) {
            String val; String typ;
            rst = new JsonModal(true);
            if (arr != null) {
                // Each comma-separated entry adds exactly one value in order: homeUrl for "home",
                // else the newest apk of that type, else null.
                String[] tmps = filter.split(",");
                for (int i = 0; i < tmps.length; i++ ) {
                    if (tmps[i].equalsIgnoreCase("home")) {
                        val = homeUrl;
                    } else {
                        typ = tmps[i];
                        String[] apks = filterApk(arr, ".+-"+typ+"-\\d+\\.apk");
                        if (apks.length > 0) {
                            Object[] latest = filterLatestApk(apks);
                            if (latest != null) val = url+latest[0];
                            else val = null;
                        } else val = null;
                    }
                    rst.put( val );
                }
            }
        } else {
            Object[] arr2;
            rst = new JsonModal(false);
            if (arr != null) {
                // Only names whose version begins with digits, a dot and a digit take part in
                // version comparison.
                arr = filterApk(arr, ".+-\\d+\\.\\d+.*-\\d+\\.apk");
                if (arr.length > 0) {
                    // Missing input falls back to code 0 and type "0", so any positive code counts
                    // as newer.
                    ver = ver == null ? 0 : ver;
                    type = LangUtil.isEmpty(type) ? "0" : type;
                    arr2 = filterLatestApk(arr, ver, type);
                    if (arr2 != null) {
                        rst.put("url", url+arr2[0]);
                        rst.put("version", arr2[1]);
                        rst.put("type", arr2[2]);
                        rst.put("code", arr2[3]);
                        // The notes text is looked up for untyped builds and builds with a key, at
                        // the same path with "apk" replaced by "txt".
                        if (arr2[2] == null || arr2[4] != null) {
                            String txt = (String) arr2[0];
                            txt = txt.substring(0, txt.length() - 3) + "txt";
                            txt = CoreActivity.getAppMainHttp().reqText(url+txt, null, null);
                            if (LangUtil.hasLength(txt))  {
                                getUpdateMsg(txt, rst, arr2[1]);
                            }
                        }
                        // Without usable notes, the version name doubles as the title and fills in
                        // the default message.
                        if (!rst.exist("name")) {
                            rst.put("name", arr2[1]);
                            rst.put("msg", getDefaultMsg(arr2[1]));
                        }
                    }
                }
            }
        }
        return rst;
    }

    /**
     * Returns null when no "app.update" request is configured, the URL when it ends with '/', and
     * "" for any other URL, which update reads as "ask the server".
     */
    private static String getApkSvc(CoreActivity main) {
        Setting setting = main.getSetting();
        NetA2Req req = setting.getA2Req("app.update");
        if (req != null) {
            String svc = req.getUrl();
            if (svc.endsWith("/")) return svc;
            return "";
        }
        return null;
    }

    /** 处理方法 app.update */
    public static JsonModal update(CoreActivity main, JsonModal mod) {
        String filter = mod.optString("filter");
        Integer code = mod.optInt("code");
        String type = mod.optString("type");
        return update(main, filter, code, type);
    }

    /**
     * Returns null when nothing is configured; with a directory-listing URL, "localhost" is passed
     * as the home URL for "home" filter entries.
     */
    public static JsonModal update(CoreActivity main, String filter, Integer code, String type) {
        String svc = getApkSvc(main);
        if (svc != null) {
            if (svc.length() > 0) {
                return filterLatestApk(svc, "localhost", filter, code, type);
            } else {
                // Parameters are name/value pairs; a name slot stays null when its value is
                // absent.
                String[] prms = new String[] { null, filter, null, null, null, type };
                if (filter != null) prms[0] = "filter";
                if (code != null) {
                    prms[2] = "code";
                    prms[3] = code.toString();
                }
                if (type != null) prms[4] = "type";
                return main.getMainHttp().reqModal("app.update", null, prms);
            }
        }
        return null;
    }

    /**
     * Reads the code after the last '-' of a versioned apk URL, e.g. ".../app-1.0-7.apk" gives 7;
     * any other URL returns def.
     */
    private static int getASCode(String url, int def) {
        if (url != null) {
            if (url.matches(".+-\\d+\\.\\d+.*-\\d+\\.apk")) {
                return Integer.parseInt(url.substring(url.lastIndexOf('-') + 1, url.lastIndexOf('.')));
            }
        }
        return def;
    }

    private static final String APP_UPDATE_AS = "app.updateAS";
    /** 检查与更新 android store 版应用，若有新版本返回 JsonModal，如果没有则内容为空 */
    @SuppressWarnings("RedundantIfStatement")
    public static JsonModal updateAS(CoreActivity main, String appId, Integer code, String ver) {
        // Returns null only when reqData gives -1; otherwise the returned modal is empty unless a
        // newer version is found.
        JsonModal rst = new JsonModal(false);
        int r = main.getMainHttp().reqData(APP_UPDATE_AS, new Object[]{appId}, null, rst);
        if (r != -1) {
            JsonModal mod = new JsonModal(false);
            String verAS = rst.optString("version");
            String url = rst.optString("url");
            // When the URL carries no code, codeAS equals the caller's code, so the decision rests
            // on the version string comparison alone.
            int codeAS = getASCode(url, code);
            if (r == 0  &&  rst.optInt("status") == 1) {
                if (verAS != null) {
                    if (codeAS > code || (codeAS == code && verAS.compareTo(ver) > 0))  {
                        mod.put("url", rst.opt("url"));
                        mod.put("version", verAS);
                        mod.put("code", 1);
                        mod.put("type", AppUtil.getVersionType(verAS));
                        if (rst.optInt("forced") == 2) {                // 2=强制
                            mod.put("forced", true);
                        }
                        String txt = rst.optString("notes");
                        if (LangUtil.isEmpty(txt)) {
                            mod.put("name", "新版来袭");
                            mod.put("msg", getDefaultMsg(verAS));
                        } else getUpdateMsg(txt, mod, "新版来袭");
                    }
                }
            }
            return mod;
        } else return null;
    }
}
