// Stand-in for Matisse (com.zhihu.matisse): the check mark of a medium, a number (countable) or a tick.
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class CheckView extends TextView {
    public static final int UNCHECKED = Integer.MIN_VALUE;
    private boolean mCountable;
    private boolean mChecked;
    private int mCheckedNum = UNCHECKED;

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        refresh();
    }

    public void setCountable(boolean countable) {
        mCountable = countable;
        refresh();
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        refresh();
    }

    public void setCheckedNum(int checkedNum) {
        // Nothing is checked here; Matisse's own CheckView throws when setCheckedNum is called on
        // one that is not countable, and throws when setChecked is called on one that is.
        mCheckedNum = checkedNum;
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    private void refresh() {
        boolean on = mCountable ? mCheckedNum != UNCHECKED : mChecked;
        setText(!on ? "" : mCountable ? String.valueOf(mCheckedNum) : "✓");
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(on ? 0xFF1E8AE8 : 0x40000000);
        circle.setStroke(2, Color.WHITE);
        setBackground(circle);
    }
}
