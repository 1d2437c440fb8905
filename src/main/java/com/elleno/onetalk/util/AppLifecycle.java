/*
 * Forwards the start, stop, resume and pause callbacks of one main activity as plain state
 * strings. They go to a message port or, when there is none, to the activity's base layout. The
 * instance registers itself with the application in the constructor and unregisters in destroy,
 * which runs when that same activity is destroyed. Callbacks for any other activity are ignored.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

public class AppLifecycle implements Application.ActivityLifecycleCallbacks, CoreFree {

  /**
   * Compared by identity in every callback and set to null by destroy, after which nothing more is
   * forwarded.
   */
  private CoreActivity main;
  private AuxiPost port;

  public AppLifecycle(CoreActivity main, AuxiPost port) {
    this.main = main;
    this.port = port;
    main.getApplication().registerActivityLifecycleCallbacks(this);
  }

  public AppLifecycle(CoreActivity main) {
    this(main, null);
  }

  public CoreActivity getMain() {
    return main;
  }

  /**
   * Replacing main changes which activity's callbacks are forwarded and which one triggers
   * destroy.
   */
  public void setMain(CoreActivity main) {
    this.main = main;
  }

  private void post(Activity activity, String state) {
    // port takes precedence; baseLayout is used only when no port was given, and nothing is sent
    // when both are null.
    if (main != null && main == activity) {
      if (port != null) port.onMessage(main.baseLayout, null, state);
      else if (main.baseLayout != null) {
        main.baseLayout.postToFront(null, state);
      }
    }
  }

  public void onActivityStarted(Activity activity) {
    post(activity, "onActivityStarted");
  }

  public void onActivityStopped(Activity activity) {
    post(activity, "onActivityStopped");
  }

  public void onActivityDestroyed(Activity activity) {
    if (activity == main) destroy();
  }

  @Override
  public void destroy() {
    // Returns early once main is null, so a second call, whether direct or from the callback, does
    // nothing.
    if (main == null) return;
    // The port is told before the references are cleared; baseLayout does not receive this state.
    if (port != null) port.onMessage(null, null, "onActivityDestroyed");
    main.getApplication().unregisterActivityLifecycleCallbacks(this);
    main = null;
    port = null;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    post(activity, "onActivityResumed");
  }

  @Override
  public void onActivityPaused(Activity activity) {
    post(activity, "onActivityPaused");
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

}
