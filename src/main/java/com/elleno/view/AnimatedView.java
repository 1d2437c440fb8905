/*
 * Runs a frame-paced animation for a custom view: startAnimation hands a loop to
 * TaskDispatcher.push that calls the event's hooks, requests a redraw at each step and sleeps,
 * while onDraw marks the step as painted and wakes the loop. The AnimatedEvent is the state shared
 * by both sides, with isAnimated set by the loop and cleared by onDraw. Only one event runs at a
 * time, and the field holding it is cleared when the loop ends.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.concurrent.Future;

public class AnimatedView extends View {

    /**
     * Non-null while an animation runs; startAnimation returns early in that case, and the loop
     * sets it back to null when done.
     */
    public AnimatedEvent animatedEvent;
    public AnimatedView(Context context) {
        super(context);
    }
    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AnimatedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        onAnimatedDraw(canvas);

        // Clearing isAnimated tells the loop this step was drawn, and notifyAll ends an early wait
        // when block is positive.
        final AnimatedEvent event = this.animatedEvent;
        if(event != null){
            event.isAnimated = false;
            if(event.isBlockAnimated){
                synchronized (event){
                    event.notifyAll();
                }
            }
        }
    }

    public void startAnimation(final AnimatedEvent event) {
        if(this.animatedEvent != null) return;
        this.animatedEvent = event;
        event.animatedFuture = TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                event.onAnimationStart();
                try {
                    // a negative times value loops practically without end
                    int i = event.times < 0 ? Integer.MIN_VALUE : 1;
                    // With times 3, i takes 1 and 2; an index whose previous step has not been
                    // drawn yet is skipped but still counted.
                    for(; i < event.times; i++){
                        if(event.isAnimated) continue;

                        event.isAnimated = true;
                        event.onAnimationLoop(i);

                        AnimatedView.this.postInvalidate();
                        Thread.sleep(event.delay);
                        // If onDraw already ran during the sleep, there is no need to wait.
                        if(!event.isAnimated) continue;

                        if(event.isBlockAnimated){
                            synchronized (event) {
                                event.wait(event.block);
                            }
                        }
                    }
                }catch (Exception ex){
                    Logger.t("AnimatedView", "animate error", ex);
                }
                AnimatedView.this.animatedEvent = null;
                event.onAnimationEnd();
                AnimatedView.this.postInvalidate();
            }
        });
    }
    public void onAnimatedDraw(Canvas canvas) {

    }
    public class AnimatedEvent {

        public Future<?> animatedFuture;
        public boolean isBlockAnimated;
        public boolean isAnimated;
        public int times;
        public int delay;
        public int block;

        public AnimatedEvent(int times, int delay, int block){
            this.times = times;
            this.delay = delay;
            this.block = block;
            this.isBlockAnimated = block > 0;
        }

        public void onAnimationStart() {

        }
        public void onAnimationLoop(int loop) {

        }
        public void onAnimationEnd() {

        }
    }
}
