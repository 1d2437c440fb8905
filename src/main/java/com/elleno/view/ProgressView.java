/*
 * Draws a circular progress ring: a filled disc behind a ring of evenly spaced stroke segments,
 * with the first `progress` segments recoloured, and optionally a centred percentage label.
 * onSizeChanged creates the shared Paint and RectF once, and onDraw does nothing until then. After
 * that, onDraw reuses both objects on every frame, switching their style, colour and insets in a
 * fixed order. The setters only store values, so a change shows on the next draw, and touch events
 * are not consumed.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ProgressView extends View {
    public static final int DIP_ROUND_RADIUS = 50;
    public static final int DIP_ROUND_WIDTH = 5;
    public static final int DIP_TEXT_SIZE = 25;
    private int roundBackground = 0xCCFFFFFF;
    private int roundColor = 0xCC222222;
    private int roundProgressColor = 0xCC1782D0;
    private int textColor = 0xFF222222;
    private float textSize = DIP_TEXT_SIZE;
    private float roundRadius = DIP_ROUND_RADIUS;
    private float roundWidth = DIP_TEXT_SIZE;
    private int maxProgress = 100;
    private int progress = 0;
    private int displayStyle = 1;
    private Paint paint;
    private RectF rect;

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The paint is built only on the first size change, so textSize is copied into it only at
        // this point.
        if(paint != null) return; //called once
        paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paint and rect come from onSizeChanged; before the first layout there is nothing to draw
        // with.
        if(paint == null) return;
        /**
         * draw a circle
         */
        int centreX = getWidth()/2; //circle center
        int centreY = getHeight()/2;
        // A radius no larger than the stroke width falls back to half the view width.
        float roundRadius = (this.roundRadius > roundWidth) //circle radius
                ? this.roundRadius : centreX;
        float widthR = roundWidth / 2; //width half radius
        // Subtracting half the stroke width keeps the stroke's outer edge on roundRadius; for
        // example, radius 50 and width 5 give a stroke centred at 47.5.
        float radius = roundRadius - widthR;
        rect.set(centreX-radius, centreY-radius, centreX+radius, centreY+radius);
        /**
         * draw background
         */
        paint.setColor(roundBackground);
        // The rect grows by half the stroke for the background and then shrinks back, so the
        // segments use the stroke-centre bounds. The background uses the paint's current style,
        // which is FILL both for a new Paint and after each onDraw, so it comes out as a solid
        // disc.
        rect.inset(-widthR, -widthR);
        canvas.drawArc(rect, 0, 360, false, paint);
        rect.inset(widthR, widthR);
        /**
         * draw 100 grids
         */
        int MAX_GRIDS = 100;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor);
        // Each segment spans half of 360/maxProgress degrees, followed by an equal gap. With
        // maxProgress 100 that gives 1.8° arcs every 3.6°, starting at -90 (twelve o'clock) and
        // going clockwise.
        float side0 = 360f / (maxProgress * 2);
        float start = -90;
        for(int i=0; i<MAX_GRIDS; ++i){
            canvas.drawArc(rect, start, side0, false, paint);
            // The start of segment i+1 is computed from the index rather than accumulated.
            start = (2*(1+i)*side0) - 90;
        }
        /**
         * draw progress grids
         */
        paint.setColor(roundProgressColor);
        start = -90;
        // Redraws the first `progress` segments over the background ones, at the same angles.
        for(int i=0; i<progress; ++i){
            canvas.drawArc(rect, start, side0, false, paint);
            start = (2*(1+i)*side0) - 90;
        }
        /**
         * draw text
         */
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        if(this.displayStyle > 0) {
            paint.setColor(textColor);
            // For example, progress 37 of 100 gives 37%; the float division avoids integer
            // truncation before scaling.
            int percent = (int)(100 * ((float)progress / maxProgress));
            String text = percent + "%";
            float textWidth = paint.measureText(text);
            // The label is centred horizontally by its measured width. Its baseline sits 0.35 ×
            // textSize below the centre (8.75 px for size 25), so the digits look vertically
            // centred.
            canvas.drawText(text, centreX - textWidth / 2, centreY + 0.35f * textSize, paint);
        }
    }

    public void setRoundBackground(int roundBackground) {
        this.roundBackground = roundBackground;
    }

    public void setRoundColor(int roundColor) {
        this.roundColor = roundColor;
    }

    public void setRoundProgressColor(int roundProgressColor) {
        this.roundProgressColor = roundProgressColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setDisplayStyle(int displayStyle) {
        this.displayStyle = displayStyle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches to the views underneath.
        return false;
    }
}
