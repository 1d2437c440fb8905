/*
 * Turns a camera picture in YUV420SP layout into JPEG bytes. The layout is a full Y plane followed
 * by interleaved V,U pairs (NV21). The bytes are decoded to ARGB ints with fixed-point arithmetic.
 * For a non-zero rotation the result is turned a quarter turn with width and height swapped. It is
 * then wrapped in a Bitmap and compressed. toJPEG returns null when the byte count does not match
 * the camera's picture size.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

public class CameraShot {
    public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height; int yp = 0;
        for (int j = 0; j < height; j++) {
            // The chroma row starts after the Y plane, and each chroma row serves two luma rows.
            // For example, with width 4 and height 2, both rows read chroma from offset 8.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++) {
                // Luma is offset by 16 and floored at 0 before scaling.
                int y1192 = (yuv420sp[yp] & 0xFF) - 16;
                y1192 = y1192 < 0 ? 0 : y1192;
                // One V,U pair is read on even columns and reused for the odd column after it.
                if((i & 1) == 0) {
                    v = (yuv420sp[uvp++] & 0xFF) - 128;
                    u = (yuv420sp[uvp++] & 0xFF) - 128;
                }
                // fixed-point YUV to RGB, each channel clamped to 18 bits
                int r = 1192 * y1192 + 1634 * v,
                    g = 1192 * y1192 - 833 * v - 400 * u,
                    b = 1192 * y1192 + 2066 * u;
                r = r < 0 ? 0 : (r > kMaxChannelValue ? kMaxChannelValue : r);
                g = g < 0 ? 0 : (g > kMaxChannelValue ? kMaxChannelValue : g);
                b = b < 0 ? 0 : (b > kMaxChannelValue ? kMaxChannelValue : b);
                // The 18-bit channels are packed into 8-bit bytes by keeping their top 8 bits. For
                // example, r = 262143 gives r<<6 = 0xFFFFC0, masked to 0xFF0000.
                rgb[yp++] = 0xff000000 | (r << 6) & 0xff0000 | (g >> 2) & 0xff00 | (b >> 10) & 0xff;
            }
        }
    }

    /**
     * Equals 2^18 - 1, the largest 18-bit value.
     */
    private static final int kMaxChannelValue = 262143;

    /**
     * width and height are the output dimensions, and source pixels are read in order as row x,
     * column y. With dirY1, each one goes to row height-1-y, column x (a counterclockwise quarter
     * turn); otherwise it goes to row y, column width-1-x (a clockwise quarter turn).
     */
    public static void rotateRGB(int[] rgbCache, int[] rotCache, int width, int height, boolean dirY1) {
        if(dirY1) {
            int index = 0;
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    rotCache[(height - (y + 1)) * width + x] = rgbCache[index++];
                }
            }
        }else{
            int index = 0;
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    rotCache[(width - x - 1) + y * width] = rgbCache[index++];
                }
            }
        }
    }

    public static byte[] toJPEG(byte[] data, Camera use, int rotation, int quality) {
        Camera.Size ps = use.getParameters().getPictureSize();
        int width = ps.width;
        int height = ps.height;
        int pixelsLength = CameraCombiner.getYUVByteSize(width, height);
        // Data whose length differs from the size computed for the picture dimensions is rejected
        // with null.
        if(data.length != pixelsLength) return null;
        int[] pixels = new int[pixelsLength];
        decodeYUV420SP(pixels, data, width, height);
        if(rotation != 0) {
            // Swaps width and height by XOR, so the rotation and the Bitmap use the rotated
            // dimensions.
            width ^= height; height ^= width; width ^= height;
            int[] rgbCache = new int[pixelsLength];
            // Only 270 takes the counterclockwise branch; every other non-zero value turns
            // clockwise.
            rotateRGB(pixels, rgbCache, width, height, rotation == 270);
            pixels = rgbCache;
        }
        Bitmap mBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(pixelsLength);
        mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // The Bitmap is recycled right after compressing, since only the JPEG bytes are returned.
        mBitmap.recycle();
        return baos.toByteArray();
    }
}
