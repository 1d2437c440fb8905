/*
 * Declares one callback, onViewRecycled, for notifying an object of view recycling.
 */
package com.elleno.onetalk.fix;

public interface ViewRecycled {
    void onViewRecycled();
}
