// Stand-in for Huawei HMS's HwBuildEx: the EMUI version, 0 on a device without EMUI.
package com.huawei.hms.android;

public class HwBuildEx {
    public static class VERSION {
        /**
         * This is a fixed 0 here. HMS reads the device's EMUI API level.
         */
        public static final int EMUI_SDK_INT = 0;
    }
}
