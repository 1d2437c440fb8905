/*
 * Shows 27 labels stacked in equal cells; onDraw and onTouchEvent split the height into the same
 * grid. The listener hears about a letter only when the finger enters a new cell, and hears once
 * more on release or cancel with isTouch false. The touched cell is drawn highlighted until
 * release.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside a list ("#" and A to Z): touching or sliding over it reports the letter
 * under the finger, and the release reports it once more as no longer touched.
 */
public class SlideBar extends View {
    /**
     * The position of each label in this array is its cell index, counting from the top.
     */
    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(boolean isTouch, String letter);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchLetterChangeListenner listener;
    /**
     * The index of the cell under the finger, or -1 when there is no touch.
     */
    private int touched = -1;

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The baseline is set so that the glyph's middle lands on the middle of the cell. Because
        // ascent is negative, subtracting half of ascent plus descent moves the baseline down.
        float cell = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touched ? 0xFF1E8AE8 : Color.GRAY);
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: with a height of 540, each cell is 20 pixels, and y 45 gives 2.25, which
        // truncates to 2 for "B". A finger above or below the bar is clamped to "#" or "Z".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != touched) {
                    touched = index;
                    if (listener != null) listener.onTouchLetterChange(true, LETTERS[index]);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last letter is reported with false. touched is then reset to -1, so the next
                // down always reports its letter.
                if (listener != null && touched >= 0) listener.onTouchLetterChange(false, LETTERS[touched]);
                touched = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
