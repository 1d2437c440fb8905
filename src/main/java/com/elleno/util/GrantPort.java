/*
 * Callback for permission request results: an int plus string and int arrays.
 */
package com.elleno.util;

public interface GrantPort {
    void onRequestPermissionsResult( int res, String[]ps, int[]rs);
}
