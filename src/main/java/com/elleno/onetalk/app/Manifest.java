/*
 * Permission name strings, each prefixed with the app's package name, are held as constants so
 * other code can reference them without repeating the literals.
 */
package com.elleno.onetalk.app;

public final class Manifest {

    /**
     * Referenced as Manifest.permission.NAME.
     */
    public static final class permission {
        /**
         * This name has a push segment before permission, unlike the constants below, so it is a
         * distinct string from C2D_MESSAGE.
         */
        public static final String MESSAGE = "com.elleno.onetalk.app.push.permission.MESSAGE";

        public final static String PUSH_WRITE_PROVIDER = "com.elleno.onetalk.app.permission.PUSH_WRITE_PROVIDER";
        public final static String PUSH_PROVIDER = "com.elleno.onetalk.app.permission.PUSH_PROVIDER";
        public final static String C2D_MESSAGE = "com.elleno.onetalk.app.permission.C2D_MESSAGE";

        public final static String PROCESS_PUSH_MSG = "com.elleno.onetalk.app.permission.PROCESS_PUSH_MSG";
        public final static String MIPUSH_RECEIVE = "com.elleno.onetalk.app.permission.MIPUSH_RECEIVE";
    }

}
