/*
 * A WebQuickView whose only change is in onLoaded: it applies AdjustResize with fitClipboard(true)
 * to main before the base load handling runs. The constructors pass straight through to the
 * superclass.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elleno.onetalk.util.AdjustResize;
import com.elleno.view.WebQuickView;

public class AuxiAdjustView extends WebQuickView {
    public AuxiAdjustView(Context context) {
        super(context);
    }

    public AuxiAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiAdjustView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLoaded() {
        new AdjustResize(main).fitClipboard(true);
        super.onLoaded();
    }
}
