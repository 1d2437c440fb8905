// Stand-in for libwebrtc's org.webrtc.Predicate: a test on one value.
package org.webrtc;

public interface Predicate<T> {
    boolean test(T arg);
}
