/*
 * Shows a network settings list with wired LAN, wireless LAN and cellular rows and marks the row
 * of the active connection. Rows are built in onInitData in a fixed order that updateNetwork
 * relies on when mapping a network type to a row index. A connectivity receiver, registered on the
 * loaded message and unregistered in destroy, calls updateNetwork, then forwards the current type
 * to the foreground activity when it is not this one. Clicking a row opens its sub-page, and the
 * LAN page receives networkType.
 */
package com.elleno.onetalk.view.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.setting.SettingInfo;
import com.elleno.onetalk.util.PlusBaseSettingPresenter;
import com.elleno.onetalk.util.SystemUtil;
import com.elleno.push.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;

public class AuxiNetPage extends PlusBaseSettingPresenter
        implements AuxiPort, CoreFree {

    /**
     * -1 means no type has been read yet, so the first updateNetwork has no old row to clear.
     */
    private int networkType = -1;

    @Override
    public View onLoad(Object hand, int w, int h, JsonModal data) {
        init(hand);
        return core;
    }

    @Override
    protected void onInitData() {
        SettingInfo eth = new SettingInfo("eth", "局域网");
        eth.setClickable(true);
        // Each row starts with elementData(null) as its trailing element until updateNetwork
        // replaces it.
        eth.setElement(elementData(null));
        mInfoList.add(eth);
        SettingInfo wifi = new SettingInfo("wifi", "无线局域网");
        wifi.setClickable(true);
        wifi.setElement(elementData(null));
        mInfoList.add(wifi);
        SettingInfo cell = new SettingInfo("data", "蜂窝数据");
        cell.setClickable(true);
        cell.setElement(elementData(null));
        mInfoList.add(cell);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
        SettingInfo info = (SettingInfo) adapter.getItem(pos);
        String identity = info.getIdentity();
        boolean isClickable = info.isClickable();
        // Unclickable rows and rows with an empty identity are ignored; identities other than the
        // three below do nothing.
        if (!isClickable || TextUtils.isEmpty(identity)) {
            return;
        }
        if (TextUtils.equals(identity, "eth")) {
            JsonModal param = new JsonModal(false);
            // The LAN page receives the last type seen by the receiver, or -1 if no broadcast has
            // arrived yet.
            param.put("networkType", networkType);
            AuxiNetCheckerView.openSetting(main, "tv.AuxiIpPage", info.getName(), param);
        } else if (TextUtils.equals(identity, "wifi")) {
            AuxiNetCheckerView.openSetting(main, "tv.AuxiWifiPage", info.getName(), null);
        } else if (TextUtils.equals(identity, "data")) {
            AuxiNetCheckerView.openSetting(main, "tv.AuxiCellPage", info.getName(), null);
        }
    }

    private boolean receiverRegistered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action,
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateNetwork();
                CoreActivity current = CoreActivity.getActivity(-1);
                if (current != main) { // 当前页面不是本页时，通知其网络已变化
                    current.baseLayout.postToFront(String.valueOf(networkType), "update_network");
                }
            }
        }
    };

    @Override
    public void onMessage(View view, String event, String name) {
        if (TextUtils.equals(name, "loaded")) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            main.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    public void destroy() {
        // Unregisters only if "loaded" was received; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (receiverRegistered) {
            main.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    private void updateNetwork() {
        int type = SystemUtil.getNetworkType(main);
        // An unchanged type returns early, so repeated broadcasts do not redraw rows.
        if (type == networkType) {
            return;
        }

        if (networkType != -1) { // 去掉状态显示
            int index = -1;
            // Type 0 maps to the cellular row (2), 1 to wifi (1) and 3 to LAN (0); other types
            // have no row, so nothing is redrawn for them, though networkType still takes the
            // value.
            switch (networkType) {
                case 0:
                    index = 2;
                    break;
                case 1:
                    index = 1;
                    break;
                case 3:
                    index = 0;
                    break;
            }
            if (index != -1) {
                SettingInfo info = mInfoList.get(index);
                // The previously connected row goes back to an arrow-only element.
                JsonModal element = new JsonModal(true);
                element.push(false);
                element.put("type", 2);
                element.put("resId", R.drawable.arrow_right);
                element.pop();
                info.setElement(element);
                mAdapter.notifyItemChanged(index);
            }
        }
        if (type != -1) {
            int index = -1;
            switch (type) {
                case 0:
                    index = 2;
                    break;
                case 1:
                    index = 1;
                    break;
                case 3:
                    index = 0;
                    break;
            }
            if (index != -1) {
                SettingInfo info = mInfoList.get(index);
                // The new row gets a green 已连接 text element followed by the arrow.
                JsonModal element = new JsonModal(true);
                element.push(false);
                element.put("type", 1);
                element.put("text", "已连接");
                element.put("colorId", 0xFF22BE6D);
                element.pop();
                element.push(false);
                element.put("type", 2);
                element.put("resId", R.drawable.arrow_right);
                element.pop();
                info.setElement(element);
                mAdapter.notifyItemChanged(index);
            }
        }
        // Stored last so the next change clears this row; e.g. moving from type 1 to 3 resets row
        // 1 and marks row 0.
        networkType = type;
    }
}
