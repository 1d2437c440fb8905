/*
 * Exposes native app functions to page scripts through methods marked @JavascriptInterface, all
 * working against the one WebCoreView held in core and its hosting activity core.main. The
 * preference calls read and write SharedPreferences, and fall back to the activity's shared data
 * when no preference store or editor is returned. getExtraData reads public fields or public
 * non-void methods of CoreActivity.MAIN_SETTING by reflection, and can then pick one key out of a
 * JsonModal result. Many view and window changes are wrapped in Runnables handed to
 * TaskDispatcher.post rather than run on the calling thread, while triggerBack waits for its
 * Runnable through postLatch. Sizes are converted with getScaledSize on the way in and
 * getBrowserSize on the way out.
 */
package com.elleno.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetClient;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** 核心的JS接口: 访问样式与属性 */
public class WebCorePort {
    /**
     * Every bridge method reaches the view, its activity (core.main) and its data through the
     * given core, so core must be set before the page calls in.
     */
    public WebCorePort(WebCoreView core){
        this.core = core;
    }
    public WebCoreView core;

    /** 读取共享的附加数据，took=true表示读取后立即删除 */
    @JavascriptInterface
    public String getShared(String key, boolean took) {
        // Passing took=true asks core.main to drop the entry after reading it; a missing value
        // comes back to the page as null rather than the text "null".
        Object val = core.main.getShared(key, took);
        return val != null ? val.toString() : null;
    }

    /** 保存附加的共享数据 */
    @JavascriptInterface
    public void setShared(String key, String val) {
        core.main.setShared(key, val);
    }

    /** 获取用户当前存储的偏好属性值(prefer-name=null表示默认) */
    @JavascriptInterface
    public String getPreference(String key, String prefer) {
        // A null prefer name selects the main preferences; any other name asks core.main for that
        // user's preferences, which may come back null.
        SharedPreferences pref = prefer == null ?
                core.main.getMainPref(): core.main.getUserPref(prefer);
        // With no preference store the lookup falls back to the shared data, read without removal.
        if(pref == null) return getShared(key, false);
        return pref.getString(key, null);
    }

    /** 保存用户的偏好属性值(prefer-name=null表示默认) */
    @JavascriptInterface
    public void setPreference(String key, String val, String prefer) {
        // The editor is chosen by the same rule as getPreference, so a value written here under a
        // given prefer name is read back under the same name.
        SharedPreferences.Editor e = prefer == null ?
                core.main.getMainEdit(): core.main.getUserEdit(prefer);
        // With no editor the value goes to the shared data instead, where getPreference's fallback
        // will find it.
        if(e == null) setShared(key, val);
        else if(val == null || val.length() == 0) {
            // A null or empty value deletes the key rather than storing an empty string.
            e.remove(key).commit();
        }else {
            e.putString(key, val).commit();
        }
    }

    /**
     * 获取对应类型的用户偏好对象，这个方法比getPreference更加灵活，功能更强
     * @param type 属性值的参数类型，可以是: (string/int/long/float/boolean)
     * @param key 属性名称
     * @param prefer 用户的偏好名称
     */
    @JavascriptInterface
    public String getTypePref(String type, String key, String prefer) {
        SharedPreferences pref = prefer == null ?
                core.main.getMainPref(): core.main.getUserPref(prefer);
        // In the fallback the raw shared text is returned unwrapped, so the caller gets no
        // JsonModal text in that case.
        if(pref == null) return getShared(key, false);
        JsonModal result = new JsonModal(true);
        // A missing key yields the type's default: false, 0, 0L, 0f, or null for the string
        // branch, which also covers any unknown type name.
        if("boolean".equals(type)) {
            result.put(pref.getBoolean(key, false));
        } else if("int".equals(type)) {
            result.put(pref.getInt(key, 0));
        } else if("long".equals(type)) {
            result.put(pref.getLong(key, 0L));
        } else if("float".equals(type)) {
            result.put(pref.getFloat(key, 0));
        } else {
            result.put(pref.getString(key, null));
        }
        // The single typed value is returned as the text of a JsonModal built with true, so the
        // page parses one format whatever the type.
        return result.toString();
    }

    /**
     * 保存对应类型的用户偏好对象，这个方法比setPreference更加灵活，功能更强
     * @param type 属性值的参数类型，可以是: (string/int/long/float/boolean)
     * @param key 属性名称
     * @param val 属性值
     * @param prefer 用户的偏好名称
     */
    @JavascriptInterface
    public void setTypePref(String type, String key, String val,String prefer) {
        SharedPreferences.Editor e = prefer == null ?
                core.main.getMainEdit(): core.main.getUserEdit(prefer);
        // Without an editor the text is kept as a shared string and the type is ignored.
        if(e == null) {
            setShared(key, val);
            return;
        }
        // Boolean.valueOf gives true only for "true" in any letter case, and false for anything
        // else including null.
        if("boolean".equals(type)) {
            e.putBoolean(key, Boolean.valueOf(val));
        } else if("int".equals(type)) {
            // A null or non-numeric val makes parseInt, parseLong or parseFloat throw before
            // commit, so the store is left unchanged and the exception reaches the caller.
            e.putInt(key, Integer.parseInt(val));
        } else if("long".equals(type)) {
            e.putLong(key, Long.parseLong(val));
        } else if("float".equals(type)) {
            e.putFloat(key, Float.parseFloat(val));
        } else {
            e.putString(key, val);
        }
        // commit writes synchronously; unlike setPreference, an empty string is stored here, not
        // removed.
        e.commit();
    }

    /** 获取附加的配置属性值，值不存在时返回null */
    @JavascriptInterface
    public String getExtraData(String name) {
        Object setting = CoreActivity.MAIN_SETTING;
        // Without MAIN_SETTING no lookup is tried and the page receives null.
        if(setting == null) return null;
        try {
            // Text after the first dot is a key inside the read value, so "conf.theme" reads
            // member conf and then its "theme" entry.
            int idx = name.indexOf('.');
            String nm = idx > 0 ? name.substring(0, idx) : name;
            Object val; // 可以读取方法的返回值
            // A leading colon selects a method call; name must be non-empty, since an empty string
            // fails at charAt and ends in the generic catch as null.
            if(name.charAt(0) == ':') {
                String tmp = nm.substring(1), param;
                // Arguments follow the method name separated by colons, so ":getItem:a:b" calls
                // getItem("a", "b") with two String parameters.
                int ps = tmp.indexOf(':');
                if(ps != -1) {
                    param = tmp.substring(ps+1);
                    String[] args = param.split(":");
                    Class<?>[] types = new Class<?>[args.length];
                    String[] params = new String[args.length];
                    Arrays.fill(types , String.class);
                    System.arraycopy(args, 0 , params, 0 , args.length);
                    nm = tmp.substring(0 , ps);
                    // A star before the method name hands the call to postReflexRecursive instead
                    // of running it here, after getReader has checked that such a reader exists;
                    // nothing is returned to the page.
                    if(nm.startsWith("*")) { // 递归向上执行
                        getReader(setting, nm.substring(1), types);
                        TaskDispatcher.postReflexRecursive(setting, nm.substring(1), types, params);
                        val = null;
                    } else {
                        Method setter = getReader(setting, nm , types);
                        val = setter.invoke(setting , (Object[]) params);
                    }
                } else if(tmp.startsWith("*")) { // 递归向上执行
                    getReader(setting, tmp.substring(1));
                    TaskDispatcher.postReflexRecursive(setting, tmp.substring(1), null, null);
                    val = null;
                } else {
                    // With no arguments the reader is looked up and invoked with an empty
                    // parameter list.
                    Method setter = getReader(setting, tmp);
                    val = setter.invoke(setting);
                }
            } else {
                // Without a colon the name is a field, searched through the class hierarchy and
                // read even when it is not public.
                Field f = LangUtil.getFieldRecursive(setting.getClass(), nm);
                if(f == null) throw new NoSuchFieldException(nm);
                f.setAccessible(true);
                val = f.get(setting);
            }
            if(val != null){
                // A dotted name needs a JsonModal value; any other type yields null instead of its
                // own text.
                if(idx > 0){
                    if(val instanceof JsonModal){
                        nm = name.substring(idx + 1);
                        val = ((JsonModal) val).opt(nm);
                    }else{
                        val = null;
                    }
                }
                if(val != null){
                    return val.toString();
                }
            }
        }catch(NoSuchFieldException e) {
            core.log.d("extra field not found");
        }catch(Exception e){
            core.log.d("extra field error" , e);
        }
        return null;
    }

    /** 页面只能调用配置类(Object除外)有返回值的公开方法(读取值)；Object的方法与setter等无返回值的方法不开放 */
    private static Method getReader(Object setting, String name, Class<?>... types) throws NoSuchMethodException {
        // getMethod finds only public methods, including inherited ones, whose parameter types
        // match exactly; here those are always all String.
        Method m = setting.getClass().getMethod(name, types);
        // Methods declared by Object and methods returning void are rejected as if absent, so only
        // value-returning readers of the settings class can be called.
        if(m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
            throw new NoSuchMethodException(name);
        }
        return m;
    }

    /** 访问本地数据库的接口,详细定义可以参考协议文档 */
    @JavascriptInterface
    public String ajwx(String name, String param , boolean sync){
        // Name, parameter text and the sync flag are passed through unchanged, and core's result
        // goes straight back to the page.
        return core.runAjwxTask(name , param , sync);
    }

    /** 设置网络调试的状态 */
    @JavascriptInterface
    public void debugNetwork(boolean debug){
        NetClient.debugNetwork(debug);
    }

    /** 修改网络的相关参数，立即重新开始 */
    @JavascriptInterface
    public void resetNetwork(int pool , int addrTimout , int socketTimout){
        // The pool size and the two timeouts go unchanged to Net2Client, which applies them at
        // once.
        Net2Client.resetNetwork(pool , addrTimout , socketTimout);
    }

    /** 关闭之前的线程池 */
    @JavascriptInterface
    public void shutdownNetwork() {
        Net2Client.shutdownNetwork();
    }

    /** 触发接收JS的JSON消息 */
    @JavascriptInterface
    public void post(String event, String data){
        // core is passed as both receiver and source, so message handlers see this view as the
        // sender.
        core.onMessage(core , event , data);
    }

    /** 显示Toast文本条，info=null时只取消之前的Toast */
    @JavascriptInterface
    public void toast(final String info, final int duration
            , final int gravity, final int xOffset, final int yOffset) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Only one toast is kept per port; each call cancels the previous one first, so
                // calls never queue up.
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                // A null info stops after the cancel, which is how the page dismisses a toast.
                if (info == null) return;
                toast = Toast.makeText(core.main, info, duration);
                // Gravity is applied only when positive, with offsets converted from page units to
                // device pixels; otherwise the system's default position is kept.
                if (gravity > 0) toast.setGravity(gravity,
                        core.getScaledSize(xOffset), core.getScaledSize(yOffset));
                toast.show();
            }
        });
    }
    /**
     * Read and written only inside the Runnables posted by toast, which keeps the current toast
     * between calls.
     */
    private Toast toast;

    /**
     * 显示Notify消息，只有ticker=null时才会取消
     * @param ticker  通知公告的文本 （如果没有title和text参数,则同时作为标题和Content）
     * @param title  通知的标题（可选）
     * @param text    通知的内容（可选）
     */
    @JavascriptInterface
    public void notify(final String ticker, final String title, final String text) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                Object content = ticker;
                // A null ticker only cancels the app's notification and sends nothing.
                if(ticker == null) {
                    AppUtil.cancelNotification(core.main);
                } else {
                    // Content is chosen as follows: no title and no text gives the ticker alone;
                    // no title with text gives {ticker, text}; title with text gives {title,
                    // text}; title without text gives the title alone.
                    if(title == null) {
                        if(text != null) {
                            content = new String[]{ticker, text};
                        }
                    } else if(text != null) {
                        content = new String[]{title, text};
                    } else {
                        content = title;
                    }
                    // The ticker is also put on the notification intent under "extra_push" before
                    // it is sent.
                    Intent intent = core.coreData.getNotifyIntent();
                    intent.putExtra("extra_push" , ticker);
                    AppUtil.sendNotification(core.main, intent, ticker, content);
                }
            }
        });
    }

    /**
     * 获取或设置剪贴板里的数据
     * @param value 文本的值，如果为空表示读取
     * @param type 文本格式，等于1表示Uri；等于2表示超文本；其它表示纯文本
     * @return 如果之前的格式是Uri，则返回Uri的字符串；如果是HTML且type大于0，则返回HTML文本；其它格式返回普通的值
     * */
    @JavascriptInterface
    public String clipboard(String value, int type) {
        ClipboardManager cb = (ClipboardManager) core.main
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // A null or empty value means read; any other value replaces the clipboard.
        if(value != null && value.length() != 0) { // 设置值
            // Type 1 parses the value as a Uri, type 2 stores it as HTML with the same text as its
            // plain form, and anything else stores plain text.
            ClipData clipData = type == 1 ? ClipData.newRawUri(null, Uri.parse(value)):
                    type == 2?ClipData.newHtmlText(null, value, value): ClipData.newPlainText(null, value);
            cb.setPrimaryClip(clipData);
            // After a write the requested type is echoed back as text, for example "2" after
            // storing HTML.
            return String.valueOf(type);
        }
        // 获取值
        ClipData clipData = cb.getPrimaryClip();
        // Only the first item of the clip is read; an empty or missing clip gives null.
        if(clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            // A Uri wins over every other form, and HTML is returned only when type is greater
            // than 0, otherwise its plain text is used.
            if(item.getUri() != null) {
                return item.getUri().toString();
            }
            if(item.getHtmlText() != null && type > 0) {
                return item.getHtmlText();
            }
            if(item.getText() != null) {
                return item.getText().toString();
            }
        }
        return null;
    }

    /**
     * 分享文本或链接到其它平台
     * @param data 分享的文本或链接
     * @param type (0=文本,其它=链接)
     * @param title 分享的标题
     */
    @JavascriptInterface
    public void sendTo(final String data, final int type, final String title) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Only type 0 shares as plain text; every other value shares as a link.
                if(type == 0) {
                    AppUtil.shareText(core.main, title, data);
                } else {
                    AppUtil.shareLink(core.main, title, data);
                }
            }
        });
    }

    /** 清空WebView缓存 */
    @JavascriptInterface
    public void clearCache(final boolean includeDiskFiles){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                core.clearCache(includeDiskFiles);
            }
        });
    }

    /**
     * 立即修改输入法模式与键盘的显示状态
     * @param flag 修改输入法状态 参见:WindowManager.LayoutParams
     * * SOFT_INPUT_STATE_UNSPECIFIED: 表示未指定 虚拟键盘相关的状态由系统来选择显示（或隐藏） 状态。
     * * SOFT_INPUT_STATE_UNCHANGED: 软键盘不会影响到该窗口 获得焦点时状态由该窗口主要 Activity 决定。
     * * SOFT_INPUT_STATE_HIDDEN: 当焦点真正进入窗口区域时，软键盘 始终是隐藏的。
     * * SOFT_INPUT_STATE_ALWAYS_HIDDEN: 当窗口获得焦点时，软键盘 始终是隐藏的。
     * * SOFT_INPUT_STATE_VISIBLE: 当焦点真正进入窗口区域时，软键盘 是可显示的。
     * * SOFT_INPUT_STATE_ALWAYS_VISIBLE: 当窗口获得焦点时，软键盘 是可显示的。
     * * SOFT_INPUT_ADJUST_RESIZE: 表示总是调整窗口的大小来给虚拟键盘空出位置，以显示完整 内容。
     * * SOFT_INPUT_ADJUST_PAN: 表示不会调整窗口的大小来给虚拟键盘空出位置，但 系统必须减小视图的空间，保证当前焦点是可见的。
     * * SOFT_INPUT_ADJUST_NOTHING: 表示系统既不调整窗口的大小，也不平移窗口视图以保证当前焦点 是可显示的，外观控制权完全由应用程序决定。

     * @param show 直接显示或隐藏虚拟键盘 0-不改变;1-显示;-1-隐藏;其它-切换
     */
    @JavascriptInterface
    public void setSoftInputMode(final int flag, final int show) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                Window W = core.main.getWindow();
                // A non-zero flag first stores the window's current mode on core, then replaces
                // it.
                if(flag != 0) {
                    core.setOldSoftInputMode(
                            W.getAttributes().softInputMode);
                    W.setSoftInputMode(flag);
                }
                // show 0 leaves the keyboard alone; 1 focuses the view and forces the keyboard
                // open; -1 hides it using this view's window token; any other value toggles it.
                if(show != 0) {
                    InputMethodManager imm = (InputMethodManager)
                            core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(show == 1) {
                        core.requestFocus();
                        imm.showSoftInput(core, InputMethodManager.SHOW_FORCED);
                    } else if(show == -1) {
                        imm.hideSoftInputFromWindow(core.getWindowToken(), 0);
                    } else {
                        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        });
    }

    /**
     * 设置状态栏/导航栏的颜色
     * @param color 颜色的RGB值，负数时使用默认颜色
     * @param flag 颜色的Alpha值，大于255时使用默认的Alpha值，负数时为不透明
     */
    @JavascriptInterface
    public void setTintColor(int color, int flag) {
        // Only a negative color is replaced, with the default tint's RGB; non-negative values are
        // used as given.
        if(color < 0){
            color = SystemBarTintManager.DEFAULT_TINT_COLOR & 0xFFFFFF;
        }
        // Above 255 the alpha is taken from the top byte of the default tint, and a negative alpha
        // becomes 255 (opaque).
        if(flag > 255){
            flag = (SystemBarTintManager.DEFAULT_TINT_COLOR & ~0xFFFFFF) >>> 24;
        }else if(flag < 0){
            flag = 255;
        }
        // Alpha goes into the top byte: color 0x336699 with flag 128 becomes 0x80336699.
        core.setTintColor(color | flag << 24);
    }

    /**
     * 设置顶部着色阴影的颜色与透明值
     * @param color 颜色的RGB值
     * @param flag 颜色的Alpha值,为0时保留color原值
     */
    @JavascriptInterface
    public void setTintShadow(int color, int flag){
        // A zero flag leaves color as given; otherwise the flag is OR-ed into the top byte, so
        // 0x000000 with flag 0x40 gives 0x40000000.
        if(flag != 0) color |= flag << 24;
        core.main.getBaseLayout().setTintShadow(color);
    }

    /** 设置长按事件的开关标识,值为负数时表示单次,否则为永久 */
    @JavascriptInterface
    public void setLongClickFlag(int flag){
        // A negative flag is handed to setLongClickOnce, any other value to setLongClickFlag.
        if(flag < 0) core.setLongClickOnce(flag);
        else core.setLongClickFlag(flag);
    }

    /** 是否存在子层:存在子层时后退会优先触发子层 */
    @JavascriptInterface
    public void setHasSublayer(boolean has) {
        core.setHasSublayer(has);
    }

    /** 输入法动作: 低4位为显示动作, 其后4位为执行动作 */
    @JavascriptInterface
    public void setImeAction(int imeOption, int exImeOption) {
        // Only the low four bits of each argument are kept: imeOption 6 with exImeOption 3 packs
        // to 6 | 3 << 4 = 0x36.
        core.setImeAction(imeOption & 0xF | (exImeOption&0xF) << 4);
    }

    /** 是否启用滚动条显示 */
    @JavascriptInterface
    public void setScrollBar(final boolean y, final boolean x) {
        // The page passes vertical first, while the view setters are called horizontal first.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                core.setHorizontalScrollBarEnabled(x);
                core.setVerticalScrollBarEnabled(y);
            }
        });
    }

    /** 设置是否开启辅助事件响应 */
    @JavascriptInterface
    public void setAuxiEventFlag(boolean flag) {
        core.setAuxiEventFlag(flag);
    }

    /** 设置快速手势的触发参数 */
    @JavascriptInterface
    public void setReqQuick(int time) {
        core.setReqQuick(time);
    }

    /** 设置输入域模糊的标识 */
    @JavascriptInterface
    public void setBlurInputFlag(boolean flag) {
        core.setBlurInputFlag(flag);
    }

    /** 设置触摸屏幕时输入域模糊的标识 */
    @JavascriptInterface
    public void setBlurTouchFlag(boolean flag) {
        core.setBlurTouchFlag(flag);
    }

    /**
     * 设置阴影的颜色
     * @param color 颜色的RGB值
     * @param alpha 颜色的Alpha值,为0时保留color原值
     * @param data 附加的数据
     * @param target 目标
     */
    @JavascriptInterface
    public void setShadow(final int color, final int alpha, final String data, final String target){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                int argb = color;
                if(alpha != 0) argb |= alpha << 24;
                core.setShadow(argb, data, target);
            }
        });
    }

    /**
     * 设置下拉刷新
     * @param distance 下拉的距离,负数或delegate为null时取消下拉事件
     * @param stopIfShow 到达距离时是否停止
     * @param delegate 下拉刷新的事件
     */
    @JavascriptInterface
    public void setPullDown(final int distance, final boolean stopIfShow, final String delegate){
        // The delegate wrapper is built on the calling thread; a negative distance or a null
        // delegate leaves no handler, which turns pull-down off.
        final OnPullDownEvent delgt = distance >= 0 && delegate != null ?
                new EasyPullDownEvent(core , delegate) : null;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Only a positive distance is scaled to device pixels; zero and negative values
                // pass through as they are.
                core.setPullDown(distance > 0 ?
                        core.getScaledSize(distance) : distance, stopIfShow, delgt);
            }
        });
    }

    /** 设置越界滚动模式: 大于0-始终允许,0-内容可滚动时允许,小于0-始终不允许 */
    @JavascriptInterface
    public void setOverScrollMode(int mode){
        // Page values map to the three View modes by sign only, so 5 and 1 both mean
        // OVER_SCROLL_ALWAYS.
        if(mode > 0) mode = View.OVER_SCROLL_ALWAYS;
        else if(mode < 0) mode = View.OVER_SCROLL_NEVER;
        else mode = View.OVER_SCROLL_IF_CONTENT_SCROLLS;
        // mode is reassigned above, so a final copy is made for the posted Runnable.
        final int m = mode;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                core.setOverScrollMode(m);
            }
        });
    }

    /** 设置父布局是否裁剪子控件 */
    @JavascriptInterface
    public void setClipChildren(final boolean clip){
        // Assumes core's parent is a ViewGroup when the Runnable runs.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) core.getParent()).setClipChildren(clip);
            }
        });
    }

    /** 设置核心控件的父布局背景颜色,alpha为0时保留color原值 */
    @JavascriptInterface
    public void setParentColor(final int color , final int alpha){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                int clr = color;
                // As with the tint calls, alpha 0 keeps color as given and a non-zero alpha is
                // OR-ed into the top byte.
                if(alpha != 0) clr |= alpha << 24;
                ((ViewGroup) core.getParent()).setBackgroundColor(clr);
            }
        });
    }

    /** 设置最近的PagerWrap父布局的滚动锁状态 */
    @JavascriptInterface
    public void setParentScroll(int flag) {
        // Walks outward from core's parent and stops at the first WebView or BaseLayout, so only a
        // PagerWrap between core and that boundary is affected.
        PagerWrap firstWrap = null;
        View parent = (View) core.getParent();
        while(parent != null && !(parent instanceof WebView) && !(parent instanceof BaseLayout)) {
            if(parent instanceof PagerWrap) {
                firstWrap = (PagerWrap) parent;
                break;
            }
            parent = (View) parent.getParent();
        }
        // When no PagerWrap is found the call does nothing.
        if(firstWrap != null) firstWrap.setLockScroll(flag);
    }

    /** 滚动到指定的位置,小于等于0时滚动到顶部,位置不变时直接执行回调 */
    @JavascriptInterface
    public void setScrollY(int y, boolean anim, String javascript){
        // Positions at or below 0 go to the top; others are scaled to device pixels before
        // comparing with the current scroll.
        y = y > 0 ? core.getScaledSize(y) : 0;
        // When no movement is needed the callback script is posted at once, because no scroll
        // would take place to run it.
        if(y == core.getScrollY()){
            if(javascript != null) core.postJavascript(javascript);
            return;
        }
        core.setScrollY(y , anim , javascript);
    }
    @JavascriptInterface
    public int getScrollY(){
        int y = core.getScrollY();
        // Converts the device offset back to page units; 0 is returned without conversion.
        return y != 0 ? core.getBrowserSize(y) : y;
    }

    /** 设置滚动越过点的事件,delegate为null时移除 */
    @JavascriptInterface
    public void setScrollOverEvent(final String delegate, final int time){
        // A null delegate passes null to core, which removes the event; otherwise a wrapper
        // carrying delegate and time is built.
        final EasyScrollOverEvent event = delegate == null ? null :
                new EasyScrollOverEvent(core , delegate , time);
        core.setScrollOverEvent(event);
    }

    /** 添加滚动条点，当运动到指定点时会触发消息 */
    @JavascriptInterface
    public void addScrollOverPoint(String name , int type , int dy){
        // The offset dy is scaled to device pixels so it is compared in the same units as the
        // view's scroll.
        core.addScrollOverPoint(new ScrollOverPoint(name , type,  core.getScaledSize(dy)));
    }

    /** 移除滚动条点，name=null时移除所有 */
    @JavascriptInterface
    public void removeScrollOverPoint(String name){
        // A null name clears every point; otherwise only points matching that name are removed.
        if(name == null) {
            core.removeScrollOverPoint();
        } else {
            core.removeScrollOverPoint(name);
        }
    }

    /**
     * 返回运行设备对应的型号与基本信息
     * */
    @JavascriptInterface
    public int getSdk() {
        return Build.VERSION.SDK_INT;
    }
    @JavascriptInterface
    public String getDev() {
        // Device and screen details are returned together as one JsonModal built with false, under
        // keys "device" and "screen".
        JsonModal result = new JsonModal(false);
        result.put("device", AppUtil.getDeviceInfo(core.main));
        result.put("screen", AppUtil.getScreenInfo(core.main));
        return result.toString();
    }
    @JavascriptInterface
    public String getApp() {
        PackageInfo info = core.main.getPackageInfo();
        JsonModal result = new JsonModal(false);
        result.put("code", info.versionCode);
        result.put("name", info.versionName);
        // The "type" and "beta" keys are added only when a version type can be read from
        // versionName; "code", "name" and "package" are always present.
        String vt = AppUtil.getVersionType(info.versionName);
        if(vt != null) {
            result.put("type",vt);
            result.put("beta", AppUtil.isVersionBeta(vt));
        }
        result.put("package", info.packageName);
        return result.toString();
    }
    @JavascriptInterface
    public String getPackageName(){
        return core.main.getPackageName();
    }

    /** 页面是否已经加载 */
    @JavascriptInterface
    public boolean isLoaded(){
        return core.isLoaded;
    }

    /** 主页的URL */
    @JavascriptInterface
    public String getHomeUrl(){
        return core.homeUrl;
    }

    /** 是否内部WebView窗口 */
    @JavascriptInterface
    public boolean isInnerView(){
        return core instanceof WebInnerView;
    }

    /** 获取返回计数 */
    @JavascriptInterface
    public int getBackCount(){
        return core.loadCount;
    }
    /** 调整BackCount的值 */
    @JavascriptInterface
    public void setBackCount(int count){
        core.loadCount = count;
    }

    /** 触发执行返回的事件: 关闭了子层或返回了前页时返回true */
    @JavascriptInterface
    public boolean triggerBack(){
        // AtomicBoolean carries the result from the posted Runnable back to this calling thread.
        final AtomicBoolean at = new AtomicBoolean(false);
        // A sublayer takes priority over history: with a sublayer open, onSublayer(0) is called
        // and the page is not navigated back.
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                if (core.hasSublayer) { // 有子层的优先切换后退
                    core.onSublayer(0);
                    at.set(true);
                } else if (core.canGoBack()) {
                    core.goBack();
                    at.set(true);
                }
            }
        } , 5000L);
        // The result is read after postLatch returns, which is given 5000 ms; true only if a
        // sublayer was handled or a back step was taken.
        return at.get();
    }

    /** 获得当前Layer的Index值,active=true激活当前的浏览区域 */
    @JavascriptInterface
    public int getLayer(boolean active){
        // An inner view reports its parent's position, since its own view is not the one placed in
        // the base layout.
        WebCoreView self = core instanceof WebInnerView ? core.parent : core;
        int index = core.main.getBaseLayout().getWebIndex(self);
        // With active true the found index is also made the activity's active layer before it is
        // returned.
        if(active){
            core.main.setActiveLayer(index);
        }
        return index;
    }

    /** 获取状态栏的高度，没有则返回0 */
    @JavascriptInterface
    public int getStatusBar(){
        // Returns 0 when the activity reports containFits; otherwise the tint height converted to
        // page units.
        return core.main.containFits() ?
                0 : core.getBrowserSize(core.main.getTintHeight());
    }

    /** 返回到最近的WebView或BaseLayout之间所有WebRootWrap累加的顶部间距 */
    @JavascriptInterface
    public int getTopMargin(){
        // Starts from core's own top and adds the top of each WebRootWrap ancestor, ignoring other
        // ancestors, until a WebView or BaseLayout is reached.
        int margin = core.getTop();
        for(View parent = (View) core.getParent(); parent != null &&
                !(parent instanceof WebView) && !(parent instanceof BaseLayout);
                parent = (View) parent.getParent()){
            if(parent instanceof WebRootWrap) {
                margin += parent.getTop();
            }
        }
        // The summed device pixels are converted to page units only once, at the end.
        return core.getBrowserSize(margin);
    }

    /** 当前是否处于后台状态：shown表示当前控件不可见时也属于后台 */
    @JavascriptInterface
    public boolean isBackground(boolean shown){
        // With shown true a view that is not currently shown also counts as background, even when
        // the activity is in front.
        return shown ? core.main.isBackground(false) || !core.isShown()
                : core.main.isBackground(false);
    }
}
