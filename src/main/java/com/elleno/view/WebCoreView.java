/*
 * A scrollable web view that ties an embedded page to the host activity. onLoad registers a bridge
 * object under the name CoreView, applies data and cache settings, sets up touch gestures and then
 * loads the page. After that, page events and native events reach JavaScript through
 * evalJavascript calls to underscore-prefixed page functions. JavaScript dialogs are shown as
 * native dialogs. Inner child views (body, foot, alert, shadow, pager) are owned by this view:
 * they are moved when the keyboard or clipboard panel opens and destroyed with it. HTML or script
 * messages are routed to them by a dotted accepter path, posted to the main thread when called
 * from another thread. setStrictMode must be called before onLoad to skip the bridge.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.Locale;

/**
 * AuxiPost lets sibling and parent views deliver routed messages through onMessage, and AjwxPort
 * exposes the onJsAjwx method-call entry used by the page.
 */
public class WebCoreView extends WebScaledView implements AuxiPost, AjwxPort {
    /**
     * The JavaScript name under which corePort is attached to the page in onLoad.
     */
    public static final String CORE_VIEW = "CoreView";

    public WebCoreView(Context context) { super(context); }
    public WebCoreView(Context context, AttributeSet attrs) { super(context, attrs); }
    public WebCoreView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    /**
     * Caches the owning CoreActivity in main, which the tint, shadow, soft-input and routing code
     * use. The dialog handlers fall back to getContext when main is null.
     */
    @Override public void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        main = getCoreActivity();
    }
    /** 初始网页
     * @param url        网址
     * @param cacheClear 是否清除
     * @param hasScroll  是否显示垂直滚动条
     * @param hasQuick   是否启用快速移屏手势
     * @param parent     父视图
     * @param corePort   映射对象, 赋值 null 则使用缺省对象
     * @param coreData   数据/缓存控制的扩展, 赋值 null 则使用缺省对象
     * @param options    其他自定义选项
     */
    public void onLoad(String url, boolean cacheClear, boolean hasScroll, boolean hasQuick,
                       WebCoreView parent, WebCorePort corePort, WebCoreData coreData, JsonModal options) {
        // Kept so that an accepter starting with "parent" in evalRecursive can forward messages
        // upward.
        this.parent = parent;
        // The vertical bar appears when hasScroll or the hasAllScroll option is true; the
        // horizontal bar depends only on hasAllScroll.
        this.setVerticalScrollBarEnabled(hasScroll || (options != null ? options.optBoolean("hasAllScroll") : false));
        this.setHorizontalScrollBarEnabled(options != null ? options.optBoolean("hasAllScroll") : false);
        // Quick and smooth gestures never coexist. With the default hooks, hasQuick false leaves
        // all three detectors null, because openSmoothGesture returns null and the sub-quick
        // detector is only opened when a smooth one exists.
        if (hasQuick) {
            quickAuxi = openQuickGesture();
        }else{
            smoothAuxi = openSmoothGesture();
            if (smoothAuxi != null) sublayerQuickAuxi = openSubQuickGesture();
        }
        // All three page features default to on when no options or data object override them.
        boolean enCache = true, enViewport = true, enZoom = true;
        // In strict mode no bridge or data object is created and nothing is attached to the page.
        // Only explicit option keys can turn cache, viewport or zoom off.
        if (strictMode) {
            if (options != null) {
                enCache = options.optBoolean("hasCache", true);
                enViewport = options.optBoolean("hasViewport", true);
                enZoom = options.optBoolean("hasZoom", true);
            }
            super.onLoad(url, cacheClear, enCache, enViewport, enZoom);
            return;
        }
        if (corePort == null) corePort = new WebCorePort(this);
        this.corePort = corePort;
        if (coreData == null) coreData = new WebCoreData(this);
        this.coreData = coreData;
        this.addJavascriptInterface(this.corePort, CORE_VIEW);
        // customize runs before the has* getters are read, so the options can shape coreData's
        // defaults. Explicit option keys then win: for example, hasCache false from coreData with
        // {"hasCache":true} in the options gives enCache true.
        coreData.customize(options);
        enCache = coreData.hasCache();
        enViewport = coreData.hasViewport();
        enZoom = coreData.hasZoom();
        if (options != null) {
            enCache = options.optBoolean("hasCache", enCache);
            enViewport = options.optBoolean("hasViewport", enViewport);
            enZoom = options.optBoolean("hasZoom", enZoom);
        }
        super.onLoad(url, cacheClear, enCache, enViewport, enZoom);
    }

    /**
     * Each named inner slot is removed, destroyed when it is a WebView or CoreFree, and nulled.
     * The loop below then clears any remaining children, including innerShadow, which has no block
     * of its own.
     */
    public void destroy() {
        if (this.innerBody != null) {
            this.removeView(innerBody);
            if (this.innerBody instanceof WebView) {
                ((WebView)this.innerBody).destroy();
            }else if (this.innerBody instanceof CoreFree) {
                ((CoreFree)this.innerBody).destroy();
            }
            this.innerBody = null;
        }
        if (this.innerFoot != null) {
            this.removeView(innerFoot);
            if (this.innerFoot instanceof WebView) {
                ((WebView) this.innerFoot).destroy();
            }else if (this.innerFoot instanceof CoreFree) {
                ((CoreFree)this.innerFoot).destroy();
            }
            this.innerFoot = null;
        }
        if (this.innerAlert != null) {
            this.removeView(innerAlert);
            if (this.innerAlert instanceof WebView) {
                ((WebView) this.innerAlert).destroy();
            }else if (this.innerAlert instanceof CoreFree) {
                ((CoreFree) this.innerAlert).destroy();
            }
            this.innerAlert = null;
        }
        if (this.innerPager != null) {
            this.removeView(innerPager);
            if (this.innerPager instanceof WebView) {
                ((WebView)this.innerPager).destroy();
            }else if (this.innerPager instanceof CoreFree) {
                ((CoreFree)this.innerPager).destroy();
            }
            this.innerPager = null;
        }
        // Always takes index 0 because removeViewAt shifts the remaining children down, so the
        // loop ends when the view is empty.
        while (getChildCount() > 0) {
            final View child = getChildAt(0);
            this.removeViewAt(0);
            if (child instanceof WebView) {
                ((WebView)child).destroy();
            }
            else if (child instanceof CoreFree) {
                ((CoreFree)child).destroy();
            }
        }
        // Zero means setOldSoftInputMode was never given a mode, so the window is left unchanged.
        if (oldSoftInputMode != 0) main.getWindow().setSoftInputMode(oldSoftInputMode);
        super.destroy();
    }
    //------------<外部事件处理>-------------
    @Override public boolean onTouchEvent(MotionEvent event) {
        // A cancelled touch always triggers the blur hook, even when the gesture handling below is
        // bypassed.
        if (event.getAction() == MotionEvent.ACTION_CANCEL ) onBlurTouch();
        // While gestures are disabled or an editor or clipboard panel is open, touches skip every
        // detector and go straight to the base handling.
        if (!auxiEventFlag || editorOpenFlag || clipOpenFlag) return super.onTouchEvent(event);
        // The pull-down helper gets the first look, and the event is consumed only when it reports
        // that it used it.
        if (pullDownAuxi != null && pullDownAuxi.pullEvent(event)) return true;
        if (quickAuxi != null) {
            // A nonzero swipe code means a quick gesture was recognised.
            int swipe = quickAuxi.quickEvent(event);
            if (swipe != 0) {
                boolean whet = false;
                if (swipe == reqQuick) {
                    onReqQuick();
                    whet = true;
                }else if (hasSublayer && (swipe % 2) == 1) {
                    onSublayer(swipe);
                    whet = true;
                }
                // Only the overridable hook can consume the event here; the reqQuick and sublayer
                // cases still pass the touch on.
                if (!whet && onQuickGesture(swipe)) return true;
            }
        }else if (smoothAuxi != null) {
            // With a sublayer, only the sublayer quick detector runs and the smooth detector is
            // left untouched.
            if (hasSublayer) {
                if (sublayerQuickAuxi != null) {
                    int swipe = sublayerQuickAuxi.quickEvent(event);
                    if (swipe != 0 && swipe % 2 == 1) onSublayer(swipe);
                }
            }else{// 只能有一个手势
                int smooth = smoothAuxi.smoothEvent(event);
                if (smooth != 0) {
                    // A handled smooth gesture drops the detector, so it fires at most once unless
                    // setSmoothGesture installs a new one. An unhandled one is kept and has back()
                    // called on it.
                    if (onSmoothGesture()) {
                        smoothAuxi = null;
                    }else {//没有处理则继续
                        smoothAuxi.back();
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }
    //------------<滚动边界和事件触发>-------------
    private ArrayList<ScrollOverPoint> scrollOverPoint;
    /**
     * Shared fallback listener, used only for points that carry no event of their own.
     */
    private OnScrollOverEvent scrollOverEvent;
    /**
     * Runs every registered point on each scroll change. A nonzero result from the point means a
     * boundary was crossed, and its sign becomes the boolean passed to the listener. The point's
     * own listener takes priority over the shared one.
     */
    @Override protected void onScrollChanged(int left, int top, int oldleft, int oldtop) {
        if (scrollOverPoint != null && scrollOverPoint.size() > 0) {
            for (final ScrollOverPoint point : scrollOverPoint) {
                if (point.isTop()) {
                    int where = point.isTopOver(top);
                    if (where != 0) {
                        if (point.getEvent() != null)
                            point.getEvent().onScrollOver(point, where > 0);
                        else if (scrollOverEvent != null) scrollOverEvent.onScrollOver(point, where > 0);
                    }
                }else {
                    // Bottom points also need the view height and the content height, passed
                    // through getScaledSize, to judge the distance to the end.
                    int where = point.isBottomOver(top, getHeight(), getScaledSize(getContentHeight()));
                    if (where != 0) {
                        if (point.getEvent() != null)
                            point.getEvent().onScrollOver(point, where > 0);
                        else if (scrollOverEvent != null) scrollOverEvent.onScrollOver(point, where > 0);
                    }
                }
            }
        }
        super.onScrollChanged(left, top, oldleft, oldtop);
    }
    //------------<内部插入的对象>-------------
    public View innerBody, innerFoot, innerAlert, innerShadow, innerPager;
    public CoreActivity main;
    public WebCoreView parent;
    /**
     * Compares by identity and clears only the body, foot and alert slots; a view in any other
     * slot keeps its reference.
     */
    public void clearInnerRef(View view) {
        if (view == innerBody) innerBody = null;
        else if (view == innerFoot) innerFoot = null;
        else if (view == innerAlert) innerAlert = null;
    }
    //------------<Me的运行环境>-------------
    //-------<基本映射的通讯协议>-------
    public WebCorePort corePort;
    //-------<缓存/数据相关>-------
    public WebCoreData coreData;
    //-------<快速移屏手势>-------
    private PullDownAuxi pullDownAuxi;
    private QuickGesture quickAuxi;
    private SmoothGesture smoothAuxi;
    private QuickGesture sublayerQuickAuxi;
    /**
     * Swipe code that triggers onReqQuick. The default 0 never matches, because only nonzero
     * swipes reach the comparison.
     */
    private int reqQuick;
    /**
     * Master switch for all gesture handling in onTouchEvent.
     */
    public boolean auxiEventFlag = true;
    public void onReqQuick() {
        evalJavascript("_webview_on_quick()");
    }
    public QuickGesture getQuickGesture() { return quickAuxi; }
    public void setQuickGesture(QuickGesture quickAuxi) { this.quickAuxi = quickAuxi; }
    /**
     * Overridable factories and hooks. The smooth factory and sub-quick factory return null and
     * both handlers return false by default, so subclasses opt in.
     */
    public QuickGesture openQuickGesture() { return new QuickGesture(); }
    public boolean onQuickGesture(int swipe) { return false; }
    public SmoothGesture getSmoothGesture() { return smoothAuxi; }
    public void setSmoothGesture(SmoothGesture smoothAuxi) { this.smoothAuxi = smoothAuxi; }
    public QuickGesture getSublayerQuickGesture() { return sublayerQuickAuxi; }
    public void setSublayerQuickGesture(QuickGesture auxi) { sublayerQuickAuxi = auxi; }
    public SmoothGesture openSmoothGesture() { return null; }
    public QuickGesture openSubQuickGesture() { return null; }
    public boolean onSmoothGesture() { return false; }
    //-------<重写网页事件>-------
    @Override public boolean onJsAlert(String title, String message, final JsResult result) {
        // The same event object is both the button listener and the cancel listener, so it
        // receives the OK click and a dialog cancel alike. Returning true tells the web view the
        // alert is handled natively.
        EasyResultDialogEvent event = new EasyResultDialogEvent(result, null);
        Context context = main != null ? main : getContext();
        DialogReflex.build(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, event).setOnCancelListener(event).show();
        return true;
    }

    /**
     * Like the alert, with a cancel button added so the event object can tell the two answers
     * apart.
     */
    @Override public boolean onJsConfirm(String title, String message, final JsResult result) {
        EasyResultDialogEvent event = new EasyResultDialogEvent(result, null);
        Context context = main != null ? main : getContext();
        DialogReflex.build(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, event).setNegativeButton(android.R.string.cancel, event).setOnCancelListener(event).show();
        return true;
    }

    /**
     * Widgets are created with the context returned by the dialog builder rather than the
     * activity.
     */
    @Override public boolean onJsPrompt(String title, String message, String defaultValue, final JsPromptResult result) {
        Context context = main != null ? main : getContext();
        DialogReflex reflex = DialogReflex.build(context);
        context = reflex.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The message is shown above the field only when non-empty and is capped at five lines
        // with an ellipsis. The padding is 8 times DEVICE_DENSITY, for example 16 pixels at
        // density 2.0, with no bottom padding so it sits close to the field.
        if (message != null && message.length() > 0) {
            TextView view = new TextView(context);
            int pad = (int)(CoreActivity.DEVICE_DENSITY * 8f);
            view.setPadding(pad, pad, pad, 0);
            view.setText(message);
            view.setMaxLines(5);
            view.setEllipsize(TextUtils.TruncateAt.END);
            layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        EditText editText = new EditText(context);
        if (defaultValue != null && defaultValue.length() > 0) editText.setText(defaultValue);
        layout.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The EditText is handed to the event object so the entered text can be read when the
        // dialog is answered.
        EasyResultDialogEvent event = new EasyResultDialogEvent(result, editText);
        reflex.setTitle(title).setView(layout).setPositiveButton(android.R.string.ok, event).
                setNegativeButton(android.R.string.cancel, event).setOnCancelListener(event).show();
        return true;
    }

    /**
     * Forwards the keyboard's enter action to the page.
     */
    @Override public void onEditorAction() {//点击回车输入法事件
        evalJavascript("_webview_editor_action()");
    }

    /**
     * Moves the foot by the height change before the base handling. For example, a height going
     * from 1200 to 800 moves the foot up by 400. setY needs API 11, hence the guard.
     */
    @Override public void onInput(int width, int height, int oldWidth, int oldHeight) {
        if (innerFoot != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            innerFoot.setY(innerFoot.getY() + height - oldHeight);
        super.onInput(width, height, oldWidth, oldHeight);
        // Copies this view's editor state to the body and foot web views after the super call, so
        // they see the same state as this view.
        if (innerBody instanceof WebScaledView) {
            WebScaledView web = ((WebScaledView) innerBody);
            web.editorOpenFlag = editorOpenFlag;
        }
        if (innerFoot instanceof WebScaledView) {
            WebScaledView web = ((WebScaledView) innerFoot);
            web.editorOpenFlag = editorOpenFlag;
        }
    }
    /**
     * When set, a growing height during user input asks the foot page to blur its input.
     */
    private boolean blurInputFlag;
    @Override public void onUserInput(int width, int height, int oldWidth, int oldHeight) {//用户操作
        if (blurInputFlag) {
            // Only growth counts, for example from 800 to 1200, and only a WebScaledView foot
            // receives the call.
            if (height > oldHeight && (innerFoot instanceof WebScaledView)) {
                ((WebScaledView)innerFoot).evalJavascript("_webview_blur_input()");
            }
        }
    }

    /**
     * Same foot shift as onInput, but only the body receives the clipboard panel state.
     */
    @Override public void onClipBoard(int width, int height, int oldWidth, int oldHeight) {
        if (innerFoot != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            innerFoot.setY(innerFoot.getY() + height - oldHeight);
        super.onClipBoard(width, height, oldWidth, oldHeight);
        if (innerBody instanceof WebScaledView) {
            WebScaledView web = ((WebScaledView) innerBody);
            web.clipOpenFlag = clipOpenFlag;
        }
    }

    /**
     * Passes the long-click key to the page as an integer argument.
     */
    @Override public void onUserLongClick(int key) {
        evalJavascript(String.format("_webview_long_click(%d)", key));
    }
    /**
     * Zero means no tint has been recorded yet; onShowed and setTintColor both branch on it.
     */
    private int tintColor;
    /**
     * On the first show the default tint is only stored; later shows reapply the stored tint to
     * the base layout.
     */
    @Override public void onShowed(int width, int height, boolean frontBlur) {
        super.onShowed(width, height, frontBlur);
        if (tintColor == 0) tintColor = SystemBarTintManager.DEFAULT_TINT_COLOR;
        else main.getBaseLayout().setTintColor(tintColor);
        // Runs only when a bridge exists, that is outside strict mode. A null show value formats
        // through %s as the word null. Locale.US keeps the %f decimals written with a dot so the
        // script parses them.
        if (corePort != null) {
            String show = coreData != null ? coreData.getShowData() : null;
            String code = String.format(Locale.US,
                    "window._webview_show_data=%s;if(window._webview_on_showed)" +
                            "_webview_on_showed(%d,%d,%f,%f,%f)", show,
                    width, height, CoreActivity.DEVICE_DENSITY,
                    scale, density);
            evalJavascript(code);
        }
    }

    /**
     * Sends the swipe code to the page's back handler.
     */
    @Override public void onSublayer(int swipe) {
        this.evalJavascript(String.format("_webview_go_back(%d)", swipe));
    }

    /**
     * Reports the error unhandled (false) when there is no data object, as in strict mode.
     */
    @Override public boolean onReceivedError(EasyReceivedError receivedError) {
        return coreData != null && coreData.onReceivedError(receivedError);
    }

    /**
     * Tells the page a touch was cancelled, unless setBlurTouchFlag turned this off.
     */
    public void onBlurTouch() {
        if (blurTouchFlag) {
            this.evalJavascript("_webview_blur_touch()");
        }
    }
    //配置参数
    private boolean strictMode;//严格模式，将关闭corePort/coreData的事件功能
    /**
     * On by default, so cancelled touches reach the page.
     */
    private boolean blurTouchFlag = true;
    private int oldSoftInputMode;

    public boolean isStrictMode() { return strictMode; }
    public void setStrictMode(boolean flag) { strictMode = flag; }
    /**
     * Before a tint is recorded this only stores the colour. Afterwards it applies the colour with
     * a lightness hint: 1 when the new colour is white, 0 when the old one was not white, and -1
     * when it changes from white to another colour. For example, white to black gives -1.
     */
    public void setTintColor(int color) {
        if (tintColor != 0) {
            int isLight = 0;
            if (color == Color.WHITE) isLight = 1;
            else if (tintColor != Color.WHITE) isLight = 0;
            else isLight = -1;
            BaseLayout baseLayout = main.getBaseLayout();
            baseLayout.setTintColor(color, isLight);
        }
        tintColor = color;
    }
    public void setTintShadow(int color) {
        BaseLayout baseLayout = main.getBaseLayout();
        baseLayout.setTintShadow(color);
    }

    public void setOldSoftInputMode(int mode) { oldSoftInputMode = mode; }
    public boolean isAuxiEventFlag() { return auxiEventFlag; }
    public void setAuxiEventFlag(boolean flag) { auxiEventFlag = flag; }
    public void setReqQuick(int swipe) { reqQuick = swipe; }
    public void setBlurInputFlag(boolean flag) { blurInputFlag = flag; }
    public void setBlurTouchFlag(boolean flag) { blurTouchFlag = flag; }
    //-------<内部插入阴影动画>-------
    public void setShadow(int shadow, String event, String id) {
        // Any existing shadow view is removed first. A shadow of 0 then only clears the base
        // layout's tint shadow.
        if (innerShadow != null) removeView(innerShadow);
        if (shadow == 0) {
            BaseLayout baseLayout = main.getBaseLayout();
            baseLayout.setTintShadow(0);
            return;
        }
        ShadowView view = new ShadowView(main);
        view.onLoad(this, shadow, event, id);
        // The shadow is inserted at the index of the alert, or else the foot, so those later
        // children stay drawn above it. It is appended when neither exists.
        int index = -1;
        if (innerAlert != null) index = this.indexOfChild(innerAlert);
        else if (innerFoot != null) index = this.indexOfChild(innerFoot);
        if (index == -1) this.addView(view);
        else this.addView(view, index);
        innerShadow = view;
        BaseLayout baseLayout = main.getBaseLayout();
        baseLayout.setTintShadow(shadow);
    }
    //-------<下拉刷新视图>-------
    public void setPullDown(int canWaitDistance,
                            boolean stopOnWait, final OnPullDownEvent event) {
        // Needs API 12 and returns silently on older systems. canWaitDistance doubles as a
        // command: -1 ends, -2 waits, -3 drops the helper, and any other negative sets the maximum
        // distance to its absolute value (-200 gives 200). Zero or more configures the existing
        // helper or creates one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) return;
        if (canWaitDistance == -1) {//停止
            if (pullDownAuxi != null) pullDownAuxi.notifyEnd();
        }else if (canWaitDistance == -2) {//等待
            if (pullDownAuxi != null) pullDownAuxi.notifyWait();
        }else if (canWaitDistance == -3) {
            pullDownAuxi = null;
        }else if (canWaitDistance < 0) {
            if (pullDownAuxi != null) pullDownAuxi.setMaxDistance(-canWaitDistance);
        }else {
            if (pullDownAuxi != null) {
                pullDownAuxi.setWaitDistance(canWaitDistance);
                pullDownAuxi.setStopIfWait(stopOnWait);
                pullDownAuxi.setPullEvent(event);
            }else{
                pullDownAuxi = new PullDownAuxi(this, 0f, canWaitDistance, stopOnWait, event);
            }
        }
    }

    public void setPullDownStatus(int status) {
        // Only negative codes pass through, so this can send commands or a maximum distance but
        // never creates a helper.
        if (status < 0) setPullDown(status, true, null);
    }

    public void setPullDownMax(int maxDistance) {
        if (pullDownAuxi != null) pullDownAuxi.setMaxDistance(maxDistance);
    }

    public void setPullDownEvent(OnPullDownEvent event) {
        if (pullDownAuxi != null) pullDownAuxi.setPullEvent(event);
    }
    //-------<可设定滚动到指定位置的视图>-------
    public void setScrollY(final int y, final boolean smooth, final String cb) {
        // Needs API 12. The helper is created once and then only has its smooth flag and callback
        // updated.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) return;
        if (scrollToAuxi == null) scrollToAuxi = new ScrollToAuxi(this, smooth, cb);
        else {
            scrollToAuxi.setSmooth(smooth);
            scrollToAuxi.setCallback(cb);
        }
        TaskDispatcher.postIfNot(new Runnable() {
            @Override public void run() {
                // The content height is read when the runnable runs, not when setScrollY is
                // called.
                scrollToAuxi.scrollTo(getScaledSize(getContentHeight()), y);
            }
        });
    }
    private ScrollToAuxi scrollToAuxi;
    public ArrayList<ScrollOverPoint> getScrollOverPoint() { return scrollOverPoint; }
    public void setScrollOverPoint(ArrayList<ScrollOverPoint> points) { scrollOverPoint = points; }
    public void removeScrollOverPoint() { scrollOverPoint = null; }
    /**
     * Matches by calling the point's equals with the string and returns the first match, or null
     * when the list is absent or nothing matches.
     */
    public ScrollOverPoint getScrollOverPoint(String event) {
        if (scrollOverPoint == null) return null;
        for (ScrollOverPoint point : scrollOverPoint) {
            if (point.equals(event)) return point;
        }
        return null;
    }
    /**
     * Creates the list on first use; duplicates are allowed.
     */
    public void addScrollOverPoint(ScrollOverPoint point) {
        if (scrollOverPoint == null) scrollOverPoint = new ArrayList<>();
        scrollOverPoint.add(point);
    }
    /**
     * Removes only the first point that matches the string.
     */
    public void removeScrollOverPoint(String event) {
        if (scrollOverPoint == null) return;
        int remove = -1, len = scrollOverPoint.size();
        for (int i = 0; i < len; i++) {
            if (scrollOverPoint.get(i).equals(event)) {
                remove = i;
                break;
            }
        }
        if (remove >= 0 && remove < len) scrollOverPoint.remove(remove);
    }
    public void setScrollOverEvent(OnScrollOverEvent scrollOverEvent) { this.scrollOverEvent = scrollOverEvent; }
    /**
     * Entry point for calls from the page; notBlock true posts asynchronous tasks to this view.
     */
    @Override public String onJsAjwx(String method, String param) {
        return runAjwxTask(method, param, true);
    }
    /**
     * Looks the method up on WebCoreView through AjwxUtil. A NoSuchMethodException hands the call
     * to the activity; any other exception is logged and gives null.
     */
    @Override public Object runAjwxObj(String method, JsonModal param, AjwxTask task) {
        try {
            return AjwxUtil.runAjwxObj(WebCoreView.class, this, method, param, task);
        }catch (NoSuchMethodException e) {
            return main.runAjwxObj(method, param, task);
        }catch (Exception e) {
            log.d("ajwx error", e);
        }
        return null;
    }

    public Object runAjwxObj(String method, String param, AjwxTask task) {
        JsonModal json = null;
        // The string is parsed only when LangUtil.hasJson accepts it, so any other parameter
        // arrives as a null JsonModal.
        if (LangUtil.hasJson(param)) json = new JsonModal(param);
        return runAjwxObj(method, json, task);
    }
    public String runAjwxTask(String method, String param, boolean notBlock) {
        // Rejects an empty name or the literal "undefined".
        if (method == null || method.length() == 0 || method.equals("undefined")) {
            log.d("ajwx: method not null", Logger.LEVEL_WARN);
            return null;
        }
        // "对象@方法" 形式异步执行, 否则同步执行并返回结果
        int index = method.indexOf('@');
        // Without '@' the call runs at once and a non-null result is returned as a string through
        // toString. For example, "obj@fn" splits at index 3 into object "obj" and method "fn" and
        // runs as a task. This path always returns null; it posts to this view when notBlock is
        // true and otherwise pushes to TaskDispatcher.
        if (index == -1) {
            Object rx = runAjwxObj(method, param, null);
            if (rx != null) {
                return rx instanceof String ? (String)rx : rx.toString();
            }
        }else{
            WebAjwxTask task = new WebAjwxTask(this, method.substring(0, index), method.substring(index + 1), param);
            if (notBlock) post(task);
            else TaskDispatcher.push(task);
        }
        return null;
    }

    /**
     * The base layout may claim the message first. Otherwise the accepter's first segment picks a
     * target and the rest after the first dot is passed on as next. When there is no dot, next is
     * null, which makes a receiving WebCoreView run the html as script. Prefixes are tested with
     * startsWith, so "bodyX" also routes to the body.
     */
    public void evalRecursive(String html, String accepter) {
        if (main.getBaseLayout() != null) {
            if (main.getBaseLayout().post(html, accepter)) return;
        }
        AuxiPost post;
        View view = null;
        String next = null;
        // "$p" addresses a sibling in a WebRootWrap parent, and nothing happens under any other
        // parent. An optional ":n" picks the child, which must be an integer, and a negative n
        // counts from the end. For example, "$p:-1.body" with 3 children picks index 2 with next
        // "body". With no ":" the first child is used.
        if (accepter.startsWith("$p")) {
            ViewGroup group = (ViewGroup)getParent();
            if (!(group instanceof WebRootWrap)) return;
            int index = accepter.indexOf('.');
            if (index > 0) {
                next = accepter.substring(index + 1);
                accepter = accepter.substring(0, index);
            }
            int ix = 0;
            index = accepter.indexOf(':');
            if (index > 0) ix = Integer.parseInt(accepter.substring(index + 1));
            if (ix < 0) ix += group.getChildCount();
            if (ix >= 0 && ix < group.getChildCount()) {
                view = group.getChildAt(ix);
                if (view instanceof AuxiPost) {
                    post = ((AuxiPost)view);
                    post.onMessage(view, html, next);
                }
            }
        }else if (accepter.startsWith("body")) {
            if (innerBody instanceof AuxiPost) {
                post = ((AuxiPost)innerBody);
                int index = accepter.indexOf('.');
                if (index > 0) next = accepter.substring(index + 1);
                post.onMessage(innerBody, html, next);
            }
        }else if (accepter.startsWith("foot")) {
            if (innerFoot instanceof AuxiPost) {
                post = ((AuxiPost)innerFoot);
                int index = accepter.indexOf('.');
                if (index > 0) next = accepter.substring(index + 1);
                post.onMessage(innerFoot, html, next);
            }
        }else if (accepter.startsWith("alert")) {
            if (innerAlert instanceof AuxiPost) {
                post = ((AuxiPost)innerAlert);
                int index = accepter.indexOf('.');
                if (index > 0) next = accepter.substring(index + 1);
                post.onMessage(innerAlert, html, next);
            }
        }else if (accepter.startsWith("pager")) {
            if (innerPager instanceof AuxiPost) {
                post = ((AuxiPost)innerPager);
                int index = accepter.indexOf('.');
                if (index > 0) next = accepter.substring(index + 1);
                post.onMessage(innerPager, html, next);
            }else if (innerPager instanceof WebPagerWrap) {
                int index = accepter.indexOf('.');
                if (index > 0) {
                    next = accepter.substring(index + 1);
                    accepter = accepter.substring(0, index);
                }
                index = accepter.indexOf(':');
                if (index > 0) {
                    ViewGroup linear = ((WebPagerWrap)innerPager).getLinear();
                    int num = Integer.parseInt(accepter.substring(index + 1));
                    if (num < 0) num += linear.getChildCount();
                    if (num >= 0 && num < linear.getChildCount()) view = linear.getChildAt(num);
                }else view = ((WebPagerWrap)innerPager).getActivePager();
                if (view instanceof AuxiPost) {
                    post = ((AuxiPost)view);
                    post.onMessage(view, html, next);
                }
            }
        }else if (accepter.startsWith("parent")) {
            if (parent == null) return;
            int index = accepter.indexOf('.');
            if (index > 0) next = accepter.substring(index + 1);
            parent.onMessage(parent, html, next);
        }else{
            int index = accepter.indexOf('.');
            if (index > 0) {
                next = accepter.substring(index + 1);
                accepter = accepter.substring(0, index);
            }
            view = findViewWithTag(accepter);
            if (view instanceof AuxiPost) {
                post = ((AuxiPost)view);
                post.onMessage(view, html, next);
            }
        }
    }

    /**
     * Defers routing through TaskDispatcher; evalRecursive reads views, so it must run on the main
     * thread.
     */
    public void postRecursive(final String html, final String accepter) {
        TaskDispatcher.post(new Runnable() {
            @Override public void run() {
                evalRecursive(html, accepter);
            }
        });
    }

    /**
     * A null accepter means the html is script for this view. Either way the work runs directly on
     * the main thread and is posted from any other thread.
     */
    @Override public void onMessage(View sender, String html, String accepter) {
        if (accepter == null) {//本地调用，直接在JS层运行
            if (Looper.myLooper() == Looper.getMainLooper())  evalJavascript(html);
            else postJavascript(html);
        }else if (Looper.myLooper() == Looper.getMainLooper())  evalRecursive(html, accepter);
        else postRecursive(html, accepter);
    }
}
