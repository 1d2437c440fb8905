/*
 * Presents a task activity as a white rounded panel, centred and inset from the top and bottom
 * edges, with a width that keeps the screen's aspect ratio. Launched intents pass through
 * PlusUtil.filterIntent first. On finish, the fade flag is set when the next CoreActivity is also
 * of this type.
 */
package com.elleno.onetalk.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreMock;

public class PlusAppActivity extends TaskActivity {

    @Override
    public BaseLayout newBaseLayout() {
        BaseLayout bl = super.newBaseLayout();
        int p = WebCoreMock.getGlobalSize(12);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.WHITE);
        // Eight values give x and y radii for the four corners, all equal to p.
        drawable.setCornerRadii(new float[]{p, p, p, p, p, p, p, p});
        // 背景
        bl.setBackgroundDrawable(drawable);
        return bl;
    }

    @Override
    public FrameLayout.LayoutParams getFitsLayoutParams() {
        int p = WebCoreMock.getGlobalSize(12);
        // Example: a 1000x2000 screen with p 24 gives height 1952 and width 1000*1952/2000 = 976,
        // using integer division.
        int height = getScreenHeight() - p * 2;
        int width = getScreenWidth() * height / getScreenHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        lp.topMargin = p;
        lp.bottomMargin = p;
        return lp;
    }

    @Override
    public void startActivity(Intent intent) {
        intent = PlusUtil.filterIntent(this, intent);
        // A null result from the filter drops the launch entirely.
        if (intent == null) return;
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();

        // Checked after super.finish, using whichever activity getActivity(-1) now returns.
        CoreActivity ca = CoreActivity.getActivity(-1);
        if (ca instanceof PlusAppActivity) {
            TRANSITION_FINISH_FADE = true;
        }
    }
}
