/*
 * Activity opened from a notification. It hands its intent to a live MainActivity, or else closes
 * every other CoreActivity. It then finishes itself in a posted task and, if no CoreActivity
 * remains, relaunches the main screen.
 */
package com.elleno.onetalk.app;

import android.content.Intent;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.TaskDispatcher;

public class NotifyActivity extends CoreActivity implements Runnable {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        AssistUtil.showAnyway(this);
        CoreActivity app = getAppActivity();
        // An existing MainActivity takes this intent directly, so nothing needs restarting.
        if (app instanceof MainActivity) {
            ((MainActivity)app).onNewIntent(getIntent());
        } else if (CORE_LIST.size() > 1) { // 通过通知启动时界面已被重置, 关闭其余界面
            log.d("app need restart!");
            CoreActivity[] activities = (CoreActivity[]) CORE_LIST.toArray(new CoreActivity[CORE_LIST.size()]);
            for (CoreActivity core : activities) {
                if (core != this) core.finish();
            }
        }
        removeFromQueue();
        if (parent != null) parent.goForeground();

        // Finishing is posted so that onCreate completes first.
        TaskDispatcher.post(this);
    }

    @Override
    public void run() {
        finish();

        // 没有任何CoreActivity实例时, 重新启动主界面
        if (CORE_LIST.size() == 0) {
            Intent intent = getIntent();
            // putExtras copies only the extras, so the data URI is passed separately as raw_data.
            Intent main = new Intent(getString(R.string.intent_action_main)).putExtras(intent);
            if (intent.getData() != null) {
                main.putExtra("raw_data", intent.getDataString());
            }
            startActivity(main);
        }
    }

}
