/*
 * Serves both as a default base for video call back-ends and as a static registry that loads them
 * by class name through reflection. check runs each named class's own static checkRtc once and
 * records the passing names in RTC_THIRD. start, close, release and releaseSpecial then call
 * startRtc, closeRtc or releaseRtc on the given names, but only after check has run. The static
 * RTC_WORKER, set by bind and cleared by unbind, blocks create and is the target of the short
 * callWorker. The instance methods here log, return fixed values or do nothing until a subclass
 * overrides them.
 */
package com.elleno.rtc.third;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

/**
 * 视频通信第三方基础类
 * 第三方按类名反射加载，需提供静态方法 checkRtc/startRtc/closeRtc/releaseRtc
 */

public class RtcThird {
    public static final String TAG = "RtcThird";

    /**
     * 已检查通过的第三方列表
     */
    public static String[] RTC_THIRD;

    /**
     * 后台RTC发送者，由bind设置，callWorker按方法名反射调用
     */
    public static Object RTC_WORKER;

    /**
     * 第三方呼叫者
     */
    public static RtcCaller RTC_CALLER;

    /**
     * Set by the first check and cleared only by release. While it is false, start, close, release
     * and releaseSpecial do nothing, and the next check runs the checks again.
     */
    private static boolean loaded = false;

    /**
     * 按类名创建第三方实例，已绑定发送者时返回null
     */
    public static RtcThird create(String name, Object handle, JsonModal data) {
        if (RTC_WORKER != null) {
            return null;//已绑定
        }
        try {
            Class<?> cls = Class.forName(name);
            // newInstance needs an accessible no-argument constructor. Any failure, including a
            // class that is not an RtcThird, is logged and gives null.
            Object obj = cls.newInstance();
            if (!(obj instanceof RtcThird)) {
                throw new RuntimeException("[" + name + "] not rtc third");
            }
            RtcThird third = (RtcThird) obj;
            // The result is whatever onCreate returns, which by default is the instance itself.
            return third.onCreate(handle, data);
        } catch (ClassNotFoundException e) {
            Logger.t(TAG, "rtc third not found: " + name);//跳过
        } catch (Exception e) {
            Logger.t(TAG, "rtc third error", e);
        }
        return null;
    }

    /**
     * 检查是否支持：为空时判断是否有任一第三方，
     * 不含'.'时按小写类名包含匹配，否则按类名结尾匹配
     */
    public static boolean isSupported(String matcher) {
        if (matcher == null) {
            return RTC_THIRD != null;
        } else if (RTC_THIRD == null) {
            return false;//都不支持
        } else if (matcher.indexOf('.') == -1) {
            for (int i = 0; i < RTC_THIRD.length; i++) {
                // Only the stored name is lowercased, so the matcher must already be lowercase.
                // With RTC_THIRD {"com.x.FooRtc"}, "foo" matches but "Foo" does not.
                if (RTC_THIRD[i].toLowerCase()
                        .contains(matcher)) {
                    return true;
                }
            }
            return false;
        } else {
            for (int i = 0; i < RTC_THIRD.length; i++) {
                // A dotted matcher compares the end of the name, so ".FooRtc" and the full
                // "com.x.FooRtc" both match.
                if (RTC_THIRD[i].endsWith(matcher)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean invokeMethod(String method, Context context, String name) {
        try {
            Class<?> sup = RtcThird.class;
            Class<?> cls = Class.forName(name);
            if (!sup.isAssignableFrom(cls)) {
                throw new RuntimeException("[" + name + "] not rtc third");
            }
            // getDeclaredMethod finds only a method declared on that class itself, so each
            // back-end must declare its own static method taking a single Context. A method
            // inherited from RtcThird is not found; that is logged and counts as false.
            Object obj = cls.getDeclaredMethod(method, Context.class)
                    .invoke(null, context);
            // invoke gives null for a void method, so startRtc, closeRtc and releaseRtc count as
            // success when they return normally. checkRtc succeeds only when it returns true.
            if (obj == null || Boolean.TRUE.equals(obj)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            Logger.t(TAG, "rtc third not found: " + name);//跳过
        } catch (Exception e) {
            Logger.t(TAG, "rtc third error", e);
        }
        return false;
    }

    /**
     * 检查第三方是否支持，首次检查后再调用即启动
     */
    public static void check(Context context, String ... keys) {
        if (keys == null || keys.length == 0) {
            return;//不处理
        } else if (loaded) {
            start(context, keys);
            return;//再次启动
        }
        // The flag is set before any check runs, so even if no class passes, later calls go to
        // start rather than checking again.
        loaded = true;//第一次检查
        ArrayList<String> valid = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            if (invokeMethod("checkRtc", context, keys[i])) {
                valid.add(keys[i]);
            }
        }
        // When nothing passes, RTC_THIRD is left unchanged. With keys {A, B} and only B passing,
        // RTC_THIRD becomes {B}.
        if (valid.size() > 0) {
            RTC_THIRD = valid.toArray(new String[valid.size()]);
        }
    }

    /**
     * 启动第三方后台服务
     */
    public static void start(Context context, String ... keys) {
        if (keys == null || keys.length == 0) {
            return;//不处理
        } else if (!loaded) {
            return;//没有检查
        }
        for (int i = 0; i < keys.length; i++) {
            // Each given class is started whether or not it passed check; failures are only
            // logged.
            invokeMethod("startRtc", context, keys[i]);
        }
    }

    /**
     * 启动已经检查的默认第三方服务
     */
    public static void startDefault(Context context) {
        if (RTC_THIRD != null) {
            start(context, RTC_THIRD);
        }
    }

    /**
     * 关闭第三方后台服务
     */
    public static void close(Context context, String ... keys) {
        if (keys == null || keys.length == 0) {
            return;//不处理
        } else if (!loaded) {
            return;//没有检查
        }
        for (int i = 0; i < keys.length; i++) {
            invokeMethod("closeRtc", context, keys[i]);
        }
    }

    /**
     * 关闭已经检查的默认第三方服务
     */
    public static void closeDefault(Context context) {
        if (RTC_THIRD != null) {
            close(context, RTC_THIRD);
        }
    }

    /**
     * 释放第三方后台服务，置RTC_CALLER和RTC_THIRD为null
     */
    public static void release(Context context, String ... keys) {
        if (keys == null || keys.length == 0) {
            return;//不处理
        } else if (!loaded) {
            return;//没有检查
        }
        // The flag is cleared before the release calls, so the next check runs checkRtc again for
        // each key it is given.
        loaded = false;//关闭后重置
        for (int i = 0; i < keys.length; i++) {
            invokeMethod("releaseRtc", context, keys[i]);
        }
        // Both fields are cleared even if a releaseRtc call failed.
        RTC_CALLER = null;
        RTC_THIRD = null;
    }

    /**
     * 释放已经检查的默认第三方服务，置RTC_THIRD=null
     */
    public static void releaseDefault(Context context) {
        if (RTC_THIRD != null) {
            release(context, RTC_THIRD);
        }
    }

    /**
     * 特殊释放方法，不影响RTC_THIRD和检查状态
     */
    public static void releaseSpecial(Context context, String ... keys) {
        if (keys == null || keys.length == 0) {
            return;//不处理
        } else if (!loaded) {
            return;//没有检查
        }
        for (int i = 0; i < keys.length; i++) {
            invokeMethod("releaseRtc", context, keys[i]);
        }
    }

    /**
     * 反射调用发送者的方法
     */
    public static Object callWorker(Object worker, Object type, String method, Object[] params, Object[] values) {
        try {
            Class<?> clazz;
            // type selects the class whose declared method is looked up. Null means the worker's
            // own class, a String is loaded by name, and anything else must be a Class.
            if (type == null) {
                clazz = worker.getClass();
            } else if (type instanceof String) {
                clazz = Class.forName(type.toString());
            } else {
                clazz = (Class<?>) type;
            }
            // Null params means a no-argument method; invoke then gets only the worker, and values
            // is not passed.
            if (params == null) {
                return clazz.getDeclaredMethod(method)
                        .invoke(worker);
            }
            Class[] stypes = new Class[params.length];
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof String) {
                    // Names go through Class.forName, which cannot load primitive types, so a
                    // parameter such as int must be given as int.class.
                    stypes[i] = Class.forName(params[i].toString());
                } else {
                    stypes[i] = (Class<?>) params[i];
                }
            }
            // values must match stypes in count and type. An exception thrown inside the method
            // arrives wrapped and is logged like any other failure, so null is returned both for
            // void methods and for failures.
            return clazz.getDeclaredMethod(method, stypes)
                    .invoke(worker, values);
        } catch (NoSuchMethodException e) {
            Logger.t(TAG, "worker method [" + method + "] not found");//跳过
        } catch (Exception e) {
            Logger.t(TAG, "worker invoke error", e);
        }
        return null;
    }

    public static Object callWorker(String method, Object[] params, Object[] values) {
        if (RTC_WORKER == null) {
            return null;
        }
        // The method is looked up on the bound worker's own class, and the result is null when
        // nothing is bound.
        return callWorker(RTC_WORKER, null, method, params, values);
    }

    /////////////////// InVideo //////////////////////

    public void onCreate() {
        Logger.t(TAG, "onCreate");
    }

    public void onPause() {
        Logger.t(TAG, "onPause");
    }

    public void onResume() {
        Logger.t(TAG, "onResume");
    }

    public void onDestroy() {
        Logger.t(TAG, "onDestroy");
    }

    public static boolean checkRtc(Context context) {
        return false;
    }
    public static void startRtc(Context context) {
    }
    public static void closeRtc(Context context) {
    }
    public static void releaseRtc(Context context) {
    }

    public void callSyn(Object eid, String payload) {
        Logger.t(TAG, "callSyn: to=" + eid + ",payload=" + payload);
    }

    public void callAck(String eid, String payload) {
        Logger.t(TAG, "callAck: to=" + eid + ",payload=" + payload);
    }

    public void callOut(String eid, String payload) {
        Logger.t(TAG, "callOut: to=" + eid + ",payload=" + payload);
    }

    public void onCreateRender(final FrameLayout layout, final Runnable runable, final RtcLayout layer) {
        // A centred white "RTC" label at text size 36 is added as a placeholder inside a task
        // posted through TaskDispatcher. runable is posted from within that task, so it is queued
        // only after the label is in layout.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                Context context = layout.getContext();
                TextView view = new TextView(context);
                view.setTextColor(Color.WHITE);
                view.setText("RTC");
                view.setTextSize(36);
                FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.gravity = Gravity.CENTER;
                layout.addView(view, clp);
                if (runable != null) {
                    TaskDispatcher.post(runable);
                }
            }
        });
    }

    public boolean isConnected() { // 是否连接上
        return true;
    }

    public boolean shrink(JsonModal modal) {
        return false;
    }

    public boolean shrinks(JsonModal modal) {
        return false;
    }

    /**
     * Called by create right after instantiation; its return value becomes create's result.
     */
    public RtcThird onCreate(Object handle, JsonModal data) {
        return this;
    }

    /**
     * 设置后台发送者
     */
    public void bind(Object returns, boolean video) {
        // Both overloads set the same static worker. While it is set, create returns null and the
        // short callWorker invokes it, until unbind clears it.
        RTC_WORKER = returns;
    }

    /**
     * 设置后台发送者
     */
    public void bind(Object returns) {
        RTC_WORKER = returns;
    }

    public void unbind() {
        RTC_WORKER = null;
    }

    public boolean containsPeer(String eid) {
        return false;
    }
    public int getPeerCount() {
        return 0;
    }

    public void removePeer(String eid) {
    }

    public void onCreateLocal() {
    }

    public void onCreateRemote(String from) {
    }

    /**
     * The track and speaker queries default to true. The switch and set methods below do nothing
     * until a subclass overrides them.
     */
    public boolean enableAudioTrack(){
        return true;
    }

    public boolean enableVideoTrack(){
        return true;
    }

    public boolean enableSpeakOn(){
        return true;
    }

    public void switchCamera() {
    }

    public void switchSpeakOn() {
    }

    public void switchVideoTrack() {
    }

    public void switchAudioTrack() {
    }

    public void setAudio(boolean on) {
    }

    public void setVideo(boolean on) {
    }

    public void switchAudio(String eid, int type) {
    }

    /**
     * Default does nothing; the placeholder label added by onCreateRender is left in its layout.
     */
    public void onDisposeRender(){
    }
}
