// Stand-in for libwebrtc's org.webrtc.voiceengine.WebRtcAudioEffects: whether the device offers the platform's
// echo canceler and noise suppressor.
package org.webrtc.voiceengine;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

public class WebRtcAudioEffects {
    public static boolean isAcousticEchoCancelerSupported() {
        try {
            // This stub checks only platform availability, unlike libwebrtc, which also consults
            // its device blocklist.
            return AcousticEchoCanceler.isAvailable();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isNoiseSuppressorSupported() {
        try {
            return NoiseSuppressor.isAvailable();
        } catch (Throwable e) {
            return false;
        }
    }
}
