/*
 * Downloads a list of web-app files into the local web cache and reports the local paths to an
 * optional bridge task. resolveFiles maps each entry to a download URL and a cache path, drops any
 * entry whose path escapes the cache root, and queues a request when overlay is set or the file is
 * missing. onAfter sends the queued requests and posts the paths as a JSON array, or null when the
 * batch failed.
 */
package com.elleno.onetalk.task;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetReqFile;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AjwxTask;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDelayed;

import java.io.File;
import java.io.IOException;

public class MainLoadTask extends TaskDelayed {
    private Logger log = new Logger(MainLoadTask.class);
    private AjwxTask ajwx;
    private NetBaseReq multi;
    private CoreActivity main;
    private String[] files;
    private boolean overlay;

    public MainLoadTask(CoreActivity main, String[] files, boolean overlay, AjwxTask ajwx) {
        this.main = main;
        this.files = files;
        this.overlay = overlay;
        this.ajwx = ajwx;
    }

    public MainLoadTask(CoreActivity main, String[] files, boolean overlay) {
        this(main, files, overlay, null);
    }

    @Override
    public void onAfter() {
        // Files are resolved lazily, so a caller that already called resolveFiles does not queue
        // the requests twice.
        if (multi == null) resolveFiles();
        if (multi.length() > 0) {
            log.d("load task start (" + multi.length() + ")");
            multi.sendBaseReq();
            int ret = multi.getCounter();
            // A negative counter marks the batch as failed, so the bridge receives null. A counter
            // of 0 logs "error" but keeps the paths.
            if (ret < 0) files = null;
            log.d("load task " + (ret > 0 ? "end" : "error"));
        }
        if (ajwx != null) ajwx.post(files != null ? LangUtil.toJsonArray(files) : null);
    }

    private String[] getUrlAndPath(CoreInfo info, String url) {
        String[] out = new String[2];
        // A leading slash is relative to the base URL, "/js/a.js" giving baseUrl + "/js/a.js". A
        // full URL keeps its own path. A bare name like "x.png" is fetched from cdnUrl +
        // "/imgs/a/x.png".
        if (url.startsWith("/")) {
            out[0] = info.getBaseUrl() + url;
            out[1] = url;
        } else if (url.matches(".+://.+")) {
            out[0] = url;
            out[1] = LangUtil.getUrlPath(url);
        } else {
            out[0] = info.getCdnUrl() + "/imgs/a/" + url;
            out[1] = "/imgs/a/" + url;
        }
        return out;
    }

    public String[] resolveFiles() {
        // multi acts as a done flag: once built, later calls return the already rewritten files
        // without changing them again.
        if (multi != null) return files;
        CoreInfo info = main.getSetting();
        String srcRoot = info.getWebCache();
        multi = main.getMainHttp().newMultiple("GET", 2);
        for (int i = 0; i < files.length; ++i) {
            String[] urlAndPath = getUrlAndPath(info, files[i]);
            // Entries are replaced in place with local paths, so getFiles and the posted JSON list
            // local files in their input order.
            files[i] = srcRoot + urlAndPath[1];
            // A path such as "/../x" resolves outside the cache root and is left as null in the
            // list.
            if (!isInside(srcRoot, files[i])) {
                log.d("load task skip: " + urlAndPath[1]);
                files[i] = null;
                continue;
            }
            if (overlay || !new File(files[i]).exists()) {
                multi.offer(new NetReqFile(urlAndPath[0], files[i]));
            }
        }
        return files;
    }

    /**
     * Compares canonical paths so ".." and symlinks are resolved. The added separator stops a
     * sibling like /data/web2 from matching the root /data/web. An I/O error counts as outside.
     */
    private static boolean isInside(String root, String path) {
        try {
            String base = new File(root).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public String[] getFiles() {
        return files;
    }

    /**
     * Returns 0 before resolveFiles has run, and after that the number of queued downloads.
     */
    public int length() {
        return multi == null ? 0 : multi.length();
    }
}
