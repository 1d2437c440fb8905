/*
 * Callback invoked with the View that is being shown.
 */
package com.elleno.view;

import android.view.View;

public interface OnShowEvent {
    void onShow(View view);
}
