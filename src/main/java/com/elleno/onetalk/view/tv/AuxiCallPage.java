/*
 * Builds a settings list with one auto-answer row and toggles it on tap, storing the flag in the
 * app's main shared preferences under auto_accept.
 */
package com.elleno.onetalk.view.tv;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.setting.SettingInfo;
import com.elleno.onetalk.util.PlusBaseSettingPresenter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

/**
 * 通信设置页
 */
public class AuxiCallPage extends PlusBaseSettingPresenter implements AuxiPort {

    @Override
    public View onLoad(Object obj, int cnt, int sn, JsonModal info) {
        init(obj);
        return core;
    }

    @Override
    protected void onInitData() {
        SettingInfo item;

        item = new SettingInfo("auto_accept", "自动接听");
        item.setClickable(true);
        SharedPreferences pref = CoreActivity.getAppMainPref(main);
        // A missing key reads as false, so a fresh install shows the row as off (关闭).
        boolean value = pref.getBoolean("auto_accept", false);
        item.setElement(elementData(value ? "开启" : "关闭"));
        mInfoList.add(item);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
        SettingInfo item = (SettingInfo)adapter.getItem(pos);
        final String tag = item.getIdentity();
        // Rows that are not clickable or have no identity are ignored.
        if (!item.isClickable() || TextUtils.isEmpty(tag)) {
            return;
        }

        if (TextUtils.equals(tag, "auto_accept")) {
            SharedPreferences pref = CoreActivity.getAppMainPref(main);
            boolean value = pref.getBoolean("auto_accept", false);
            // commit writes synchronously, so the stored value is already flipped when the row
            // text is refreshed to match it.
            pref.edit().putBoolean("auto_accept", !value).commit();
            updateInfo("auto_accept", !value ? "开启" : "关闭");
        }
    }
}
