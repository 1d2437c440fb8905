/*
 * Reports scroll-over changes to a WebCoreView as a JavaScript call event('tag',over), filtered by
 * flag.
 */
package com.elleno.view;

/**
 * 简单的实现，基于WebCoreView.evalJavascript方案
 */
public class EasyScrollOverEvent implements OnScrollOverEvent {
    private WebCoreView core;
    private String event;
    private int flag;

    public EasyScrollOverEvent(WebCoreView core, String event, int flag) {
        this.core = core;
        this.event = event;
        this.flag = flag;
    }
    @Override
    public void onScrollOver(ScrollOverPoint where, boolean over) {
        // flag 0 passes every change, a positive flag only over == true, and a negative one only
        // over == false. For example, flag 1 with over false returns without calling the script.
        switch (flag) {
            case 0: break;
            default:
            if (over) {
                if (flag < 0) return;
            } else {
                if (flag > 0) return;
            }
        }
        core.evalJavascript(String.format("%s('%s',%b)", event, where.getTag(), over));
    }
}
