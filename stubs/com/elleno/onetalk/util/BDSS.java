// Stand-in for the appliance's BeiDou satellite receiver module (BDSS), which LocationTest uses as its GPS source when
// one is fitted. This device has none: exist() is false and locate() gets no fix.
package com.elleno.onetalk.util;

public class BDSS {
    public static boolean exist() {
        return false;
    }

    public static void locate() {
    }
}
