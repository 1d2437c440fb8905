/*
 * A TextureView camera preview that sizes itself to a set aspect ratio and supports pinch zoom and
 * double-tap reset. Pinch gestures update a cumulative zoom kept between 1 and 10 and apply only
 * the relative change to the view's transform matrix, always pivoting on the screen centre.
 * Because of that shared pivot, reset can undo all zoom with one inverse scale. A black masker
 * view, created lazily in the parent just above the preview, can cover it.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.TaskDispatcher;

public class CameraPreview extends TextureView implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Zoom limits as cumulative factors; MIN_SCALE is also the unzoomed state that reset returns
     * to.
     */
    private static float MAX_SCALE = 10.0F, MIN_SCALE = 1.0F;
    public CameraPreview(Context context) {
        this(context, null);
    }
    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The plain gesture detector is here only for double-tap; the pinch detector does the
        // zooming.
        mGesture = new GestureDetector(getContext(), this);
        mGesture.setOnDoubleTapListener(this);
        mScaleGesture = new ScaleGestureDetector(getContext(), this);
    }

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    private float mRatio = 1.0f;

    /**
     * A zero width or height turns off ratio sizing, since onMeasure checks both stored sizes
     * before using mRatio.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            return;
        }
        mRatioWidth = width;
        mRatioHeight = height;
        mRatio = (float) width / height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // The view grows to cover the measured space rather than fit inside it. With a ratio
            // of 4:3 and a 1920x1080 spec, 1920 > 1440, so height becomes round(1920 / 1.333) =
            // 1440 and the preview overflows vertically.
            if (width > height * mRatio) {
                height = Math.round(width / mRatio);
            } else {
                width = Math.round(height * mRatio);
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Cumulative zoom from all pinches since the last reset; the matrix itself gets only per-step
     * factors.
     */
    private float mScale = MIN_SCALE;
    private boolean mScaleLock = false;

    public float getScaleFactor() {
        return mScale;
    }

    /**
     * Locking also drops any current zoom, and onScale then ignores pinches until unlocked.
     */
    public void setScaleLock(boolean v) {
        mScaleLock = v;
        if (v) {
            reset(false);
        }
    }

    public void reset(boolean visible) {
        setMasker(visible);
        // The inverse of the cumulative zoom, e.g. 1 / 4 = 0.25, undoes it because every step used
        // the same pivot.
        float s = MIN_SCALE / mScale;
        mScale = MIN_SCALE;
        scalePreview(s);
    }

    private View mMasker;

    public void setMasker(final boolean visible) {
        // The work is posted, so the masker may not yet exist or be visible when this method
        // returns.
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (mMasker == null) {
                    ViewGroup container = (ViewGroup) getParent();
                    if (container != null) {
                        // Inserting at index + 1 puts the masker directly above the preview. If
                        // there is no parent yet, nothing is created, and a later call tries
                        // again.
                        int index = container.indexOfChild(CameraPreview.this);
                        mMasker = new View(getContext());
                        mMasker.setBackgroundColor(Color.BLACK);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        container.addView(mMasker, index + 1, lp);
                    }
                }
                if (mMasker != null) {
                    mMasker.setVisibility(visible ? VISIBLE : GONE);
                }
            }
        });
    }

    private GestureDetector mGesture;
    private ScaleGestureDetector mScaleGesture;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches both detectors; the result comes from the pinch detector.
        mGesture.onTouchEvent(event);
        return mScaleGesture.onTouchEvent(event);
    }

    private void scalePreview(float s) {
        Matrix m = new Matrix();
        getTransform(m);
        CoreActivity ctx = CoreActivity.getActivity(-1);
        // Scaling about the screen centre, not the view's own centre, keeps every step on one
        // fixed pivot.
        m.postScale(s, s, ctx.getScreenWidth() / 2, ctx.getScreenHeight() / 2);
        setTransform(m);
        postInvalidate();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mScaleLock) {
            return false;
        }
        float ds = detector.getScaleFactor();
        // Clamping recomputes the step so the cumulative zoom lands exactly on the limit. With
        // mScale 8 and a factor of 1.5, 12 exceeds 10, so ds becomes 10 / 8 = 1.25 and mScale
        // becomes 10.
        float ns = mScale * ds;
        if (ns < MIN_SCALE) {
            ds = MIN_SCALE / mScale;
            ns = MIN_SCALE;
        } else if (ns > MAX_SCALE) {
            ds = MAX_SCALE / mScale;
            ns = MAX_SCALE;
        }
        mScale = ns;
        scalePreview(ds);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Reset also hides the masker.
        reset(false);
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
