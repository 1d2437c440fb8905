/*
 * A full-screen PlusAppActivity: plain BaseLayout without the rounded background and match-parent
 * layout, keeping intent filtering and finish handling.
 */
package com.elleno.onetalk.app;

import android.widget.FrameLayout;

import com.elleno.view.BaseLayout;

public class PlusFullScreenActivity extends PlusAppActivity {

    @Override
    public BaseLayout newBaseLayout() {
        return new BaseLayout(this);
    }

    @Override
    public FrameLayout.LayoutParams getFitsLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                .LayoutParams.MATCH_PARENT);
    }
}
