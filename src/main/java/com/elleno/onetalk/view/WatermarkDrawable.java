/*
 * Paints a faint, rotated text label across a view as its foreground, in one of three layouts.
 * Mode 0 is a centered grid of labels each turned -15 degrees, mode 1 is one centered label, and
 * any other mode tiles staggered rows on a canvas turned -30 degrees. The paint and spacing are
 * built lazily on the first draw. The static setView helpers build the label from the current
 * user's nickname and mobile tail, then install the drawable only on API 23 and up.
 */
package com.elleno.onetalk.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.WebCoreMock;

public class WatermarkDrawable extends Drawable {

	/**
	 * The default size is DIP_TEXT_SIZE passed through WebCoreMock.getGlobalSize once, at class
	 * load.
	 */
	private static final int DEFAULT_TEXT_SIZE = WebCoreMock.getGlobalSize(TabsConfig.DIP_TEXT_SIZE);

    private Paint paint;
    private int mode; // 0: grid, 1: centered, others: tiled rows
    private int mTextSize;
    private String logo;
    /**
     * x and y are grid margins, xs and ys the gaps between cells, and tw and th the cell width and
     * height. All are set on the first draw.
     */
    private int x;
    private int xs;
    private int tw;
    private int y;
    private int ys;
    private int th;
    

    public WatermarkDrawable(int mode, String logo) {
        this(mode, logo, DEFAULT_TEXT_SIZE);
    }

	public WatermarkDrawable(int mode, String logo, int textSize) {
        this.mode = mode;
        this.logo = logo;
        this.mTextSize = textSize;
	}

    @Override
    public void draw(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);

	        paint.setTextSize(mTextSize);
	        // Alpha 0x19 is 25 of 255, about 10% opacity.
	        paint.setAlpha(0x19);

            if (mode == 1) paint.setTextAlign(Paint.Align.CENTER);

	        x = y = WebCoreMock.getGlobalSize(20);
	        xs = ys = WebCoreMock.getGlobalSize(50);
	        tw = WebCoreMock.getGlobalSize(100);
	        th = WebCoreMock.getGlobalSize(40);
        }

        Rect bounds = getBounds();
        int w = bounds.width();
        int h = bounds.height();
        canvas.save();
        if (mode == 0) {
        	// Fits as many cells as the margin allows and centers the block. If the scaled sizes
        	// were x=20, tw=100, xs=50 on w=1000, then xn=6, dw=20+600+250=870, and each column
        	// shifts right by (1000-870)/2=65.
        	int xn = (w - x)/(tw + xs);
        	int yn = (h - y)/(th + ys);
        	int dw = x + tw * xn + xs * (xn - 1);
        	int dh = y + th * yn + ys * (yn - 1);
        	int aw = tw / 2, ah = th / 2;
        	for (int xi = 0; xi < yn; xi++) {
        		int dy = this.y + (h - dh)/2 + (th + ys) * xi;
        		for (int xa = 0; xa < xn; xa ++) {
            		int dx = this.x + (w - dw)/2 + (tw + xs) * xa;
            		float ox = dx + aw;
            		float oy = dy + ah;
            		// Each label is turned about its cell center and the canvas is turned back, so
            		// the rotation does not accumulate.
            		canvas.rotate(-15, ox, oy);
                    canvas.drawText(logo, dx, dy, paint);
                    canvas.rotate(15, ox, oy);
        		}
        	}
        } else if (mode == 1) {
        	int ox = w / 2;
        	int oy = h / 2;
        	canvas.rotate(-15, ox, oy);
            canvas.drawText(logo, ox, oy, paint);
            canvas.rotate(15, ox, oy);
        } else {
            // Rows run every tenth of the height, stepping at least 1 px. Each row starts at -w so
            // the rotated text still covers the left edge. Labels repeat every two text widths,
            // and odd rows are offset by one width for a checkerboard.
            canvas.rotate(-30);
        	float width = paint.measureText(logo);
        	int tick = 0;
        	for (int i = h / 10; i <= h; i += Math.max(1, h / 10)) {
    			float n = - w;
    			float z = (tick % 2) * width;
                tick ++;
    			while (n + z < w) {
    				canvas.drawText(logo, n + z, i, paint);
    				n += width * 2;
    			}
        	}
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
    	return PixelFormat.UNKNOWN;
    }
    
    public static void setView(View view, int mode, String logo) {
    	setView(view, mode, logo, DEFAULT_TEXT_SIZE);
    }
    
    public static void setView(View view, int mode, String logo, int textSize) {
    	// View.setForeground needs API 23, so older versions keep no watermark.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        WatermarkDrawable drawable = new WatermarkDrawable(mode, logo, textSize);
        view.setForeground(drawable);
    }

    public static void setView(View view, int mode) {
    	setView(view, mode, DEFAULT_TEXT_SIZE);
    }

    public static void setView(View view, int mode, int textSize) {
    	CoreActivity main = CoreActivity.getActivity(0);
    	if (main == null) return;
    	CoreInfo info = main.getSetting();
    	if (info == null) return;
    	StringBuilder sb = new StringBuilder(); 
    	JsonModal usr = info.getUserInfo();
    	// The label is the nickname, or the app name if it is empty, followed by the last four
    	// characters of the mobile. A shorter mobile is kept whole.
    	if (usr != null) {
    		String nick = usr.optString("nickname");
    		if (!LangUtil.hasLength(nick)) nick = main.getString(R.string.app_name);
    		sb.append(nick);
    		String mobile = usr.optString("mobile");
    		if (mobile != null) {
    			sb.append(" ");
    			nick = mobile.substring(Math.max(0, mobile.length() - 4));
    			sb.append(nick);
    		}
    	}
    	// With no user info, the app name alone is used.
    	if (sb.length() == 0) sb.append(main.getString(R.string.app_name));
    	setView(view, mode, sb.toString(), textSize);
    }

    public static void setView(View view) {
        setView(view, 0);
    }

    public static void clearView(View view) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        view.setForeground(null);
    }

}
