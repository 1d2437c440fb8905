/*
 * Sets up a LinearLayout whose default background is a white card with a 1-pixel grey edge and 6
 * dp corners.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bubble of a card message (link, merged record): a LinearLayout on a rounded white card,
 * unless the layout gives it another background.
 */
public class BubbleLayout extends LinearLayout {

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The super constructor has already applied the XML attributes, so this check is null only
        // when the layout set no background. The stroke width is 1 pixel, not 1 dp.
        if (getBackground() == null) {
            GradientDrawable card = new GradientDrawable();
            card.setColor(0xFFFFFFFF);
            card.setStroke(1, 0xFFE0E0E0);
            card.setCornerRadius(6 * context.getResources().getDisplayMetrics().density);
            setBackground(card);
        }
    }
}
