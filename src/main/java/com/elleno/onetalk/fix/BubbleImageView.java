/*
 * Draws a picture inside a rounded bubble, with an optional drawable centred on it and an optional
 * single line of text along its bottom. Only the picture is clipped to the rounded shape; the
 * drawable and the text are painted over it without clipping. Both setters call invalidate so the
 * change appears on the next draw.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The thumbnail of an image or video message: the picture in a rounded bubble, with an optional
 * drawable in its middle (the play mark of a video) and an optional text along its bottom.
 */
public class BubbleImageView extends ImageView {
    /**
     * The path, bounds and paint are reused on every draw, so onDraw allocates nothing.
     */
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private Drawable inner;
    private CharSequence text;

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // A radius of 6 dp. The same value is also used as the inset of the text from the left and
        // bottom edges.
        radius = 6 * density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
    }

    public void setInnerDrawable(int resId) {
        inner = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setText(CharSequence text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The save and restore pair limits the clip to the picture drawn by ImageView, so the
        // inner drawable and the text can reach the corners.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (inner != null) {
            // The drawable uses its own size, capped to the view. When it reports no intrinsic
            // size, it uses a third of the view instead. Example: a 300×200 view with such a
            // drawable gets 100×66, placed at left 100 and top 67.
            int w = Math.min(inner.getIntrinsicWidth() > 0 ? inner.getIntrinsicWidth() : getWidth() / 3, getWidth());
            int h = Math.min(inner.getIntrinsicHeight() > 0 ? inner.getIntrinsicHeight() : getHeight() / 3, getHeight());
            int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
            inner.setBounds(left, top, left + w, top + h);
            inner.draw(canvas);
        }
        if (text != null && text.length() > 0) {
            float pad = radius;
            String line = text.toString();
            // breakText counts the characters that fit between the two paddings. Any text beyond
            // that is cut off with no ellipsis, and the baseline sits one radius above the bottom.
            int count = textPaint.breakText(line, true, getWidth() - 2 * pad, null);
            canvas.drawText(line, 0, count, pad, getHeight() - pad, textPaint);
        }
    }
}
