/*
 * Draws a pull-down refresh header: a strip as tall as the current pull distance holding an
 * optional icon and text, centred horizontally. The owner supplies sizes through setMeasure before
 * the first layout, then feeds the pull distance, icon mode and angle, and redraws the view
 * itself, since no setter calls invalidate. Icon rotation follows the pull until the wait
 * distance, then the icon slides down and shrinks. Messages and destroy calls are forwarded to the
 * agency object when it implements the matching interface.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

// 下拉刷新
public class PullDownView extends View implements AuxiPost, CoreFree {
    public static final int MODE_END = 0;
    public static final int MODE_START = 1;
    public static final int MODE_WAIT = 2;

    public static final int DIP_WAIT_DISTANCE = 50;
    public static final int DIP_TEXT_GAP = 5;
    public static final int DIP_TEXT_SIZE = 14;
    public static final int DIP_ICON_SIZE = 18;

    private Object agency;
    private Paint paint;
    private Matrix matx;
    private int width;
    private float fontGap, fontSize, fontMiddle;

    private int dragColor = 0xffeeeeee;
    private int textColor = 0xff999999;

    private String dragText;
    private Bitmap dragIcon;

    private int iconMode, iconAngle, iconSize;
    private int waitDistance;
    private float distance;

    //region 构造器方法
    public PullDownView(Context context) {
        super(context);
    }
    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PullDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    //endregion

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs its setup only once, because paint is created here; width and fontMiddle are never
        // refreshed on later resizes, and fontSize must already be set by setMeasure or text is
        // drawn at size 0.
        if(paint != null) {
            return;
        }
        width   = getWidth();
        // Moves the baseline down to centre glyphs on y; with fontSize 40, fontMiddle is 14.
        fontMiddle = 0.35f * fontSize;

        matx = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first layout or while the header is fully collapsed.
        if(null == paint ||distance == 0) {
            return;
        }

        paint.setColor(dragColor);
        canvas.drawRect(0, 0, width , distance, paint);
        // Clipping to the strip hides the icon and text until the pull reveals them.
        canvas.clipRect(0, 0, width , distance);

        // y uses integer division of waitDistance, so content sits in the middle of the wait
        // height, not of the current strip.
        float y=waitDistance/2 ,x=width/2 ;
        float iconWidth = 0;
        if(dragIcon != null) {
            iconWidth += dragIcon.getWidth() + fontGap;
        }
        if(dragText != null) {
            iconWidth += paint.measureText(dragText);
        }
        // Left-aligns the icon-plus-text group so its centre is at width/2; width 1080, icon 60,
        // gap 15, text 200 gives total 275 and x = 402.5, measured with the unscaled bitmap width.
        x -= iconWidth/2;

		if(dragIcon != null) {
            float dx = dragIcon.getWidth()/2;
            float dy = dragIcon.getHeight()/2;
            float scale = (float)iconSize / dragIcon.getWidth();
            // Because later steps are pre-concatenated, the bitmap is scaled first, then rotated
            // about its centre, then translated so its centre is at y.
            matx.setTranslate(x, y - dy);

		    if(iconMode == MODE_START) {
                float deg = 1;
                // With waitDistance 150 and distance 200, dz is 50: the icon stays at 180 degrees,
                // moves down 50, its scale drops by 0.25, and the text follows through y.
                if(distance > waitDistance) {
                    float dz = distance - waitDistance;
                    scale-= dz / distance;
                    y    += dz;
                    matx.preTranslate(0, dz);
                } else {
                    // Below the wait distance the icon turns proportionally, e.g. distance 75 of
                    // 150 gives 90 degrees.
                    deg = distance / waitDistance;
                }
                matx.preRotate(deg * 180, dx, dy);
            } else if(iconMode == MODE_WAIT && iconAngle != 0) {
                matx.preRotate(iconAngle, dx, dy);
            }
            matx.preScale(scale, scale, dx, dy);
            canvas.drawBitmap(dragIcon, matx, paint);
            x+= dragIcon.getWidth() + fontGap;
        }

		if(dragText != null) {
            paint.setColor(textColor);
            canvas.drawText(dragText, x, y+fontMiddle, paint);
		}
    }

    @Override
    public void onMessage(View sender, String msg, String lang) {
        if(agency instanceof AuxiPost) {
            ((AuxiPost)agency).onMessage(sender, msg, lang);
        }
    }

    @Override
    public void destroy() {
        if(agency instanceof CoreFree) {
            ((CoreFree) agency).destroy();
        }
    }

    public void setAgency(Object agency) {
        this.agency = agency;
    }

    public void setDragColor(int drawColor) {
        this.dragColor = drawColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setDragIcon(Bitmap dragIcon) {
        this.dragIcon = dragIcon;
    }

    public void setDragText(String dragText) {
        this.dragText = dragText;
    }

    public void setIconMode(int iconMode) {
        this.iconMode = iconMode;
    }

    public void setIconAngle(int iconAngle) {
        this.iconAngle = iconAngle;
    }

    public boolean incIconAngle(int angle) {
        if(nextIconFrame()) {
            // Advances only while waiting at rest and wraps, so 350 plus 20 gives 10; the return
            // value tells the caller whether the angle moved.
            iconAngle = (iconAngle + angle) % 360;
            return true;
        }
        return false;
    }

    public boolean nextIconFrame() {
        // The exact float comparison works because distance is only ever set from an int.
        return iconMode == MODE_WAIT && distance == waitDistance;

    }

    //region 初始设置方法
    public void setMeasure(int waitDist, int _fontGap, int textSize, int iconSize) {
        // Values are stored as given, with no dip conversion here.
        this.waitDistance = waitDist;
        this.fontGap  = _fontGap;
        this.fontSize = textSize;
        this.iconSize = iconSize;
    }
    public int getWaitDistance() {
        return waitDistance;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
    //endregion
}
