/*
 * Callback given a ScrollOverPoint and a force flag.
 */
package com.elleno.view;

public interface OnScrollOverEvent {
    void onScrollOver(ScrollOverPoint point, boolean force);
}
