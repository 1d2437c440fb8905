package com.elleno.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 可显示为经过缩放的（正常屏尺寸的）WebView基类：
 *   - 提供Js.alert调用及文件Chooser等回调
 *   - 长按点击处理
 *   - evalJavascript：兼容Android4.4以下版本
 *   - 支持 security 安全资源(只限应用的文件目录与外部存储之内)，例：
 *     <script type="text/javascript" src="security:///data/data/<包名>/files/data/manifest.js"></script>
 *     <img src="security:///data/data/<包名>/files/data/skin-logo-forget.png"/>
 */
public class WebScaledView extends WebView {
    /**
     * Created in init, which every constructor calls after super; the null check keeps a logger
     * that is already set.
     */
    public Logger log;

    public WebScaledView(Context context) { super(context); init(context,null, 0);}

    public WebScaledView(Context context, AttributeSet attrs) {
        super(context, attrs); init(context, attrs, 0);
    }

    public WebScaledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init(context,attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        if (log == null) log = new Logger(getClass());
    }

    /**
     * Called from onLoad before the first loadUrl; JavaScript is always enabled, and any client or
     * long-click listener set earlier is replaced.
     */
    public void wrap(WebSettings ws, boolean cache, boolean wideView, boolean builtInZoom) {
        if (! cache) ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A fixed 100 percent text zoom keeps the system font size from changing page layout on
        // API 14 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ws.setTextZoom(100);
        ws.setUseWideViewPort(wideView);
        ws.setBuiltInZoomControls(builtInZoom);
        ws.setJavaScriptEnabled(true);
        ws.setDefaultTextEncodingName("UTF-8");
        WebScaledView.this.setWebViewClient(new EasyWebViewClient(this));
        WebScaledView.this.setWebChromeClient(new EasyWebChromeClient(this));
        this.setOnLongClickListener(new EasyWebLongClick(this));
    }

    /** 调用执行Js函数（支持匿名函数，但不支持返回值，方法名不能有括号）  */
    public void evalJavascript(String expr) {
        if (isClosed) return;

        // The function name is the text before the first '('; with no '(' the expression is only
        // logged. For example "show(1)" becomes "if(window.show){show(1)}", so it runs only when
        // the page defines show.
        int pos = expr.indexOf('(');
        if (pos == -1) {
            log.d("eval error: " + expr);
            return; //error
        }
        String func = expr.substring(0, pos);
        // An empty name, as in "(function(){...})()", or a name with ';', as in "a=1;b(2)", falls
        // back to "Object", so the guard window.Object always passes.
        if (func.length() <= 0 || func.indexOf(';') != -1) func = "Object";
        expr = String.format("if(window.%s){%s}", func, expr);

        // The result callback is null, so on either path any return value is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //Android4.4
            this.evaluateJavascript(expr, null);
        } else {
            this.loadUrl("javascript:" + expr);
        }
    }

    /**
     * Posts to the view's queue so callers off the UI thread can use it; isClosed is checked only
     * when the runnable runs.
     */
    public void postJavascript(final String expr) {
        this.post(new Runnable() { public void run() {
            evalJavascript(expr);
        }});
    }

    /**  Called when the size of this view has changed.
    * 高度变化较大时视为软键盘显示或隐藏，较小时视为剪贴板面板变化；初次显示时回调onShowed。
    * @param w Current width of this view. @param h Current height of this view. @param ow Old width of this view.  @param oh Old height of this view. */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        log.d("size changed: " + w + "*" + h + ", " + ow + "*" + oh);
        // Only height changes at the same width count, and only while sizeChangedFlag is set;
        // changes of 6 px or less are ignored. For example 1800 to 1000 gives dh 800, more than
        // INPUT_MIN_HEIGHT, so onInput runs; 1800 to 1700 gives 100, which goes to onClipBoard.
        if (w == ow && h != oh && sizeChangedFlag) {
            int dh = Math.abs(h - oh);
            if (dh > 6) {
                if (dh > INPUT_MIN_HEIGHT) this.onInput(w, h, ow, oh); //多半为输入Input
                else this.onClipBoard(w, h, ow, oh);
            }
        }
        super.onSizeChanged(w, h, ow, oh);
        // Old size 0 by 0 occurs on the first layout, so onShowed runs once per first display,
        // after the superclass has taken the size.
        if (ow == 0 && oh == 0) this.onShowed(w, h);
    }
    public static final int INPUT_MIN_HEIGHT = 200;
    public boolean sizeChangedFlag = true;
    public void setSizeChangedFlag(boolean val) { this.sizeChangedFlag = val; }

    public int imeAction;
    public void onEditorAction() {

    }
    public boolean editorOpenFlag;
    public void setEditorOpenFlag(boolean val) { this.editorOpenFlag = val; }
    public boolean clipOpenFlag;
    public void setClipOpenFlag(boolean val) { this.clipOpenFlag = val; }

    /**
     * Calls super.onSizeChanged directly with the activity's fitted size as both new and old size,
     * so the page is laid out at that size before loading and none of this class's keyboard or
     * onShowed logic runs. With a non-null url the base context must resolve to a CoreActivity.
     */
    public void onLoad(String url, boolean clearCache, boolean cache, boolean wideView, boolean builtInZoom) {
        if (clearCache) this.clearCache(true);
        wrap(this.getSettings(), cache, wideView, builtInZoom);
        if (url != null) {
            CoreActivity except = this.getCoreActivity();
            int except_w = except.getFitsWidth();
            int except_h = except.getFitsHeight();
            super.onSizeChanged(except_w, except_h, except_w, except_h);
            this.loadUrl(url);
        }
    }

    /**
     * WebView初次显示时回调通知（在onSizeChanged之后）
     * @param needFocus 是否需要获得焦点
     */
    public void onShowed(int w, int h, boolean needFocus) {
        if (needFocus) this.requestFocus();
        // The scale captured here becomes the density fallback in getDensity when no explicit
        // density is set.
        scale = this.getScale();
        log.d("current scale: " + scale);
    }
    public void onShowed(int w, int h) { this.onShowed(w, h, true); }

    public void onInput(int w, int h, int ow, int oh) {
        // A shrinking height means the keyboard opened; editorOpenFlag then picks which long-click
        // bits apply in onClickLong.
        if (h < oh) {
            editorOpenFlag = true;
        } else {
            editorOpenFlag = false;
        }
        this.onUserInput(w, h, ow, oh);
    }

    public boolean isStarted;
    public void onStarted() { }
    public boolean hasSublayer;
    public void setHasSublayer(boolean has) { this.hasSublayer = has; }

    public boolean isJsPromptToAjwx;

    public boolean justCountHit() { return true; }
    public void onReceivedTitle(String title) { }
    public void onProgress(int progress) { }
    public boolean onJsAlert(String url, String message, JsResult result) { return false; }
    public boolean onJsConfirm(String url, String message, JsResult result) { return false; }
    public boolean onJsPrompt(String url, String message, String value, JsPromptResult result) {
        return false; }
    public boolean onChooseFile(EasyFileChooser setter) { return false; }
    public String onJsAjwx(String jm, String jv) { return null; }
    public boolean onShowCustomView(EasyCustomView setter) { return false; }
    public boolean onHideCustomView() { return false; }
    public boolean onShowGeoPermission(EasyGeoPermissions setter) { return false; }
    public boolean onHideGeoPermission() { return false; }
    public boolean onPermissionRequest(EasyPermissionRequest setter) { return false; }
    public boolean onPermissionRequestCanceled(EasyPermissionRequest setter) { return false; }

    public void onFinished() { }
    public boolean isLoaded;
    public boolean checkAllLink() { return false; }
    public boolean onReceivedError(EasyReceivedError error) { return false; }

    public boolean isClosed;
    @Override
    public void destroy() {
        isClosed = true;
        super.destroy();
    }

    public String homeUrl;
    public String getHomeUrl() {
        return homeUrl;
    }
    public void setHomeUrl(String url) {
        this.homeUrl = url;
    }
    public void setClosed(boolean val) { this.isClosed = val; }
    public void setImeAction(int val) { imeAction = val; }

    /**
     * Bits 0x1 and 0x2 apply while no editor is open, 0x4 and 0x8 while one is open; 0x1 or 0x4
     * consume the long press silently, 0x2 or 0x8 also call onUserLongClick(0). The default 5
     * consumes silently in both states. These three higher bits are one-shot overrides, with the
     * mode for ONCE kept from bit 8 up.
     */
    protected static final int LONG_CLICK_ONCE = 0x40;
    protected static final int LONG_CLICK_KEEP = 0x10;
    protected static final int LONG_CLICK_ALL = 0x20;
    public int longClickFlag = 5;
    public void setLongClickFlag(int val) { this.longClickFlag = val; }
    /**
     * -1 makes the next long press consumed silently, -2 makes it return false; any other value
     * sets ONCE and stores -val shifted to bit 8. For example val -3 on flag 0x05 gives 0x345.
     */
    public void setLongClickOnce(int val) {
        switch (val) {
            case -1: this.longClickFlag |= LONG_CLICK_KEEP; break;
            case -2: this.longClickFlag |= LONG_CLICK_ALL; break;
            default: longClickFlag |= LONG_CLICK_ONCE; longClickFlag |= (-val << 8); break;
        }
    }
    public void onUserLongClick(int mode) {
    }
    /**
     * Checked in fixed order KEEP, ALL, ONCE, then the editor-state bits, and each one-shot bit is
     * cleared as it fires. Tracing 0x345: KEEP and ALL are clear, ONCE clears to 0x305,
     * onUserLongClick gets 0x305 >>> 8 = 3, and masking with 0xFF restores 0x05.
     */
    public boolean onClickLong() {
        if ((longClickFlag & LONG_CLICK_KEEP) > 0) {
            longClickFlag &= ~LONG_CLICK_KEEP;
            return true;
        }
        if ((longClickFlag & LONG_CLICK_ALL) > 0) {
            longClickFlag &= ~LONG_CLICK_ALL;
            return false;
        }
        if ((longClickFlag & LONG_CLICK_ONCE) > 0) { //高位存放一次性长按的模式
            longClickFlag &= ~LONG_CLICK_ONCE;
            this.onUserLongClick(longClickFlag >>> 8);
            longClickFlag &= 0xFF;
            return true;
        }
        if (editorOpenFlag) {
            if ((longClickFlag & 0x0004) > 0) return true;
            if ((longClickFlag & 0x0008) > 0) {
                this.onUserLongClick(0);
                return true;
            }
        } else {
            if ((longClickFlag & 0x0001) > 0) return true;
            if ((longClickFlag & 0x0002) > 0) {
                this.onUserLongClick(0);
                return true;
            }
        }
        return false;
    }

    public void onUserInput(int w, int h, int ow, int oh) {
    }

    @Override
    public boolean canGoBack() {
        boolean ret = super.canGoBack();
        // History counts as navigable only while loadCount is positive; goBack decrements it on
        // each call.
        return ret && loadCount > 0;
    }
    public int loadCount;
    @Override
    public void goBack() { loadCount--; super.goBack(); }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        // After close every key-up is consumed. Back first goes to an open sublayer, then to
        // history; returning false leaves the back key to the next handler.
        if (isClosed) return true;
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyUp(keyCode, event);
        if (hasSublayer) {
            this.onSublayer(0);
        } else if (this.canGoBack()) {
            this.goBack(); //不响应Android后退按钮默认功能
        } else {
            return false;
        }
        return true;
    }
    public void onSublayer(int flag) { }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection input = super.onCreateInputConnection(outAttrs);
        // Action options are rewritten only when the editor asks for an action. With no low-nibble
        // action in imeAction, GO is shown as DONE; otherwise imeAction & 0xF replaces the action,
        // so IME_ACTION_SEARCH (3) shows a search key.
        if (input != null && outAttrs.imeOptions != 0) {
            if ((outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_NONE) {
                if ((imeAction & 0xF) == EditorInfo.IME_NULL) {
                    if ((outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO) {
                        outAttrs.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
                        outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
                    }
                } else {
                    outAttrs.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
                    outAttrs.imeOptions |= (imeAction & 0xF);
                }
            }
            // A single wrapper is kept and pointed at each new connection instead of being
            // rebuilt; with no imeOptions the raw connection is returned unwrapped.
            if (easyInput == null) {
                easyInput = new EasyInputConnection(this, input);
            } else {
                easyInput.setTarget(input);
            }
            return easyInput;
        }
        return input;
    }
    public EasyInputConnection easyInput;

    @Override
    public boolean onCheckIsTextEditor() {
        // Any exception from the superclass is logged and reported as not a text editor instead of
        // being thrown.
        try {
            return super.onCheckIsTextEditor();
        } catch (Exception e) {
            log.d("onCheckIsTextEditor error", e);
            return false;
        }
    }

    public void onLoaded() { }

    public void onClipBoard(int w, int h, int ow, int oh) {
        if (h < oh) {
            clipOpenFlag = true;
        } else {
            clipOpenFlag = false;
        }
    }

    // 页面缩放比例、指定密度（优先于scale）
    public float scale, density;
    /**
     * Priority is an explicit density, then the page scale captured in onShowed, then the device
     * density.
     */
    public float getDensity() {
        if (density > 0) return density;
        if (scale > 0) return scale;
        return CoreActivity.DEVICE_DENSITY;
    }
    public void setDensity(float val) { this.density = val; }

    /** 经过缩放的屏幕尺寸（在样式和js定义范围中的像素数目） */
    public int getBrowserSize(int fitsval) {
        // Truncating division, for example 1080 px at density 3 gives 360 page units.
        return (int)(fitsval / getDensity());
    }
    /** 经过缩放的 适应屏幕 尺寸 */
    public int getScaledSize(int browsize) {
        return (int)(browsize * getDensity());
    }
    /** 显示使用的像素数目 */
    public int getScaledSize(int val, int dimen, boolean isWidth) {
        // A positive value is scaled; a negative one is an offset from dimen, for example -20 at
        // density 2 with dimen 1000 gives -40 + 1000 = 960. Zero becomes dimen for a width and
        // stays 0 for a height.
        if (val > 0) {
            val = getScaledSize(val);
        } else if (val < 0) {
            val = getScaledSize(val) + dimen;
        } else if (isWidth) {
            val = dimen;
        }
        return val;
    }

    public float getScaledDimension(int resId) {
        return AppUtil.getTrimDimension(this.getBaseContext(), resId, getDensity());
    }
    public View getScaledLayout(int layId) {
        return AppUtil.loadTrimLayout(this.getBaseContext(), layId, getDensity());
    }
    public View getScaledLayout(int layId, ViewGroup parent) {
        return AppUtil.loadTrimLayout(this.getBaseContext(), layId, getDensity(), parent);
    }

    public Context getBaseContext() {
        Context context = this.getContext();
        // A WebCoreMock context is unwrapped, so resource loading and the CoreActivity lookup use
        // the real underlying context.
        return context instanceof WebCoreMock ? ((WebCoreMock) context).getBaseContext() : context;
    }
    public boolean hasWebCoreMock() {
        return this.getContext() instanceof WebCoreMock;
    }
    public WebCoreMock getWebCoreMock() {
        Context context = this.getContext();
        if (context instanceof WebCoreMock) return (WebCoreMock) context;
        return null;
    }
    public CoreActivity getCoreActivity() {
        Context context = this.getBaseContext();
        if (context instanceof CoreActivity) return (CoreActivity) context;
        return null;
    }

    /** 本地资源映射：域名对应的根目录（或assets路径），以及assets转文件缓存 */
    public String assetToFileCache, assetToFileFactor;
    public AssetManager asset;
    public String webDomain, webRoot;
    public void regDomain(String domain, String root) {
        this.webDomain = domain;
        this.webRoot = root;
        // A root starting with "/" is a filesystem directory and clears asset; any other root is a
        // path inside the app's assets.
        this.asset = root.startsWith("/") ? null : this.getContext().getAssets();
    }
    public String getBaseUrl() {
        String url = this.homeUrl;
        if (url == null) return null;
        return LangUtil.getBaseUrl(url);
    }
    public String getRelativeUrl() {
        String url = this.homeUrl;
        if (url == null) return null;
        return LangUtil.getRelativeUrl(url);
    }

    public String getAbsoluteUrl(String url) {
        if (this.homeUrl == null) return url;
        if (url.startsWith("/")) {
            url = this.getBaseUrl() + url;
        } else if (! url.matches(".+://.+")) {
            url = this.getRelativeUrl() + "/" + url;
        }
        return url;
    }

    public static String SECURITY_PROTOCOL = "security://";

    public WebResourceResponse responseResource(String url) throws Exception {
        // data: URLs and URLs with no local match return null here, with no response built.
        if (url.startsWith("data:")) return null;
        Object obj = this.responseObject(url);
        if (obj == null) return null;
        InputStream in = null;
        // A File opens a stream, and text is encoded as UTF-8 bytes; an object of any other type
        // leaves the stream null.
        if (obj instanceof InputStream) {
            in = (InputStream) obj;
        } else if (obj instanceof File) {
            in = new FileInputStream((File) obj);
        } else if (obj instanceof byte[]) {
            in = new ByteArrayInputStream((byte[]) obj);
        } else if (obj instanceof String) {
            in = new ByteArrayInputStream(((String) obj).getBytes("UTF-8"));
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // The MIME type comes from the URL's extension and is null for an unknown one; the
        // encoding is always reported as UTF-8.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return new WebResourceResponse(mime, "UTF-8", in);
    }
    public Object responseObject(String url) throws Exception {
        int pos = url.indexOf(SECURITY_PROTOCOL);
        if (pos != -1) {
            pos += SECURITY_PROTOCOL.length();
            int hash = url.indexOf('#');
            if (hash != -1) url = url.substring(0, hash);
            int ques = url.lastIndexOf('?');
            String path = url.substring(pos, ques != -1? ques: url.length());
            File file = new File(path);
            if (!isSecurityFile(getContext(), file)) return null;
            if (file.isFile()) return file;
            // A directory inside the allowed areas serves its index.html if that file exists.
            if (file.isDirectory()) {
                file = new File(file, "index.html");
                if (file.exists()) return file;
            }
        } else if (this.webDomain != null) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // The host is matched by suffix, so with webDomain "app.local" the host "m.app.local"
            // also matches.
            if (host != null && host.endsWith(this.webDomain)) {
                if (asset == null) {
                    File file = new File(webRoot + uri.getPath());
                    if (file.isFile() && isWithin(webRoot, file)) return file;
                } else {
                    String path = uri.getPath();
                    // Paths starting with assetToFileFactor are served from the assetToFileCache
                    // directory instead of the asset manager, still subject to the containment
                    // check.
                    if ((assetToFileFactor != null) && path.startsWith(assetToFileFactor)) {
                        File file = new File(assetToFileCache + path.substring(assetToFileFactor.length()));
                        if (file.isFile() && isWithin(String.valueOf(assetToFileCache), file)) return file;
                    } else {
                        return AppUtil.getResource(asset, webRoot + path);
                    }
                }
            }
        }
        return null;
    }

    /** security 资源的文件须在应用存放文件的目录(AppUtil.getFilePath: 内部与外部)或外部存储(选取的媒体)之内 */
    public static boolean isSecurityFile(Context context, File file) throws IOException {
        // Allowed roots are the app file path for "" and for "/" as returned by
        // AppUtil.getFilePath, and the external storage directory.
        return isWithin(AppUtil.getFilePath(context, ""), file) || isWithin(AppUtil.getFilePath(context, "/"), file)
                || isWithin(Environment.getExternalStorageDirectory().getPath(), file);
    }

    protected static boolean isWithin(String base, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing; an empty base means
        // the current directory. Adding the separator keeps "/data/files2" from counting as inside
        // "/data/files".
        String root = new File(base.length() > 0 ? base : ".").getCanonicalPath();
        String target = file.getCanonicalPath();
        if (target.equals(root)) return true;
        return target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
    }
}
