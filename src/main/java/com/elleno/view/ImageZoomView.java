/*
 * Draws one bitmap through a single Matrix that holds fit, zoom and pan together. fit resets the
 * matrix so the bitmap is centred at the largest scale that fits. onScale multiplies the matrix
 * around the fingers' focus, clamped between fitScale and four times fitScale. A one-finger move
 * translates it only while zoomed in. A size change or a new image resets everything to the fit.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one bitmap fitted into the view; two fingers zoom it (1x to 4x of the fit), one finger
 * moves a zoomed image.
 */
public class ImageZoomView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector detector;
    /**
     * fitScale is the most recently computed fit; scale is the current total scale, so scale /
     * fitScale is the zoom level, from 1 to 4.
     */
    private float fitScale = 1f, scale = 1f;
    /**
     * Last pointer position, used to turn each move into a delta.
     */
    private float lastX, lastY;

    public ImageZoomView(Context context) {
        this(context, null);
    }
    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, this);
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        fit();
        invalidate();
    }

    private void fit() {
        matrix.reset();
        // Before layout the size is 0, so the matrix stays identity; onSizeChanged fits again once
        // the size is known.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // Example: a 200 by 100 view and a 400 by 400 bitmap give min(0.5, 0.25) = 0.25. The image
        // is then 100 wide and is centred with an x offset of (200 - 100) / 2 = 50 and a y offset
        // of 0.
        fitScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        scale = fitScale;
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        // The detector sees every event first, so isInProgress below reflects a pinch that is
        // under way.
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is off at fit scale, so an unzoomed image never moves from the centre.
                if (!detector.isInProgress() && event.getPointerCount() == 1 && scale > fitScale) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the remaining finger becomes the reference so the next move
                // does not jump: if index 0 lifts, index 1 is used, otherwise index 0.
                lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Example: with fitScale 0.25, scale 0.9 and factor 1.2, the product 1.08 is clamped to
        // the cap of 1.0, so the relative factor is 1.0 / 0.9.
        float next = Math.max(fitScale, Math.min(fitScale * 4, scale * detector.getScaleFactor()));
        float factor = next / scale;
        scale = next;
        // At the lower bound the whole matrix is rebuilt, so any pan is dropped and the image is
        // centred again.
        if (scale == fitScale) {
            fit();
        } else {
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        }
        invalidate();
        return true;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
