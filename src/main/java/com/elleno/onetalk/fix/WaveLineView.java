/*
 * Draws a wave whose phase advances every 30 ms while it is running and not paused. setVolume sets
 * the wave's height. stopAnim and release make the next draw a flat line. onPause stops the frame
 * loop, and onResume starts it again with a redraw.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The moving wave of the voice recorder: its height follows the volume set (0 to 100) while it
 * runs; it rests while paused and after it is released.
 */
public class WaveLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int volume;
    private float phase;
    private boolean running;
    private boolean paused;

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFF1E8AE8);
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public void startAnim() {
        running = true;
        invalidate();
    }

    public void stopAnim() {
        running = false;
        invalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        invalidate();
    }

    public void release() {
        running = false;
        volume = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The volume is raised to at least 5, so even silence still shows a small wave. Example: a
        // height of 100 with volume 40 gives 20 pixels, and volume 0 gives 2.5. When the view is
        // not running, the amplitude is 0 and the line is flat.
        float amplitude = running ? h / 2f * Math.max(volume, 5) / 100f : 0;
        path.reset();
        for (int x = 0; x <= w; x += 4) {
            // The points are 4 pixels apart and trace two periods across the width, shifted by
            // phase. A second sine narrows the wave to nothing at both ends. Math.max(w, 1) avoids
            // dividing by zero before layout.
            double angle = 2 * Math.PI * x / Math.max(w, 1) * 2 + phase;
            float y = (float) (h / 2f + amplitude * Math.sin(angle) * Math.sin(Math.PI * x / Math.max(w, 1)));
            if (x == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
        // Each frame schedules the next one. Once running or paused stops it, nothing redraws
        // until invalidate is called again.
        if (running && !paused) {
            phase += 0.2f;
            postInvalidateDelayed(30);
        }
    }
}
