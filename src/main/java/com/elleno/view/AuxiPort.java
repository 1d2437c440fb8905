/*
 * Single-method contract for a page that supplies its own view; the parent arrives untyped.
 */
package com.elleno.view;

import android.view.View;

import com.elleno.util.JsonModal;

public interface AuxiPort {
    /**
     * Builds the page's view inside the given parent, at the given size, from the page data.
     */
    View onLoad(Object parent, int width, int height, JsonModal data);
}
