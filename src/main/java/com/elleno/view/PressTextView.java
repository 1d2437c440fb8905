/*
 * TextView that drops to half alpha while pressed and enabled, and is rechecked on each drawable
 * state change.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text button that dims while it is pressed.
 */
public class PressTextView extends TextView {
    public PressTextView(Context context) {
        super(context);
    }
    public PressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PressTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // When disabled, the view keeps full alpha even under a finger.
        setAlpha(isPressed() && isEnabled() ? 0.5f : 1f);
    }
}
