/*
 * LayerDrawable with one layer that gives a button a pressed look. For a ColorDrawable layer it
 * swaps that layer's color between a normal and a pressed color, deriving the pressed one as
 * ButtonColor does; for any other layer it sets a darkening LightingColorFilter while pressed and
 * clears it when not. The colors come from the constructor arguments or, in the Drawable
 * constructor, from the layer's own color when that layer is a ColorDrawable.
 */
package com.elleno.view;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.ColorInt;

import com.elleno.util.AppUtil;

public class ButtonDrawable extends LayerDrawable {
    public ButtonDrawable(@ColorInt int defaultColor, @ColorInt int darkenColor) {
        super(new Drawable[]{new ColorDrawable(defaultColor)});
        this.defaultColor = defaultColor;
        this.darkenColor = darkenColor;
        this.initDarkenColor();
    }
    /**
     * For a background that is not a ColorDrawable both colors stay 0; onStateChange then takes
     * the filter path and never reads them.
     */
    public ButtonDrawable(Drawable background) {
        super(new Drawable[]{background});
        if (background instanceof ColorDrawable) {
            defaultColor = ((ColorDrawable) background).getColor();
            darkenColor = defaultColor;
            this.initDarkenColor();
        }
    }
    public ButtonDrawable(@ColorInt int defaultColor) {
        this(defaultColor, defaultColor);
    }

    // 如果 darkenColor == defaultColor，全透明色取 0x33 透明度的副本，否则取加深色
    private void initDarkenColor() {
        // Same rule as in ButtonColor: a zero alpha byte gets alpha 0x33 added, any other color
        // goes to AppUtil.darkenColor.
        int defaultColor = this.defaultColor;
        if (darkenColor == defaultColor) {
            if ((0xFF000000 & defaultColor) == 0) {
                darkenColor = 0x33000000 | defaultColor;
            } else {
                darkenColor = AppUtil.darkenColor(defaultColor);
            }
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean stateEnabled = false;                           // 无禁用
        boolean stateFocused = false;                           // 按下
        for (int i : state) {
            if (i == android.R.attr.state_enabled) {
                stateEnabled = true;
            } else if (i == android.R.attr.state_pressed) {
                stateFocused = true;
            }
        }
        this.mutate();
        // Layer 0 is the only layer, and its current type decides between the color path and the
        // filter path.
        Drawable background = this.getDrawable(0);
        if (background instanceof ColorDrawable) {
            if (stateEnabled) {
                if (stateFocused) {
                    ((ColorDrawable) background).setColor(darkenColor);
                } else {
                    ((ColorDrawable) background).setColor(defaultColor);
                }
            }
        } else {
            // Without state_enabled the filter is left as it was, matching the color path.
            if (stateEnabled) {
                if (stateFocused) {
                    // The filter is set on the whole LayerDrawable, so it applies to its layer.
                    setColorFilter(pressedFilter);
                } else {
                    setColorFilter(null);
                }
            }
        }
        this.invalidateSelf();
        return super.onStateChange(state);
    }
    // 默认选中显示
    private ColorFilter pressedFilter = new LightingColorFilter(0xFFCCCCCC, 0x00000001);

    // 未选中状态颜色
    private @ColorInt int defaultColor;

    // 选中状态颜色
    private @ColorInt int darkenColor;

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(@ColorInt int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public int getDarkenColor() {
        return darkenColor;
    }

    public void setDarkenColor(@ColorInt int darkenColor) {
        this.darkenColor = darkenColor;
    }

    // 始终响应状态变化
    @Override
    public boolean isStateful() {
        return true;
    }
}
