/*
 * A view that fits an IMGImage into its bounds and turns touches into strokes. onDraw centres the
 * picture, stores the offsets mLeft and mTop, and applies the fit scale, so IMGImage draws in
 * picture pixels. onTouchEvent uses the same offsets and scale to map finger positions back into
 * picture pixels. While a finger is down the path lives in mPath and is drawn live; on release it
 * is handed to IMGImage as a stroke.
 */
package com.elleno.imageeditor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the picture being edited, centred and fitted, and draws the strokes of the current mode
 * (doodle or mosaic) that the finger makes on it.
 */
public class IMGView extends View {
    private IMGImage mImage = new IMGImage();
    /**
     * The mode is NONE until setMode is called, and in that mode touches pass through to View.
     */
    private IMGMode mMode = IMGMode.NONE;
    /**
     * The default pen colour is opaque red in ARGB.
     */
    private int mPenColor = 0xFFFF0000;
    private Path mPath;
    private float mLeft, mTop;

    public IMGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mImage.setBitmap(bitmap);
        // Recomputes the scale now, because onSizeChanged may already have run before a picture
        // existed.
        mImage.onWindowChanged(getWidth(), getHeight());
        invalidate();
    }

    public void setMode(IMGMode mode) {
        mMode = mode;
    }

    public IMGMode getMode() {
        return mMode;
    }

    public void setPenColor(int color) {
        mPenColor = color;
    }

    public void undo() {
        mImage.undo();
        invalidate();
    }

    /** The edited picture, null when there is none. */
    public Bitmap saveBitmap() {
        return mImage.render();
    }

    private float strokeWidth() {
        float scale = mImage.getScale();
        // Uses 24 dp for mosaic and 6 dp for doodle, and dividing by the scale keeps the on-screen
        // width fixed. At density 2 and scale 0.5, a doodle is 12 / 0.5 = 24 picture pixels wide.
        float width = (mMode == IMGMode.MOSAIC ? 24 : 6) * getResources().getDisplayMetrics().density;
        return scale > 0 ? width / scale : width;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mImage.onWindowChanged(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = mImage.getScale();
        // The offsets are computed here and reused by onTouchEvent, so a touch before the first
        // draw uses offsets of 0.
        mLeft = (getWidth() - mImage.getWidth() * scale) / 2;
        mTop = (getHeight() - mImage.getHeight() * scale) / 2;
        canvas.save();
        canvas.translate(mLeft, mTop);
        canvas.scale(scale, scale);
        mImage.draw(canvas);
        if (mPath != null) mImage.drawStroke(canvas, mPath, mMode, mPenColor, strokeWidth());
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode != IMGMode.DOODLE && mMode != IMGMode.MOSAIC) return super.onTouchEvent(event);
        float scale = mImage.getScale();
        // A zero scale would make the division below meaningless, so the touch is refused.
        if (scale <= 0) return false;
        float x = (event.getX() - mLeft) / scale, y = (event.getY() - mTop) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath = new Path();
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE without a prior DOWN, when mPath is null, is ignored.
                if (mPath != null) mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (mPath != null) {
                    mPath.lineTo(x, y);
                    // The width, mode and colour are taken at release, so a change made mid-stroke
                    // applies to the whole stroke.
                    mImage.addStroke(mPath, mMode, mPenColor, strokeWidth());
                }
                mPath = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel discards the live stroke without recording it.
                mPath = null;
                break;
        }
        invalidate();
        return true;
    }
}
