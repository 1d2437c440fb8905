/*
 * Hosts web pages in an SDK WebView and bridges them to the native app. onLoad sets up scrolling,
 * the touch handler, the JS interface "CoreView" and the settings, then loads the URL. The first
 * layout of the view, or a finished page load, leads to onShowed, which pushes size, density and
 * scale into the page. responseResource and responseObject map requests to local files or assets,
 * after regDomain has set the domain and root. Ajwx calls and messages go to reflected methods,
 * the page's JavaScript or tagged child views. isClosed turns later JavaScript calls into no-ops.
 */
package com.elleno.webview;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogReflex;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebScaledView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

public class WebX5View extends WebView implements AuxiPost, AjwxPort, CoreFree {
    public Logger log;
    public CoreActivity main;
    public WebX5View(Context context) {
        super(context);
        init(context, null, 0);
    }
    public WebX5View(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }
    public WebX5View(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet, defStyle);
    }
    /**
     * Keeps any logger already set; main stays null when the context is not a CoreActivity.
     */
    public void init(Context context, AttributeSet attributeSet, int defStyle) {
        if (log == null) log = new Logger(getClass());
        main = getCoreActivity();
    }

    // 简化WebView设置过程
    public void wrap(WebSettings ws, boolean hasCache, boolean hasViewport, boolean hasZoom) {
        // When hasCache is true the cache mode is left as it was; only false forces LOAD_NO_CACHE.
        if (!hasCache) {
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE); // 关闭缓存
        }
        // 文字大小固定与浏览器无关，缩放及初始大小使用默认处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ws.setTextZoom(100);
        ws.setUseWideViewPort(hasViewport);
        ws.setBuiltInZoomControls(hasZoom);
        ws.setJavaScriptEnabled(true); // 使用JavaScript绑定本地接口
        ws.setDefaultTextEncodingName("UTF-8");
        // Each call installs fresh client objects bound to this view, replacing any installed
        // before.
        setWebViewClient(new EasyWebViewClient(this));
        setWebChromeClient(new EasyWebChromeClient(this));
    }

    // 加载内核、事件和资源
    public WebCorePort corePort;
    public WebCoreData coreData;
    public void onLoad(String url, boolean clear, boolean hasScroll,
                       WebCorePort cp, WebCoreData cd, JsonModal prefer) {
        // The vertical bar shows if either flag is set; the horizontal bar needs hasAllScroll.
        boolean hasAllScroll = false;
        if (prefer != null) hasAllScroll = prefer.optBoolean("hasAllScroll");
        setVerticalScrollBarEnabled(hasScroll || hasAllScroll);
        setHorizontalScrollBarEnabled(hasAllScroll);
        // The touch handler is created here, so onShowed with isLoaded true and the three
        // set...Flag/setReqQuick setters need onLoad to have run first.
        webTouchEvent = new EasyWebTouchEvent(this);

        corePort = (cp != null) ? cp : new WebCorePort(this);
        coreData = (cd != null) ? cd : new WebCoreData(this);
        addJavascriptInterface(corePort, "CoreView");
        // customize runs before the three getters below, so prefer can shape the defaults.
        // Explicit prefer keys then override them: with hasCache() true and prefer
        // {"hasCache":false}, wrap gets false and sets LOAD_NO_CACHE.
        coreData.customize(prefer); // hasCache/hasViewport/hasZoom
        // 如果是首页重新加载，则清除缓存
        if (clear) clearCache(true);

        boolean hasCache = coreData.hasCache();
        boolean hasViewport = coreData.hasViewport();
        boolean hasZoom = coreData.hasZoom();
        if (prefer != null) {
            hasCache = prefer.optBoolean("hasCache", hasCache);
            hasViewport = prefer.optBoolean("hasViewport", hasViewport);
            hasZoom = prefer.optBoolean("hasZoom", hasZoom);
        }
        wrap(getSettings(), hasCache, hasViewport, hasZoom);
        // With a null url the view is only configured and nothing is loaded.
        if (url != null) loadUrl(url);
    }
    /**
     * Wraps the call so it runs only if the function exists on window: "foo(1,2)" becomes
     * "if(window.foo){foo(1,2)}". Text with no '(' is logged and dropped, and the script's result
     * is discarded.
     */
    public void evalJavascript(final String func) {
        if (isClosed) return; // 页面已关闭
        int i = func.indexOf('(');
        if (i != -1) {
            String p = func.substring(0, i);
            String s = String.format("if(window.%s){%s}", p, func);
            evaluateJavascript(s, null);
        } else log.d("eval error: "+func);
    }
    /**
     * Queues the call on the view's own message queue, so isClosed is checked when it runs, not
     * when it is queued.
     */
    public void postJavascript(final String func) {
        post(new Runnable() {
            @Override
            public void run() {
                evalJavascript(func);
            }
        });
    }
    public float scale; // 与浏览器的缩放比：java通信时按浏览器坐标
    /**
     * An old size of 0x0 marks the first layout, which triggers onShowed(w, h) and so loads
     * homeUrl.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        log.d("size changed: " + w + "*" + h + ", " + ow + "*" + oh);
        super.onSizeChanged(w, h, ow, oh);
        if (ow == 0 && oh == 0) onShowed(w, h);
    }
    public int loadCount; // 可后退的加载次数
    /**
     * Back navigation is allowed only while loadCount is positive, and goBack decrements it before
     * delegating.
     */
    @Override public boolean canGoBack() {
        return super.canGoBack() && loadCount>0;
    }
    @Override public void goBack() {
        loadCount--;
        super.goBack();
    }

    /**
     * Empties the inner view from index 0 until no children remain, destroying WebView or CoreFree
     * children as they are removed. It then sets isClosed so any queued JavaScript becomes a
     * no-op.
     */
    @Override public void destroy() {
        View v = getView();
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            while (vg.getChildCount() > 0) {
                v = vg.getChildAt(0);
                vg.removeViewAt(0);
                if (v instanceof WebView) {
                    WebView wv = (WebView) v;
                    wv.destroy();
                } else if (v instanceof CoreFree) {
                    CoreFree cf = (CoreFree) v;
                    cf.destroy();
                }
            }
        }
        isClosed = true;
        super.destroy();
        log.d("X5 is destroyed: " + homeUrl);
    }

    // android处理部分
    // url的环境，用于page内点击链接重定向
    public String homeUrl; // 原始加载地址
    /**
     * Set by regDomain; asset is null when webRoot is a file-system path and holds the asset
     * manager otherwise.
     */
    public String webDomain, webRoot; // 本地资源路径
    public AssetManager asset;
    /**
     * Request paths starting with assetToFileFactor are read from files under assetToFileCache
     * instead of from assets.
     */
    public String assetToFileFactor, assetToFileCache;

    public boolean isStarted, isLoaded; // 加载完成继续对页面操作必须等待
    public boolean isClosed; // 页面已切入后台，不再继续通信

    /**
     * The hooks below with empty bodies exist to be overridden.
     */
    public void onStarted() {
    }

    public void onLoaded() {
        // Reports the page as loaded at the view's current size, which also installs the key and
        // touch listeners.
        onShowed(getWidth(), getHeight(), true);
    }

    public void onFinished() {
    }

    public void onReceivedTitle(String title) {
    }

    public void onProgress(int per) {
    }

    /**
     * Focus is required for the key listener to receive events. webTouchEvent comes from onLoad
     * and is null before it.
     */
    public void onShowed(int w, int h, boolean isLoaded) {
        if (isLoaded) {
            View v = getView();
            v.requestFocus(); // 必须获得焦点才能监听按键事件
            v.setOnKeyListener(new EasyWebKeyClick(this));
            v.setOnTouchListener(webTouchEvent);
        }
        scale = getScale();
        log.d("current scale: "+scale);
        if (corePort != null) {
            // Locale.US keeps '.' as the decimal separator so the JS arguments parse: at 1080x1920
            // with density 3 and scale 3 this gives
            // "_webview_on_showed(1080,1920,3.000000,3.000000,0)".
            String evalJs = String.format(Locale.US, "_webview_on_showed(%d,%d,%f,%f,0)", w, h,
                    CoreActivity.DEVICE_DENSITY, scale);
            evalJavascript(evalJs);
        }
        // A colour of 0 means none was set. The default is then stored without being applied, and
        // a colour stored earlier by setTintColor is applied here.
        if (tintColor == 0) tintColor = SystemBarTintManager.DEFAULT_TINT_COLOR;
        else main.getBaseLayout().setTintColor(tintColor);
    }
    /**
     * The size is ignored; the first layout just starts loading homeUrl.
     */
    public void onShowed(int w, int h) {
        loadUrl(homeUrl);
    }
    // 把可见页面切入指定层
    public void onSublayer(int mode) {
        evalJavascript(String.format("_webview_go_back(%d)", mode));
    }
    // 下拉阻尼过程中请求前端
    public void onReqQuick() {
        evalJavascript("_webview_on_quick()");
    }
    private EasyWebTouchEvent webTouchEvent;
    // 快捷页手势：3后退（或关闭页面），1前进
    public boolean onQuickGesture(int grab) {
        // Gesture 3 acts only when the page is scrolled to its left edge, going back or finishing
        // the activity. Gesture 1 acts only if forward history exists. A true return means the
        // gesture was consumed.
        if (grab == 3) {
            if (getScrollX() == 0) {
                if (canGoBack()) goBack();
                else main.finish();
                return true;
            }
        } else if (grab == 1) {
            if (canGoForward()) {
                goForward();
                return true;
            }
        }
        return false;
    }
    public void onBlurTouch() {
        evalJavascript("_webview_blur_touch()");
    }

    public boolean onJsAlert(String title, String message) {
        Context ctx = getContext();
        // The activity context is preferred for the dialog over the view's own context.
        if (main != null) ctx = main;
        DialogReflex.build(ctx).setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
    public boolean onJsConfirm(String title, String message, final JsResult result) {
        // The same listener serves OK, Cancel and dismissal, so it decides the JsResult from which
        // event fires; no input field is passed.
        EasyResultDialogEvent m = new EasyResultDialogEvent(result, null);
        Context ctx = getContext();
        if (main != null) ctx = main;
        DialogReflex.build(ctx).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, m)
                .setNegativeButton(android.R.string.cancel, m)
                .setOnCancelListener(m).show();
        return true;
    }
    public boolean onJsPrompt(String title, String message,
                              String defValue, final JsPromptResult result) {
        // getApplicationContext() => getBaseContext()
        // Building on an AlertDialog.Builder on an Application would lead
        // to null(Any base representation has to be inflated as per the intended theme).
        Context ctx = getContext();
        if (main != null) ctx = main;
        DialogReflex dialog = DialogReflex.build(ctx);
        // Child views use the dialog's context so they inflate with the dialog theme.
        LinearLayout lay = new LinearLayout(dialog.getContext());
        lay.setOrientation(LinearLayout.VERTICAL);
        // The message line is added only when non-empty, and the field is prefilled only with a
        // non-empty default.
        if (message != null && message.length() > 0) {
            TextView tips = new TextView(dialog.getContext());
            tips.setText(message);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lay.addView(tips, lp);
        }
        final EditText text = new EditText(dialog.getContext());
        if (defValue != null && defValue.length() > 0) {
            text.setText(defValue);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lay.addView(text, lp);
        // The listener gets the EditText so it can read the typed value when OK is pressed.
        EasyResultDialogEvent m = new EasyResultDialogEvent(result, text);
        dialog.setTitle(title).setView(lay)
                .setPositiveButton(android.R.string.ok, m)
                .setNegativeButton(android.R.string.cancel, m)
                .setOnCancelListener(m).show();
        return true;
    }

    /**
     * These hooks all return false; overriding them is how a subclass takes over these requests.
     */
    public boolean onShowCustomView(EasyCustomView customView) {
        return false;
    }
    public boolean onHideCustomView() {
        return false;
    }
    public boolean onShowGeoPermission(EasyGeoPermissions geoPermissions) {
        return false;
    }
    public boolean onHideGeoPermission() {
        return false;
    }
    public boolean onChooseFile(EasyFileChooser fileChooser) {
        return false;
    }

    public CoreActivity getCoreActivity() {
        Context ctx = getContext();
        if (ctx instanceof CoreActivity) {
            return (CoreActivity) ctx;
        } else return null;
    }

    private com.elleno.view.ScrollToAuxi scrollToAuxi;
    public void setScrollY(final int y, final boolean smooth, final String callback) {
        // Does nothing below API 12. A single ScrollToAuxi is reused, with its smooth flag and
        // callback replaced on each call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) return;
        if (scrollToAuxi == null) {
            scrollToAuxi = new com.elleno.view.ScrollToAuxi(this, smooth, callback);
        } else {
            scrollToAuxi.setSmooth(smooth);
            scrollToAuxi.setCallback(callback);
        }
        TaskDispatcher.postIfNot(new Runnable() {
            @Override
            public void run() {
                com.elleno.view.ScrollToAuxi auxi = WebX5View.this.scrollToAuxi;
                // The content height is multiplied by getDensity before it is passed; y is passed
                // unchanged.
                auxi.scrollTo(getScaledSize(getContentHeight()), y);
            }
        });
    }

    private int tintColor; // 当前页面对应的系统栏背景色
    // 设定后用于onShowed
    public void setTintColor(int color) {
        // Before the first onShowed the colour is only stored, and onShowed applies it. Afterwards
        // tintColor is non-zero, so new colours apply at once.
        if (tintColor != 0) {
            main.getBaseLayout().setTintColor(color);
        }
        tintColor = color;
    }
    public void setTintShadow(int color) {
        main.getBaseLayout().setTintShadow(color);
    }

    public String getBaseUrl() {
        // Both URL helpers return null until homeUrl is set.
        if (homeUrl == null) return null;
        return LangUtil.getBaseUrl(homeUrl);
    }
    public String getRelativeUrl() {
        if (homeUrl == null) return null;
        return LangUtil.getRelativeUrl(homeUrl);
    }
    public String getAbsoluteUrl(String url) {
        if (homeUrl == null) return url; // 无法判断
        if (url.startsWith("/")) {
            url = getBaseUrl() + url;
        } else if (!url.matches(".+://.+")) {
            url = getRelativeUrl() + '/' + url;
        }
        return url;
    }

    public boolean hasSublayer; // 是否只携带后台或弹窗视图
    public void setHasSublayer(boolean hasSublayer) {
        this.hasSublayer = hasSublayer;
    }
    // 设定复合高度事件标记
    public void setAuxiEventFlag(boolean flag) {
        // These three setters forward to the touch handler that onLoad creates.
        webTouchEvent.setAuxiEventFlag(flag);
    }
    public void setReqQuick(int flag) {
        webTouchEvent.setReqQuick(flag);
    }
    public void setBlurTouchFlag(boolean flag) {
        webTouchEvent.setBlurTouchFlag(flag);
    }

    // 根据DP计算缩放比例
    public float getDensity() {
        // Uses the page scale once onShowed has measured it, otherwise the device density.
        if (scale > 0) return scale;
        return CoreActivity.DEVICE_DENSITY;
    }
    // 获得在浏览器中的实际大小/位置
    public int getBrowserSize(int size) {
        float density = getDensity();
        // Divides and truncates: 100 screen pixels at density 3.0 give 33 browser units.
        return (int) ((float)size/density);
    }
    // 获得在屏幕中的实际大小/位置
    public int getScaledSize(int size) {
        float density = getDensity();
        // Multiplies and truncates: 10 browser units at density 3.0 give 30 pixels.
        return (int) ((float)size*density);
    }
    // 获得在屏幕中的实际大小/位置
    public int getScaledSize(int size, int dimen, boolean useDimen) {
        // Negative sizes count back from dimen: -10 with dimen 1080 at density 3 gives -30 + 1080
        // = 1050. Zero yields dimen only when useDimen is set, else 0.
        if (size > 0) {
            return getScaledSize(size);
        } else if (size < 0) {
            return getScaledSize(size) + dimen;
        } else if (useDimen) {
            return dimen;
        }
        return size;
    }
    // 根据当前密度返回图片原始大小
    public float getScaledDimension(int id) {
        Context ctx = getContext();
        return AppUtil.getTrimDimension(ctx, id, getDensity());
    }
    public View getScaledLayout(int id) {
        Context ctx = getContext();
        return AppUtil.loadTrimLayout(ctx, id, getDensity());
    }
    public View getScaledLayout(int id, ViewGroup root) {
        Context ctx = getContext();
        return AppUtil.loadTrimLayout(ctx, id, getDensity(), root);
    }

    // 重定向资源
    public boolean onReceivedError(EasyReceivedError req) {
        // Returns false before onLoad has created coreData.
        return (coreData != null) && coreData.onReceivedError(req);
    }
    public WebResourceResponse responseResource(final String url) throws Exception {
        // Inline data: URLs are never mapped to local content.
        if (url.startsWith("data:")) {
            // data:image/*;charset=utf-8;base64,
            return null;
        }
        Object o = responseObject(url);
        if (o == null) return null;

        InputStream is = null;
        // An InputStream, File, byte[] or String result becomes the body, with a String encoded as
        // UTF-8. Any other type leaves the stream null.
        if (o instanceof InputStream) is = (InputStream) o;
        else if (o instanceof File) is = new FileInputStream((File) o);
        else if (o instanceof byte[]) is = new ByteArrayInputStream((byte[]) o);
        else if (o instanceof String) { // 默认使用UTF-8编码
            is = new ByteArrayInputStream(((String) o).getBytes("UTF-8"));
        }
        // The MIME type comes from the URL's extension, e.g. ".gif" gives "image/gif"; an unknown
        // extension gives a null type.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        String type = mtm.getMimeTypeFromExtension(ext); // image/gif
        return new WebResourceResponse(type, "UTF-8", is);
    }
    public Object responseObject(String url) throws Exception {
        int pos = url.indexOf(WebScaledView.SECURITY_PROTOCOL);
        // URLs holding the marker name a file path. The fragment is cut first, so a '?' inside it
        // is not taken as the query. The path is the text after the marker up to the last '?'.
        if (pos != -1) { // 支持本地文件
            int p = url.indexOf('#');
            if (p != -1) url = url.substring(0, p);
            p = url.lastIndexOf('?');
            if (p == -1) p = url.length();
            String fn = url.substring(pos + WebScaledView.SECURITY_PROTOCOL.length(), p);
            File fh = new File(fn);
            if (!WebScaledView.isSecurityFile(getContext(), fh)) return null;
            if (fh.isFile()) return fh;
            // A directory resolves to its index.html, or null if that file does not exist.
            if (fh.isDirectory()) {
                fh = new File(fh, "index.html");
                if (fh.exists()) return fh;
            }
            return null;
        }
        boolean expect = false;
        if (webDomain != null) {
            Uri uri = Uri.parse(url);
            String dom = uri.getHost();
            // The host must end with webDomain, so subdomains match too. Without regDomain nothing
            // outside the marker branch is mapped.
            if (dom != null && dom.endsWith(webDomain)) expect = true;
        }
        if (!expect) return null;
        if (asset == null) { // 支持本地文件
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // A path with any ".." segment returns null instead of being joined to webRoot.
            if (hasParentSegment(path)) return null;
            File fh = new File(webRoot + path);
            if (fh.isFile()) return fh;
        } else {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (hasParentSegment(path)) return null;
            // Paths outside the factor prefix come from assets at webRoot + path. Inside it the
            // prefix is swapped: factor "/cache", cache "/data/x" and path "/cache/a.js" give
            // "/data/x/a.js".
            if (assetToFileFactor == null || !path.startsWith(assetToFileFactor)) {
                return AppUtil.getResource(asset, webRoot + path);
            }
            File fh = new File(assetToFileCache + path.substring(assetToFileFactor.length()));
            if (fh.isFile()) return fh;
        }
        return null;
    }

    /**
     * Splits on '/' or '\'; only an exact ".." segment counts, so "..a" passes and a null path
     * returns false.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) return false;
        for (String s : path.split("[/\\\\]")) {
            if (s.equals("..")) return true;
        }
        return false;
    }

    public void regDomain(String domain, String root) {
        webDomain = domain;
        webRoot = root;
        // A root starting with "/" is a file-system directory; any other root is a prefix inside
        // the app's assets.
        asset = root.startsWith("/") ? null : getContext().getAssets();
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }
    public void setClosed(boolean closed) {
        isClosed = closed;
    }

    // ajwx功能
    @Override
    public Object runAjwxObj(final String method, JsonModal argv, AjwxTask task) {
        // Looks up the method by reflection on this class under the "x5" tag. When the method is
        // missing, the parent web view from the base layout gets the call; failing that, a warning
        // is logged and null returned.
        try {
            return AjwxUtil.runAjwxObj(WebX5View.class, this, method, argv, task, "x5");
        } catch (NoSuchMethodException e1) {
            WebCoreView cp = main.getBaseLayout().getWebParent();
            if (cp != null) return cp.runAjwxObj(method, argv, task);
            String text = String.format("ajwx: [%s] not found", method);
            log.d(text, Logger.LEVEL_WARN);
        } catch (Exception e) {
            log.d("ajwx error", e);
        }
        return null;
    }

    public Object runAjwxObj(String method, String argv, AjwxTask task) {
        // argv becomes a JsonModal only if LangUtil.hasJson accepts it; otherwise the method gets
        // null.
        JsonModal opt = LangUtil.hasJson(argv) ? new JsonModal(argv) : null;
        return runAjwxObj(method, opt, task);
    }
    public String runAjwxTask(String method, String argv, boolean post) {
        // "undefined" is rejected as well, the text a missing JS argument turns into.
        if (method == null || method.length() == 0 || method.equals("undefined")) {
            log.d("ajwx: method not null", Logger.LEVEL_WARN);
            return null;
        }
        int p = method.indexOf('@');
        // Without '@' the call runs at once and its result is returned as a string. With it, "a@b"
        // builds a task from "a" and "b" that runs later, and null is returned immediately.
        if (p == -1) {
            Object rst = runAjwxObj(method, argv, null);
            if (rst == null) return null;
            return (rst instanceof String) ? (String) rst : rst.toString();
        }
        WebAjwxTask task = new WebAjwxTask(this, method.substring(0, p), method.substring(p+1), argv);
        if (post) post(task);
        else TaskDispatcher.push(task);
        return null;
    }
    // 不递归查找，就近发送
    public void evalRecursive(String argv, String obj) {
        // 尝试用每个Layou处理obj参数，成功成功处理并返回true
        if (main.getBaseLayout() != null) {
            // The base layout gets the first try and stops routing when its post returns true.
            if (main.getBaseLayout().post(argv, obj)) return;
        }
        String rest = null;
        // Splits at the first '.' only if it is not leading: "panel.list" targets the view tagged
        // "panel" with rest "list".
        int p = obj.indexOf('.');
        if (p > 0) {
            rest = obj.substring(p + 1);
            obj = obj.substring(0, p);
        }
        View v = findViewWithTag(obj);
        // Only views that implement AuxiPost get the message; otherwise it is dropped.
        if (v instanceof AuxiPost) {
            ((AuxiPost)v).onMessage(v, argv, rest);
        }
    }
    public void postRecursive(final String argv, final String obj) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                evalRecursive(argv, obj);
            }
        });
    }
    @Override
    public void onMessage(View src, String argv, String obj) {
        // A null target means argv is script for this page; otherwise it is routed to views. On
        // the main thread the work runs at once, and from other threads it is posted.
        if (obj == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                evalJavascript(argv);
            } else {
                postJavascript(argv);
            }
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                evalRecursive(argv, obj);
            } else {
                postRecursive(argv, obj);
            }
        }
    }
}
