/*
 * Draws a vertical index strip of 28 cells ('@', A to Z, '#'). While a finger slides over it, it
 * calls the JavaScript function named by "entry" with the character under the finger. onLoad keeps
 * the web view and font size, and onSizeChanged builds the paint and cell height once. onDraw
 * paints the glyphs, with a background tint while the strip is pressed. onTouchEvent maps the
 * finger's y position to a cell through updateClickIndex.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreView;

/** 字母表快速检索：
 */
public class AuxiAlphaView extends View implements AuxiPort {
	public static final int DIP_TEXT_SIZE = 12;
	/**
	 * Must match the glyphs drawn in onDraw and the mapping in mapToChar: '@', 26 letters, '#'.
	 */
	private static final int ALPHA_COUNT = 28;
	private static final int COLOR_TEXT_FG = 0XFF666666;
	private static final int COLOR_TEXT_BG = 0X0F000000;

	private float fontSize;
	private float fontMiddle;
	private float cellHeight;
	private Paint paint;

	private boolean isCk;
	private int ckIdx;

	private String entry;

	public AuxiAlphaView() {
		this(CoreActivity.getActivity(-1));
	}
	public AuxiAlphaView(Context context) {
		super(context);
	}

	private WebCoreView core;
	public View onLoad(Object handle, int width, int height, JsonModal p) {
		core = (handle instanceof WebCoreView) ? (WebCoreView)handle : null;
		// Without a WebCoreView there is nowhere to send the JavaScript call, so no view is
		// returned.
		if (core == null) return null;

		entry = p.optString("entry");
		fontSize = core.getScaledSize(DIP_TEXT_SIZE);
		return this;
	}
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// Paint and cell height are set only on the first size change; later resizes keep the
		// first cellHeight, which both drawing and touch mapping use.
		if (paint != null) return;
		// Adding 0.35 of the font size to a cell's middle gives the text baseline; e.g. fontSize
		// 36px and height 560px give cellHeight 20 and a first baseline at 10 + 12.6 = 22.6.
		fontMiddle = fontSize * 0.35f;
		cellHeight = h / (ALPHA_COUNT * 1.0f);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(fontSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(COLOR_TEXT_FG);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until onSizeChanged has created the paint.
		if (paint == null) return;
		int width = super.getWidth();
		int height = super.getHeight();

		if (isCk) {
			paint.setColor(COLOR_TEXT_BG);
			canvas.drawRect(0, 0, width, height, paint);
			paint.setColor(COLOR_TEXT_FG);
		}

		float pos = cellHeight / 2 + fontMiddle;
		float px = width / 2;
		canvas.drawText("@", px, pos, paint);
		pos += cellHeight;
		for(int i = 0; i < 26; i++) {
			canvas.drawText(String.valueOf((char)('A' + i)), px, pos, paint);
			pos += cellHeight;
		}
		canvas.drawText("#", px, pos, paint);
	}
	private void updateClickIndex(float y) {
		// Truncating y / cellHeight gives the cell; e.g. y 45 with cellHeight 20 is cell 2, 'B'.
		// Truncation toward zero maps a finger slightly above the top to cell 0, and anything past
		// either end keeps the last cell.
		int idx = (int)(y / cellHeight);
		if (idx < 0 || idx >= ALPHA_COUNT) return;
		// The script runs only when the cell changes, so a slide fires once for each new cell.
		if (ckIdx != idx) {
			ckIdx = idx;
			if (entry != null) {
				// The call text is entry followed by ('X'), with the cell's character in quotes.
				core.evalJavascript(entry + "('" + mapToChar(ckIdx) + "')");
			}
		}
	}
	public boolean onTouchEvent(MotionEvent e) {
		int act = e.getAction();
		if (act == MotionEvent.ACTION_DOWN) {
			isCk = true;
			// -1 makes the first cell of every new press fire, even the same cell as the previous
			// press.
			ckIdx = -1;
			updateClickIndex(e.getY());
			invalidate();
			return true;
		}
		if (act == MotionEvent.ACTION_MOVE) {
			updateClickIndex(e.getY());
			return true;
		}
		if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
			// 如果手指松开, 或者取消事件, 则恢复背景
			isCk = false; invalidate();
		}
		return true;
	}
	/**
	 * Cell 0 is '@', cell 27 is '#', and cells 1 to 26 are 'A' to 'Z'.
	 */
	private char mapToChar(int index) {
		if (index == 0) return '@';
		if (index == 27) return '#';
		return (char)('A' + index - 1);
	}
}
