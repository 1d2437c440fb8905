/*
 * Custom view that draws a microphone bitmap centred on a transparent background and, while
 * rippling is on, a translucent circle whose radius grows with volume. The constructor sets up the
 * paints, the bitmap and a radius taken from attributes. onSizeChanged derives the centre, a
 * default radius and the ripple gap from the padded size, and onDraw combines them. setVolume,
 * startRippling and stopRippling only store state and call invalidate to trigger a redraw.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;

/**
 * 语音识别效果View
 */
public class AudioRecognizerView extends View {
    /**
     * 当前声音大小
     */
    private int volume;

    /**
     * 是否需要进行外围圆环波纹渲染
     */
    private boolean isRipple;

    /**
     * 圆环间隙大小
     */
    private int rippleGap;

    private Bitmap mBitmap;                             //按钮图标

    private Paint mBgPaint;                             //背景画笔
    private Paint mRipplePaint = new Paint();           //外圈波纹画笔
    private Paint mBitmapPaint;                         //中间麦克风图标画笔
    // 表示中心
    private int centerX;
    private int centerY;
    private int radius;           // 按钮半径
    private static final float MAX_VOLUME = 30.0f;     // 最大音量值

    public AudioRecognizerView(Context context) {
        this(context, null);
    }

    public AudioRecognizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRecognizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mRipplePaint.setColor(AppUtil.getResColor(context, R.color.title_wrap));
        mRipplePaint.setAntiAlias(true);
        // Alpha is set after setColor because setColor replaces the alpha with the colour's own.
        mRipplePaint.setAlpha(127);

        mBgPaint = new Paint();
        mBgPaint.setColor(Color.TRANSPARENT);
        mBgPaint.setAntiAlias(true);

        mBitmapPaint = new Paint();
        mBitmapPaint.setColor(AppUtil.getResColor(context, R.color.title_wrap));
        mBitmapPaint.setAntiAlias(true);

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio_recognize);

        // Without attributes, radius stays 0 and is filled in by onSizeChanged.
        if (attrs == null) return;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AudioRecognizerView);

        // The attribute, or the default dimension, gives the button diameter, which is halved here
        // into a radius.
        radius = typedArray.getDimensionPixelOffset(0, getResources().getDimensionPixelOffset(R.dimen.audio_recognize_btn_size)) / 2;
        typedArray.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        int minSize;
        minSize = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        if (radius == 0) {
            radius = minSize / 4;     // 默认半径为最小边长的1/4
        }
        // This uses integer maths: for a 400x300 view with no padding, minSize is 300, a default
        // radius is 75 and the gap is (150 - 75) / 2 = 37.
        rippleGap = (minSize / 2 - radius) / 2; //设置为波纹间隔为最大半径减去默认半径除2
        centerX = w / 2;
        centerY = h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);

        if (isRipple) {
            // The ripple radius is radius + gap * (1 + volume / 30). With radius 75, gap 37 and
            // volume 15 it is 130.5, and it reaches radius + 2 * gap at volume 30; larger volumes
            // go further.
            canvas.drawCircle(centerX, centerY, radius + rippleGap + rippleGap * (volume / MAX_VOLUME), mRipplePaint);
        }
        canvas.drawBitmap(mBitmap, centerX - mBitmap.getWidth() / 2f, centerY - mBitmap.getHeight() / 2f, mBitmapPaint);
    }

    /**
     * 设置音量大小并重绘, 波纹半径随音量变化
     * @param volume 音量大小
     */
    public void setVolume(int volume) {
        this.volume = volume;
        invalidate();
    }

    public void startRippling() {
        isRipple = true;
        invalidate();
    }

    public void stopRippling() {
        isRipple = false;
        invalidate();
    }
}
