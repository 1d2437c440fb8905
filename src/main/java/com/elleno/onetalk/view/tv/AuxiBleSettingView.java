/*
 * Shows a settings screen for one Bluetooth device, with the device name as its title, a back
 * button and an ignore button. onLoad keeps the caller's entry tag and the device from the info
 * modal for later events. Back returns to the entry page. Ignore opens a confirmation layout
 * carrying the same entry. A message tagged with that entry posts the device address to the front.
 * onShow widens the second child of the first child of the shown view to 60% of the screen width
 * and makes it visible.
 */
package com.elleno.onetalk.view.tv;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiBleSettingView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener {
    private CoreActivity main;
    /**
     * Tag of the page that opened this view; it is the target for back navigation and the only tag
     * onMessage reacts to.
     */
    private String entry;
    private BluetoothDevice device;

    @Override
    public View onLoad(Object obj, int cnt, int sn, JsonModal info) {
        CoreModal modal = new CoreModal(obj);
        main = modal.getMain();
        entry = info.optString("entry");
        // The info modal must carry a BluetoothDevice under device, because its name is read just
        // below.
        device = (BluetoothDevice)info.opt("device");
        FixCoreView view = (FixCoreView) modal.getScaledLayout(R.layout.tv_title_custom_style1);

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setText(device.getName());
        view.findViewById(R.id.btn_back_home).setOnClickListener(this);
        view.findViewById(R.id.btn_ignore).setOnClickListener(this);
        view.setAgency(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        int idx = view.getId();
        if (idx == R.id.btn_back_home) {
            main.baseLayout.postToFront(null, entry);
            return;
        }
        if (idx == R.id.btn_ignore) {
            JsonModal info = new JsonModal(false);
            info.put("type", "$t");
            info.put("key", "tv.AuxiConfirmView");
            info.put("entry", entry);
            info.put("text", "是否确认忽略此设备？");
            // The confirmation layout gets the same entry, so the caller's tag travels with the
            // prompt.
            AjwxUtil.runAjwxTask(main, "layout", info, null);
            return;
        }
    }

    @Override
    public void onMessage(View obj, String msg, String tag) {
        if (TextUtils.equals(tag, entry)) {
            // The device address is the payload, and the message goes back under the same tag.
            main.baseLayout.postToFront(device.getAddress(), tag);
        }
    }

    @Override
    public void onShow(View obj) {
        ViewGroup root = (ViewGroup) obj;
        View view = root.getChildAt(0);
        if (view == null) {
            return;
        }

        ViewGroup gp = (ViewGroup) view;
        view = gp.getChildAt(1);
        LinearLayout.LayoutParams lp;
        lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Example: a screen 1920 pixels wide gives a width of 1152 pixels.
        lp.width = (int)(main.getScreenWidth() * 0.6);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(lp);
        view.setVisibility(View.VISIBLE);
    }
}
