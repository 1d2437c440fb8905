/*
 * Exposes a bridge object whose methods page script calls on a WebX5View, giving it access to the
 * app's preferences, in-memory shared values, clipboard, toasts, notifications, sharing, network
 * settings and view layout. Every call acts on the wrapped core view or on its owning activity,
 * core.main. Calls that touch windows or views are wrapped in Runnables and handed to
 * TaskDispatcher instead of running on the calling thread. getExtraData reads values from
 * CoreActivity.MAIN_SETTING by reflection, limited to fields and value-returning public methods.
 */
package com.elleno.webview;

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
import android.widget.Toast;

import com.tencent.smtt.sdk.QbSdk;
import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetClient;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.BaseLayout;
import com.elleno.view.PagerWrap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance serves one view, and all state it reads or changes lives in core and core.main,
 * apart from the last toast it holds.
 */
public class WebCorePort {
    public WebX5View core;

    public WebCorePort(WebX5View core) {
        this.core = core;
    }

    //shared via application
    @JavascriptInterface
    public String getShared(String key, boolean clear) {
        // The clear flag is passed through unchanged, and any stored object comes back as its
        // toString form, or null when nothing is stored.
        Object obj = core.main.getShared(key, clear);
        if(obj != null) return obj.toString();
        return null;
    }
    @JavascriptInterface
    public void setShared(String key, String value) {
        core.main.setShared(key, value);
    }

    //preferences via application
    @JavascriptInterface
    public String getPreference(String key, String userAuth) {
        SharedPreferences spref;
        // A null userAuth selects the app-wide preferences, and any other value selects that
        // user's own preferences.
        if(userAuth == null) spref = core.main.getMainPref();
        else spref = core.main.getUserPref(userAuth);
        // With no preferences available, reading falls back to the in-memory shared store without
        // clearing the entry.
        if(spref == null) return getShared(key, false);
        return spref.getString(key, null);
    }
    @JavascriptInterface
    public void setPreference(String key, String value, String userAuth) {
        SharedPreferences.Editor spref;
        if(userAuth == null) spref = core.main.getMainEdit();
        else spref = core.main.getUserEdit(userAuth);
        // A null or empty value removes the key, so a later getPreference returns null rather than
        // an empty string.
        if(spref == null) {
            setShared(key, value);
        } else if(value == null || value.length() == 0) {
            spref.remove(key).commit();
        } else {
            spref.putString(key, value).commit();
        }
    }
    @JavascriptInterface
    public String getTypePref(String type, String key, String userAuth) {
        SharedPreferences spref;
        if(userAuth == null) spref = core.main.getMainPref();
        else spref = core.main.getUserPref(userAuth);
        // This fallback returns the raw shared string, not the JSON-wrapped form built below.
        if(spref == null) return getShared(key, false);
        // The value is serialized through JsonModal so script gets it back typed as text. Missing
        // keys read as false, 0 or null, and any unrecognized type reads as a string.
        JsonModal json = new JsonModal(true);
        if("boolean".equals(type)) json.put(spref.getBoolean(key, false));
        else if("int".equals(type)) json.put(spref.getInt(key, 0));
        else if("long".equals(type)) json.put(spref.getLong(key, 0));
        else if("float".equals(type)) json.put(spref.getFloat(key, 0));
        else json.put(spref.getString(key, null));
        return json.toString();
    }
    @JavascriptInterface
    public void setTypePref(String type, String key, String value, String userAuth) {
        SharedPreferences.Editor spref;
        if(userAuth == null) spref = core.main.getMainEdit();
        else spref = core.main.getUserEdit(userAuth);
        if(spref == null) {
            setShared(key, value);
            return;
        }
        // Boolean.valueOf gives false for anything but "true" in any case. The numeric parsers
        // throw on null or non-numeric text, which leaves the method before commit, so nothing is
        // written.
        if("boolean".equals(type)) spref.putBoolean(key, Boolean.valueOf(value));
        else if("int".equals(type)) spref.putInt(key, Integer.parseInt(value));
        else if("long".equals(type)) spref.putLong(key, Long.parseLong(value));
        else if("float".equals(type)) spref.putFloat(key, Float.parseFloat(value));
        else spref.putString(key, value);
        // commit writes synchronously, so a read issued right after this call sees the new value.
        spref.commit();
    }

    //special field for extra
    @JavascriptInterface
    public String getExtraData(String field) {
        // The field syntax has two forms: "name" reads a field, and ":getX:a:b" calls
        // getX("a","b"). A part after the first dot is then looked up as a JSON key, so
        // ":getX:a.k" calls getX("a") and returns its key "k". Arguments therefore cannot contain
        // ':' or '.'.
        String ret = null;
        Object extra = CoreActivity.MAIN_SETTING;
        if(extra == null) return null;
        try {
            String key = field;
            // A dot at index 0 is not treated as a separator, because fs > 0 is required.
            int fs = field.indexOf('.');
            if(fs > 0) key = field.substring(0, fs);
            Object o;
            // An empty field throws StringIndexOutOfBoundsException here, and a null field has
            // already thrown at indexOf. Both are caught below and yield null.
            if(field.charAt(0) == ':') {//invoke-method
                String method = key.substring(1);
                int index = method.indexOf(':');
                if(index != -1) {
                    String[] args = method.substring(index+1).split(":");
                    Class[] types = new Class[args.length];
                    Object[] params = new Object[args.length];
                    // Every parameter is typed and passed as a String, so only methods taking
                    // String arguments can be reached.
                    Arrays.fill(types, String.class);
                    System.arraycopy(args,0,params,0,args.length);
                    method = method.substring(0, index);
                    o = getReader(extra, method, types).invoke(extra, params);
                } else {
                    o = getReader(extra, method).invoke(extra);
                }
            } else {//read-property
                Field f = LangUtil.getFieldRecursive(extra.getClass(),key);
                // A missing field is turned into NoSuchFieldException so it is logged as "not
                // found" rather than as a general error.
                if(f == null) throw new NoSuchFieldException(key);
                // This lets fields that are not public be read.
                f.setAccessible(true);
                o = f.get(extra);
            }
            if(o != null) {
                if(fs > 0) {//parse json(.key.key)
                    // When a dotted suffix is given, the value must be a JsonModal, otherwise the
                    // result is null. The whole remainder after the first dot is passed to opt as
                    // a single key.
                    if(o instanceof JsonModal) {
                        String key2 = field.substring(fs+1);
                        o = ((JsonModal) o).opt(key2);
                    } else o = null;
                }
                if(o != null) ret = o.toString();
            }
        } catch (NoSuchFieldException e) {
            core.log.d("extra field not found");
        } catch (Exception e) {
            core.log.d("extra field error", e);
        }
        return ret;
    }

    //only public methods of the extra classes (not Object's) that return a value: reads, no setters
    private static Method getReader(Object extra, String method, Class<?>... types) throws NoSuchMethodException {
        // getMethod finds public methods only, including inherited ones. Methods declared by
        // Object and void methods are rejected, so only value-returning calls go through.
        Method m = extra.getClass().getMethod(method, types);
        if(m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) throw new NoSuchMethodException(method);
        return m;
    }

    //invoke native method
    @android.webkit.JavascriptInterface
    public String ajwx(String method, String param, boolean sync) {
        // The method name, parameter and sync flag are forwarded unchanged, and the core's result
        // string is returned to script.
        return core.runAjwxTask(method, param, sync);
    }

    //network manager
    @JavascriptInterface
    public void debugNetwork(boolean debug) {
        NetClient.debugNetwork(debug);
    }
    @JavascriptInterface
    public void resetNetwork(int max, int conns, int secs) {
        Net2Client.resetNetwork(max, conns, secs);
    }
    @JavascriptInterface
    public void shutdownNetwork() {
        Net2Client.shutdownNetwork();
    }

    //send messages
    @JavascriptInterface
    public void post(String data, String callback) {
        core.onMessage(core, data, callback);
    }

    //show toast view
    private Toast toast;
    @JavascriptInterface
    public void toast(final String info, final int duration, final int gravity, final int offx, final int offy) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if(toast != null) {
                    toast.cancel();
                    toast = null;
                }
                // A null info only cancels the current toast.
                if(info == null) return;
                toast = Toast.makeText(core.main, info, duration);
                // A gravity of zero or below keeps the default placement, while offsets are scaled
                // through core.getScaledSize before use.
                if(gravity > 0) toast.setGravity(gravity,
                        core.getScaledSize(offx),
                        core.getScaledSize(offy));
                toast.show();
            }
        });
    }
    @JavascriptInterface
    public void notify(final String ticker, final String title, final String content) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The displayed text is chosen as follows: with title and content it is {title,
                // content}; with title only it is title; with content only it is {ticker,
                // content}; with neither it is ticker.
                Object text = ticker;
                if(text == null) {//clear all notifications
                    AppUtil.cancelNotification(core.main);
                    return;
                }
                if(title != null) {
                    if(content != null) text = new String[] {title, content};
                    else text = title;
                } else if(content != null) {
                    text = new String[] {ticker, content};
                }
                Intent intent = core.coreData.getNotifyIntent();
                // The ticker travels in the intent under "extra_push", so it is available wherever
                // the notification intent is handled.
                intent.putExtra("extra_push", ticker);
                AppUtil.sendNotification(core.main, intent, ticker, text);
            }
        });
    }

    //clipboard copy/paste
    @JavascriptInterface
    public String clipboard(String text, int type) {
        ClipboardManager manager = (ClipboardManager) core.main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Non-empty text writes to the clipboard, and null or empty text reads it instead. On
        // write, type 1 stores a URI, type 2 stores HTML with the same text as the plain form, and
        // anything else stores plain text. The returned value is the type echoed back as a string.
        if(text != null && text.length() != 0) {
            ClipData data = null;
            if(type == 1) {
                data = ClipData.newRawUri(null, Uri.parse(text));
            } else if(type == 2) {
                data = ClipData.newHtmlText(null, text, text);
            } else {
                data = ClipData.newPlainText(null, text);
            }
            manager.setPrimaryClip(data);
            return String.valueOf(type);
        }
        ClipData data = manager.getPrimaryClip();
        if(data == null || data.getItemCount() <= 0) return null;
        ClipData.Item it = data.getItemAt(0);
        // On read, only the first item is used. A URI wins, HTML is returned only when type > 0,
        // and otherwise the item's text is returned.
        if(it.getUri() != null) {
            return it.getUri().toString();
        } else if(it.getHtmlText() != null && type > 0) {
            return it.getHtmlText();
        } else if(it.getText() != null) {
            return it.getText().toString();
        }
        return null;
    }

    @JavascriptInterface
    public void sendTo(final String title, final int link, final String uris) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
              // A link value of 0 shares the string as text, and any other value shares it as a
              // link.
              if(link == 0) AppUtil.shareText(core.main, uris, title);
              else AppUtil.shareLink(core.main, uris, title);
            }
        });
    }
    //cache control
    @JavascriptInterface
    public void clearCache(final boolean disk) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                core.clearCache(disk);
            }
        });
    }
    //input-method control
    @JavascriptInterface
    public void setSoftInputMode(final int adjust, final int toggle) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                Window win = core.main.getWindow();
                // An adjust of 0 leaves the soft-input mode unchanged.
                if (adjust != 0) win.setSoftInputMode(adjust);
                if (toggle != 0) {
                    InputMethodManager manager = (InputMethodManager)
                            core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Toggle 1 focuses the view and forces the keyboard open, -1 hides it, and any
                    // other non-zero value toggles it.
                    if (toggle == 1) {
                        core.requestFocus();
                        manager.showSoftInput(core, InputMethodManager.SHOW_FORCED);
                    } else if (toggle == -1) {
                        manager.hideSoftInputFromWindow(core.getWindowToken(), 0);
                    } else {
                        manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
    }
    @JavascriptInterface
    public void setTintColor(int color, int alpha) {
        // A negative color takes the default tint's RGB, alpha above 255 takes the default tint's
        // alpha, and negative alpha becomes opaque. For example, color 0x336699 with alpha 128
        // gives 0x80336699.
        if(color < 0) color = SystemBarTintManager.DEFAULT_TINT_COLOR & 0x00ffffff;
        if(alpha > 0xff) {
            alpha = (SystemBarTintManager.DEFAULT_TINT_COLOR & 0xff000000) >>> 24;
        } else if(alpha < 0) {
            alpha = 0xff;
        }
        int code = color | (alpha << 24);
        core.setTintColor(code);
    }
    @JavascriptInterface
    public void setTintShadow(int color, int alpha) {
        int code = color;
        // An alpha of 0 leaves color exactly as passed, so any alpha bits it already carries are
        // kept.
        if(alpha != 0) {
            code = color | (alpha << 24);
        }
        core.main.getBaseLayout().setTintShadow(code);
    }
    @JavascriptInterface
    public void setHasSublayer(boolean sublayer) {
        core.setHasSublayer(sublayer);
    }
    @JavascriptInterface
    public void setScrollBar(final boolean vert, final boolean hori) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                core.setHorizontalScrollBarEnabled(hori);
                core.setVerticalScrollBarEnabled(vert);
            }
        });
    }
    @JavascriptInterface
    public void setLongClickFlag(int t) {
    }
    @JavascriptInterface
    public void setBlurInputFlag(boolean flag) {
    }
    @JavascriptInterface
    public void setBlurTouchFlag(boolean flag) {
        core.setBlurTouchFlag(flag);
    }
    @JavascriptInterface
    public void setAuxiEventFlag(boolean flag) {
        core.setAuxiEventFlag(flag);
    }
    @JavascriptInterface
    public void setReqQuick(int t) {
        core.setReqQuick(t);
    }
    @JavascriptInterface
    public void setImeAction(int show, int perform) {
    }
    @JavascriptInterface
    public void setShadow(final int winch, final int alpha, final String script, final String callback) {
    }
    @JavascriptInterface
    public void setScrollOverEvent(final String script, final int duration) {
    }
    @JavascriptInterface
    public void setOverScrollMode(int mode) {
        final int x;
        // A positive mode means always, a negative mode means never, and zero means only when the
        // content scrolls.
        if(mode > 0) x = View.OVER_SCROLL_ALWAYS;
        else if(mode < 0) x = View.OVER_SCROLL_NEVER;
        else x = View.OVER_SCROLL_IF_CONTENT_SCROLLS;
        TaskDispatcher.post(new Runnable(){
            @Override
            public void run() {
                core.setOverScrollMode(x);
            }
        });
    }
    @JavascriptInterface
    public void setClipChildren(final boolean flag) {
        TaskDispatcher.post(new Runnable(){
            @Override
            public void run() {
                // This assumes the view's parent is a ViewGroup.
                ViewGroup group = (ViewGroup) core.getParent();
                group.setClipChildren(flag);
            }
        });
    }
    @JavascriptInterface
    public void setParentColor(final int x, final int a) {
        TaskDispatcher.post(new Runnable(){
            @Override
            public void run() {
                ViewGroup group = (ViewGroup) core.getParent();
                int code = x;
                // As in setTintShadow, an a of 0 keeps x unchanged, and any other value is placed
                // into the top byte.
                if(a != 0) {
                    code = code | (a << 24);
                }
                group.setBackgroundColor(code);
            }
        });
    }
    @JavascriptInterface
    public void addScrollOverPoint(String hid, int left, int top) {
    }
    @JavascriptInterface
    public void removeScrollOverPoint(String hid) {
    }
    @JavascriptInterface
    public void setParentScroll(int mode) {
        PagerWrap pager = null;
        // Walks up the ancestors looking for the nearest PagerWrap. The walk stops at another
        // WebX5View or at a BaseLayout, so a pager beyond those is never locked.
        View child = (View) core.getParent();
        while(child != null) {
            if(child instanceof WebX5View) break;
            if(child instanceof BaseLayout) break;
            if(child instanceof PagerWrap) {
                pager = (PagerWrap) child;
                break;
            }
            child = (View) child.getParent();
        }
        if(pager != null) pager.setLockScroll(mode);
    }
    @JavascriptInterface
    public void setPullDown(final int max, final boolean ws, final String callback) {
    }
    @JavascriptInterface
    public void setScrollY(int y, boolean smooth, String done) {
        int s = 0;
        // Any y of 0 or below targets the top. When the scaled target already equals the current
        // scroll, the done script runs at once and no scroll is started.
        if(y > 0) {
            s = core.getScaledSize(y);
        }
        if(s == core.getWebScrollY()) {
            if(done != null) core.postJavascript(done);
            return;
        }
        core.setScrollY(s, smooth, done);
    }
    @JavascriptInterface
    public int getScrollY() {
        int y = core.getScrollY();
        // The view's pixel offset is converted to browser units, while 0 is returned directly
        // without conversion.
        return y == 0 ? y : core.getBrowserSize(y);
    }
    @JavascriptInterface
    public int getLayer(boolean top) {
        return -1;
    }
    @JavascriptInterface
    public int getSdk() {
        int code;
        if(core.getX5WebViewExtension() != null) {
            code = QbSdk.getTbsVersion(core.getContext());
        } else code = Build.VERSION.SDK_INT;
        // Bit 24 is set on the code, which is either the TBS version when the X5 extension is
        // active or the Android SDK level. For example, SDK 30 gives 0x0100001E.
        return 0x01000000 | code;
    }

    @JavascriptInterface
    public String getDev() {
        JsonModal json = new JsonModal(false);
        json.put("device", AppUtil.getDeviceInfo(core.main));
        json.put("screen", AppUtil.getScreenInfo(core.main));
        return json.toString();
    }
    @JavascriptInterface
    public String getApp() {
        PackageInfo pi = core.main.getPackageInfo();
        JsonModal json = new JsonModal(false);
        json.put("code", pi.versionCode);
        json.put("name", pi.versionName);
        // type and beta are included only when a version type can be derived from versionName.
        String type = AppUtil.getVersionType(pi.versionName);
        if(type != null) {
            json.put("type", type);
            json.put("beta", AppUtil.isVersionBeta(type));
        }
        json.put("package", pi.packageName);
        return json.toString();//JSON
    }
    @JavascriptInterface
    public String getPackageName() {
        return core.main.getPackageName();
    }
    @JavascriptInterface
    public boolean isLoaded() {
        return core.isLoaded;
    }
    @JavascriptInterface
    public String getHomeUrl() {
        return core.homeUrl;
    }
    @JavascriptInterface
    public boolean isInnerView() {
        // The check is a case-insensitive test for "inner" in the runtime class's simple name.
        return core.getClass().getSimpleName().toLowerCase().contains("inner");
    }
    @JavascriptInterface
    public int getBackCount() {
        // The back count is core.loadCount, which script can both read and overwrite.
        return core.loadCount;
    }
    @JavascriptInterface
    public void setBackCount(int val) {
        core.loadCount = val;
    }
    @JavascriptInterface
    public boolean triggerBack() {
        // The result is read from a flag set inside the posted Runnable, so false is returned
        // unless that Runnable has run by the time postLatch returns. Closing a sublayer takes
        // priority over going back in history.
        final AtomicBoolean done = new AtomicBoolean(false);
        TaskDispatcher.postLatch(new Runnable(){
            @Override
            public void run() {
                if(core.hasSublayer) {
                    core.onSublayer(0);
                    done.set(true);
                } else if(core.canGoBack()) {
                    core.goBack();
                    done.set(true);
                }
            }
        },5000);
        return done.get();
    }
    @JavascriptInterface
    public int getStatusBar() {
        // When containFits is true the status bar height is reported as 0, and otherwise the tint
        // height is converted to browser units.
        if(core.main.containFits()) return 0;
        int ps = core.main.getTintHeight();
        return core.getBrowserSize(ps);
    }
    @JavascriptInterface
    public int getTopMargin() {
        int ps = core.getTop();
        return core.getBrowserSize(ps);
    }
    @JavascriptInterface
    public boolean isBackground(boolean touch) {
        // With touch set, a view that is not shown also counts as background, even while the
        // activity is in the foreground.
        if(touch) return core.main.isBackground(false) ||  (! core.isShown());
        return core.main.isBackground(false);
    }
}
