// Stand-in for libwebrtc's org.webrtc.MediaStreamTrack (no native media): a named audio or video track that can be
// switched on and off.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Succeeds even after dispose, whereas libwebrtc's tracks throw IllegalStateException once
     * disposed.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }
}
