/*
 * Detects a quick flick from a touch stream. The finger must leave a 24 px slop within 250 ms of
 * touch down, which fixes the axis, and then lift within 350 ms having moved over 44 px along that
 * axis. quickEvent returns 1 for left, 2 for up, 3 for right, 4 for down, and 0 otherwise.
 */
package com.elleno.view;

import android.view.MotionEvent;

public class QuickGesture {
    private boolean isQuick;
    private int quickD; //x:1, y:2
    private float quickX;
    private float quickY;
    private long quickTime;

    public int quickEvent(MotionEvent event){
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            quickX = event.getX();
            quickY = event.getY();
            quickD = 0;
            isQuick = true;
            quickTime = System.currentTimeMillis();
        } else if (action == MotionEvent.ACTION_UP) {
            if(quickD > 0 && System.currentTimeMillis() - quickTime < 350) {
                if(quickD == 1){
                    float lx = event.getX()-quickX;
                    if (Math.abs(lx) > 44) {
                        return (lx > 0) ? 3 : 1;
                    }
                }else{
                    float ly = event.getY()-quickY;
                    if (Math.abs(ly) > 44) {
                        return (ly > 0) ? 4 : 2;
                    }
                }
            }
            return 0;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (isQuick) {
                float lx = Math.abs(event.getX()-quickX);
                float ly = Math.abs(event.getY()-quickY);
                //移动超过24个单位
                if (lx > 24 || ly > 24) {
                    isQuick = false; //unset
                    if(System.currentTimeMillis() - quickTime < 250) {
                        // The axis is the one with the larger move. For example, moving 30 px
                        // right and 10 px down at 100 ms picks x, and lifting at 300 ms 60 px
                        // right returns 3.
                        quickD = (lx > ly) ? 1 : 2;
                    }
                }
            }
        }
        return 0;
    }
}
