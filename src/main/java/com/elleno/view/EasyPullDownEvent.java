/*
 * Turns pull-down gesture callbacks into JavaScript calls on a WebCoreView, evaluating the
 * configured function name with one of the EVENT_ codes as its only argument. Start and lock also
 * make the view drop its current touch through onBlurTouch. Movement distance is not reported.
 */
package com.elleno.view;

public class EasyPullDownEvent implements OnPullDownEvent {
    public static final int EVENT_END = 0;
    public static final int EVENT_START = 1;
    public static final int EVENT_WAIT = 2;
    public static final int EVENT_OVER_UP = 3;
    public static final int EVENT_OVER_DOWN = 4;

    private WebCoreView core;
    private String event;

    public EasyPullDownEvent(WebCoreView core, String event) {
        this.core = core;
        this.event = event;
    }
    @Override
    public void onPullStart() {
        // With event "onPull" this evaluates onPull(1).
        core.evalJavascript(String.format("%s(%d)", event, EVENT_START));
        core.onBlurTouch();
    }
    @Override
    public void onPullLock() {
        core.onBlurTouch();
    }
    @Override
    public void onPullMove(int distance) {
    }
    @Override
    public void onPullOver(boolean over) {
        // over true maps to EVENT_OVER_UP (3), and false to EVENT_OVER_DOWN (4).
        if (over) {
            core.evalJavascript(String.format("%s(%d)", event, EVENT_OVER_UP));
        } else {
            core.evalJavascript(String.format("%s(%d)", event, EVENT_OVER_DOWN));
        }
    }
    @Override
    public void onPullWait() {
        core.evalJavascript(String.format("%s(%d)", event, EVENT_WAIT));
    }
    @Override
    public void onPullEnd() {
        core.evalJavascript(String.format("%s(%d)", event, EVENT_END));
    }
}
