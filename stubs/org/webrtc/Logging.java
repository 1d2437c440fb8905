// Stand-in for libwebrtc's org.webrtc.Logging: passes the stand-ins' log lines to an injected Loggable (kept in
// the private field "loggable", which the app reads by reflection) or else to android.util.Log.
package org.webrtc;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Loggable loggable;
    private static Severity loggableSeverity = Severity.LS_NONE;

    public static synchronized void injectLoggable(Loggable injectedLoggable, Severity severity) {
        if (injectedLoggable != null) {
            loggable = injectedLoggable;
            loggableSeverity = severity;
        }
    }

    public static synchronized void deleteInjectedLoggable() {
        loggable = null;
        loggableSeverity = Severity.LS_NONE;
    }

    public static void log(Severity severity, String tag, String message) {
        Loggable l;
        Severity min;
        synchronized (Logging.class) {
            l = loggable;
            min = loggableSeverity;
        }
        if (l != null) {
            if (severity.ordinal() >= min.ordinal()) l.onLogMessage(message, severity, tag);
            return;
        }
        switch (severity) {
            case LS_ERROR: Log.e(tag, message); break;
            case LS_WARNING: Log.w(tag, message); break;
            case LS_INFO: Log.i(tag, message); break;
            default: Log.d(tag, message); break;
        }
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        log(Severity.LS_ERROR, tag, message);
        log(Severity.LS_ERROR, tag, e.toString());
        log(Severity.LS_ERROR, tag, getStackTraceString(e));
    }

    private static String getStackTraceString(Throwable e) {
        if (e == null) return "";
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
