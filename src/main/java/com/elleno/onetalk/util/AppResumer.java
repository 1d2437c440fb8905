/*
 * Defers a Runnable until the next activity resume by registering itself as an application
 * lifecycle callback. It unregisters itself before running, so each registration runs it at most
 * once.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.util.TaskDispatcher;

/**
 * 应用恢复时执行一次
 * register() runs the resumer once, when an activity of the app is next resumed. Without any
 * activity there is nothing to resume, so it runs at once.
 */
public abstract class AppResumer implements Runnable, Application.ActivityLifecycleCallbacks {

    public static void register(AppResumer resumer) {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) {
            TaskDispatcher.post(resumer);
            return;
        }
        // An activity that is already resumed does not trigger it; only the next onActivityResumed
        // does.
        main.getApplication().registerActivityLifecycleCallbacks(resumer);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Unregistering first keeps run to a single call, even if run itself resumes an activity
        // or throws.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        run();
    }

    /**
     * The other lifecycle callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
