/*
 * Shows a whiteboard page in a full-screen activity, with a white title bar ("白板" and a "关闭"
 * button) that sits at a fixed height on the screen, and lets the embedded page pick an image.
 * When a request arrives through openTask, the chooser and task are stored and the view posts
 * itself. run() then opens a two-button menu. The menu reply comes back to onMessage under entry
 * "select_pic", which opens an album or camera task page. That page's result goes to
 * setFileResult, which answers the chooser and clears the pending state. onTouch drags a view with
 * id iv_back around the screen, and destroy tells the activity the whiteboard closed.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.EasyFileChooser;
import com.elleno.view.PressTextView;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebCorePort;
import com.elleno.view.WebCoreView;

public class AuxiDrawpadView extends AuxiThirdView implements View.OnClickListener, View.OnTouchListener {

	public AuxiDrawpadView(Context context) {
		super(context);
	}

	public AuxiDrawpadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AuxiDrawpadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@Override
	public void onLoad(String url, boolean portV, boolean portH, final boolean autoFix,
					   WebCoreView web, WebCorePort core, WebCoreData core2, JsonModal subModal) {
		super.onLoad(url, portV, portH, autoFix, web, core, core2, subModal);
		// Posted after super.onLoad so the activity's window and base layout are touched only once
		// the dispatcher runs this step.
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				main.baseLayout.setTintEnabled(false);
				WindowManager.LayoutParams attrs = main.getWindow().getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; // 全屏显示
				main.getWindow().setAttributes(attrs);
			}
		});
	}

	@Override
	public void onShowed(int widthPixels, int heightPixels) {
		super.onShowed(widthPixels, heightPixels);

		// Builds the title bar, shifts the content below it, then pads the base layout's top by
		// 30% of the screen height minus the bar height (a 2000 px screen and a 150 px bar give
		// 600 - 150 = 450 px).
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				// The title height sets three things: the bar's height, the close button's square
				// size, and how far the content is pushed down.
				int top = main.getResDimensionPixelSize(R.dimen.title_height);
				// Corner radius of 5 dp in pixels, for example 15 px at density 3.
				int angle = (int) (5 * CoreActivity.DEVICE_DENSITY);

				FrameLayout layout = new FrameLayout(main);
				GradientDrawable drawable = new GradientDrawable();
				drawable.setShape(GradientDrawable.RECTANGLE);
				drawable.setColor(Color.WHITE);
				// GradientDrawable takes four (x, y) pairs in the order top-left, top-right,
				// bottom-right, bottom-left, so only the two top corners are rounded.
				drawable.setCornerRadii(new float[]{angle, angle, angle, angle,
						0, 0, 0, 0});
				layout.setBackground(drawable);
				TextView title = new TextView(layout.getContext());
				title.setText("白板");
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				title.setTextColor(AppUtil.getResColor(getResources(), R.color.top_tip_text));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				layout.addView(title, params);

				PressTextView close = new PressTextView(layout.getContext());
				close.setText("关闭");
				close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				close.setTextColor(AppUtil.getResColor(getResources(), R.color.top_tip_text));
				close.setGravity(Gravity.CENTER);
				// The close button is the only view given this listener, so onClick can finish the
				// activity without checking the source.
				close.setOnClickListener(AuxiDrawpadView.this);
				params = new FrameLayout.LayoutParams(top, top);
				params.gravity = Gravity.RIGHT;
				layout.addView(close, params);

				View view = new View(layout.getContext());
				view.setBackgroundColor(AppUtil.getResColor(getResources(), R.color.page_content_divider));
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						main.getResDimensionPixelSize(R.dimen.page_content_divider_height));
				params.gravity = Gravity.BOTTOM;
				layout.addView(view, params);

				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, top);
				main.baseLayout.addView(layout, params2);

				// 将内容区下沉一个标题栏高度
				view = main.baseLayout.getBehindPort();
				// The cast assumes the behind port's parent is a RelativeLayout.
				params2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
				params2.topMargin = top;
				view.setLayoutParams(params2);

				// 标题栏顶部置于屏幕高度的30%处
				main.baseLayout.setPadding(0, (int)(main.getScreenHeight() * 0.3) - top, 0, 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		main.finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only iv_back is dragged; any other view returns false and keeps its normal touch
		// handling.
		switch (v.getId()) {
			case R.id.iv_back:
                // Raw screen coordinates are used because the view moves under the finger, which
                // would shift view-relative coordinates.
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = rawX;
                        startX = lastX;
                        lastY = rawY;
                        startY = lastY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The delta is measured from the previous event, not the start, so each
                        // move shifts the view by just the distance moved since then.
                        int dx = rawX - lastX;
                        int dy = rawY - lastY;

                        int left = v.getLeft() + dx;
                        int top = v.getTop() + dy;
                        int right = v.getRight() + dx;
                        int bottom = v.getBottom() + dy;

                        // Each edge is clamped to the screen while the width or height is kept;
                        // for example left -20 with width 100 becomes left 0, right 100.
                        if (left < 0) {
                            left = 0;
                            right = left + v.getWidth();
                        }
                        if (top < 0) {
                            top = 0;
                            bottom = top + v.getHeight();
                        }
                        if (right > main.getScreenWidth()) {
                            right = main.getScreenWidth();
                            left = right - v.getWidth();
                        }
                        if (bottom > main.getScreenHeight()) {
                            bottom = main.getScreenHeight();
                            top = bottom - v.getHeight();
                        }

                        // Gravity is cleared so that the top-left margins alone position the view
                        // inside its FrameLayout parent.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                        layoutParams.gravity = Gravity.NO_GRAVITY;
                        layoutParams.setMargins(left, top, 0, 0);
                        v.setLayoutParams(layoutParams);

                        lastX = rawX;
                        lastY = rawY;
                        break;
                    case MotionEvent.ACTION_UP:
                        lastX = rawX;
                        lastY = rawY;
                        break;
                }
                // Returns true, consuming the event, once the last position is at least 5 px right
                // of or below the touch-down point.
                return lastX - startX >= 5 || lastY - startY >= 5;
		}
		return false;
	}

	private int lastX, lastY, startX, startY;

	/**
	 * A non-null task means a file request is pending; setFileResult clears it.
	 */
	private AjwxTask task;
	private Object extra;
	private int msg;
	@Override
	public boolean openTask(int msg, Object extra, AjwxTask task) {
		// Only one request is accepted at a time; later calls return false until the pending one
		// is answered.
		if(this.task != null) return false;
		this.msg = msg;
		this.extra = extra; // 接收到消息回复后，使用此值设置向调用返回值
		this.task = task;
		TaskDispatcher.post(this);
		return true;
	}

	/**
	 * Issues a layout request of type $t with remove set to -1; onMessage calls it before acting
	 * on a menu choice.
	 */
	private void closeTop() {
		JsonModal args = new JsonModal(false);
		args.put("type","$t");
		args.put("remove", -1);
		AjwxUtil.runAjwxTask(this, "layout", args, null);
	}

	private void setFileResult(String value){
		EasyFileChooser chooser = (EasyFileChooser)extra;
		if(LangUtil.isEmpty(value)){
			chooser.onReceiveValue(null);
		}else{
			chooser.onReceiveValue(Uri.parse("file://" + value));
		}
		extra = null;
		task = null;
	}

	@Override
	public void run() {
		JsonModal args = new JsonModal(false);
		args.put("entry", "select_pic");
		args.push("buttons", true);
		args.put("相册");
		args.put("拍照");
		args.pop();
		args.put("type","$t");
		args.put("key", AuxiMenuView.class.getSimpleName());
		AjwxUtil.runAjwxTask(main, "layout", args, null);
	}

	@Override
	public void onMessage(View source, String msg, String entry) {
		if(TextUtils.equals(entry, "select_pic")){
			closeTop();
			// The reply text is the button index; a non-numeric reply makes parseInt throw.
			int index = Integer.parseInt(msg);
			switch (index){
				case 0:// 相册
					AuxiTaskPage.open(main.baseLayout.getWebParent(),
							2, null,
							new AjwxTask() {
								@Override
								public void post(Object value) {
									setFileResult(String.valueOf(value));
								}

								@Override
								public void run() { }
							});
					break;
				case 1://拍照
					AuxiTaskPage.open(main.baseLayout.getWebParent(),
							4, null,
							new AjwxTask() {
								@Override
								public void post(Object value) {
									setFileResult(String.valueOf(value));
								}

								@Override
								public void run() { }
							});
					break;
				// Any other index answers the chooser with null.
				default:
					setFileResult(null);
					break;
			}
		}else {
			super.onMessage(source, msg, entry);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// Notifies the activity with the "close_drawpad" tag after the parent cleanup.
		main.setFreePost(true, null, "close_drawpad");
	}
}
