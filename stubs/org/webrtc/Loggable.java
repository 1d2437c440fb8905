// Stand-in for libwebrtc's org.webrtc.Loggable: receives the log lines of the library.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
