/*
 * Resolves a web view request path to a local File or asset resource, or null when it should not
 * be served. Paths that contain the security-protocol marker are read as file-system paths and
 * allowed only through isSecurityFile. Requests whose host ends with the configured domain are
 * served from webRoot on disk, or from external storage, the asset-to-file cache or assets. Every
 * other path returns null.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;

import com.elleno.util.AppUtil;
import com.elleno.view.WebQuickView;

import java.io.File;

public class PdfWebView extends WebQuickView {
    public PdfWebView(Context context) {
        super(context);
    }

    public PdfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PdfWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Object responseObject(String pathname) throws Exception {
        int b = pathname.indexOf(SECURITY_PROTOCOL);
        if (b != -1) {
            // The fragment is cut first, so a '?' inside it is not taken for the query start. For
            // "<marker>/sdcard/a.pdf?p=1#page=2" the file path becomes "/sdcard/a.pdf".
            int e = pathname.indexOf('#');
            if (e != -1) pathname = pathname.substring(0, e);
            e = pathname.lastIndexOf('?');
            if (e == -1) e = pathname.length();
            b += SECURITY_PROTOCOL.length();
            String s = pathname.substring(b, e);
            File f = new File(s);
            if (!isSecurityFile(getContext(), f)) return null;
            if (f.isFile()) return f;
            if (f.isDirectory()) {
                // A directory is served through its index.html, if that exists.
                f = new File(f, "index.html");
                if (f.exists()) return f;
            }
            return null;
        }
        if (webDomain != null) {
            Uri uri = Uri.parse(pathname);
            String domain = uri.getHost();
            if (domain != null) {
                // A suffix match, so subdomains of webDomain also resolve here.
                if (domain.endsWith(webDomain)) {
                    if (asset == null) {
                        File f = new File(webRoot + uri.getPath());
                        // The file is returned only if isWithin accepts it against webRoot.
                        if (f.isFile() && isWithin(webRoot, f)) return f;
                    } else {
                        pathname = uri.getPath();
                        // 使用绝对路径:优先读取绝对路径上的文件
                        String ast = Environment.getExternalStorageDirectory().getAbsolutePath();
                        if (pathname.startsWith(ast)) {
                            File f = new File(pathname);
                            if (f.isFile() && isWithin(ast, f)) return f;
                        }
                        // 使用自定义范围:从assetToFile缓存中读取文件
                        if (assetToFileFactor != null && pathname.startsWith(assetToFileFactor)) {
                            File f = new File(assetToFileCache + pathname.substring(assetToFileFactor.length()));
                            if (f.isFile() && isWithin(String.valueOf(assetToFileCache), f)) return f;
                            return null;
                        }

                        // Any other path falls back to the asset resource under webRoot.
                        return AppUtil.getResource(asset, webRoot + pathname);
                    }
                }
            }
        }
        return null;
    }
}
