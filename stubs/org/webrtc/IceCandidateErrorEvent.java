// Stand-in for libwebrtc's org.webrtc.IceCandidateErrorEvent: a failed candidate gathering (never, here).
package org.webrtc;

public final class IceCandidateErrorEvent {
}
