/*
 * ImageView that drops to half alpha while pressed and enabled; the state is checked again
 * whenever the drawable state changes.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that dims while it is pressed.
 */
public class PressImageView extends ImageView {
    public PressImageView(Context context) {
        super(context);
    }
    public PressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A disabled view stays at full alpha even while touched.
        setAlpha(isPressed() && isEnabled() ? 0.5f : 1f);
    }
}
