/*
 * Records uncaught exceptions by appending a timestamped stack trace to the file at path, logging
 * them, and then passing them on to the handler it replaced. The constructor installs it on one
 * thread or as the process default; static helpers find, re-point, install once or remove the
 * default one.
 */
package com.elleno.util;

import java.io.File;

public class CrashLog implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private String path;
    public CrashLog( String path){ this(null, path); }
    /**
     * The previous handler is saved before being replaced so every crash still reaches it
     * afterwards.
     */
    public CrashLog( Thread thread, String path) {
        this.path = path;
        if( thread != null) {
            defaultHandler = thread.getUncaughtExceptionHandler();
            thread.setUncaughtExceptionHandler(this);
        }
        else {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }
    public Thread.UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }
    public void setDefaultHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Errors while writing the report are swallowed so the previous handler always runs; a
        // null path skips the file but still logs.
        try {
            if( path != null) {
                StringBuilder msg = new StringBuilder();
                // %tF and %<tT both read the same timestamp, giving date then time.
                String fmt = String.format("[%tF %<tT] - uncaught error\r\n", System.currentTimeMillis());
                msg.append(fmt);
                Logger.stacktrace(msg, ex, null, "\r\n",
                        "\tat ", ">>\tat ", "Caused by: ",
                        Logger.COMPANY);
                // Appends, so repeated crashes accumulate in one file.
                DataUtil.copyTo(msg.toString(), new File(path), true);
            }
            Logger.t("CRASH", "uncaught error", ex);
        }catch (Exception e) { }
        if( defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /* 获取已注册的异常处理 */
    static public CrashLog getCrashLog() {
        Thread.UncaughtExceptionHandler handler =
                Thread.getDefaultUncaughtExceptionHandler();
        if( handler instanceof CrashLog) {
            return (CrashLog)handler;
        }
        return null;
    }
    /* 设置已注册的日志路径 */
    static public CrashLog setCrashLog( String path) {
        Thread.UncaughtExceptionHandler handler =
                Thread.getDefaultUncaughtExceptionHandler();
        if( handler instanceof CrashLog) {
            CrashLog crash = (CrashLog)handler;
            crash.setPath(path);
            return crash;
        }
        return null;
    }
    /* 注册异常 */
    static public CrashLog register( String path) {
        Thread.UncaughtExceptionHandler handler =
                Thread.getDefaultUncaughtExceptionHandler();
        // Returns the installed CrashLog instead of stacking a second one over it.
        if( handler instanceof CrashLog) {
            return (CrashLog)handler;
        }
        return new CrashLog(path);
    }
    /* 解注册异常 */
    static public CrashLog unregister() {
        Thread.UncaughtExceptionHandler handler =
                Thread.getDefaultUncaughtExceptionHandler();
        // Restores the handler saved at installation; if the default is not a CrashLog nothing
        // changes, and null is returned either way.
        if( handler instanceof CrashLog) {
            CrashLog user = (CrashLog)handler;
            Thread.UncaughtExceptionHandler def = user.getDefaultHandler();
            Thread.setDefaultUncaughtExceptionHandler(def);
        }
        return null;
    }
}
