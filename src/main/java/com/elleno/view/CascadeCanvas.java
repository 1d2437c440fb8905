/*
 * Holds the settings for one drawing layer of a view and paints it onto a Canvas. Setters only
 * store fields, and init(View) binds the host view and copies colour, style, stroke width and text
 * size into the shared Paint. Those setters therefore reach the Paint only on the next init call.
 * draw(Canvas) picks a shape by the absolute value of type and skips it when the area, text, path
 * or bitmap it needs is missing.
 */
package com.elleno.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CascadeCanvas {

    // Shape codes for setType: a positive code fills and a negative one strokes, and draw matches
    // on the absolute value, so -1 and 1 both draw a rectangle.
    public static final int TYPE_RECTANGLE = 1;
    public static final int TYPE_CIRCLE = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_PATH = 4;
    public static final int TYPE_BITMAP = 5;

    private Paint paint;
    private int color = Color.GRAY; // 画笔色值
    private int lineSize = 1; // 画笔线宽
    private int textSize = 24; // 文字大小
    private int type; // 绘制类型，为正时搭配style=Fill或否则style=Stroke
    private Paint.Style style = Paint.Style.FILL;

    // Shared by the rectangle, circle and bitmap cases; for bitmaps a null value is replaced by a
    // computed fit, which is then kept.
    private RectF area; // 目标区域
    private View view;

    // Must run before draw, which returns early while paint is null; run it again after setColor,
    // setLineSize, setTextSize or setType so the existing Paint picks up the new values.
    public CascadeCanvas init(View view) {
        this.view = view;
        if (paint == null) paint = new Paint();
        paint.setAntiAlias(true); // 抗锯齿
        paint.setColor(color); // 设置画笔色值
        paint.setStyle(style); // 设置画笔样式
        paint.setStrokeWidth(lineSize); // 设置描边宽度
        paint.setTextSize(textSize); // 设置文字大小
        return this;
    }

    public void draw(Canvas canvas) {
        if (paint == null || type == 0) return;
        switch (Math.abs(type)) {
            case TYPE_RECTANGLE: { // 矩形
                if (area != null && !area.isEmpty()) canvas.drawRect(area, paint);
                break;
            }
            case TYPE_CIRCLE: { // 椭圆或圆形
                if (area != null && !area.isEmpty()) {
                    // The circle is inscribed in the shorter side of area and centred in it, so a
                    // 100 by 60 area gives radius 30.
                    float radius = Math.min(area.width(), area.height()) / 2;
                    canvas.drawCircle(area.centerX(), area.centerY(), radius, paint);
                }
                break;
            }
            case TYPE_TEXT: { // 文本
                if (text != null) {
                    paint.setTextAlign(Paint.Align.CENTER); // 设置文字居中
                    float x = view.getWidth() / 2;
                    // The baseline sits below the vertical centre by TEXT_MIDDLE_RATIO of the text
                    // size; with view height 200 and textSize 24, y = 100 + 8.4 = 108.4.
                    float y = view.getHeight() / 2 + textSize * CoreConfig.TEXT_MIDDLE_RATIO;
                    canvas.drawText(text, x, y, paint); // 绘制文字
                }
                break;
            }
            case TYPE_PATH: { // 路径
                if (path != null) canvas.drawPath(path, paint);
                break;
            }
            case TYPE_BITMAP: { // 图片
                if (bitmap == null) break;
                // The fit is computed only when no area was set and is reused on every later draw,
                // so a change in view size is not picked up until setArea(null) is called.
                if (area == null) {
                    area = new RectF();
                    float width = bitmap.getWidth();
                    float height = bitmap.getHeight();
                    float vw = view.getWidth();
                    // First scale to the view width, keeping the aspect ratio: a 200x100 bitmap in
                    // a 400x300 view gets diff 200, height 100 + 200 / 200 * 100 = 200, and width
                    // 400.
                    if (width != vw) {
                        float diff = vw - width;
                        height += diff / width * height;
                        width = vw;
                    }
                    float vh = view.getHeight();
                    // If the scaled height still exceeds the view, shrink both sides so the height
                    // fits exactly; the 400x200 example skips this.
                    if (height > vh) {
                        float diff = vh - height;
                        width += diff / height * width;
                        height = vh;
                    }
                    float left = 0f;
                    float top = 0f;
                    // Centre the remaining space, so the example ends at left 0, top 50 and area
                    // (0, 50, 400, 250).
                    if (vw != width) left = (vw - width) / 2;
                    if (vh != height) top = (vh - height) / 2;
                    area.set(left, top, left + width, top + height);
                }
                canvas.drawBitmap(bitmap, null, area, paint);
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

    /**
     * 获取笔触颜色值
     *
     * @return 颜色值
     */
    public int getColor() {
        return color;
    }

    /**
     * 设置笔触颜色值
     *
     * @param color 颜色值
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * 获取笔触线宽
     *
     * @return 线宽
     */
    public int getLineSize() {
        return lineSize;
    }

    /**
     * 设置笔触线宽
     *
     * @param lineSize 线宽
     */
    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    /**
     * 获取文字大小
     *
     * @return 文字大小
     */
    public int getTextSize() {
        return textSize;
    }

    /**
     * 设置文字大小
     *
     * @param textSize 文字大小
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * 获取绘画类型
     *
     * @return 绘图类型
     */
    public int getType() {
        return type;
    }

    /**
     * 设置绘画类型
     *
     * @param type 绘图类型
     */
    public void setType(int type) {
        this.type = type;
        if (type < 0) style = Paint.Style.STROKE;
        else style = Paint.Style.FILL;
    }

    /**
     * 获取绘画范围，图片类型未设置时会在首次绘制时按视图尺寸自动计算
     *
     * @return 绘画范围
     */
    public RectF getArea() {
        return area;
    }

    /**
     * 设置绘画范围
     *
     * @param area 绘画范围
     */
    public void setArea(RectF area) {
        // Passing null lets the bitmap case compute a fitted area on the next draw.
        this.area = area;
    }

    /**
     * 获取文本内容
     *
     * @return 文本内容
     */
    public String getText() {
        return text;
    }

    /**
     * 设置文本内容
     *
     * @param text 文本内容
     */
    public void setText(String text) {
        this.text = text;
    }

    private String text;

    // Path 对象，记录绘制信息
    private Path path;

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    // One spline segment as a cubic in u from 0 to 1, evaluated in Horner form in eval.
    private class Cubic {
        private float a, b, c, d; // Cubic Coefficients
        public Cubic(float a, float b, float c, float d) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
        }
        public float eval(float u) {
            return (((d * u) + c) * u + b) * u + a;
        }
    }

    public static final int CURVE_STEPS = 12; // 曲线每段的拟合线条插值

    // 解三对角矩阵 c[0]x[0] + a[1]x[1]                                                = b[0]
    //               b[1]x[0] + c[1]x[1] + a[2]x[2]                                    = b[1]
    //                         b[2]x[1] + c[2]x[2] + a[3]x[3]                          = b[2]
    //                                 ......
    //                         b[n-2]x[n-3] + c[n-2]x[n-2] + a[n-1]x[n-1]  = b[n-2]
    //                                            b[n-1]x[n-2] + c[n-1]x[n-1]  = b[n-1]
    private Cubic[] calculate(int[] x) {
        // Finds the slopes D of a natural cubic spline through x at unit spacing, with end rows 2,
        // 1 and inner rows 1, 4, 1. It needs at least two values, because with one, n is 0 and
        // gamma[n - 1] is out of range.
        int n = x.length - 1;
        float[] gamma = new float[n + 1];
        float[] delta = new float[n + 1];
        float[] D = new float[n + 1];
        int i;
        // Forward elimination of the natural cubic spline system

        gamma[0] = 1.0f / 2.0f;
        for (i = 1; i < n; i++) gamma[i] = 1 / (4 - gamma[i - 1]);
        gamma[n] = 1.0f / (2 - gamma[n - 1]);
        // For x = {0, 1, 2}, gamma is 1/2, 2/7, 7/12, delta is 1.5, 9/7, 1, and back substitution
        // gives D = 1, 1, 1.
        delta[0] = 3 * (x[1] - x[0]) * gamma[0];
        for (i = 1; i < n; i++) delta[i] = (3 * (x[i + 1] - x[i - 1]) - delta[i - 1]) * gamma[i];
        delta[n] = (3 * (x[n] - x[n - 1]) - delta[n - 1]) * gamma[n];
        D[n] = delta[n];
        // This does the backward substitution
        for (i = n - 1; i >= 0; i--) D[i] = delta[i] - gamma[i] * D[i + 1];

        Cubic[] cubics = new Cubic[n];
        for (i = 0; i < n; i++) { // We need the coefficients for n cubic equations (curves)
            // Hermite form: the segment starts at x[i] with slope D[i] and ends at x[i + 1] with
            // slope D[i + 1]; in the example c and d are 0, giving the straight line x[i] + u.
            cubics[i] = new Cubic(x[i], D[i], 3 * (x[i + 1] - x[i]) - 2 * D[i] - D[i + 1],
                    2 * (x[i] - x[i + 1]) + D[i] + D[i + 1]);
        }
        return cubics;
    }

    public void setCurve(int[] x, int[] y) {
        // Replaces any earlier path. x and y need equal lengths of at least two, since Cy is
        // indexed by the segment count of Cx; 4 points give 3 segments and 36 lineTo calls.
        path = new Path();
        Cubic[] Cx = calculate(x), Cy = calculate(y);
        path.moveTo(Cx[0].eval(0f), Cy[0].eval(0f));
        for (int i = 0; i < Cx.length; i++) {
            for (int s = 1; s <= CURVE_STEPS; s++) {
                // u starts at 1/12 rather than 0 because each segment begins where the previous
                // one ended.
                float u = s / (float) CURVE_STEPS;
                path.lineTo(Cx[i].eval(u), Cy[i].eval(u));
            }
        }
    }

    // 位图对象，记录绘制信息
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    // Any area fitted to the previous bitmap is kept and reused for the new one.
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
