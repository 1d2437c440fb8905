/*
 * Static facade that forwards the existence check, config, stop, dump, sleep, wake and setGns
 * calls unchanged to A7600, and holds three global flags: DEBUG, ASLEEP (initially true) and
 * SLEEP_LOCK (initially false).
 */
package com.elleno.onetalk.util;

public class Plus4G {
    public static boolean DEBUG;
    public static boolean ASLEEP = true;
    public static boolean SLEEP_LOCK = false;

    public static boolean exist() {
        return A7600.exist();
    }
    public static void config() {
        A7600.config();
    }
    public static void stop() {
        A7600.stop();
    }

    public static void dump(String s) {
        A7600.dump(s);
    }

    public static void sleep() {
        A7600.sleep();
    }
    public static void wake() {
        A7600.wake();
    }

    public static void setGns(boolean pr) {
        A7600.setGns(pr);
    }
}
