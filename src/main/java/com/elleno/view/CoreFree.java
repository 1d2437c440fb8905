/*
 * Declares a single no-argument destroy() contract for implementing types.
 */
package com.elleno.view;

@SuppressWarnings({"unused", "WeakerAccess"})
public interface CoreFree {

    /**
     * 销毁控制对象
     */
    void destroy();

}
