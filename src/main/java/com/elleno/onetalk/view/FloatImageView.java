/*
 * Places a draggable floating icon, described by a JsonModal, over the activity's base layout.
 * start renders a cached icon file if there is one; otherwise it renders a default drawable and,
 * when the data has an "icon" entry, sets needIcon so the first onSizeChanged starts a worker
 * thread. That thread downloads the icon into the user cache and posts this object to the main
 * thread, where run re-renders from the file. Touches go through EasyScrollEvent: onStart switches
 * layout to left/top margins, onScroll moves and clamps the view, onDown opens an app or URL, and
 * a qualifying release slides the view to the nearer side, with onAnimationEnd committing the
 * margin.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.EasyScrollEvent;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebRootWrap;

import java.io.File;

/**
 * 在应用界面作为插件显示的
 * Android浮动图标视图，作为插件视图实现
 * 支持弹性移动，支持点击，
 * 支持自适应边界，并加入动画
 */
public class FloatImageView extends WebRootWrap implements Runnable,
        EasyScrollEvent.Callback, Animation.AnimationListener {

    /**
     * Doubles as a busy flag: non-zero while the edge animation runs, and onTouchEvent ignores
     * touches then.
     */
    private int toLeft; // 动画到左边(1)或者右边(2)，0表示无动画
    /**
     * Set in render to the scaled horizontal offset; rightEdge is derived from it so the icon
     * keeps the same gap from either side.
     */
    private int leftEdge; // 左边边界
    private int rightEdge; // 右边边界

    private int leftDelta; // 向左边界的动画位移
    private int rightDelta; // 向右边界的动画位移

    /**
     * Set in start only when no cached icon exists and the data has "icon"; read by onSizeChanged.
     */
    private boolean needIcon;
    private CoreActivity main;
    private JsonModal data;
    private ImageView view;
    private EasyScrollEvent event;
    /**
     * Margins at the start of a drag; onScroll adds the finger offset to these.
     */
    private int vx, vy; // 最原视图位置
    /**
     * Largest left and top margins that keep the view inside its parent, computed in onStart.
     */
    private int mx, my; // 移动极限位置

    /**
     *
     * @param main 主界面
     * @param data 相关数据
     */
    public FloatImageView(CoreActivity main, JsonModal data) {
        super(main);
        this.main = main;
        this.data = data;
    }
    /** 获取对应的图标图片 */
    private Bitmap getBitmap() {
        String url = data.optString("icon");
        if(url == null) return null;
        CoreInfo info = this.main.getSetting();
        String uid = info.getUid();
        // The cache file name is the MD5 of the icon URL under "head/" in the user cache, matching
        // the path run downloads to.
        String key = LangUtil.toMD5(url.getBytes());
        File file = info.getUserCacheDir(uid, "head/" + key + ".png");
        Bitmap bitmap = null;
        // Returns null when the file is not downloaded yet or cannot be decoded.
        if(file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return bitmap;
    }

    /**
     * 渲染创建的视图
     * 如果当前有图标，则必然在主线程
     *
     * @param bitmap 指定图片渲染
     */
    private void render(Bitmap bitmap) {
        // A null bitmap is the re-render path after a download: it only swaps the image of the
        // existing view, so it must follow a first render with a non-null bitmap; if the file
        // still does not decode, the placeholder stays.
        if(bitmap == null) {
            bitmap = getBitmap();
            if(bitmap != null) {
                this.view.setImageBitmap(bitmap);
            }
            return;
        }
        // First render: the ImageView, touch helper and layout are built here only.
        this.view = new ImageView(this.main);
        this.view.setImageBitmap(bitmap);
        this.event = new EasyScrollEvent(this, true);
        // width and height default to 50 and are scaled for the device.
        int width = WebCoreMock.getGlobalSize(this.data.optInt("width", 50));
        int height = WebCoreMock.getGlobalSize(this.data.optInt("height", 50));
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(width, height);
        // 布局位置处理
        String position = this.data.optString("position", "bottom-right");
        int horizontal = this.data.optInt("offsetX", 20);
        int vertiaol = this.data.optInt("offsetY", 100);
        // 转换适应分辨率
        horizontal = WebCoreMock.getGlobalSize(horizontal);
        vertiaol = WebCoreMock.getGlobalSize(vertiaol);
        if(position.contains("top")) { // 顶部
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = vertiaol;
        }
        if(position.contains("bottom")) { // 底部，和顶部互斥
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = vertiaol;
        }
        if(position.contains("left")) { // 左边
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = horizontal;
        }
        if(position.contains("right")) { // 右边，和左边互斥
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = horizontal;
        }
        // 添加到界面显示
        this.addView(this.view, width, height);
        this.main.baseLayout.addView(this, params);
        // 设置左边界，与水平偏移一致
        this.leftEdge = horizontal;
    }

    /** 按最近边界动画切换显示 */
    private void edgeWithAnimation() {
        // 动画到边界位置
        this.rightEdge = this.mx - this.leftEdge;
        // 移动增量
        this.leftDelta = this.leftEdge - this.getLeft();
        // Deltas are relative to the current left because TranslateAnimation offsets start from
        // the view's present position. Example: leftEdge 40, mx 600, left 250 give rightEdge 560,
        // leftDelta -210 and rightDelta 310, so toLeft is 1 and the view slides 210 px left.
        this.rightDelta = this.rightEdge - this.getLeft();
        // 按最近移动距离计算
        this.toLeft = Math.abs(this.leftDelta) < Math.abs(this.rightDelta) ? 1: 2;
        TranslateAnimation translate = new TranslateAnimation(
                0, this.toLeft == 1 ? this.leftDelta: this.rightDelta, 0, 0
        );
        // The animation only moves the drawing; after 350 ms onAnimationEnd writes the real
        // margin.
        translate.setDuration(350); // 动画持续时间ms
        translate.setAnimationListener(this);
        this.startAnimation(translate);
    }

    /** 线程运行：后台下载图标，主线程中渲染 */
    @Override
    public void run() {
        // On the main thread, reached through TaskDispatcher.post after a download, this only
        // re-renders; on a worker thread it downloads.
        boolean render = Looper.myLooper() == Looper.getMainLooper();
        if(render) {
            this.render(null);
            return;
        }
        // 构建图标缓存路径
        final String url = this.data.optString("icon");
        CoreInfo info = this.main.getSetting();
        String uid = info.getUid();
        String key = LangUtil.toMD5(url.getBytes());
        final File file = info.getUserCacheDir(uid, "head/" + key + ".png");
        // 下载图标
        if(this.main.getMainHttp().writeTo(url, null, null, null, file)) {
            // No re-render is posted once the activity is finishing.
            if(!this.main.isFinishing()) { // 图标下载完成，则切换渲染
                TaskDispatcher.post(this);
            }
        }
    }

    /**
     * 空间尺寸变更事件
     * 当前有图标时，下载图标，但不在主线程里
     *
     * @param w new width
     * @param h new height
     * @param oldw old width
     * @param oldh old height
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Old width and height are both 0 on the first layout, so the download starts once, after
        // the view has been laid out.
        if(oldw == 0 && oldh == 0 && this.needIcon) { // 有图标下载，在线程中渲染
            TaskDispatcher.start(this);
        }
    }

    /**
     * 视图触摸
     * 触摸检测，判断是自动移动或者事件触发：
     *
     * 是否以滚动方式，实现手动触摸滚动
     * 是否松开，触发智能对齐
     * 是否轻按，邦定其它事件
     *
     * @param event 触摸事件
     * @return true to 已处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are swallowed while sliding so a drag cannot fight the animation.
        if(this.toLeft != 0) return true; // 正在动画移动，不作事件处理
        // 事件机制处理，使用事件类
        boolean motioned = this.event.touchEvent(event);
        int act = event.getActionMasked();
        boolean check = act == MotionEvent.ACTION_UP;
        check = check || act == MotionEvent.ACTION_CANCEL;
        // Only ACTION_UP or ACTION_CANCEL with a false result from touchEvent starts the slide to
        // the nearer edge.
        if(check && !motioned) {
            edgeWithAnimation();
        }
        // 不带事件往下派发，此对象不加点击、长按、Fling等的监听器
        return true;
    }

    /**
     * 按下事件开始
     *
     * @param vx view x
     * @param vy view y
     */
    @Override
    public void onStart(float vx, float vy) {
        // 第一次按下恢复位置
        RelativeLayout.LayoutParams param;
        // Margins only drag correctly when anchored at the top-left, so other anchors are replaced
        // by top-left params set from the current left and top pixels, which leaves the view where
        // it is.
        param = (RelativeLayout.LayoutParams) this.getLayoutParams();
        int rule = param.getRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if(rule != RelativeLayout.TRUE || param.getRule(RelativeLayout.ALIGN_PARENT_TOP) != RelativeLayout.TRUE
                // 不在左上角则先重置右上角为左上角基准
                ) {
            param = new RelativeLayout.LayoutParams(param.width, param.height);
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            param.leftMargin = getLeft();
            param.topMargin = getTop();
            this.setLayoutParams(param);
        }
        // Start margins for this drag.
        this.vx = param.leftMargin;
        this.vy = param.topMargin;
        // 父面板尺寸，按极限移动位置，计算
        ViewGroup parent = (ViewGroup) this.getParent();
        int parentW = parent.getWidth(), parentH = parent.getHeight();
        // Example: parent 720 wide and view 120 wide give mx 600.
        this.mx = parentW - param.width;
        this.my = parentH - param.height;
    }

    /**
     * 未移动短按事件
     *
     * @param vx view x
     * @param vy view y
     */
    @Override
    public void onDown(float vx, float vy) {
        // An "app" entry takes priority over "url"; after opening the app, data.pop() is called.
        if(this.data.asModal("app") != null) { // 展示智能体应用事件
            AssistUtil.openExtApp(this.main, this.data);
            this.data.pop();
            return;
        }
        // 展示智能体URL事件
        String url = this.data.optString("url");
        // With neither "app" nor "url" a press does nothing.
        if(url != null) {
            AssistUtil.openExtUrl(this.main.baseLayout.getWebParent(), this.main, url);
        }
    }

    /**
     * 滚动事件
     *
     * @param vx view x
     * @param vy view y
     * @param mx move x
     * @param my move y
     */
    @Override
    public void onScroll(float vx, float vy, float mx, float my) {
        RelativeLayout.LayoutParams param;
        param = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // 判断位置
        int dx = (int) (mx - vx);
        int dy = (int) (my - vy);
        // 回复原始位置，再移动delta
        param.leftMargin = this.vx + dx;
        // 超过左边处理
        if(param.leftMargin < 0) {
            param.leftMargin = 0;
        } else if(param.leftMargin > this.mx) { // 超过右边处理
            param.leftMargin = this.mx;
        }
        // The top margin is clamped the same way to 0 through this.my.
        param.topMargin = this.vy + dy;
        // 超过顶部处理
        if(param.topMargin < 0) {
            param.topMargin = 0;
        } else if(param.topMargin > this.my) { // 超过底边处理
            param.topMargin = this.my;
        }
        this.setLayoutParams(param);
    }

    /**
     * 按边界动画切换到左边或者右边结束
     *
     * @param animation
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // 动画结束，移动到动画左边或者右边边界
        this.clearAnimation();
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // The cleared translation is replaced by the real margin of the chosen edge; toLeft is
        // reset afterwards so touches are accepted again.
        params.leftMargin = this.toLeft == 1 ? this.leftEdge: this.rightEdge;
        this.setLayoutParams(params);
        // 动画结束
        this.toLeft = 0;
    }

    /**
     * 以下忽略空实现，不支持对应动画状态回调
     * @param animation
     */
    @Override
    public void onAnimationRepeat(Animation animation) {}
    @Override
    public void onAnimationStart(Animation animation) {}

    /**
     * 向界面注册图标
     * 动作：下载图标，加入图标，并显示
     *
     * @param main CoreActivity
     * @param data Icon Modal
     */
    public static void start(CoreActivity main, JsonModal data) {
        // 创建渲染图标
        FloatImageView instance = new FloatImageView(main, data);
        // A cached icon is rendered at once and no download starts.
        Bitmap bitmap = instance.getBitmap();
        // 如果存在，则直接渲染
        if(bitmap != null) {
            instance.render(bitmap);
        }
        else {
            // 如果有图标，则渲染临时图标并开启线程下载
            instance.needIcon = data.exist("icon");
            // R.drawable.app stands in until a downloaded icon replaces it through render(null).
            bitmap = BitmapFactory.decodeResource(
                    main.getResources(),
                    R.drawable.app // 默认临时图标
            );
            instance.render(bitmap);
        }
    }
}
