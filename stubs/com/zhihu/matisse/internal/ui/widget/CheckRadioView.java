// Stand-in for Matisse (com.zhihu.matisse): the round "original size" mark, filled when checked, in a colour.
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CheckRadioView extends ImageView {
    private boolean mChecked;
    private int mColor = 0xFF1E8AE8;

    public CheckRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        refresh();
    }

    public void setColor(int color) {
        mColor = color;
        refresh();
    }

    /**
     * Drawn as a plain circle in a fixed default colour; Matisse's own view shows radio drawables
     * tinted from a theme attribute.
     */
    private void refresh() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setStroke(3, mColor);
        circle.setColor(mChecked ? mColor : 0);
        setImageDrawable(circle);
    }
}
