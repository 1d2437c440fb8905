/*
 * Runs a secondary web page inside the MainRootWrap pane and reports its loading state to the main
 * page by posting small jQuery scripts to main.baseLayout under the "$w" target. The needMove
 * state drives this: onFinished either raises the view through moveTop (value 1) or arms a
 * 180-second timeout through waitForReady, and "top-tip" messages can start a reachability check
 * through checkPage. Messages whose pos starts with "$b" retitle, show or hide the pane's title
 * bar, and scripts set by "started_script" run at page start and finish. moveTop and destroy
 * cancel a pending timeout.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AdjustResizeV2;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ThirdTask;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.EasyFileChooser;
import com.elleno.view.EasyGeoPermissions;
import com.elleno.view.EasyReceivedError;

public class AuxiWebRapidView extends MainRapidView {
    /**
     * 0 means the view needs no raising and silences the status reports; 1 makes onFinished call
     * moveTop; 2 also enables reports from onReceivedError; any nonzero value still set after the
     * moveTop step of onFinished arms the timeout.
     */
    private int needMove;
    /**
     * Non-null while a check is queued or running, so checkPage starts at most one at a time.
     */
    private Runnable checkTask;
    private Runnable waitTask;
    private String opScript;
    private String edScript;
    private boolean x5Wrap;

    /**
     * Fetches the current URL as text and, if the page still needs raising, either shows the main
     * page's reload button and cancels the timeout (no response) or clicks the visible reload span
     * so the main page retries (response received).
     */
    private void checkPage() {
        if (checkTask != null) return;
        final String url = this.getUrl();
        if (url == null) return;
        checkTask = new Runnable() {
            public void run() {
                String r = main.getMainHttp().reqText(url, null, null);
                if (needMove == 0) return;
                if (main.isFinishing() || main.baseLayout == null || isClosed) return;
                if (r == null) {
                    if (waitTask != null) {
                        TaskDispatcher.removeCallbacks(waitTask);
                        waitTask = null;
                    }
                    main.baseLayout.post("console.warn('network fail: " + jsEscape(url) +
                            "');$('.reload').removeClass('hidden');" +
                            "$('.loading-spinner-circle-wrapper').addClass('hidden');", "$w");
                } else { //回报给原界面处理
                    main.baseLayout.post("console.warn('network okay: " + jsEscape(url) +
                            "');$('.reload:visible').find('span').click();", "$w");
                }
                checkTask = null;
            }
        };
        TaskDispatcher.push(checkTask);
    }

    private static String jsEscape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"') sb.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>')
                sb.append("\\u").append(Integer.toHexString(c + 0x10000).substring(1));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Arms a single timer; if the view still needs raising when it fires, the main page shows its
     * reload button in place of the spinner.
     */
    private void waitForReady() {
        if (waitTask != null) return;
        waitTask = new Runnable() {
            public void run() {
                // Cleared first so a later call can arm a new timer.
                waitTask = null;
                if (needMove == 0) return;
                if (main.isFinishing() || main.baseLayout == null || isClosed) return;
                main.baseLayout.post("console.warn('uiapp timeout: " + jsEscape(getUrl()) +
                        "');$('.reload').removeClass('hidden');" +
                        "$('.loading-spinner-circle-wrapper').addClass('hidden');", "$w");
            }
        };
        TaskDispatcher.post(waitTask, 180 * 1000L);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (waitTask != null) {
            TaskDispatcher.removeCallbacks(waitTask);
            waitTask = null;
        }
    }

    /**
     * Cancels the timeout, marks the view as moved, then moves the pane's last child into this
     * view's slot. With children [A, this, B], index is 1 and B is removed and reinserted at 1,
     * giving [A, B, this]; with more children above, this view climbs only one step. If it is
     * already last, the method returns before telling the main page it was shown. The parent must
     * be a MainRootWrap or the cast throws.
     */
    public void moveTop() {
        if (waitTask != null) {
            TaskDispatcher.removeCallbacks(waitTask);
            waitTask = null;
        }
        needMove = 0;
        MainRootWrap pane = (MainRootWrap) getParent();
        int index = pane.indexOfChild(this);
        if (index == pane.getChildCount() - 1) return;
        View last = pane.getChildAt(pane.getChildCount() - 1);
        pane.removeView(last);
        pane.addView(last, index);
        if (!main.isFinishing() && main.baseLayout != null) {
            main.baseLayout.post("console.warn('uiapp shown: " + jsEscape(getUrl()) +
                "');$('.loading-spinner-container').remove();window.uiappReady=true;", "$w");
        }
    }

    /**
     * Reports the error only while needMove is 2; the return value always comes from the base
     * handler.
     */
    @Override
    public boolean onReceivedError(EasyReceivedError error) {
        if (needMove == 2 && !main.isFinishing() && main.baseLayout != null) {
            main.baseLayout.post("console.warn('uiapp error: " + jsEscape(getUrl()) +
                "');$('.reload').removeClass('hidden');" +
                "$('.loading-spinner-circle-wrapper').addClass('hidden');", "$w");
        }
        return super.onReceivedError(error);
    }

    public void setNeedMove(int need) {
        this.needMove = need;
    }

    @Override
    public boolean justCountHit() {
        return false;
    }

    @Override
    public boolean checkAllLink() {
        return true;
    }

    public AuxiWebRapidView(Context context) {
        super(context);
    }

    public AuxiWebRapidView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AuxiWebRapidView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * A nonzero registration status creates an AdjustResizeV2 for this view; the size and
     * long-click flags are reset before the base load runs.
     */
    @Override
    public void onLoad(String url) {
        if (((CoreInfo) main.getSetting()).getRegStatus() != 0) {
            new AdjustResizeV2(this, 0);
        }
        sizeChangedFlag = false;
        longClickFlag = 0;
        super.onLoad(url);
    }

    public void updateTitle(String text) {
        if (getParent() instanceof MainRootWrap) {
            TextView titleText = (TextView) ((MainRootWrap) getParent()).findViewById(R.id.root_title_t1_text);
            titleText.setText(text);
        }
    }

    /**
     * Shows the bar holding the title button and gives this view a top margin equal to the bar's
     * height so the page starts below it; with x5Wrap the pane's last child gets the same
     * parameters. The height is 0 if the bar has not been laid out yet.
     */
    public void showTitle() {
        if (getParent() instanceof MainRootWrap) {
            MainRootWrap pane = (MainRootWrap) getParent();
            View titleBar = pane.findViewById(R.id.root_title_t1_btn1);
            titleBar = (View) titleBar.getParent();
            titleBar.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = titleBar.getHeight();
            this.setLayoutParams(params);
            if (x5Wrap) pane.getChildAt(pane.getChildCount() - 1).setLayoutParams(params);
        }
    }

    /**
     * INVISIBLE keeps the bar's space in the pane, and the zero margin lets the page cover that
     * area.
     */
    public void hideTitle() {
        if (getParent() instanceof MainRootWrap) {
            MainRootWrap pane = (MainRootWrap) getParent();
            View titleBar = pane.findViewById(R.id.root_title_t1_btn1);
            titleBar = (View) titleBar.getParent();
            titleBar.setVisibility(View.INVISIBLE);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = 0;
            this.setLayoutParams(params);
            if (x5Wrap) pane.getChildAt(pane.getChildCount() - 1).setLayoutParams(params);
        }
    }

    /**
     * postReflex calls methods by name, so renaming updateTitle, showTitle, hideTitle or moveTop
     * breaks these routes; "top-tip" acts only before the view is raised, and unmatched pos values
     * go to the base class.
     */
    @Override
    public void onMessage(View view, String msg, String pos) {
        if (pos != null && pos.startsWith("$b")) {
            if (pos.equals("$b")) { //切换标题
                TaskDispatcher.postReflex(this, "updateTitle",
                        new Class[]{String.class}, new Object[]{msg});
            } else if (pos.equals("$b.show")) {
                TaskDispatcher.postReflex(this, "showTitle");
            } else if (pos.equals("$b.hide")) {
                TaskDispatcher.postReflex(this, "hideTitle");
            } else { //$b.*
                log.d("ignore post: " + msg + "," + pos, Logger.LEVEL_WARN);
            }
        } else if ("move-top".equals(pos)) { //移动到顶部
            TaskDispatcher.postReflex(this, "moveTop");
        } else if ("top-tip".equals(pos)) {
            if (needMove != 0) { //未移动成功
                if ("1".equals(msg)) { //网络异常
                    // The timeout is cancelled because the failure is reported right away.
                    if (waitTask != null) {
                        TaskDispatcher.removeCallbacks(waitTask);
                        waitTask = null;
                    }
                    main.baseLayout.post("console.warn('network close: " + jsEscape(getUrl()) +
                            "');$('.reload').removeClass('hidden');" +
                            "$('.loading-spinner-circle-wrapper').addClass('hidden');", "$w");
                } else { //网络检查
                    checkPage();
                }
            }
        } else if ("started_script".equals(pos)) {
            // A given script replaces only edScript and keeps any earlier opScript; without one,
            // both come from AssistUtil.
            if (msg != null) { //指定脚本
                edScript = msg;
            } else {
                opScript = AssistUtil.getConsoleOpScript(main);
                edScript = AssistUtil.getConsoleEdScript(main);
            }
        } else {
            super.onMessage(view, msg, pos);
        }
    }

    @Override
    public void onStarted() {
        super.onStarted();
        if (opScript != null) {
            evalJavascript(opScript);
        }
    }

    /**
     * moveTop resets needMove to 0, so a view raised here never arms the timeout; edScript runs
     * after both steps.
     */
    @Override
    public void onFinished() {
        super.onFinished();
        if (needMove == 1) {
            moveTop();
        }
        if (needMove != 0) {
            waitForReady();
        }
        if (edScript != null) {
            evalJavascript(edScript);
        }
    }

    /**
     * Hands the chooser to a ThirdTask of kind 7 with mode 4 when capture is TRUE and 3 when it is
     * false or null, and returns true in every case.
     */
    @Override
    public boolean onChooseFile(EasyFileChooser chooser) {
        new ThirdTask(7, chooser).post(this,
            Boolean.TRUE.equals(chooser.capture) ? 4 : 3);
        return true;
    }

    @Override
    public boolean onShowGeoPermission(EasyGeoPermissions chooser) {
        return AuxiThirdView.askGeoPermission(main, chooser);
    }
}
