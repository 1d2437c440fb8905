/*
 * Single-method receiver for string messages posted between views.
 */
package com.elleno.view;

import android.view.View;

public interface AuxiPost {
    /**
     * Receives a message posted by the sender view to the named target.
     */
    void onMessage(View sender, String data, String target);
}
