/*
 * Animates a ProgressBar from its current value to a target: setProgress records both ends, and
 * each frame sets the bar to the linear blend for the interpolated time.
 */
package com.elleno.onetalk.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {

    private ProgressBar progressBar;
    private int to;
    private int from;

    public ProgressAnimation(ProgressBar pb){
        this.progressBar = pb;
    }

    /**
     * Call this before starting the animation; the start value is read from the bar at this
     * moment.
     */
    public void setProgress(int progress) {
        this.from = this.progressBar.getProgress();
        this.to = progress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        ProgressBar pb = this.progressBar;
        if(pb == null)
            return;
        // For example, from 20 to 80 at time 0.5 gives 50; a negative result is clamped to 0.
        float v = from + (to - from) * interpolatedTime;
        pb.setProgress((int) (v < 0 ? 0 : v));
    }

}
