/*
 * Callback that BaseLayout runs with itself, through setRender after first sizing or useRender at
 * once.
 */
package com.elleno.view;

public interface BaseRender {
    void onRender(BaseLayout layout);
}
