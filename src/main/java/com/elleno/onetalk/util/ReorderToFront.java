/*
 * Brings activities of the CoreActivity list to the front with FLAG_ACTIVITY_REORDER_TO_FRONT.
 * moveFront brings the main activity's app activity forward. moveBehind brings the last listed
 * activity (index -1) in front of main. When more than two activities are listed, moveBehind
 * registers one shared instance as a lifecycle callback, kept in the static lock. Whenever the
 * first listed activity starts again, that callback pushes it behind once more. The callback
 * unregisters itself when the list has two entries or fewer, and moveFront removes it before
 * reordering.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.util.Logger;

public class ReorderToFront implements Application.ActivityLifecycleCallbacks {

    /**
     * The one registered callback instance, or null when none is registered; it keeps moveBehind
     * from registering twice.
     */
    private static ReorderToFront lock;

    @Override
    public void onActivityStarted(Activity act) {
        // Acts only when the activity that started is the first in the list.
        if(CoreActivity.getActivity(0) == act){
            if(CoreActivity.CORE_LIST.size() > 1){
                Logger.t("ReorderToFront", "main behind " + CoreActivity.CORE_LIST.size(), Logger.LEVEL_INFO);
                // With exactly two activities this is the last push needed, so the callback is
                // removed before moving.
                if(CoreActivity.CORE_LIST.size() == 2){
                    act.getApplication().unregisterActivityLifecycleCallbacks(this);
                    lock = null;
                }
                moveBehind(CoreActivity.getActivity(0));
            }else{
                act.getApplication().unregisterActivityLifecycleCallbacks(this);
                lock = null;
            }
        }
    }

    static public void moveFront(CoreActivity main){
        // A single activity has nothing to reorder.
        if(CoreActivity.CORE_LIST.size() == 1)
            return;
        if(lock != null) {
            main.getApplication().unregisterActivityLifecycleCallbacks(lock);
            lock = null;
        }
        Intent intent = new Intent(main,
                main.getAppActivity().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        main.startActivity(intent);
    }

    static public void moveBehind(CoreActivity main){
         if(CoreActivity.CORE_LIST.size() == 1)
            return;
        Intent intent = new Intent(main,
                CoreActivity.getActivity(-1).getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        main.startActivity(intent);
        // A callback is registered only when more than two activities are listed and none is
        // registered yet.
        if(null == lock && CoreActivity.CORE_LIST.size() > 2) {
            lock = new ReorderToFront();
            main.getApplication().registerActivityLifecycleCallbacks(lock);
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    public void onActivityResumed(Activity activity) { }
    public void onActivityStopped(Activity activity) { }
    public void onActivityPaused(Activity activity) { }
    public void onActivityDestroyed(Activity activity) { }
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
