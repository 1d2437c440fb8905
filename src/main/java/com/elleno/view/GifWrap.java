/*
 * Shows a frame-by-frame animation built from an array of drawable resource ids. onLoad adds a
 * centred ImageView showing the first id. When animation is requested and there is more than one
 * frame, onLoad registers the view with GifUtil. Through GifPort it reports whether it is on
 * screen and advances one frame on each nextGifFrame call, and destroy unregisters it. Every touch
 * is consumed, so touches stop at this frame.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.util.GifPort;
import com.elleno.util.GifUtil;

public class GifWrap extends FrameLayout implements GifPort, CoreFree {
    public GifWrap(Context context) {
        super(context);
    }

    public GifWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifWrap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean hasGif; private ImageView image;
    private int[] gifImages; private int gifIndex;

    public void onLoad(int[] gifImages, boolean hasGif, int imageWidth, int imageHeight, ImageView.ScaleType imageScaleType){
        // With a null or empty array nothing changes; hasGif stays false, so destroy does nothing
        // either.
        if(gifImages == null || gifImages.length == 0) return;

        this.gifImages = gifImages;
        this.hasGif = hasGif;
        this.setImageView(imageWidth, imageHeight, imageScaleType);
        this.image.setImageResource(gifImages[0]);
        // A single frame is shown statically and never registered, even if hasGif is true.
        if(this.hasGif && gifImages.length > 1) GifUtil.addGif(this);
    }

    public void onLoad(int[] gifImages, boolean hasGif){
        this.onLoad(gifImages, hasGif, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ImageView.ScaleType.CENTER);
    }

    public void setImageView(int width, int height, ImageView.ScaleType scaleType) {
        // Each call adds a new ImageView child, centred with the given size and scale type.
        this.image = new ImageView(getContext());
        this.image.setScaleType(scaleType);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
        param.gravity = Gravity.CENTER;
        this.addView(this.image, param);
    }

    @Override
    public void destroy(){
        if(this.hasGif) GifUtil.removeGif(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean isUpdateGif(){
        return isShown();
    }

    @Override
    public void nextGifFrame(){
        // The index wraps around. With three frames the sequence runs 1, 2, 0, 1, and so on,
        // because onLoad already showed index 0.
        int i = this.gifIndex + 1;
        i = i % this.gifImages.length;
        this.gifIndex = i;
        this.image.setImageResource(this.gifImages[i]);
    }
}
