/*
 * Downloads a file on a background thread from the configured CDN, or from any absolute URL, into
 * the app's cache folder. It then reports the local path to the front with the "cdn_download"
 * message. onBackground does the transfer and stores the file, and onForeground formats it. The
 * static helpers do the transfer directly on the caller's thread.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.TaskSafeUi;

import java.io.File;

public class CdnDownloadTask extends TaskSafeUi{
    public static final String MSG_CDN_DOWNLOAD = "cdn_download";
    public static final String DELIM = "\t";

    private CoreActivity main;
    private String url;
    private File src;
    private String fix;

    public CdnDownloadTask(CoreActivity main, String url){
        this(main, url, null);
    }
    public CdnDownloadTask(CoreActivity main, String url, String fix) {
        this.main = main; this.url = url; this.fix = fix;
    }

    @Override public boolean onBackground() {
        // Anything containing "://" is fetched as given; everything else is treated as a path
        // under the CDN base URL.
        if (url.indexOf("://") != -1) {
            src = downloadAbsolute(main, url);
        } else {
            src = download(main, url);
        }
        return true;
    }
    @Override public boolean onForeground() {
        String result = null;
        if (src != null) {
            // With fix "42" a successful download posts "…/b.png\t42"; a failed download posts
            // null.
            result = fix == null ? src.getAbsolutePath() :
                    src.getAbsolutePath() + DELIM + fix;
        }
        if (main.baseLayout != null){
            main.baseLayout.postToFront(result, MSG_CDN_DOWNLOAD);
        }
        return false;
    }
    //--------------------------------------------------------------------------------
    public static File download(CoreActivity main, String cdnPath) {
        String path = CdnUploadTask.getCachePath(main, cdnPath);
        File target = new File(path); // 已在后台线程
        // For cdnPath "img/x/b.png" this requests the CDN base plus "/img/x/b.png" and stores the
        // result as b.png in the cache folder.
        String url = ((CoreInfo)main.getSetting()).getCdnUrl() + "/" + cdnPath;
        boolean success = main.getMainHttp().writeTo(url, null, null, null, target);
        return success ? target : null;
    }
    public static File downloadSmall(CoreActivity main, String cdnPath) {
        // Fetches the "-s" variant, so "a/b.png" is requested as "a/b-s.png".
        return download(main, CdnUploadTask.toPathSmall(cdnPath));
    }

    public static File downloadAbsolute(CoreActivity main, String url) {
        String path = CdnUploadTask.getCachePath(main, url);
        File target = new File(path); // 已在后台线程
        boolean success = main.getMainHttp().writeTo(url, null, null, null, target);
        return success ? target : null;
    }
    //--------------------------------------------------------------------------------
}
