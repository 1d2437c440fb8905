// Stand-in for libwebrtc's org.webrtc.RtpReceiver: the receiving side of a media section (the app reads nothing).
package org.webrtc;

public class RtpReceiver {
}
