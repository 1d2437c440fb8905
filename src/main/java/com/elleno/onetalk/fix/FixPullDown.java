/*
 * Drives a pull-to-refresh header for a FixCoreView. onLoad builds a PullDownView, places it under
 * the title bar and registers this object as the core's pull listener. The pull callbacks set the
 * header's icon, text and distance. Reaching the wait state sends MSG_PULL_WAIT to the core,
 * shifts the core down by the wait distance and starts a frame animation, and onPullEnd shifts it
 * back. setStatus reports how loading ended, and destroy releases the icons.
 */
package com.elleno.onetalk.fix;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.AuxiPullDown;
import com.elleno.onetalk.view.PullDownView;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.OnPullDownEvent;

public class FixPullDown implements OnPullDownEvent,Runnable {
    private int tipMode;
    public  FixPullDown(){}
    public  FixPullDown(int mode){
        this.tipMode = mode;
    }
    private FixCoreView core;
    public void onLoad(FixCoreView core){
        this.core = core;
        // onLoad must run before any callback, because pull and core are only assigned here.
        this.pull = new PullDownView(this.core.main);
        this.pull.setMeasure(
                this.core.getScaledSize(50),
                this.core.getScaledSize(5),
                this.core.getScaledSize(14),
                this.core.getScaledSize(18));
        this.icons = AuxiPullDown.getIcons(this.core.main);
        this.core.setPullDown(this.pull.getWaitDistance(), true, this);
        // The pull is capped at twice the wait distance, and the header view is given that same
        // height so it can show the full pull.
        this.core.setPullDownMax(this.pull.getWaitDistance() * 2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, this.pull.getWaitDistance() * 2);
        params.topMargin = this.core.main.getResources().getDimensionPixelSize(R.dimen.title_height);
        this.core.main.getBaseLayout().addTopView(this.pull, params);
    }

    private PullDownView pull;
    private Bitmap[][] icons;

    public void onPullStart() {
        // icons is null after destroy, which turns a late pull start into a no-op.
        if(this.icons == null) return;
        this.core.cancelTouchEvent();
        this.pull.setIconMode(1);
        // From their use, icons[1] holds static icons (0 dragging, 1 waiting, 2 success, 3
        // failure) and icons[0] holds animation frames.
        this.pull.setDragIcon(this.icons[1][0]);
        this.pull.setDragText("下拉刷新");
        this.pull.invalidate();
    }

    public void onPullMove(int distance) {
        this.pull.setDistance(distance);
        this.pull.invalidate();
    }

    public void onPullOver(boolean isOver) {
        this.pull.setDragText(isOver ? " 松开刷新" : "下拉刷新");
    }

    public void onPullWait() {
        if(this.icons == null) return;
        this.pull.setDistance(this.pull.getWaitDistance());
        this.pull.setIconAngle(0);
        this.pull.setIconMode(2);
        this.pull.setDragIcon(this.icons[1][1]);
        this.pull.setDragText("请稍后");
        this.pull.invalidate();
        // The core is told to start loading before its layout is shifted down.
        this.core.onMessage(this.pull, null, MSG_PULL_WAIT);
        this.lockPosition();
        // Starts the frame animation, which run keeps rescheduling every 150 ms.
        this.pull.postDelayed(this, 150);
    }
    public static final String MSG_PULL_WAIT = "pull_wait";

    public void onPullLock() {
        this.core.cancelTouchEvent();
    }

    public void onPullEnd() {
        this.pull.setDistance(0);
        this.pull.invalidate();
        this.unlockPosition();
    }

    /**
     * Work is posted to the dispatcher. For END_OK the code selects the tip: -1 shows a network
     * error with the failure icon, -2 a success tip, and 0 a no-content tip that depends on
     * tipMode. Any other value is shown as a count, so code 5 shows a tip containing 5.
     */
    public void setStatus(final int status, final int code){
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if(status == END_OK) {
                    // Ignored unless the header still rests at the wait distance, meaning the wait
                    // is still in progress.
                    if(pull.getDistance() != pull.getWaitDistance()) return;
                    boolean hasNew;
                    if(code == -1) {
                        pull.setDragText("网络好像有问题喔！");
                        hasNew = false;
                    } else if(code == -2) {
                        pull.setDragText("刷新成功");
                        hasNew = true;
                    } else if(code == 0) {
                        pull.setDragText(tipMode == 1 ? "没有更多历史消息" : "暂时没有新的内容");
                        hasNew = true;
                    } else {
                        pull.setDragText("已获取" + code + "条新的内容");
                        hasNew = true;
                    }
                    pull.setIconMode(0);
                    pull.setDragIcon(icons[1][hasNew ? 2 : 3]);
                    pull.invalidate();
                    // The result tip stays visible for 500 ms before the core is told to close the
                    // header with status -1.
                    TaskDispatcher.post(new Runnable() {
                        public void run() {
                            core.setPullDownStatus(-1);
                        }
                    }, 500);
                } else if(status == END_CANCEL) {
                    if(pull.getDistance() != pull.getWaitDistance()) return;
                    core.setPullDownStatus(-1);
                } else if(status == WAIT) {
                    // WAIT is forwarded as status -2 only when the header is fully retracted.
                    if(pull.getDistance() == 0){
                        core.setPullDownStatus(-2);
                    }
                }
            }
        });
    }
    public static final int END_OK = 1;
    public static final int END_CANCEL = 2;
    public static final int WAIT = 3;

    private int gifFrame;
    public void run() {
        if(this.pull.nextIconFrame()) {
            // Frames wrap around, so with 8 frames index 7 is followed by 0.
            this.gifFrame = (this.gifFrame + 1) % this.icons[0].length;
            this.pull.setDragIcon(this.icons[0][this.gifFrame]);
            this.pull.invalidate();
            this.pull.postDelayed(this, 150);
        }
    }

    public void destroy(){
        this.pull.setIconMode(0);
        // Tells the core -3 before the shared icons are recycled.
        this.core.setPullDownStatus(-3);
        AuxiPullDown.recycleIcons();
        this.icons = null;
    }

    /**
     * -1 means not shifted, -2 means the core's layout params have no margins, and any value of 0
     * or more is the saved original top margin. -2 stops lockPosition from retrying and also makes
     * unlockPosition do nothing.
     */
    private int topMargin = -1;
    private void lockPosition(){
        if(topMargin == -1) {
            int offset = this.pull.getWaitDistance();
            ViewGroup.LayoutParams params = core.getLayoutParams();
            if(params instanceof ViewGroup.MarginLayoutParams){
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) params;
                topMargin = param.topMargin;
                // With a wait distance of 100 and a margin of 0, the top margin becomes 100.
                param.topMargin += offset;
                if (param instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) param).bottomMargin -= offset;
                } else {
                    // Pins the height at its current pixel size, so the larger top margin moves
                    // the view instead of shrinking it.
                    param.height = core.getHeight();
                }
                core.setLayoutParams(param);
            } else {
                topMargin = -2;
            }
        }
    }
    private void unlockPosition(){
        if(topMargin >= 0){
            int offset = this.pull.getWaitDistance();
            ViewGroup.LayoutParams params = core.getLayoutParams();
            if(params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) params;
                param.topMargin = topMargin;
                if (param instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) param).bottomMargin += offset;
                } else {
                    param.height = core.getHeight();
                }
                // Resetting to -1 lets the next wait shift the view again.
                topMargin = -1;
                core.setLayoutParams(param);
            }
        }
    }
}
