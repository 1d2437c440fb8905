/*
 * Opens a settings page full screen. It describes a title bar that names tv.AuxiTitleBar, with the
 * given text and a height of 64, then hands that, the page key and extra to PlusUtil.open on
 * FullRotateActivity.
 */
package com.elleno.onetalk.view.tv;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.FullRotateActivity;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.util.JsonModal;

/**
 * 网络及设置页的打开方式
 */
public class AuxiNetCheckerView {

    /**
     * Opens the page key full screen under a title bar with title; extra is the page's data.
     */
    public static void openSetting(CoreActivity main, String key, String title, JsonModal extra) {
        JsonModal custom = new JsonModal(false);
        custom.put("key", "tv.AuxiTitleBar");
        custom.put("text", title);
        custom.put("height", 64);
        PlusUtil.open(main, key, FullRotateActivity.class, custom, extra);
    }
}
