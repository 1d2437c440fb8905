/*
 * Paints border lines over a view's content. init(View) binds the host view and creates an
 * anti-aliased Paint, and draw(Canvas) reads the border fields and the view's current size on each
 * call. A positive overall border width takes precedence: one stroked rectangle is drawn, rounded
 * when borderRadius is positive, and the side widths are ignored. Otherwise each side with a
 * positive width is drawn as its own filled strip in its own colour.
 */
package com.elleno.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CascadeStyle {

    // Shared by both branches; the overall branch switches it to stroke and back to fill, so the
    // side strips always draw filled.
    private Paint paint;
    private View view;

    // Must run before draw, which returns early while paint is null and reads the view size.
    public CascadeStyle init(View view) {
        this.view = view;
        if (paint == null) paint = new Paint();
        paint.setAntiAlias(true); // 抗锯齿
        return this;
    }

    public void draw(Canvas canvas) {
        if (paint == null) return;
        if (border > 0) { // 整体边框线
            paint.setStyle(Paint.Style.STROKE); // 设置画笔「只描边」
            paint.setStrokeWidth(border);
            paint.setColor(borderColor);
            if (rectF == null) rectF = new RectF();
            // The stroke is centred on the rectangle edge, so insetting by half the width keeps it
            // inside the view: border 4 gives the rectangle (2, 2, w - 2, h - 2) and a stroke
            // covering 0 to 4, while integer division makes border 3 inset by 1.
            int left = border / 2;
            rectF.set(left, left, view.getWidth() - left, view.getHeight() - left);
            if (borderRadius > 0) canvas.drawRoundRect(rectF, borderRadius, borderRadius, paint);
            else canvas.drawRect(rectF, paint);
            paint.setStyle(Paint.Style.FILL); // 还原画笔「只填充色」
        }
        else { // 独立边框线
            if (borderLeft > 0) {
                paint.setColor(borderLeftColor);
                // Each strip spans the full height or width, and borderRadius shifts it inwards
                // from its edge, so radius 8 with borderLeft 2 covers x 8 to 10.
                canvas.drawRect(borderRadius, 0, borderRadius + borderLeft, view.getHeight(), paint);
            }
            if (borderRight > 0) {
                paint.setColor(borderRightColor);
                canvas.drawRect(view.getWidth() - borderRight - borderRadius, 0,
                        view.getWidth() - borderRadius, view.getHeight(), paint);
            }
            if (borderTop > 0) {
                paint.setColor(borderTopColor);
                canvas.drawRect(0, borderRadius, view.getWidth(), borderRadius + borderTop, paint);
            }
            if (borderBottom > 0) {
                paint.setColor(borderBottomColor);
                // Top and bottom strips are drawn after the left and right ones, so their colour
                // shows where strips cross.
                canvas.drawRect(0, view.getHeight() - borderBottom - borderRadius, view.getWidth(),
                        view.getHeight() - borderRadius, paint);
            }
        }
    }

    /**
     * 获取画笔对象
     *
     * @return 画笔对象
     */
    public Paint getPaint() {
        return paint;
    }

    // Created on the first overall-border draw and reused after that.
    private RectF rectF; // 边框线区域
    // Zero or negative selects the per-side branch in draw.
    private int border; // 边框线宽

    /** 获取边框线宽（边框线 border 有效时会覆盖各边线） */
    public int getBorder() {
        return border;
    }

    /** 设置边框线宽（边框线 border 有效时会覆盖各边线） */
    public void setBorder(int border) {
        this.border = border;
    }

    private int borderColor = Color.GRAY; // 边框线色（边框线 border 有效时会覆盖各边线）

    /** 获取边框线色（边框线 border 有效时会覆盖各边线） */
    public int getBorderColor() {
        return borderColor;
    }

    /** 设置边框线色（边框线 border 有效时会覆盖各边线） */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    // Used by both branches, as the corner radius of the overall rectangle and as the inward
    // offset of each side strip.
    private int borderRadius; // 窗口圆角（边框线 border 为窗口圆角）

    /** 获取窗口圆角值（边框线 border 为窗口圆角） */
    public int getBorderRadius() {
        return borderRadius;
    }

    /** 设置窗口圆角值（边框线 border 为窗口圆角） */
    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
    }

    /** 设置全部边框参数 */
    public void setBorder(int border, int borderColor, int borderRadius) {
        // The arguments come in the order width, colour, radius.
        this.border = border;
        this.borderRadius = borderRadius;
        this.borderColor = borderColor;
    }

    private int borderLeft; // 左边边框（边框线 border 有效时会覆盖各边线）

    /** 获取左边边框线宽（边框线 border 有效时会覆盖各边线） */
    public int getBorderLeft() {
        return borderLeft;
    }

    /** 设置左边边框线宽（边框线 border 有效时会覆盖各边线） */
    public void setBorderLeft(int borderLeft) {
        this.borderLeft = borderLeft;
    }

    private int borderLeftColor = Color.GRAY; // 左边边框线色（边框线 border 有效时会覆盖各边线）

    /** 获取左边边框线色（边框线 border 有效时会覆盖各边线） */
    public int getBorderLeftColor() {
        return borderLeftColor;
    }

    /** 设置左边边框线色（边框线 border 有效时会覆盖各边线） */
    public void setBorderLeftColor(int borderLeftColor) {
        this.borderLeftColor = borderLeftColor;
    }

    /** 设置左边边框参数 */
    public void setBorderLeft(int borderLeft, int borderLeftColor) {
        // Sets width and colour together; like the single setters, it has no effect while border
        // is positive.
        this.borderLeft = borderLeft;
        this.borderLeftColor = borderLeftColor;
    }

    private int borderRight; // 右边边框（边框线 border 有效时会覆盖各边线）

    /** 获取右边边框线宽（边框线 border 有效时会覆盖各边线） */
    public int getBorderRight() {
        return borderRight;
    }

    /** 设置右边边框线宽（边框线 border 有效时会覆盖各边线） */
    public void setBorderRight(int borderRight) {
        this.borderRight = borderRight;
    }

    private int borderRightColor = Color.GRAY; // 右边边框线色（边框线 border 有效时会覆盖各边线）

    /** 获取右边边框线色（边框线 border 有效时会覆盖各边线） */
    public int getBorderRightColor() {
        return borderRightColor;
    }

    /** 设置右边边框线色（边框线 border 有效时会覆盖各边线） */
    public void setBorderRightColor(int borderRightColor) {
        this.borderRightColor = borderRightColor;
    }

    /** 设置右边边框参数 */
    public void setBorderRight(int borderRight, int borderRightColor) {
        this.borderRight = borderRight;
        this.borderRightColor = borderRightColor;
    }

    private int borderTop; // 上边边框（边框线 border 有效时会覆盖各边线）

    /** 获取顶边边框线宽（边框线 border 有效时会覆盖各边线） */
    public int getBorderTop() {
        return borderTop;
    }

    /** 设置顶边边框线宽（边框线 border 有效时会覆盖各边线） */
    public void setBorderTop(int borderTop) {
        this.borderTop = borderTop;
    }

    private int borderTopColor = Color.GRAY; // 上边边框线色（边框线 border 有效时会覆盖各边线）

    /** 获取顶边边框线色（边框线 border 有效时会覆盖各边线） */
    public int getBorderTopColor() {
        return borderTopColor;
    }

    /** 设置顶边边框线色（边框线 border 有效时会覆盖各边线） */
    public void setBorderTopColor(int borderTopColor) {
        this.borderTopColor = borderTopColor;
    }

    /** 设置顶边边框参数 */
    public void setBorderTop(int borderTop, int borderTopColor) {
        this.borderTop = borderTop;
        this.borderTopColor = borderTopColor;
    }

    private int borderBottom; // 下边边框（边框线 border 有效时会覆盖各边线）

    /** 获取底边边框线宽（边框线 border 有效时会覆盖各边线） */
    public int getBorderBottom() {
        return borderBottom;
    }

    /** 设置底边边框线宽（边框线 border 有效时会覆盖各边线） */
    public void setBorderBottom(int borderBottom) {
        this.borderBottom = borderBottom;
    }

    private int borderBottomColor = Color.GRAY; // 下边边框线色（边框线 border 有效时会覆盖各边线）

    /** 获取底边边框线色（边框线 border 有效时会覆盖各边线） */
    public int getBorderBottomColor() {
        return borderBottomColor;
    }

    /** 设置底边边框线色（边框线 border 有效时会覆盖各边线） */
    public void setBorderBottomColor(int borderBottomColor) {
        this.borderBottomColor = borderBottomColor;
    }

    /** 设置底边边框参数 */
    public void setBorderBottom(int borderBottom, int borderBottomColor) {
        // The bottom strip is drawn borderRadius above the bottom edge.
        this.borderBottom = borderBottom;
        this.borderBottomColor = borderBottomColor;
    }

}
