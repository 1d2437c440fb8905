// Stand-in for libwebrtc's org.webrtc.RefCounted: an object with retain/release reference counting.
package org.webrtc;

public interface RefCounted {
    void retain();

    void release();
}
