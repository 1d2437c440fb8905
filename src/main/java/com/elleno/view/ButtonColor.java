/*
 * ColorDrawable for button backgrounds that shows one color normally and a second color while
 * pressed. The pressed color is either given or, when it equals the normal color, derived in
 * initDarkenColor. onStateChange chooses between the two from the enabled and pressed flags, and
 * isStateful returning true makes the framework pass those state changes in.
 */
package com.elleno.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;

import com.elleno.util.AppUtil;

public class ButtonColor extends ColorDrawable {
    public ButtonColor() {
        this(Color.TRANSPARENT, Color.TRANSPARENT);
    }
    public ButtonColor(@ColorInt int defaultColor) {
        this(defaultColor, defaultColor);
    }
    public ButtonColor(@ColorInt int defaultColor, @ColorInt int darkenColor) {
        super(defaultColor);
        this.defaultColor = defaultColor;
        this.darkenColor = darkenColor;
        this.initDarkenColor();
    }

    // 如果 darkenColor == defaultColor，全透明色取 0x33 透明度的副本，否则取加深色
    private void initDarkenColor() {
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
        // mutate keeps the color change from reaching other drawables that share this drawable's
        // constant state.
        this.mutate();
        // Without state_enabled the color is left as it was, so a disabled button keeps the color
        // it showed last.
        if (stateEnabled) {
            if (stateFocused) {
                this.setColor(darkenColor);
            } else {
                this.setColor(defaultColor);
            }
        }
        this.invalidateSelf();
        return super.onStateChange(state);
    }

    // 未选中状态颜色
    private @ColorInt int defaultColor;

    // 选中状态颜色
    private @ColorInt int darkenColor;

    public int getDefaultColor() {
        return defaultColor;
    }

    /**
     * The setters only store the value: the shown color changes on the next state change, and
     * darkenColor is not derived again.
     */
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
