// Stand-in for libwebrtc's org.webrtc.Predicate: a test on one value, which the app only passes as null.
package org.webrtc;

/**
 * Declares no methods here, unlike libwebrtc's Predicate, which declares test(T).
 */
public interface Predicate<T> {
}
