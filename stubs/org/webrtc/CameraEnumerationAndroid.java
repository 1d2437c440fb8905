// Stand-in for libwebrtc's org.webrtc.CameraEnumerationAndroid: a capture size and frame rate range (in
// thousandths of a frame per second).
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public static class FramerateRange {
            public int min;
            public int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }

        @Override
        public String toString() {
            // The raw thousandths are printed here, whereas libwebrtc divides them by 1000, so
            // 30000 shows as 30.0.
            return width + "x" + height + "@[" + framerate.min + ":" + framerate.max + "]";
        }
    }
}
