// Stand-in for libwebrtc's org.webrtc.VideoCodecStatus: the result of an encoder or decoder call. No encoder or
// decoder is made here and the app only passes results on, so no code is named.
package org.webrtc;

public enum VideoCodecStatus {
}
