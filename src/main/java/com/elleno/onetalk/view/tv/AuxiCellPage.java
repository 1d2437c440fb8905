/*
 * Builds a two-row cellular settings list: a mobile-data switch and the SIM operator name.
 * onInitData reads data availability and SIM presence once, into enable and hasSim. Both tap paths
 * run the shell command svc data enable or svc data disable through PlusUtil.callSystemApi. They
 * flip enable only when the result bundle reports code 0, so enable tracks the last confirmed
 * state rather than re-reading the system.
 */
package com.elleno.onetalk.view.tv;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.setting.SettingInfo;
import com.elleno.onetalk.util.PlusBaseSettingPresenter;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.SystemUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

/**
 * 通信设置页
 */
public class AuxiCellPage extends PlusBaseSettingPresenter implements AuxiPort, CompoundButton.OnCheckedChangeListener {
    private boolean enable;
    private boolean hasSim;

    private SettingInfo providerInfo;

    @Override
    public View onLoad(Object obj, int cnt, int sn, JsonModal info) {
        init(obj);
        return core;
    }

    @Override
    protected void onInitData() {
        SettingInfo item;
        enable = SystemUtil.isMobileNetworkAvailable(main);
        hasSim = SystemUtil.hasSim(main);
        item = new SettingInfo("data", "蜂窝数据");
        JsonModal dm = new JsonModal(true);
        dm.push(false);
        dm.put("type", 4);
        dm.put("listener", this);
        dm.put("checked", enable);
        // The switch accepts taps only when a SIM is present; without one the operator row below
        // shows 未插卡.
        dm.put("clickable", hasSim);
        dm.pop();
        item.setElement(dm);
        mInfoList.add(item);

        providerInfo = item = new SettingInfo("operator", "运营商");
        dm = new JsonModal(true);
        String info = hasSim ? SystemUtil.getOperatorName(main) : "未插卡";
        dm.push(false);
        dm.put("type", 1);
        dm.put("text", info);
        dm.pop();
        item.setElement(dm);
        mInfoList.add(item);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
        // The command follows the current state: with enable true it becomes svc data disable,
        // split into the tokens svc, data and disable before being serialized.
        String cmd = String.format("svc data %s", enable ? "disable" : "enable");
        JsonModal jm = new JsonModal(cmd.split(" "));
        Bundle r = PlusUtil.callSystemApi(main, "shell", jm.toString());
        // A null bundle or any non-zero code counts as failure and leaves enable unchanged.
        boolean flag = r != null && r.getInt("code") == 0;
        if (flag) {
            JsonModal element = mInfoList.get(pos).getElement();
            if (element.asModal(0) != null) {
                enable = !enable;
                element.put("resId", enable ? R.drawable.switch_on : R.drawable.switch_off);
                element.pop();
            }
            mAdapter.notifyItemChanged(pos);
        } else {
            String msg = String.format("移动数据%s失败", enable ? "关闭" : "开启");
            CommonUtil.toast(msg);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // isPressed filters out programmatic changes, including the setChecked call in the failure
        // branch below, so only a user's touch runs the command.
        if (!v.isPressed()) {
            return;
        }
        String cmd = String.format("svc data %s", enable ? "disable" : "enable");
        JsonModal jm = new JsonModal(cmd.split(" "));
        Bundle r = PlusUtil.callSystemApi(main, "shell", jm.toString());
        boolean flag = r != null && r.getInt("code") == 0;
        if (flag) {
            enable = !enable;
        } else {
            // Puts the switch back to the last confirmed state. The toast names the action that
            // failed: with enable true it reads 移动数据关闭失败.
            v.setChecked(enable);
            String msg = String.format("移动数据%s失败", enable ? "关闭" : "开启");
            CommonUtil.toast(msg);
        }
    }
}
