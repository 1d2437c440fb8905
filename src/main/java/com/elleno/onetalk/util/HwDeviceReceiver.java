/*
 * A device-admin receiver that logs enable and disable events and passes them to the current
 * CoreActivity. Both events read the "HwMdm" shared value. A String value is posted to the base
 * layout's front with "1" on enable or "0" on disable, while on enable any other non-null value
 * posts a new HwMdm task built with 2. Disable requests answer with a warning string resource that
 * is shown to the user.
 */
package com.elleno.onetalk.util;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class HwDeviceReceiver extends DeviceAdminReceiver
{
    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.t("HwMdm", "device admin enabled", Logger.LEVEL_INFO);
        CoreActivity main = CoreActivity.getActivity(-1);
        // Without an activity there is nothing to notify, so the event is only logged.
        if (main == null) return;
        Object ret = main.getShared("HwMdm", true);
        if (ret instanceof String) { // send feedback
            if (main.baseLayout != null) {
                main.baseLayout.postToFront("1", (String)ret);
            }
        }
        else if (ret != null) {
            TaskDispatcher.post(new HwMdm(main, 2));
        }
    }
    @Override
    public void onDisabled(Context context, Intent intent) {
        Logger.t("HwMdm", "device admin disabled", Logger.LEVEL_INFO);
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) return;
        Object ret = main.getShared("HwMdm", true);
        if (ret instanceof String) {
            if (main.baseLayout != null) {
                main.baseLayout.postToFront("0", (String)ret);
            }
        }
    }
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.hw_mdm_disable_warning);
    }
}
