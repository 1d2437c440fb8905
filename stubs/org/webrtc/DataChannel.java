// Stand-in for libwebrtc's org.webrtc.DataChannel: the app only receives it in a callback, and this stand-in
// never opens one.
package org.webrtc;

/**
 * This is empty here, whereas libwebrtc's wraps a native channel.
 */
public class DataChannel {
}
