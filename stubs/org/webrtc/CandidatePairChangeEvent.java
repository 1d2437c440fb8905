// Stand-in for libwebrtc's org.webrtc.CandidatePairChangeEvent: a pair was selected (the app reads nothing of it).
package org.webrtc;

/**
 * This has no fields here, whereas libwebrtc's carries the local and remote candidates.
 */
public final class CandidatePairChangeEvent {
}
