/*
 * Decides whether Huawei MDM features apply and drives the device-administrator flow for them.
 * canShow first checks the brand code and isEnvOkay, which needs the certificate resource, the
 * EMUI SDK level and the Huawei admin APIs found by reflection. It then follows a mode argument or
 * a stored preference; in mode 2 it posts an HwMdm task when isEnable finds the app missing from
 * the super whitelist. Activation opens the DevicePolicyManager add-admin screen for the component
 * from getDeviceReceiver, started with REQUEST_ENABLE; waitAdminActive first stores a pending task
 * under the shared key "HwMdm".
 */
package com.elleno.onetalk.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.android.HwBuildEx;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TransparentActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiHwMdmPage;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.net.URL;
import java.util.ArrayList;

/**
 * 华为MDM管理
 */
public class HwMdm implements Runnable {
    public static final String TAG = "HwMdm";

    /**
     * True from EMUI SDK level 21 upward, and isEnvOkay treats such builds as unsupported: level
     * 20 passes that gate and level 21 does not.
     */
    public static boolean isNewEMUI() {
        return HwBuildEx.VERSION.EMUI_SDK_INT >= 21;
    }
    /**
     * Returns true only when the certificate resource exists, the SDK level is below 21, and both
     * Huawei admin classes expose all three looked-up methods.
     */
    public static boolean isEnvOkay(CoreActivity main) {
        // 没有华为证书则不可用
        URL url = main.getClass().getResource("/META-INF/HUAWEI.CER");
        if (url == null) {
            return false;
        }
        // 检测EMUI版本及MDM的方法
        int ver = HwBuildEx.VERSION.EMUI_SDK_INT;
        Logger.t(TAG, "emui sdk: " + ver, Logger.LEVEL_INFO);
        if (isNewEMUI()) {
            return false;
        }
        boolean noMethod = false;
        try {
            // 检测是否存在对应的接口
            String cls1 = "com.huawei.android.app.admin.DeviceControlManager";
            // Class.forName and getMethod throw when a class or signature is absent; the catch
            // then sets noMethod and the result is false.
            Class<?> clazz1 = Class.forName(cls1);
            clazz1.getMethod("setSilentActiveAdmin", ComponentName.class);

            String cls2 = "com.huawei.android.app.admin.DeviceHwSystemManager";
            Class<?> clazz2 = Class.forName(cls2);
            clazz2.getMethod("setSuperWhiteListForHwSystemManger", ComponentName.class, ArrayList.class);
            clazz2.getMethod("getSuperWhiteListForHwSystemManger", ComponentName.class);
        } catch (Exception e) {
            Logger.t(TAG, "emui lower for hw mdm", e);
            noMethod = true;
        }
        if (noMethod) {
            return false;
        }
        return true;
    }

    // 是否显示状态
    public static void setShow(CoreActivity main, boolean show) {
        // commit writes the flag synchronously before returning, and canShow reads it back with a
        // default of true.
        SharedPreferences.Editor editor = main.getMainEdit();
        editor.putBoolean("hw_mdm_show", show).commit();
    }

    // 是否需要显示
    public static boolean canShow(CoreActivity main, int anyway) {
        if (AppUtil.getBrandCode() != 2) {
            return false;
        }
        if (!HwMdm.isEnvOkay(main)) {
            return false;
        }
        if (anyway == 1) {
            return true;
        }
        if (anyway == 2) {
            // 未在名单内则投递处理任务
            if (!HwMdm.isEnable(main)) {
                HwMdm mdm = new HwMdm(main, 1);
                TaskDispatcher.post(mdm);
            }
            return true;
        }
        SharedPreferences pref = main.getMainPref();
        return pref.getBoolean("hw_mdm_show", true);
    }

    public static void setEnable(CoreActivity main, boolean nth) {
    }

    // check the current Is in whiteList
    public static boolean isEnable(CoreActivity main) {
        // Any exception while building the component or reading the list is logged and reported as
        // not enabled.
        try {
            ComponentName name = getDeviceReceiver(main);
            ArrayList<String> list = HwMdm.getSuperWhiteListForHwSystemManger(name);
            String self = main.getPackageName();
            // A null list is treated the same as a list that lacks this package name.
            if (list != null && list.contains(self)) {
                Logger.t(TAG, "hw mdm enabled", Logger.LEVEL_INFO);
                return true;
            }
            Logger.t(TAG, "hw mdm disabled", Logger.LEVEL_INFO);
        } catch (Exception e) {
            Logger.t(TAG, "hw mdm error", e);
        }
        return false;
    }


    // 显示类型
    public static void showStatement(CoreActivity main) {
        // Opens the statement page as a fade page over the base layout's web parent, hosted by
        // TransparentActivity.
        FixUtil.openFadePage(main.getBaseLayout().getWebParent(),
                AuxiHwMdmPage.class, TransparentActivity.class, null, null);
    }
    public static void showAgreement(CoreActivity main) {
        // Opens the link AssistUtil returns for argument 2 in a web page titled with the license
        // string.
        String link = AssistUtil.getAgreeUrl(2);
        String title = main.getString(R.string.hw_mdm_title_license);
        FixUtil.openWebPage(main.getBaseLayout().getWebParent(), link, title, null);
    }

    // 获取授权对象
    public static ComponentName getDeviceReceiver(CoreActivity main) {
        // Every admin check and request in this class uses this same HwDeviceReceiver component.
        return new ComponentName(main, HwDeviceReceiver.class);
    }

    public static boolean isAdminActive(CoreActivity main, ComponentName name) {
        // A missing policy service is reported as inactive rather than throwing.
        DevicePolicyManager manager = (DevicePolicyManager)main.getSystemService(CoreActivity.DEVICE_POLICY_SERVICE);
        if (manager == null) {
            return false;
        }
        return manager.isAdminActive(name);
    }
    public static boolean isAdminActive(CoreActivity main) {
        return isAdminActive(main, getDeviceReceiver(main));
    }
    public static boolean showAdminActive(CoreActivity main, ComponentName name) {
        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, name);
            // Returns true once the screen is launched, not once the user accepts; the outcome
            // reaches the activity's result handler under REQUEST_ENABLE, and a launch failure
            // returns false.
            main.startActivityForResult(intent, REQUEST_ENABLE);
            return true;
        } catch (Exception e) {
            Logger.t(TAG, "start active admin error", e);
            return false;
        }
    }
    public static boolean showAdminActive(CoreActivity main) {
        return showAdminActive(main, getDeviceReceiver(main));
    }

    public HwMdm(CoreActivity main) {
    }

    public HwMdm(CoreActivity main, int auth) {
    }
    @Override
    public void run() {
    }

    public void active() {
    }

    public boolean enable() {
        return false;
    }
    public static final int REQUEST_ENABLE = 1;

    // 记录待继续的任务后请求激活设备管理器
    public static boolean waitAdminActive(CoreActivity main, String task) {
        // The task is saved before the admin screen opens so it can be read back after the
        // activity result; the return value only says whether the screen was launched.
        main.setShared("HwMdm", task);
        return HwMdm.showAdminActive(main);
    }

    public static ArrayList<String> getSuperWhiteListForHwSystemManger(ComponentName name) {
        return null;
    }
}
