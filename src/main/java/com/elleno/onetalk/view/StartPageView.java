/*
 * Draws a start page: a footer text line, a logo above the bottom padding, a pager of news
 * bitmaps, and indicator dots. On its first size change it starts the hosting activity's timeline.
 * Touch events keep gesture state in the coordinates array. Moves redraw the pages at the drag
 * offset. A release is judged a tap or a horizontal swipe, and horizon animates that offset before
 * newsIndex changes. Taps and page turns past the last page end in enter or next, which call
 * main.post() only while allowedShowing is true.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.NewsInfo;
import com.elleno.onetalk.task.MainGrantTask;
import com.elleno.onetalk.task.MainPrivacyTask;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.view.AnimatedView;

public class StartPageView extends AnimatedView {
    private Logger log;
    private MainActivity main;
	private String footerInfo;
	private float footerSize;
	private int footerColor;

	private int contentHeight;
	private int contentWidth;
	
	/**
	 * Set before the early return below, so the timeline start is attempted only on the first size
	 * change, even when no usable activity is present.
	 */
	private boolean isRunning;
    private TextPaint paint;
    private RectF rect;


    private Drawable logoDrawable;
    private boolean hiddenLogo;
    private int logoWidth;
    private int logoHeight;

    private NewsInfo[] newsInfo;
    private int newsIndex;
    /**
     * Null when no gesture is tracked. [0] is the gesture kind (0 tap so far, 1 horizontal, 2
     * vertical), [1] and [2] are the down x and y, [3] and [4] are the drag deltas, and [5] and
     * [6] are the up x and y.
     */
    private float[] coordinates;
    private boolean centerCrop;
    /**
     * Set to 30% of the width in onSizeChanged. A slide longer than this, or any slide shorter
     * than 350 ms, turns the page.
     */
    private float shiftPrecision;

    /**
     * Gates every main.post() call in next and enter.
     */
    private boolean allowedShowing;
    
    private long downTime;
	public StartPageView(Context context) {
		super(context);
        this.init(context, null, 0);
	}

	public StartPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.init(context, attrs, 0);
	}

	public StartPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.init(context, attrs, defStyle);
	}
	
	public void init(Context context, AttributeSet attrs, int defStyle) {
        log = new Logger(this.getClass());
        
		// Missing color and size keep the fields' zero defaults.
		TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.StartPageView, defStyle, 0);
		footerInfo = array.getString(R.styleable.StartPageView_footerInfo);
		footerColor = array.getColor(R.styleable.StartPageView_footerColor, footerColor);
		footerSize = array.getDimension(R.styleable.StartPageView_footerSize, footerSize);
        if (array.hasValue(R.styleable.StartPageView_logoDrawable)) {
            logoDrawable = array.getDrawable(R.styleable.StartPageView_logoDrawable);
            // Without explicit logo sizes, the drawable's minimum size is used.
            logoWidth = (int) array.getDimension(R.styleable.StartPageView_logoWidth, logoDrawable.getMinimumWidth());
            logoHeight = (int) array.getDimension(R.styleable.StartPageView_logoHeight, logoDrawable.getMinimumHeight());
        }
		array.recycle();
				
        paint = new TextPaint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(footerSize);
        paint.setColor(footerColor);
        rect = new RectF(0, 0, 0, 0);

        // Inside MainActivity, the attribute footer text is replaced by the release label and
        // version name. Elsewhere, a fallback string is used only when no attribute was given.
        if (context instanceof MainActivity) {
            main = (MainActivity) context;
            footerInfo = context.getString(R.string.info_build_release);
            footerInfo = String.format("%s: %s", footerInfo, main.getPackageInfo().versionName);
        } else {
            if (footerInfo == null) {
                footerInfo = context.getString(R.string.hello_world);
            }
        }

	}

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        log.d("size changed: "+ w +"*"+ h +", "+ oldw +"*"+ oldh);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        log.d("density: "+ metrics.density +", scaledDensity: "+ metrics.scaledDensity);
		contentWidth = w;
		contentHeight = h;
        // For example, a width of 1080 gives a threshold of 324 px.
        this.shiftPrecision = (float)w * 0.3f;
        if (!isRunning) {
            isRunning = true;
            if (this.main == null ||this.main.isFinishing() || this.main.getTimeline() == null) {
                return;
            }
            try {
                // Privacy consent is checked first. Permission grants are checked only on API 23
                // and up, and onCheck runs only when both pass.
                if (!MainPrivacyTask.hasPrivacy(this.main)) {
                    this.main.getTimeline().onPrivacy();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MainGrantTask.isSafe(this.main)) {
                    this.main.getTimeline().onGrant();
                } else {
                    this.main.getTimeline().onCheck();
                }
            } catch (Exception e) {
                log.d("start error", e);
            }
        }
	}

    @Override
	public void onAnimatedDraw(Canvas canvas) {
        int logoHigh = 0;
        if (logoDrawable != null && !hiddenLogo) {
            int bottomSpace = this.getPaddingBottom();
            // The footer is drawn only when the bottom padding is taller than the text size. Its
            // baseline sits at the middle of the padding, pushed down by 0.35 of the text size.
            if (footerInfo != null && bottomSpace > footerSize) {
                float footerWidth = paint.measureText(footerInfo);
                float footerLeft = (contentWidth - footerWidth) / 2;
                float footerTop = contentHeight - bottomSpace / 2 + footerSize * 0.35f;
                canvas.drawText(footerInfo, footerLeft, footerTop, paint);
            }

            int logoLeft = (contentWidth - logoWidth) / 2;
            // The logo sits directly above the bottom padding. logoHigh then removes logo plus
            // padding from the height left for the news images.
            int logoTop = contentHeight - bottomSpace - logoHeight;
            logoDrawable.setBounds(logoLeft, logoTop, logoLeft + logoWidth, logoTop + logoHeight);
            logoDrawable.draw(canvas);
            logoHigh = logoHeight + bottomSpace;
        }

        if (newsInfo != null && newsIndex < newsInfo.length) {
            // During a horizontal drag, the neighbour page is drawn beside the current one. On
            // width 1080 with a delta of -200, the next page starts at 880 and the current page is
            // shifted to -200. If there is no neighbour, the current page stays unshifted.
            if (coordinates != null && coordinates[0] == 1) {
                float s = 0;
                if (coordinates[3] < 0) {
                    if (newsIndex + 1 < newsInfo.length) {
                        this.draw(canvas, newsInfo[newsIndex + 1].getImageObj(), logoHigh, contentWidth + coordinates[3]);
                        s += coordinates[3];
                    }
                } else if (coordinates[3] > 0) {
                    if (newsIndex - 1 >= 0) {
                        this.draw(canvas, newsInfo[newsIndex - 1].getImageObj(), logoHigh, coordinates[3] - contentWidth);
                        s += coordinates[3];
                    }
                }
                this.draw(canvas, newsInfo[newsIndex].getImageObj(), logoHigh, s);
            } else {
                this.draw(canvas, newsInfo[newsIndex].getImageObj(), logoHigh, 0);
            }
        }

        if (newsInfo != null && newsInfo.length > 1) {
            // Dots have a radius of half the footer size and centers 4 radii apart. With 3 pages
            // and size 20: r=10, total width 100, and the first center is at (width-100)/2+10, two
            // radii above the image area's bottom.
            float radius = (footerSize / 2);
            float width = (newsInfo.length * 2 - 1) * radius * 2;
            float x = (contentWidth - width) / 2 + radius;
            float y = (contentHeight - logoHigh) - radius * 2;
            for (int index = 0; index < newsInfo.length; index ++) {
                Paint.Style style = (index == newsIndex)? Paint.Style.FILL : Paint.Style.STROKE;
                paint.setStyle(style);
                canvas.drawCircle(x, y, radius, paint);
                x += radius * 4;
            }
        }
    }
    
    /**
     * Scales the bitmap to the content width, keeping its aspect ratio. Without centerCrop it then
     * shrinks to fit the page height; with centerCrop it grows to fill that height. Example:
     * 540x960 on 1080 wide gives 1080x1920. If the page is 1600 high and centerCrop is off, it
     * becomes 900x1600 at left 90. The shift s is added to left.
     */
    private void draw(Canvas canvas, Bitmap bitmap, int logoHigh, float s) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (width != contentWidth) {
            height += (contentWidth - width)/width*height;
            width = contentWidth;
        }
        float contentPager = contentHeight - logoHigh;
        if ((!centerCrop && height > contentPager) || (centerCrop && height < contentPager)) {
            width += (contentPager - height)/height*width;
            height = contentPager;
        }
        float left = 0;
        float top = 0;
        if (contentWidth != width) left = (contentWidth - width) / 2;
        // Vertical centering applies only when the logo is hidden; otherwise the image is top
        // aligned.
        if (hiddenLogo) top = (contentPager - height) / 2;
        if (s != 0) left += s;
        rect.set(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, null, rect, this.paint);
    }
	
	// Public methods
    
    public void destroy() {
        // Every news bitmap is recycled. The array is then dropped, so later frames skip the pager
        // and dots.
        if (newsInfo != null) {
            for (NewsInfo news : newsInfo) {
                news.getImageObj().recycle();
            }
            newsInfo = null;
        }
        log.d("start view is destroyed");
    }

    public void setAllowedShowing(boolean allowed) {
        this.allowedShowing = allowed;
    }

    public void setFooterColor(int color) {
        this.footerColor = color;
        // The same paint draws footer text, dots and bitmaps, so the color is applied to it
        // directly.
        this.paint.setColor(footerColor);
    }
    
    public void setHiddenLogo(boolean hidden) {
        this.hiddenLogo = hidden;
    }
    
    public void setNewsInfo(NewsInfo[] newsInfo) {
        this.newsInfo = newsInfo;
    }
    
    public void setCenterCrop(boolean center) {
        this.centerCrop = center;
    }
    
    // Slide control
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // A second down while a gesture is still tracked, including during a page animation,
            // is refused.
            if (coordinates != null) return false;
            coordinates = new float[7];
            coordinates[1] = event.getX();
            coordinates[2] = event.getY();
            downTime = System.currentTimeMillis();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            coordinates[5] = event.getX();
            coordinates[6] = event.getY();
            if (coordinates[0] == 0) { // 判断为点击事件
                if (newsInfo != null) this.enter(newsIndex);
                else this.enter(-1);
            } else if (coordinates[0] == 1) { // 判断为水平滑动事件
                if (coordinates[3] != 0 && newsInfo != null) {
                    int speed, index;
                    long diff = System.currentTimeMillis() - downTime;
                    if (coordinates[3] < 0) { // 往左边滑动
                        // Speed codes for horizon: ±1 turns the page, ±2 snaps back, and ±3 means
                        // there is no page beyond. Negative values mean a left swipe.
                        if (diff < 350 || -coordinates[3] > this.shiftPrecision) {
                            speed = -1; index = newsIndex + 1;
                            if (index >= newsInfo.length) { speed = -3; index = newsIndex; }
                        } else {
                            speed = -2; index = newsIndex;
                        }
                    } else { // 往右边滑动
                        if (diff < 350 || coordinates[3] > this.shiftPrecision) {
                            speed = 1; index = newsIndex - 1;
                            if (index < 0) { speed = 3; index = newsIndex; }
                        } else {
                            speed = 2; index = newsIndex;
                        }
                    }
                    // When an animation was started, coordinates is kept for the animation to
                    // update and clear.
                    if (!this.horizon(speed, index)) return true;
                }
            }
            coordinates = null;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            coordinates[3] = event.getX() - coordinates[1];
            coordinates[4] = event.getY() - coordinates[2];
            // The gesture kind is decided once, when either delta first exceeds 24 px, by
            // whichever axis moved more.
            if (coordinates[0] == 0 && (Math.abs(coordinates[3]) > 24 || Math.abs(coordinates[4]) > 24)) {
                if (Math.abs(coordinates[3]) > Math.abs(coordinates[4])) {
                    coordinates[0] = 1; // 水平滑动
                } else {
                    coordinates[0] = 2; // 垂直滑动
                }
            }
            if (coordinates[0] == 1 && newsInfo != null) {
                boolean visible;
                if (coordinates[3] < 0) { // 往左边滑动
                    visible = (newsIndex + 1 < newsInfo.length);
                } else { // 往右边滑动
                    visible = (newsIndex - 1 >= 0);
                }
                // Redraw only when a neighbour page exists in the drag direction.
                if (visible) this.invalidate();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            coordinates = null;
            this.invalidate();
            return true;
        }
        return true;
    }

    private boolean horizon(final int mode, final int index) {
        // For ±3 there is no animation: a left swipe on the last page calls next with mode 0, and
        // a right swipe on the first page calls back.
        if (Math.abs(mode) == 3) {
            if (mode < 0) this.next(0, index);
            else this.back(0, index);
            return true;
        }
        this.startAnimation(new AnimatedEvent(5, 45, 100) {
            float unit;
            public void onAnimationStart() {
                if (Math.abs(mode) == 1) {
                    // For a page turn, unit splits the remaining distance to a full width across
                    // the animation's steps, signed by direction. Example: width 1080 dragged to
                    // -300 moves -780/times per step, ending at -1080. For a snap back, unit walks
                    // the delta back to zero.
                    unit = (contentWidth - Math.abs(coordinates[3])) / times;
                    unit = unit * ((mode < 0)? -1 : 1);
                } else {
                    unit = - coordinates[3] / times;
                }
            }
            public void onAnimationLoop(int loop) {
                coordinates[3] += unit;
            }
            public void onAnimationEnd() {
                // newsIndex changes only after the animation, and clearing coordinates afterwards
                // returns drawing to a single unshifted page.
                if (mode == -1) { // 往左边滑动，进入下一页
                    next(1, index);
                    newsIndex = index;
                } else if (mode == 1) { // 往右边滑动，进入上一页
                    back(1, index);
                    newsIndex = index;
                }
                coordinates = null;
            }
        });
        return false;
    }

    public void back(int mode, int index) {
    }

    public void next(int mode, int index) {
        // Only mode 0 posts, which is the left swipe past the last page. Page turns from the
        // animation pass mode 1 and return here.
        if (mode != 0 || !allowedShowing) return;
        if (this.main != null) {
            this.main.post();
        }
    }

    public void enter(int index) {
        if (index == -1) {
            if (!allowedShowing) return;
            if (this.main != null) {
                this.main.post();
            }
            return;
        }
        String url = newsInfo[index].getAlt();
        if (url == null) return;
        log.d("news url: " + url);
        if (url.equals("home")) {
            if (!allowedShowing) return;
            if (this.main != null) {
                this.main.post();
            }
            return;
        }
        if (!url.startsWith("http://")) return;
        if (this.main != null) {
            AppUtil.openBrowser(this.main, url);
        }
    }

}
