/*
 * TextView that draws its own text and background first through super.onDraw and then paints
 * optional CascadeCanvas and CascadeStyle helpers over them, canvas before style. Both helpers are
 * re-initialised with this view on every size change.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

// 可用于单张背景图片和单行文字，同时包容 样式盒子 和 快速画布
public class BoxTextView extends TextView {
    public BoxTextView(Context context) {
        super(context);
    }
    public BoxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public BoxTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (cascadeCanvas != null) cascadeCanvas.init(this);
        if (cascadeStyle != null) cascadeStyle.init(this);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cascadeCanvas != null) cascadeCanvas.draw(canvas);
        if (cascadeStyle != null) cascadeStyle.draw(canvas);
    }

    private CascadeCanvas cascadeCanvas;
    public CascadeCanvas getCascadeCanvas() {
        return cascadeCanvas;
    }
    /**
     * A helper set after the view has been sized is not initialised until the next size change.
     */
    public void setCascadeCanvas(CascadeCanvas m) {
        cascadeCanvas = m;
    }

    private CascadeStyle cascadeStyle;
    public CascadeStyle getCascadeStyle() {
        return cascadeStyle;
    }
    public void setCascadeStyle(CascadeStyle m) {
        cascadeStyle = m;
    }
}
