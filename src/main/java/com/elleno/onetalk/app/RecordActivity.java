/*
 * Recording screen that tracks device rotation in quarter turns and forwards changes and
 * reactivation to the front page. startOrientation registers a sensor listener that quantizes
 * angles into directions 0 to 3 and sends each new direction as an "orientation" message.
 * onDestroy releases the listener through stopOrientation. Setting toEditor before leaving makes
 * the next onPause close this activity with RESULT_CANCELED.
 */
package com.elleno.onetalk.app;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.View;

import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

public class RecordActivity extends TaskActivity {

    /**
     * Last direction sent: 0 near 0 degrees, 3 near 90, 2 near 180, 1 near 270.
     */
    private int lastDirection;
    private OrientationEventListener orientationEvent;

    private boolean toEditor; // 打开编辑界面时为true

    public RecordActivity() {
        lastDirection = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 转到编辑界面后, 关闭本Activity
        if (toEditor) {
            // The flag is cleared first so later pauses don't close the activity again. Finishing
            // is posted rather than done inside onPause.
            toEditor = false;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivate() {
        // TaskActivity.onResume calls onActivate after a stop and restart, and the front page is
        // told with an "activate" message.
        View view = baseLayout.getFrontPort();
        if (view != null) {
            ((AuxiPost)view).onMessage(view, null, "activate");
        }
    }

    @Override
    protected void onDestroy() {
        stopOrientation();
        super.onDestroy();
    }

    public boolean isToEditor() {
        return toEditor;
    }

    public void setToEditor(boolean toEditor) {
        this.toEditor = toEditor;
    }

    public void startOrientation() {
        // Repeated calls do nothing while a listener is active.
        if (orientationEvent != null) return;
        orientationEvent = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation < 0) return;
                int direction = lastDirection;
                // Only angles within 5 degrees of a right angle change the direction. For example,
                // 92 gives 3, 268 gives 1, and 40 keeps the last value. Negative readings (unknown
                // orientation) are dropped above.
                if (orientation < 5 || orientation > 355) {
                    direction = 0;
                } else if (orientation > 85 && orientation < 95) {
                    direction = 3;
                } else if (orientation > 175 && orientation < 185) {
                    direction = 2;
                } else if (orientation > 265 && orientation < 275) {
                    direction = 1;
                }
                if (direction == lastDirection) return;
                lastDirection = direction;
                // 通知前端页面方向变化
                View view = baseLayout.getFrontPort();
                if (view != null) {
                    String text = String.valueOf(lastDirection);
                    ((AuxiPost)view).onMessage(view, text, "orientation");
                }
            }
        };
        orientationEvent.enable();
    }

    public void stopOrientation() {
        if (orientationEvent != null) {
            orientationEvent.disable();
            orientationEvent = null;
        }
    }

    public int getOrientation() {
        return lastDirection;
    }
}
