/*
 * Opens a chooser of map apps for a geo: URI built from option.to, and returns true only when the
 * chooser was started. Failures show a toast or are logged, and return false.
 */
package com.elleno.onetalk.util;

import android.content.Intent;
import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.util.Locale;

/**
 * 调用已安装的地图应用导航
 * The target is to:{lat, lng[, name]}; it is handed to the map apps as a geo: URI.
 */
public class WebNavigation {

    public static boolean openApp(CoreActivity main, JsonModal option) {
        JsonModal to = option == null ? null : option.optModal("to");
        if (to == null) {
            CommonUtil.toast("没有导航目的地");
            return false;
        }
        double lat = to.optDouble("lat");
        double lng = to.optDouble("lng");
        // title serves as the label when name is absent.
        String name = to.optString("name", to.optString("title"));
        // Locale.US keeps the decimal point, e.g. lat 39.9 and lng 116.4 give
        // geo:39.900000,116.400000?q=39.900000,116.400000.
        String geo = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f", lat, lng, lat, lng);
        // The label is URI-encoded so that spaces or brackets in it do not break the query.
        if (name != null && name.length() > 0) geo += "(" + Uri.encode(name) + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
        if (intent.resolveActivity(main.getPackageManager()) == null) {
            CommonUtil.toast("没有可用于导航的地图应用");
            return false;
        }
        try {
            main.startActivity(Intent.createChooser(intent, "选择导航应用"));
            return true;
        } catch (Exception e) {
            Logger.c("open navigation error", e);
            return false;
        }
    }
}
