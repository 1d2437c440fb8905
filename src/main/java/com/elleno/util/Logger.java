/*
 * Formats log entries and sends each one to Android's Log and, when they are open, to an
 * append-mode file stream and a queued NetLog sender. The static t method is the hub: every c, d
 * and t overload funnels into it. It picks the level from an optional LogLevel passed in the
 * Throwable slot, builds a line with the time and thread name plus a filtered stack trace, and
 * writes the text to FILE_LOG and NET_LOG. Both sinks are static and shared; openFileLog and
 * openNetLog replace them, and commit closes both, as t itself does when writing fails.
 */
package com.elleno.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    private static final String LINE = "\r\n";
    /**
     * SimpleDateFormat is not thread-safe, so each formatter is only used inside a lock on itself.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("[yyyy-MM-dd] ", Locale.US);
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    /**
     * Date prefix written once, ahead of the first entry built while this is null; after that the
     * value is kept and no later entry gets it.
     */
    private static String DATE_MARK;

    /**
     * Remote sink; set to null as soon as an offer is refused, so later entries stop going remote.
     */
    public static NetLog NET_LOG;

    public static FileOutputStream FILE_LOG;

    /**
     * Package prefix that marks a stack frame as the app's own in the trace filter.
     */
    public static String COMPANY = "com.elleno";

    /**
     * When true, every call without a Throwable is dropped before any output, which covers all
     * level-0 (debug) entries.
     */
    public static boolean IGNORE_DEBUG_LOG = false;

    /**
     * Level markers passed in the Throwable argument of t to select I, W or E output instead of D.
     */
    public static final LogLevel LEVEL_INFO = new LogLevel(1);
    public static final LogLevel LEVEL_WARN = new LogLevel(2);
    public static final LogLevel LEVEL_ERROR = new LogLevel(3);

    private static final String TAG = "LOG";
    private static final boolean SIMPLE_TAG = true;

    /**
     * Appends one header line: level W, tag Net and message slow on thread main give "W
     * [12:03:04.005] [main] [Net] - slow" followed by CRLF.
     */
    private static StringBuilder timestamp(StringBuilder buf, String tag, String level, String msg) {
        Thread self = Thread.currentThread();
        Date now = new Date(System.currentTimeMillis());
        String thd;
        synchronized (TIME_FORMAT) {
            thd = TIME_FORMAT.format(now);
        }
        buf.append(String.format("%s [%s] [%s] [%s] - %s", level, thd, self.getName(), tag, msg));
        buf.append(LINE);
        return buf;
    }
    /**
     * Walks ex and its cause chain, writing each throwable's toString and then its frames; br1
     * goes before the first throwable and causeHead before each cause. With a company prefix,
     * frames of other classes get head2, or are skipped when head2 is null; with company null
     * every frame gets head.
     */
    public static StringBuilder stacktrace(StringBuilder buf, Throwable ex, String br1, String br, String head, String head2,
                                           String causeHead, String company) {
        boolean first = true;
        do {
            if (first) {
                if (br1 != null) buf.append(br1);
            } else {
                if (causeHead != null) buf.append(causeHead);
            }
            buf.append(ex.toString()).append(br);
            StackTraceElement[] elm = ex.getStackTrace();
            for (int i = 0; i < elm.length; i++) {
                StackTraceElement trace = elm[i];
                String h = head;
                if (company != null&& !trace.getClassName().startsWith(company)) {
                    if (head2 == null) continue;
                    h = head2;
                }
                buf.append(h).append(trace.getClassName()).append(".").
                        append(trace.getMethodName()).append("(").
                        append(trace.getFileName()).append(":").
                        append(trace.getLineNumber()).append(")").append(br);
            }
            if (first) first = false;
            ex = ex.getCause();
        } while (ex != null);
        return buf;
    }

    /**
     * Builds entry text only when a file or remote sink can take it, then logs to Android's Log at
     * the matching priority. A Throwable that is not a LogLevel gives level 4, which maps to E
     * just like level 3.
     */
    public static void t(String tag, Object msg, Throwable ex, boolean remote) {
        if (IGNORE_DEBUG_LOG && ex == null) return;
        if (msg == null) msg = "null";
        int level = 0;
        if (ex != null) {
            if (ex instanceof LogLevel) {
                LogLevel le = (LogLevel)ex;
                level = le.level();
                ex = le.target();
            } else {
                level = 4;
            }
        }
        // The do-while(false) lets break skip text building when no file sink is open and remote
        // output is off or has no sender.
        do {
            if (FILE_LOG == null) {
                if (!remote) break;
                if (NET_LOG == null) break;
            }
            try {
                StringBuilder buf = new StringBuilder();
                String lc = "E";
                if (level == 0) lc = "D";
                else if (level == 1) lc = "I";
                else if (level == 2) lc = "W";
                synchronized (DATE_FORMAT) {
                    if (DATE_MARK == null) {
                        String mark = DATE_FORMAT.format(new Date(System.currentTimeMillis()));
                        buf.append(DATE_MARK = mark);
                    }
                }
                timestamp(buf, tag, lc, msg.toString());
                if (ex != null) {
                    // App frames get tab-indented at lines; frames outside COMPANY get the same
                    // line marked with a leading >>.
                    stacktrace(buf, ex, null, LINE, "\tat ", ">>\tat ", "Caused by: ", COMPANY);
                }
                String txt = buf.toString();
                if (remote && NET_LOG != null) {
                    // A refused offer means the sender is closed or finished, so the remote sink
                    // is dropped.
                    if (!NET_LOG.offer(txt)) NET_LOG = null;
                }
                if (FILE_LOG != null) FILE_LOG.write(txt.getBytes("UTF-8"));
            } catch (Exception e) {
                Log.e(TAG, "add log error", e);
                // Any write or encoding failure closes both sinks, so later entries reach only
                // Android's Log.
                commit();
            }
        } while(false);
        if (level == 0) {
            Log.d(tag, msg.toString(), ex);
        } else if (level == 1) {
            Log.i(tag, msg.toString(), ex);
        } else if (level == 2) {
            Log.w(tag, msg.toString(), ex);
        } else {
            Log.e(tag, msg.toString(), ex);
        }
    }
    public static void t(String tag, Object msg, Throwable ex) {
        t(tag, msg, ex, true);
    }
    public static void t(String tag, Object msg) {
        t(tag, msg, null);
    }
    public static void c(Object msg, Throwable ex, boolean remote) {
        Logger.t(TAG, msg, ex, remote);
    }
    public static void c(Object msg, Throwable ex) {
        Logger.t(TAG, msg, ex);
    }
    public static void c(Object msg) {
        Logger.t(TAG, msg);
    }

    public static void openNetLog(String url) {
        openNetLog(url, 0, false);
    }

    /**
     * Replaces any running sender. A limit of zero or less leaves the new sender with no size cap,
     * and net selects HttpURLConnection instead of the Apache client.
     */
    public static void openNetLog(String url, int limit, boolean net) {
        closeNetLog();

        NET_LOG = new NetLog(url);
        NET_LOG.setMaxSize(limit);
        NET_LOG.setUseNet(net);

        TaskDispatcher.start(NET_LOG, "net-log");
    }

    public static void closeNetLog() {
        if (NET_LOG == null) return;
        // The field is cleared before close, so other callers stop offering while close waits up
        // to three seconds for the sending thread.
        NetLog net = NET_LOG;
        NET_LOG = null;
        net.close();
    }

    /**
     * Opens filename in append mode, deleting it first when delete is set. If the parent
     * directories cannot be made, or any exception occurs, FILE_LOG stays null and file output is
     * off.
     */
    public static void openFileLog(String filename, boolean delete) {
        closeFileLog();
        File f = new File(filename);
        try {
            if (delete && f.isFile()) {
                f.delete();
            }
            File path = f.getParentFile();
            if (!path.exists()) {
                if (!path.mkdirs()) return;
            }
            FILE_LOG = new FileOutputStream(f, true);
        } catch (Exception e) {
            Log.e(TAG, "open file log error", e);
        }
    }

    public static void closeFileLog() {
        if (FILE_LOG == null) return;
        FileOutputStream file = FILE_LOG;
        FILE_LOG = null;
        try {
            file.close();
        } catch (Exception e) {
            Log.e(TAG, "close file log error", e);
        }
    }

    /**
     * Closes both sinks; t also calls this after a failed write.
     */
    public static void commit() {
        if (NET_LOG != null) closeNetLog();
        if (FILE_LOG != null) closeFileLog();
    }


    /**
     * Tag used by this instance's d calls; the Class constructor takes the simple class name.
     */
    private String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public Logger(Class<?> cls) {
        tag = cls.getSimpleName();
    }

    /**
     * Instance shortcuts pass the stored tag to t and return this, so calls can be chained.
     */
    public Logger d(Object msg, Throwable ex, boolean remote) {
        Logger.t(tag, msg, ex, remote);
        return this;
    }

    public Logger d(Object msg, Throwable ex) {
        Logger.t(tag, msg, ex);
        return this;
    }

    public Logger d(Object msg) {
        Logger.t(tag, msg);
        return this;
    }
}
