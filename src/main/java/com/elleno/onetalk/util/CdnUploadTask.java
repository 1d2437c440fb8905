/*
 * Uploads one local file to the CDN and posts the server's JSON reply to the front as "cdn",
 * formatted as a URL, a URL and cid pair, or the whole JSON. The static upload does the work: it
 * hashes the file and builds headers from an optional config. It then asks the server whether that
 * digest exists and sends the file body only when it does not. Further helpers map CDN paths and
 * URLs to cache files, derive the "-s" small-image path, and read files into Base64 JSON under a
 * 20 MiB limit.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskSafeUi;

import java.io.File;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.UUID;

public class CdnUploadTask extends TaskSafeUi{
    public static final String SMALL_IMAGE_TAG = "-s";
    public static final String MSG_CDN = "cdn";

    public static final int RETURN_URL = 0; // 仅URL
    public static final int RETURN_URL_AND_CID = 1; // 使用\t分割
    public static final int RETURN_ALL = 2; // 返回JSON

    public static final String DELIM = "\t";
    //--------------------------------------------------------------------------------
    private CoreActivity main;
    private File src;
    private JsonModal cdnConfig;

    private int returnType;
    private JsonModal cdnResult;

    public CdnUploadTask(CoreActivity main, String src) {
        this(main, src, null, RETURN_URL);
    }
    public CdnUploadTask(CoreActivity main, String src, int returnType) {
        this(main, src, null, returnType);
    }
    public CdnUploadTask(CoreActivity main, String src, JsonModal cdnConfig, int returnType) {
        this.main = main; this.src = new File(src);
        this.cdnConfig = cdnConfig;
        this.returnType = returnType;
    }

    @Override public boolean onBackground() {
        String mime = URLConnection.guessContentTypeFromName(src.getName());
        // A null reply means hashing, header setup or the request failed.
        cdnResult = upload(main, src, mime, cdnConfig); return true;
    }
    @Override public boolean onForeground() {
        String result = null;
        if(cdnResult != null) {
            switch (returnType) {
                case RETURN_ALL:
                    result = cdnResult.toString(); break;
                case RETURN_URL_AND_CID:
                    String url = cdnResult.getString("url");
                    String cid = cdnResult.getString("cid");
                    result = url + DELIM + cid; break;
                case RETURN_URL:
                default:
                    result = cdnResult.getString("url"); break;
            }
        }
        // A subclass can override onComplete and return true to take over the result, which stops
        // the post to the front; the result passed in may be null.
        boolean hint = onComplete(src, cdnResult, result);
        if(!hint && main.baseLayout != null) {
            main.baseLayout.postToFront(result, MSG_CDN);
        }
        return false; // 不再进行任何主线程操作.
    }

    protected boolean onComplete(File src, JsonModal result, String url) { return false; }
    //--------------------------------------------------------------------------------
    public static JsonModal upload(CoreActivity main, File src, String mime, JsonModal cdnConfig) {
        // The SHA-1 digest identifies the file on the server and is always sent upper-cased.
        String digest = AssistUtil.toSHA1(src); if(digest == null) return null;

        String cdnPath;
        String[] headers; // 键值对表
        boolean detect; // 是否进行上传检测
        if (cdnConfig == null){
            headers = new String[]{"Accept", "application/json"};
            cdnPath = "cdn";
            detect = true; // 默认进行服务器检测
        } else {
            // In config mode the target is baseUrl followed by uploadPath and a trailing "?".
            // Detection stays on unless uploadedDetection is false.
            cdnPath = cdnConfig.optString("baseUrl") + cdnConfig.optString("uploadPath") + "?";
            detect = cdnConfig.optBoolean("uploadedDetection", true);
            if (cdnConfig.asModal("headers") != null) { // 使用自定义报头
                // Configured headers are used as given, without the default Accept header. They
                // are turned into the same alternating name/value array the other branches build.
                headers = LangUtil.toParams(cdnConfig.toGeneric());
                cdnConfig.pop();
            } else if (cdnConfig.optInt("authType") == 1) { // 云平台认证
                String appId = cdnConfig.optString("appId");
                String appSec = cdnConfig.optString("password");
                // The signature is SHA-256, hex-encoded, over a 6-character random nonce, the
                // millisecond timestamp, the app id and the secret, with the timestamp appearing
                // twice. Nonce, timestamp, app id and signature are also sent as headers.
                String nonce = UUID.randomUUID().toString().substring(0, 6);
                String timestamp = String.valueOf(System.currentTimeMillis());
                String token = nonce + timestamp + appId + appSec + timestamp;

                String sign = null;
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    sign = LangUtil.toHex(md.digest(token.getBytes()));
                } catch (Exception e) {return null;} // 可能设置有问题
                headers = new String[] { "Accept", "application/json",
                        "x-apig-nonce", nonce, "x-apig-timestamp", timestamp,
                        "x-apig-appid", appId, "x-apig-sign", sign,
                };
            } else { // 使用访问令牌
                CoreInfo setting = main.getSetting();
                // Without a stored access token the upload fails with null before any request is
                // made.
                if (setting == null || setting.getA2Token() == null) return null;
                headers = new String[] { "Accept", "application/json",
                        "x-access-token", setting.getA2Token().getAccessToken(),
                };
            }
        }

        JsonModal json = null; // 检测是否已存在
        // Detection sends only the digest. A non-null reply means the server already holds the
        // file, so the body is never sent.
        if (detect) {
            json = main.getMainHttp().reqModal(cdnPath, new String[]{
                    "digest", digest.toUpperCase(), // 文件摘要(大写)
            }, null, headers);
        }
        if (json == null) {
            // The real upload POSTs the file body with the guessed MIME type, plus the digest and
            // the title.
            json = main.getMainHttp().reqModal(cdnPath, new String[] {
                    "digest", digest.toUpperCase(),
                    "title", src.getName(),
            }, new NetReqBody("POST", src, mime), headers);
        } else { // 返回标题
            // A detected file gets the local file name as its title, the same title a fresh upload
            // would send.
            json.put("title", src.getName());
        }
        return json;
    }
    public static Object upload(CoreActivity main, File src, String mime, JsonModal cdnConfig, int returnType) {
        JsonModal json = upload(main, src, mime, cdnConfig);
        if(json == null) return null;

        switch (returnType) {
            case RETURN_ALL:
                return json;
            case RETURN_URL_AND_CID:
                String url = json.getString("url");
                String cid = json.getString("cid");
                return url + DELIM + cid;
            case RETURN_URL:
                default: return json.getString("url");
        }
    }
    public static Object upload(CoreActivity main, File src, String mime, int returnType) {
        // Uses the default "cdn" endpoint with only the Accept header.
        return upload(main, src, mime, null, returnType);
    }
    //--------------------------------------------------------------------------------
    public static String getCachePath(Context main, String cdnPath){
        int sep = cdnPath.lastIndexOf('/');
        // Only the last path segment names the cache file: "img/x/a.png" and "a.png" both become
        // "/a.png" in the file_caches folder, so equal names share one entry.
        cdnPath = (sep == -1) ? ("/" + cdnPath) : cdnPath.substring(sep);
        String target = main.getString(R.string.file_caches) + cdnPath;
        return AppUtil.getFilePath(main, target);
    }
    public static String getCachePathSafe(CoreActivity main, String url) {
        // URLs on the configured CDN keep last-segment naming. Any other URL is named by the MD5
        // of the whole URL, plus its extension when MimeTypeMap finds one, so distinct URLs get
        // distinct files.
        if (url.contains(((CoreInfo)main.getSetting()).getCdnUrl())) {
            return getCachePath(main, url); // 官方服务不需要精简路径
        }
        String suffix = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = LangUtil.toMD5(url.getBytes());
        if (LangUtil.hasLength(suffix)) name = name + "." + suffix;
        String target = main.getString(R.string.file_caches) + "/" + name;
        return AppUtil.getFilePath(main, target);
    }
    public static String toPathSmall(String cdnPath){
        int sep = cdnPath.lastIndexOf(".");
        // "img/a.png" becomes "img/a-s.png"; a path without a dot is returned unchanged.
        if(sep != -1){ // 在扩展名前插入-s
            String base = cdnPath.substring(0, sep);
            cdnPath = base + SMALL_IMAGE_TAG + cdnPath.substring(sep);
        }
        return cdnPath;
    }
    public static String getCachePathSmall(Context main, String cdnPath){
        cdnPath = toPathSmall(cdnPath);
        return getCachePath(main, cdnPath);
    }

    public static boolean hasCachePath(Context main, String cdnPath){
        String path = getCachePath(main, cdnPath);
        File target = new File(path); return target.exists();
    }
    public static boolean hasCachePathSafe(CoreActivity main, String url){
        String path = getCachePathSafe(main, url);
        File target = new File(path); return target.exists();
    }
    //--------------------------------------------------------------------------------
    private static final long UPLOAD_MAX = 20 * 1024 * 1024;
    public static JsonModal readPath(CoreActivity main, String src) {
        JsonModal json = new JsonModal(false);
        // A file over 20 MiB, or one that can't be read, yields an empty object, not null.
        File f = new File(src); if (UPLOAD_MAX < f.length()) return json;
        byte[] buff = DataUtil.readFrom(f); if (buff == null) return json;
        String base64 = Base64.encodeToString(buff, Base64.NO_WRAP);

        json.put("data", base64);
        json.put("mime", URLConnection.guessContentTypeFromName(f.getName()));
        json.put("title", f.getName());
        return json;
    }
    public static JsonModal readPaths(CoreActivity main, String[] paths) {
        JsonModal json = new JsonModal(true);
        // The quota counts raw file sizes. A file that no longer fits is skipped, but later,
        // smaller files may still be taken: files of 15, 8 and 4 MiB keep the first and third,
        // leaving 1 MiB.
        long quota = UPLOAD_MAX; // 不包含JSON以及Base64尺寸
        for(int i = 0; i < paths.length; i++){
            File f = new File(paths[i]);
            long left = quota - f.length(); if (left < 0) continue; // 跳过超出配额的文件
            // The quota is reduced before reading, so a file that then fails to read still uses up
            // its share.
            quota = left;
            byte[] buff = DataUtil.readFrom(f); if (buff == null) continue;
            String base64 = Base64.encodeToString(buff, Base64.NO_WRAP);

            // Each kept file adds one object holding data, mime and title, which pop closes.
            json.push(false);
            json.put("data", base64);
            json.put("mime", URLConnection.guessContentTypeFromName(f.getName()));
            json.put("title", f.getName()); json.pop();
        }
        return json;
    }
}
