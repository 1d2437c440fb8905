/*
 * Plain View with no content of its own that hands drawing to two optional helpers, a
 * CascadeCanvas and a CascadeStyle. Each size change re-initialises both helpers with this view,
 * and each draw calls the canvas helper first and the style helper second, so style output is
 * painted over canvas output.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

// 可用于单张背景图片的简单背景视图，无文字，同时包容 样式盒子 和 快速画布
public class BoxBlankView extends View {
    public BoxBlankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public BoxBlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public BoxBlankView(Context context) {
        super(context);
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
