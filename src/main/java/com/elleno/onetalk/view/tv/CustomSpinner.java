/*
 * The opened flag links the two callbacks. performClick sets it, and the first time the window
 * gets its focus back clears it. So each expand is followed by at most one collapse, and a focus
 * change that no click came before reports nothing.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that tells its listener when the drop-down opens (a click) and closes (the window gets
 * its focus back from the drop-down).
 */
public class CustomSpinner extends Spinner {
    private OnStatusListener listener;
    private boolean opened;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStatusListener(OnStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The flag is set before super.performClick shows the drop-down, so the focus loss and
        // gain that follow are already tied to this click.
        opened = true;
        if (listener != null) {
            listener.expand();
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus, when hasWindowFocus is false, is ignored; only the return of focus ends
        // the open state.
        if (opened && hasWindowFocus) {
            opened = false;
            if (listener != null) {
                listener.collapse();
            }
        }
    }

    public interface OnStatusListener {
        void expand();

        void collapse();
    }
}
