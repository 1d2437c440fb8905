/*
 * Decides whether the enterprise device-management path can be used. isEnvOkay needs two things: a
 * bundled ENTERPRISE.CER resource, and a reflective lookup of an SDK method that succeeds. canShow
 * runs that check only when the brand code is 3, and calls setEnable when isEnable reports false.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;

public class XmMdm {
    public static boolean isEnvOkay(CoreActivity main) {
        if (main.getClass().getResource("/META-INF/ENTERPRISE.CER") == null) {
            return false;
        }
        // getMethod throws when the SDK class or its (String, int) signature is missing; the catch
        // logs this and returns false, so older systems fail the check quietly.
        try {
            Class.forName("com.miui.enterprise.sdk.ApplicationManager").getMethod("setApplicationSettings", new Class[]{String.class, int.class});
            // 仅检查 setApplicationSettings 方法是否存在
            return true;

        } catch (Exception e) {
            main.log.d("miui lower for xm mdm", e);
            return false;
        }
    }
    public static boolean canShow(CoreActivity main) {
        if (AppUtil.getBrandCode() == 3) {
            if (!isEnvOkay(main)) {
                return false;
            }
            if (!isEnable(main)) {
                setEnable(main);
            }
            return false;
        }
        return false;
    }
    public static boolean isEnable(CoreActivity main) {
        return false;
    }
    public static void setEnable(CoreActivity main) {

    }
}
