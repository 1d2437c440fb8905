/*
 * Sends location updates for one watch id to a web modal. Each callback is posted to
 * TaskDispatcher, stops locating if the activity is finishing, and otherwise calls the page's
 * _ot_watch_loc_<id> function with the JSON or logs the error.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateApi;
import com.elleno.map.LocateSlot;
import com.elleno.onetalk.view.WebModal;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class LocationWatch implements LocateApi.LocationListener {
    @Override
    public void onLocationChanged(final JsonModal json, final int error, final String errMess, long under) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                CoreActivity main = modal.getMain();
                // A finishing activity stops location updates, so no script is evaluated for a
                // closing page.
                if (main.isFinishing()) {
                    LocateSlot.stop(main);
                    return;
                }
                if (error == 0) {
                    // Error 0 means success; for id 7 this evaluates _ot_watch_loc_7(...) with the
                    // JSON's string form as the argument.
                    String str = String.format("_ot_watch_loc_%d(%s)", id, json);
                    modal.evalJavascript(str);
                } else {
                    String str = "locate error code: " + error;
                    Logger.c(str, Logger.LEVEL_WARN);
                    Logger.c("locate error info: " + errMess, Logger.LEVEL_WARN);
                }
            }
        });
    }
    public LocationWatch(CoreActivity main, long id) {
        // Each watch creates its own modal on the base layout, and every update for that id goes
        // to it.
        modal = WebModal.create(main.getBaseLayout());
        this.id = id;
    }
    private WebModal modal;
    private long id;
}
