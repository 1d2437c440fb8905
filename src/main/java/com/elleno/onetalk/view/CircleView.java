/*
 * Draws a white disc with a three-colour ring that spins while a background thread runs, plus
 * centred text that is either a set message or the elapsed time as mm:ss. start launches the
 * thread through TaskDispatcher; every 100 ms the thread updates progress and angle from the wall
 * clock and posts a redraw. stop sets duration to -1 and interrupts the thread, which then clears
 * thread, redraws once more and calls the Callback's onStop. Paint and drawing bounds are created
 * only in onSizeChanged, so nothing is drawn before the first layout.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

/**
 * Implements Runnable so that the same instance is the body of the progress thread started in
 * start.
 */
public class CircleView extends View implements Runnable {

    public interface Callback {
        /**
         * Called when the progress stops
         */
        public void onStop();
    }

    private String message;
    private Paint paint;            // Paint object
    private RectF rectF;            // Circle range

    /**
     * Non-null only while the progress thread runs; onDraw uses it to decide whether to rotate the
     * ring and show the time above.
     */
    private Thread thread;          // Circle progress thread
    private int roundBackground = 0xFFFFFFFF;    // Outer Circle Background
    private int roundForeground = 0xFF222222;    // Center text color
    private int[] roundColor = new int[] { 0xFFF26A7A, 0xFFD8F984, 0xFF84F1F9 };       // Circle Progress Color
    /**
     * Milliseconds per full ring turn; -1 is the stop signal that run polls.
     */
    private int duration;           // Running duration
    /**
     * Milliseconds since start, shown as mm:ss.
     */
    private long progress;          // Run progress
    private int ringSize = 12;           // Ring size
    private int textSize = 30;           // Font size
    /**
     * Ring rotation in degrees, 0 to 359, written by the progress thread.
     */
    private int angle;              // Last Angle
    private Callback callback;      // Progress CallBack

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Redraw The Circle
     * @param canvas Virtual Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = this.paint;
        // paint is created in onSizeChanged, so before the first layout this draws nothing.
        if(paint == null) return;
        // Draw Big Circle
        paint.setColor(roundBackground);
        canvas.drawArc(this.rectF, 0, 360, true, this.paint);
        // Draw Outer Ring Progress
        int halfRing = ringSize / 2;
        // Shrinks the bounds by half the stroke width so the ring's stroke stays inside the disc;
        // rectF is reused on every frame, so the negative inset after the ring must undo this or
        // the ring would shrink each frame.
        this.rectF.inset(halfRing, halfRing);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(ringSize);
        // Starts at the top (-90 degrees); while running, the start is shifted by angle so the
        // three segments appear to rotate.
        int curArc = -90;
        if(thread != null) curArc += angle;
        // Three 120-degree arcs cover the full circle, one per roundColor entry.
        for(int idx = 0; idx < 3; idx++) {
            this.paint.setColor(roundColor[idx]);
            canvas.drawArc(this.rectF, curArc, 120, false, this.paint);
            curArc += 120;
        }
        // Restore fill style for text
        this.paint.setStrokeWidth(0);
        this.paint.setStyle(Paint.Style.FILL);
        // Reset Circle Range
        this.rectF.inset(-halfRing, -halfRing);
        // drawText takes a baseline, not a centre, so the baseline is pushed 0.35 of the text size
        // below centre; with textSize 45 that is 15.75 px.
        float posY = this.rectF.centerY() + (textSize * 0.35f);
        // Example: progress 125000 ms gives 125 s, so 2 minutes 5 seconds, shown as "02:05".
        long seconds = progress / 1000;
        long minutes = seconds / 60, remain = seconds % 60;
        String display = String.format("%02d:%02d", minutes, remain);
        // Draw Message in center
        this.paint.setColor(roundForeground);
        String msg = this.message;
        if(msg == null) msg = display;
        canvas.drawText(msg, this.rectF.centerX(), posY, this.paint);
        // rectF.top is above 0 only when onSizeChanged left room over the disc; the time then goes
        // there at y = textSize, while running or when a message has taken the centre.
        if(this.rectF.top > 0 && (thread != null || this.message != null)) {
            // Draw Time above when has message
            this.paint.setColor(roundBackground);
            canvas.drawText(display, this.rectF.centerX(), textSize, this.paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Setup runs once; later size changes keep the first bounds and sizes.
        if(paint != null) return;
        // Sizes scale with density: ring 6 dp, text 15 dp.
        ringSize = (int) (CoreActivity.DEVICE_DENSITY * 6);
        textSize = (int) (CoreActivity.DEVICE_DENSITY * 15);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.rectF = new RectF(0, 0, w, h);
        this.paint.setTextSize(textSize);
        this.paint.setTextAlign(Paint.Align.CENTER);
        // A taller-than-wide view gets a square at the bottom; for w 200 and h 260 the bounds are
        // (0, 60, 200, 260).
        if(h > w) this.rectF.top = h - w;
    }
    public int getAngle() { return angle; }
    public void setAngle(int angle) { this.angle = angle; }
    public Callback getCallback() { return callback; }
    public void setCallback(Callback callback) { this.callback = callback; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public long getProgress() { return progress; }
    public void setProgress(long progress) {
        this.progress = progress;
    }
    public String getMessage() { return message; }
    public void setMessage(String message) {
        // Uses invalidate, not postInvalidate, so this setter belongs on the UI thread.
        this.message = message; this.invalidate();
    }

    /**
     * Start this Circle View
     * @param duration Running duration
     */
    public void start(int duration) {
        // Ignores a second start while running and non-positive durations, which would otherwise
        // reach the modulo in run as a zero or negative divisor.
        if(this.thread != null) return;
        if(duration <= 0) return;
        this.angle = 0;
        this.progress = 0;
        this.duration = duration;
        this.thread = TaskDispatcher.start(this, "circle");
    }
    /**
     * Stop this Circle View
     */
    public void stop() {
        // The loop exits at its next check; interrupt cuts the current 100 ms sleep short so the
        // stop path runs at once.
        this.duration = -1;
        Thread thread = this.thread;
        if(thread != null) thread.interrupt();
    }

    @Override
    public void run() {
        try {
            Logger.t("CircleView", "circle start");
            long beg = System.currentTimeMillis();
            for(;;) {
                if(duration == -1) {
                    Logger.t("CircleView", "circle stop");
                    break;
                }
                Thread.sleep(100);
                long now = System.currentTimeMillis();
                long elapsed = now - beg;
                // Progress comes from wall-clock time, not from counting ticks, so late wakeups do
                // not make it drift.
                progress = elapsed;
                int dur = duration;
                // Maps the position inside the current period to degrees: elapsed 2500 with
                // duration 1000 gives 500 / 1000 * 360 = 180.
                angle = (int) ((double) (elapsed % dur) / dur * 360.0);
                // postInvalidate because this runs off the UI thread.
                postInvalidate();
            }
        } catch (Exception e) {
            // Interruption is the normal stop path, so it is logged without an exception; any
            // other exception is passed to the logger.
            if(e instanceof InterruptedException) e = null;
            Logger.t("CircleView", "circle stop", e);
        }
        // Cleared before the last redraw so the ring is drawn unrotated, and so start can launch a
        // new thread.
        this.thread = null;
        postInvalidate();
        // Callback to stop
        Callback callback = this.callback;
        // onStop runs on the progress thread, not the UI thread.
        if(callback != null) callback.onStop();
    }

}
