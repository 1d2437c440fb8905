/*
 * Extends the ZXing scanner view with pinch and double-tap zoom of the camera preview and narrows
 * the decode region to match. On the first frame, buildLuminanceSource finds the preview and
 * finder child views, creates the gesture detectors, and records the unzoomed framing rectangle as
 * mSource with a copy in mTarget. Touch events feed both detectors; when a zoom is committed,
 * updateTarget shrinks mTarget around the centre of mSource, and later frames are cropped to
 * mTarget. setupCameraPreview clears the cached children and scale so the next frame scans the new
 * children again.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.elleno.util.Logger;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScaleScannerView extends ZXingScannerView implements ScaleGestureDetector.OnScaleGestureListener {

    private CameraPreview mPreview;
    private ViewFinderView mViewFinderView;

    private GestureDetector mGesture;
    private ScaleGestureDetector mScaleGesture;

    private float mScale = 1;

    private Rect mSource;
    private Rect mTarget;

    public ScaleScannerView(Context context) {
        super(context);
    }

    public ScaleScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupCameraPreview(CameraWrapper cameraWrapper) {
        // The gesture detectors are kept across previews; only the cached views and the scale
        // start over.
        mPreview = null;
        mViewFinderView = null;
        mScale = 1.0f;
        super.setupCameraPreview(cameraWrapper);
    }

    @Override
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview(width, height);
        if(rect == null) {
            return null;
        }

        // The child scan repeats on every frame until a preview is found.
        if(mPreview == null) {
            for(int i=0; i < getChildCount(); i++){
                View view = getChildAt(i);
                if(view instanceof CameraPreview) {
                    mPreview = (CameraPreview)view;
                } else if(view instanceof ViewFinderView) {
                    mViewFinderView = (ViewFinderView) view;
                } else if(view instanceof RelativeLayout) {
                    RelativeLayout group = (RelativeLayout) view;
                    if(group.getChildCount() == 1) {
                        View child = group.getChildAt(0);
                        if(child instanceof CameraPreview) {
                            mPreview = (CameraPreview)child;
                            if(mScaleGesture == null) {
                                mScaleGesture = new ScaleGestureDetector(getContext(), this);
                                // Disabling quick scale keeps a double tap from starting a
                                // one-finger zoom, leaving it to the double-tap toggle.
                                mScaleGesture.setQuickScaleEnabled(false);
                                mGesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                                    @Override
                                    public boolean onDoubleTap(MotionEvent e) {
                                        if(mPreview == null) {
                                            return false;
                                        }
                                        // Switches between no zoom and the maximum of 6.
                                        mScale = (mScale == 1.0f) ? 6.0f: 1.0f;
                                        mPreview.setScaleX(mScale);
                                        mPreview.setScaleY(mScale);
                                        updateTarget();
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // mSource and mTarget are only set when both views are found; otherwise frames use the
            // framing rectangle unchanged.
            if(null != mPreview && null != mViewFinderView) {
                mSource = new Rect(rect.left, rect.top, rect.right, rect.bottom);
                mTarget = new Rect(rect.left, rect.top, rect.right, rect.bottom);
                String log = String.format("preivew: %d*%d, finder: %d*%d/%s",
                        mPreview.getWidth(), mPreview.getHeight(),
                        mViewFinderView.getWidth(), mViewFinderView.getHeight(),
                        rect.toShortString());
                Logger.c(log, Logger.LEVEL_INFO);
            }
        }

        PlanarYUVLuminanceSource source = null;
        try{
            if(mTarget != null) {
                // 缩放后的识别区域
                rect = mTarget;
            }

            // An exception while building the source, such as a crop outside the frame, yields
            // null, the same as a missing framing rectangle.
            source = new PlanarYUVLuminanceSource(data, width, height,
                    rect.left, rect.top, rect.width(), rect.height(), false);
        } catch(Exception ex){
        }
        return source;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(mGesture != null) {
            mGesture.onTouchEvent(ev);
        }
        if(mScaleGesture != null) {
            mScaleGesture.onTouchEvent(ev);
        }
        // Consuming every event keeps the whole gesture stream coming to both detectors.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // With mScale 2, a factor of 1.5 gives 3, while a factor of 4 gives 8, which is clamped to
        // 6.
        float value = mScale * mScaleGesture.getScaleFactor();
        if(value < 1.0f) {
            value = 1.0f;
        } else if(value > 6.0f) {
            value = 6.0f;
        }

        mPreview.setScaleX(value);
        mPreview.setScaleY(value);
        // Returning false makes the detector keep measuring from the gesture start, so the factor
        // stays relative to mScale, which is only updated at the end.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if(mPreview == null){
            return false;
        }

        // Starting from the preview's current scale lets a pinch continue from a double-tap zoom.
        mScale = mPreview.getScaleX();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScale = mPreview.getScaleX();
        updateTarget();
    }

    private void updateTarget() {
        // Keeps the centred fraction 1/scale of mSource: a 600x400 source at (100,200) with scale
        // 2 becomes 300x200 at (250,300).
        float cut = 1.0f / mScale;
        int dw = (int)(mSource.width() * cut);
        int dh = (int)(mSource.height() * cut);

        mTarget.left  = mSource.left + (mSource.width() - dw)/2;
        mTarget.right = mTarget.left + dw;
        mTarget.top   = mSource.top + (mSource.height() - dh)/2;
        mTarget.bottom= mTarget.top + dh;
    }
}
