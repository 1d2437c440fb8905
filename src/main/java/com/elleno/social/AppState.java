/*
 * Tracks whether the app has any started activity by counting start and stop events in one
 * process-wide instance, reporting each change and the new count to a callback. register installs
 * that instance only once and ignores later calls until unregister clears it.
 */
package com.elleno.social;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AppState implements Application.ActivityLifecycleCallbacks {
    private static AppState state;

    public interface Callback {
        void onStateChanged(boolean backgrounded, int count);
    }
    private Callback callback;
    private boolean forced;
    public AppState(Callback callback, boolean forced) {
        this.callback = callback;
        this.forced = forced;
    }

    /**
     * Goes up on each start and down on each stop; when switching activities the next start comes
     * before the previous stop, so the count can briefly read 2.
     */
    private int count;//Foreground activity count
    @Override
    public void onActivityStarted(Activity activity) {
        count += 1;
        Callback callback = this.callback;
        if (callback != null) callback.onStateChanged(false, count);
    }
    @Override
    public void onActivityStopped(Activity activity) {
        count -= 1;
        Callback callback = this.callback;
        if (callback != null) callback.onStateChanged(true, count);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }
    @Override
    public void onActivityResumed(Activity activity) {

    }
    @Override
    public void onActivityPaused(Activity activity) {

    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /// Automatic management
    public static void register(Application app, Callback callback, boolean forced) {
        if (state == null) {
            app.registerActivityLifecycleCallbacks(state = new AppState(callback, forced));
        }
    }
    public static void unregister(Application app) {
        if (state != null) {
            app.unregisterActivityLifecycleCallbacks(state);
            state = null;
        }
    }
    public static boolean isFront() {
        // No registered instance, or forced mode, counts as foreground even with a count of 0.
        return state == null || state.forced || state.count > 0;
    }
    public static boolean isBackground() {
        // Ignores forced, so in forced mode with a count of 0 both isFront and isBackground return
        // true.
        return state != null && state.count <= 0;
    }
}
