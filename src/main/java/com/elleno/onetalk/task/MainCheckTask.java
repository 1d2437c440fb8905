/*
 * Runs once at startup to fill the shared CoreInfo with saved preferences and with the check data
 * that configures server URLs, tags and features, and then opens logging. Release builds take the
 * check JSON from a cached file, or build it from bundled web-app assets and cache it. Other
 * builds request it from the server URL when the network is up. If check data is found, parseUrl,
 * checkApp and checkUser run in that order, since later steps read the URLs and fields that
 * earlier steps set. run always ends with main.postMsg(1), whether the check worked or failed.
 */
package com.elleno.onetalk.task;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.onetalk.ajwx.ChatAjwx;
import com.elleno.onetalk.ajwx.ContactAjwx;
import com.elleno.onetalk.ajwx.FavoriteAjwx;
import com.elleno.onetalk.ajwx.NoticeAjwx;
import com.elleno.onetalk.ajwx.SettingAjwx;
import com.elleno.onetalk.ajwx.StorageAjwx;
import com.elleno.onetalk.ajwx.UiappAjwx;
import com.elleno.onetalk.ajwx.UserAjwx;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TagInfo;
import com.elleno.onetalk.fix.FixCoreAjwx;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.NetReqLimitIntercept;
import com.elleno.onetalk.util.SQLite;
import com.elleno.social.AccountUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.view.WebCoreAjwx;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebScaledView;
import com.elleno.webview.WebX5Ajwx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class MainCheckTask implements Runnable {
    private Logger log = new Logger(MainCheckTask.class);
    private MainActivity main;
    /**
     * The same CoreInfo held by the activity, so every value set here is visible to later readers
     * of main.getSetting().
     */
    private CoreInfo info;

    public MainCheckTask(MainActivity ui) {
        main = ui;
        info = main.getSetting();
    }

    @Override
    public void run() {
        // Network limits are reset before checkData makes any request.
        Net2Client.resetNetwork(3, 5000, 10000);
        // Failures in checkData are only logged, so logging setup and postMsg(1) below still run
        // with whatever info was filled before the failure.
        try {
            log.d("check task start");
            checkData();
            log.d("check task end");
        } catch (Exception e) {
            log.d("check task error", e);
        }
        // logUrl is set only by parseUrl, so it is null when no check data was loaded. A '#' in it
        // selects a file log and its position is passed on; without one a network log opens. Each
        // branch skips opening a log that is already open.
        if (info.getLogUrl() != null) {
            int pos = info.getLogUrl().indexOf('#');
            if (pos != -1) {
                log.d("open file log");
                if (Logger.FILE_LOG == null) {
                    AssistUtil.openFileLog(info.getLogUrl(), pos);
                }
            } else {
                log.d("open net log");
                if (Logger.NET_LOG == null) {
                    Logger.openNetLog(info.getLogUrl(), 10 * 1024, false);
                }
            }
        } else if (Logger.FILE_LOG == null) {
            Logger.IGNORE_DEBUG_LOG = info.isRelease();
            AssistUtil.openFileLog(main);
        }
        // Signals the activity that the check is over; this runs even after an exception.
        main.postMsg(1);
    }

    private void checkData() throws Exception {
        SharedPreferences pref = main.getMainPref();
        PackageInfo pkg = main.getPackageInfo();
        // The release flag set here chooses below between the cached or asset path and the server
        // request.
        info.setRelease(AppUtil.isAppReleased(pkg.versionName));
        info.setAppVersion(pkg.versionCode);
        info.setOldVersion(pref.getInt("version", 0));
        info.setAid(pref.getString("aid", null));
        info.setUid(pref.getString("uid", null));
        info.setDid(pref.getString("did", null));
        info.setRegStatus(pref.getInt("reg_status", 0));
        info.setUserCache(AppUtil.getFilePath(main, main.getString(R.string.file_user_cache)));
        info.setWebCache(AppUtil.getFilePath(main, main.getString(R.string.file_web_cache)));
        info.setExperiment(pref.getInt("experiment", 0) == 1);
        info.setConsole(pref.getInt("webview_console", 0) != 0);
        info.setTheme(pref.getInt("theme", 0));
        String serverUrl = pref.getString("server_url", null);
        // On first start the default server URL is saved, so later starts read it from
        // preferences.
        if (serverUrl == null) {
            serverUrl = main.getString(R.string.url_default_server);
            pref.edit().putString("server_url", serverUrl).commit();
        }
        info.setServerUrl(serverUrl);
        JsonModal modal = null;
        if (info.isRelease()) {
            String fileName = pref.getString("check_file", null);
            // A cached check file is reused only if it was written by the same versionName. For
            // example, a check_edition of 2.1 with versionName 2.2 skips the cache and rebuilds
            // from assets.
            if (fileName != null && pkg.versionName.equals(pref.getString("check_edition", null))) {
                String json = DataUtil.readText(AppUtil.getFilePath(main, fileName));
                if (json != null) modal = JsonModal.create(json);
                else pref.edit().remove("check_file").commit();
            }
            if (modal == null) {
                String json = loadWebapp(info);
                if (json != null) {
                    String filePath = AppUtil.getFilePath(main, main.getString(R.string.file_main_check));
                    // A sibling file ending in "-fit", if present and parseable, is merged into
                    // the asset JSON before it is cached.
                    String fitJson = DataUtil.readText(filePath + "-fit");
                    if (fitJson != null) {
                        JsonModal fitData = JsonModal.create(fitJson);
                        if (fitData != null) json = AssistUtil.updateCheckData(main, fitData, json);
                    }
                    // modal and the check_file/check_edition preferences are set only when the
                    // write works. On failure modal stays null, checkData returns at the null test
                    // below, and the next start tries the assets again.
                    if (DataUtil.copyTo(json, new File(filePath), false)) {
                        pref.edit().putString("check_file", main.getString(R.string.file_main_check))
                                .putString("check_edition", pkg.versionName).commit();
                        modal = new JsonModal(json);
                    }
                } else {
                    main.getTimeline().setErrorMsg(R.string.error_lost_check);
                }
            }
        } else if ((AppUtil.isNetworkAvailable(main) & 0xF0) > 0) {
            String[] params = new String[]{"code", String.valueOf(info.getAppVersion()), "build", Build.ID};
            modal = main.getMainHttp().reqModal(serverUrl, null, params);
            // A server reply without logUrl is rejected as illegal check data.
            if (modal != null && modal.optString("logUrl") == null) {
                modal = null;
                main.getTimeline().setErrorMsg(R.string.error_check_illegal);
            }
        }
        // Without check data, parseUrl, checkApp and checkUser are all skipped.
        if (modal == null) return;
        if (!Logger.IGNORE_DEBUG_LOG) log.d(modal);
        // This must come before the tagInfo block, because getAbsUrlWithHome and getHomeUrl read
        // the home URL that parseUrl sets.
        parseUrl(info, modal);
        info.setMqttUrl(modal.optString("mqttUrl"));
        info.setRtcUrl(modal.optString("rtcUrl"));
        info.setAutoUpdate(modal.optBoolean("autoUpdate"));
        info.setNoCache(modal.optBoolean("noCache"));
        info.setFixedScrn(modal.optInt("fixedScrn"));
        info.parseA2Map(modal.optModal("reqMap"));
        if (modal.asModal("tagInfo") != null) {
            TagInfo[] tags = (TagInfo[]) modal.toArray(TagInfo.class);
            // The first tag's URL becomes the login URL, resolved against the home URL, and that
            // tag is pointed at the home URL instead.
            if (tags[0].getUrl() != null) {
                info.setLoginUrl(info.getAbsUrlWithHome(tags[0].getUrl()));
                tags[0].setUrl(info.getHomeUrl());
            }
            info.setTagInfo(tags);
            // pop comes before the remaining top-level reads of updateChannel, uiAppHome and
            // uiAppLogin.
            modal.pop();
        }
        info.setUpdateChannel(modal.optString("updateChannel"));
        info.setUiAppHome(modal.optString("uiAppHome"));
        info.setUiAppLogin(modal.optString("uiAppLogin"));
        // checkApp reads fixedScrn and homeUrl set above. checkUser returns early unless the tag
        // step set a login URL.
        checkApp();
        checkUser();
    }

    /**
     * Derives every endpoint from the check reply. Missing ajax, ssl and cdn URLs fall back to
     * baseUrl, and baseUrl falls back to the server URL's base.
     */
    private void parseUrl(CoreInfo info, JsonModal reply) throws Exception {
        String baseUrl;
        if (reply.exist("baseUrl")) {
            baseUrl = reply.getString("baseUrl");
        } else {
            baseUrl = LangUtil.getBaseUrl(info.getServerUrl());
        }
        info.setBaseUrl(baseUrl);
        // With a domain, the web domain is the URL's host and the web root comes from "root".
        // loadWebapp adds "root" for directory assets, and it otherwise defaults to the web cache
        // path.
        if (reply.exist("domain")) {
            URL domain = new URL(reply.getString("domain"));
            info.setWebDomain(domain.getHost());
            info.setWebRoot(reply.optString("root", info.getWebCache()));
            info.setHomeUrl(domain.toString());
        } else {
            info.setHomeUrl(info.parseUrl(reply.optString("homeUrl"), 0));
        }
        info.setAjaxUrl(reply.optString("ajaxUrl", baseUrl));
        info.setSslUrl(reply.optString("sslUrl", baseUrl));
        info.setCdnUrl(reply.optString("cdnUrl", baseUrl));
        info.setLogUrl(info.parseUrl(reply.optString("logUrl"), 1));
    }

    /**
     * Reads the whole stream into memory and decrypts it with DES in the provider's default mode.
     * The result is returned as an in-memory stream for unzipping.
     */
    private ByteArrayInputStream decrypt(InputStream in) throws Exception {
        byte[] key = "android".getBytes("UTF-8");
        // DESKeySpec reads the first 8 bytes and throws if fewer are given, so a shorter key is
        // copied into a zero-filled 8-byte array.
        if (key.length < 8) {
            byte[] data = key;
            key = new byte[8];
            System.arraycopy(data, 0, key, 0, data.length);
        }
        byte[] data = DataUtil.readFrom(in);
        DESKeySpec dks = new DESKeySpec(key);   // 从原始密钥数据创建DESKeySpec对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);  // 用密匙工厂生成密匙
        Cipher cipher = Cipher.getInstance("DES");  // Cipher对象实际完成解密操作
        cipher.init(Cipher.DECRYPT_MODE, securekey);    // 用密匙初始化Cipher对象
        byte[] decryptData = cipher.doFinal(data); // 正式执行解密操作
        return new ByteArrayInputStream(decryptData);
    }

    /**
     * Builds check JSON from the bundled web-app meta asset. Returns null when "screen" is not
     * positive, when unzipping fails, or when the chosen package matches none of the three forms.
     */
    private String loadWebapp(CoreInfo info) throws Exception {
        AssetManager asset = main.getAssets();
        String json = DataUtil.readText(asset.open(main.getString(R.string.asset_webapp_meta)));
        JsonModal modal = new JsonModal(json);
        String outJson = null;
        int masterCore = modal.getInt("screen");
        if (masterCore > 0) {
            modal.ofModal("packages");
            // The second package is chosen only for screens narrower than "screen" when there is
            // more than one package. For example, screen 720, width 600 and two packages give
            // index 1 and key check_s, while width 800 gives index 0 and key check_m.
            int index = CoreActivity.SCREEN_WIDTH < masterCore && modal.length() > 1 ? 1 : 0;
            String file = modal.getString(index);
            // pop comes before the check key is read, so it is looked up outside "packages".
            modal.pop();
            String ckey = "check_" + (index == 0 ? "m" : "s");
            String check = modal.optString(ckey, null);
            if (check == null) {
                check = main.getString(R.string.asset_default_check);
            }
            // A .zip is unzipped into the web cache, a .bin is decrypted first, and a non-empty
            // asset directory is used in place. In that last case its path is stored as "root" in
            // the returned JSON.
            if (file.endsWith(".zip")) {
                InputStream in = asset.open(file);
                if (DataUtil.unzip(in, info.getWebCache())) {
                    json = DataUtil.readText(asset.open(check));
                    outJson = json;
                }
            } else if (file.endsWith(".bin")) {
                InputStream in = asset.open(file);
                if (DataUtil.unzip(decrypt(in), info.getWebCache())) {
                    json = DataUtil.readText(asset.open(check));
                    outJson = json;
                }
            } else if (asset.list(file).length > 0) {
                json = DataUtil.readText(asset.open(check));
                modal = new JsonModal(json);
                modal.put("root", file);
                outJson = modal.toString();
            }
        }
        return outJson;
    }

    /**
     * Sets global web-view scaling, the security protocol prefix and the bridge objects, then
     * checks the database. It runs only after check data has been parsed.
     */
    private void checkApp() {
        int screen = info.getFixedScrn();
        // A positive fixedScrn scales the layout from the real screen width to that fixed width
        // with trimming. Otherwise scaling follows device density.
        if (screen > 0) {
            WebCoreMock.fixGlobal(CoreActivity.SCREEN_WIDTH, screen);
            WebCoreMock.setTrim(true);
        } else {
            WebCoreMock.setGlobal(CoreActivity.DEVICE_DENSITY);
            WebCoreMock.setTrim(false);
        }
        String homeUrl = LangUtil.getBaseUrl(info.getHomeUrl()) + "/security";
        WebScaledView.SECURITY_PROTOCOL = homeUrl.substring(homeUrl.indexOf(':') + 1);

        AjwxUtil.regAjwxCore(new WebCoreAjwx());
        AjwxUtil.regAjwxObj("uiapp", new UiappAjwx());
        AjwxUtil.regAjwxObj("fix", new FixCoreAjwx());
        AjwxUtil.regAjwxObj("x5", new WebX5Ajwx());

        AjwxUtil.regAjwxObj("setting", new SettingAjwx());
        AjwxUtil.regAjwxObj("user", new UserAjwx());
        AjwxUtil.regAjwxObj("contact", new ContactAjwx());
        AjwxUtil.regAjwxObj("chat", new ChatAjwx());
        AjwxUtil.regAjwxObj("notice", new NoticeAjwx());
        AjwxUtil.regAjwxObj("favorite", new FavoriteAjwx());
        AjwxUtil.regAjwxObj("storage", new StorageAjwx());

        SQLite.check(main.getApplicationContext());
    }

    /**
     * Checks the saved login only when a login URL exists and regStatus is positive. The result is
     * stored in the shared user_verify value: 0 means logged out; 1, 2 and 3 mean no user data,
     * cached data and invalid data.
     */
    private void checkUser() {
        if (info.getLoginUrl() == null || info.getRegStatus() <= 0) return;
        NetA2Token a2 = info.getA2Token();
        // The token is loaded from storage once and kept on info for later calls.
        if (a2 == null) {
            a2 = TokenUtil.loadToken(main, info.getAid(), info.getUid(), info.getRegStatus(), null, false);
            info.setA2Token(a2);
        }
        long now = System.currentTimeMillis();
        // A missing access token or an expired refresh token ends the session at once, without a
        // network call.
        if (a2.getAccessToken() == null || a2.isRefreshTokenExpires(now)) {
            AccountUtil.logout(main);
            main.setShared("user_verify", "0");
        } else {
            NetReqLimitIntercept.checkLimitMethod(main, info.getAjaxUrl());
            AccountUtil.loadApps(main);
            JsonModal out = AccountUtil.loadUser(main, "4,5");
            // If the user loads normally, none of these branches runs and user_verify is left as
            // it was.
            if (out == null) {
                main.setShared("user_verify", "1");
            } else if (out.optBoolean("cache")) {
                main.setShared("user_verify", "2");
            } else if (out.optBoolean("invalid")) {
                main.setShared("user_verify", "3");
            }
            // A stored logout flag forces a logout even after a successful load.
            if (main.getShared("logout", false) != null) {
                AccountUtil.logout(main);
            }
        }
    }

}
