/*
 * A ReplacementSpan that draws its text at 80% size over a rounded, filled rectangle; wrapBot uses
 * it to append a grey "BOT" badge after a piece of text.
 */
package com.elleno.onetalk.fix.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import com.elleno.app.CoreActivity;

public class RoundColorSpan extends ReplacementSpan {

    private float radius;   // 圆角半径

    private int bgColor;
    private int fgColor;

    private RectF rect;

    public RoundColorSpan(int fgColor, int bgColor) {
        this.fgColor = fgColor;
        this.bgColor = bgColor;

        this.rect = new RectF();
        this.radius = 2f * CoreActivity.DEVICE_DENSITY;
    }

    /**
     * Reserved width is the full-size text width plus the radius, e.g. density 2 gives radius 4,
     * so text 30 px wide takes 34 px.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return (int) (paint.measureText(text, start, end) + radius);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int currentColor = paint.getColor();
        float size = paint.getTextSize();
        paint.setColor(bgColor);        // 填充
        float left = x + radius;        // 左侧留出半径的边距
        rect.set(left, top + 0.1f * size, left + paint.measureText(text, start, end), bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setColor(fgColor);
        paint.setTextSize(0.8f * size);
        canvas.drawText(text, start, end, left + 0.1f * size, y, paint);    //  基线

        paint.setColor(currentColor);
        paint.setTextSize(size);
    }

    /**
     * The span covers only the appended "BOT" characters, so the original content keeps its own
     * styling.
     */
    public static CharSequence wrapBot(CharSequence content) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);

        int start = builder.length();
        builder.append("BOT");
        int end = builder.length();

        RoundColorSpan span = new RoundColorSpan(0xFF999999, 0xFFDDDDDD);
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
