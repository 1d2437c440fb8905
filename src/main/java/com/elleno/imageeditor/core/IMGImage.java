/*
 * Keeps the source bitmap, an ordered list of strokes and a fit-to-view scale, all in the
 * picture's pixel space. IMGView adds strokes and draws through draw, drawStroke and render, and
 * undo pops the newest stroke. Mosaic strokes paint with a shader built on a coarsened copy of the
 * picture, made on first use and cached until setBitmap replaces the picture. One Paint is shared
 * by every stroke, and drawStroke resets its width, shader and colour each time.
 */
package com.elleno.imageeditor.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture being edited and its strokes, in the picture's own pixels: doodles in a colour and
 * mosaic strokes that show the picture coarsened. The scale fits the picture into the view.
 */
public class IMGImage {
    /**
     * The block edge in pixels: the mosaic copy is shrunk to 1/16 of the picture in each
     * direction, then stretched back.
     */
    private static final int MOSAIC_BLOCK = 16;

    private static class Stroke {
        final Path path;
        final IMGMode mode;
        final int color;
        final float width;

        Stroke(Path path, IMGMode mode, int color, float width) {
            this.path = path;
            this.mode = mode;
            this.color = color;
            this.width = width;
        }
    }

    private Bitmap mImage;
    private Bitmap mMosaic;
    private float mScale = 1f;
    private final List<Stroke> mStrokes = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    public IMGImage() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setBitmap(Bitmap bitmap) {
        mImage = bitmap;
        // The cached mosaic and the strokes belong to the old picture, so both are dropped.
        mMosaic = null;
        mStrokes.clear();
    }

    public int getWidth() {
        return mImage == null ? 0 : mImage.getWidth();
    }

    public int getHeight() {
        return mImage == null ? 0 : mImage.getHeight();
    }

    /** The scale that fits the picture into the view. */
    public float getScale() {
        return mScale;
    }

    public void onWindowChanged(float width, float height) {
        // The scale is left unchanged until both a picture and a real view size are known.
        if (mImage == null || width <= 0 || height <= 0) return;
        // Fits the whole picture; for example, a 2000x1000 picture in a 1080x1920 view gives
        // min(0.54, 1.92) = 0.54.
        mScale = Math.min(width / mImage.getWidth(), height / mImage.getHeight());
    }

    /** Adds a stroke (a path in the picture's pixels); width is in the picture's pixels too. */
    public void addStroke(Path path, IMGMode mode, int color, float width) {
        mStrokes.add(new Stroke(path, mode, color, width));
    }

    public void undo() {
        // Calling undo on an empty list does nothing.
        if (!mStrokes.isEmpty()) mStrokes.remove(mStrokes.size() - 1);
    }

    /** Draws the picture and its strokes, in the picture's pixels. */
    public void draw(Canvas canvas) {
        if (mImage == null) return;
        canvas.drawBitmap(mImage, 0, 0, null);
        for (Stroke stroke : mStrokes) drawStroke(canvas, stroke.path, stroke.mode, stroke.color, stroke.width);
    }

    public void drawStroke(Canvas canvas, Path path, IMGMode mode, int color, float width) {
        mPaint.setStrokeWidth(width);
        if (mode == IMGMode.MOSAIC) {
            mPaint.setShader(new BitmapShader(mosaic(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // Opaque white, so the shader's colours show at full alpha.
            mPaint.setColor(0xFFFFFFFF);
        } else {
            mPaint.setShader(null);
            mPaint.setColor(color);
        }
        canvas.drawPath(path, mPaint);
    }

    private Bitmap mosaic() {
        if (mMosaic == null) {
            // Math.max(1, ...) keeps a picture under 16 pixels wide or high from scaling down to
            // zero.
            int w = Math.max(1, mImage.getWidth() / MOSAIC_BLOCK), h = Math.max(1, mImage.getHeight() / MOSAIC_BLOCK);
            // Filtering is off in both scalings, so each small pixel becomes a hard-edged block
            // when enlarged.
            Bitmap small = Bitmap.createScaledBitmap(mImage, w, h, false);
            mMosaic = Bitmap.createScaledBitmap(small, mImage.getWidth(), mImage.getHeight(), false);
        }
        return mMosaic;
    }

    /** The edited picture, as a new bitmap of the picture's size. */
    public Bitmap render() {
        if (mImage == null) return null;
        // Draws into a new ARGB_8888 bitmap, so the source bitmap stays untouched and the result
        // carries the strokes.
        Bitmap out = Bitmap.createBitmap(mImage.getWidth(), mImage.getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(out));
        return out;
    }
}
