/*
 * A TextView that rewraps its own text to the usable width each time its size changes, using
 * AppUtil.autoSplitText. getText caches the first text it returns and returns that cache from then
 * on, so each split starts from the original string rather than from an already split one.
 */
package com.elleno.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elleno.util.AppUtil;

@SuppressWarnings("unused")
public class TextSplitView extends TextView {
    public TextSplitView(Context context) {
        super(context);
    }

    public TextSplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSplitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private String rawText;

    @Override
    public CharSequence getText() {
        if (rawText == null) {
            this.rawText = super.getText().toString();
        }
        return this.rawText;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (this.getText() != null && this.rawText.length() > 0) {
            TextPaint tp = getPaint();
            // Usable width is the new width minus the left and right padding.
            int width = w - getPaddingLeft() - getPaddingRight();
            String splitText = AppUtil.autoSplitText(this.rawText, tp, width);
            this.setText(splitText);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
