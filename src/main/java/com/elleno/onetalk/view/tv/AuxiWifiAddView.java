/*
 * Form for joining a Wi-Fi network by SSID, security type and password. The security type is
 * chosen in a separate picker whose result returns through onMessage and setCapability, which
 * shows or hides the password row. Each text change re-checks the inputs and enables or greys the
 * join button. A click on the enabled button sends the SSID, password and security label to entry
 * as JSON.
 */
package com.elleno.onetalk.view.tv;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiWifiAddView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener, TextWatcher {
    private CoreActivity main;
    private EditText etSsid;
    private EditText etPwd;
    private TextView tvRight;
    private TextView tvCapability;
    private String entry;
    /**
     * Index 0 means no security, 1 WEP, 2 WPA/WPA2; tvCapability's tag holds the selected index.
     */
    private String[] capabilities;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal modal = new CoreModal(handle);
        main = modal.getMain();
        capabilities = new String[] { "无", "WEP", "WPA/WPA2" };

        String title = null;
        // Title and entry are read only when data has an "extra" modal; otherwise the title is
        // empty and entry stays null.
        if(data.asModal("extra") != null) {
            title = data.optString("text");
            entry = data.optString("entry");
        }

        int resId = R.layout.tv_wifi_add_view;
        FixCoreView core = (FixCoreView) modal.getScaledLayout(resId);
        TextView tvTitle = core.findViewById(R.id.tv_nomefriend);
        tvTitle.setText(title);
        tvRight = core.findViewById(R.id.tv_right_x);
        tvRight.setText("加入");
        setRight(true);
        etSsid = core.findViewById(R.id.et_ssid);
        etPwd = core.findViewById(R.id.et_pwd);
        tvCapability = core.findViewById(R.id.tv_capabilities);
        setCapability(0);

        core.findViewById(R.id.tv_left_reserve_x).setOnClickListener(this);
        core.findViewById(R.id.iv_capabilities).setOnClickListener(this);
        tvRight.setOnClickListener(this);
        etSsid.addTextChangedListener(this);
        etPwd.addTextChangedListener(this);

        core.setAgency(this);
        return core;
    }

    private void setCapability(int pos) {
        // Picking the index already shown does nothing; the tag is null at first, so the
        // setCapability(0) call in onLoad always runs.
        if(tvCapability.getTag() != null && Integer.parseInt(String.valueOf(tvCapability.getTag())) == pos) {
            return;
        }
        tvCapability.setText(capabilities[pos]);
        tvCapability.setTag(pos);

        boolean visible = pos != 0;
        View lt = (View) etPwd.getParent();
        ViewGroup ltParent = (ViewGroup) lt.getParent();
        int indexChild = ltParent.indexOfChild(lt);
        // Both the password row and the view right after it are shown for secured types and hidden
        // for index 0. INVISIBLE keeps their space in the layout.
        ltParent.getChildAt(indexChild + 1).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        lt.setVisibility(pos == 0 ? View.INVISIBLE : View.VISIBLE);
        // Clearing the password also triggers afterTextChanged once the watchers are attached, so
        // the join button is re-checked for the new type.
        etPwd.setText(null);
    }

    private String getCapability() {
        int pos = 0;
        if(tvCapability.getTag() != null) {
            pos = Integer.parseInt(String.valueOf(tvCapability.getTag()));
        }
        return capabilities[pos];
    }

    /**
     * A null tag marks the button disabled, and onClick ignores it then; a tag of 1 enables it.
     */
    private void setRight(boolean grey) {
        tvRight.setTag(grey ? null : 1);
        tvRight.setTextColor(grey ? 0x801C82D3 : main.getResColor(R.color.plus_accent));
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if(TextUtils.equals(target, "wifi_capability")) {
            // data must be a decimal index within capabilities. Other text throws
            // NumberFormatException, and an index outside 0–2 throws
            // ArrayIndexOutOfBoundsException.
            setCapability(Integer.parseInt(data));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left_reserve_x:
                FixUtil.closeTop(main);
                break;
            case R.id.iv_capabilities: {
                JsonModal params = new JsonModal(false);
                params.put("type", "$t");
                params.put("key", "tv.AuxiWifiCapabilityView");
                params.push("extra", false);
                params.put("text", "安全性等级");
                // The entry given to the picker matches the target onMessage listens for.
                params.put("entry", "wifi_capability");
                params.put("items", capabilities);
                params.put("pos", v.getTag());
                params.pop();
                AjwxUtil.runAjwxTask(main, "layout", params, null);
                break;
            }
            case R.id.tv_right_x:
                if(v.getTag() == null) return;
                JsonModal data = new JsonModal(false);
                data.put("ssid", etSsid.getText().toString());
                data.put("password", etPwd.getText().toString());
                data.put("capabilities", getCapability());
                main.baseLayout.postToFront(data.toGeneric().toString(), entry);
                break;
        }
    }

    @Override
    public void onShow(View view) {
        ViewGroup layout = (ViewGroup) view;
        view = layout.getChildAt(0);
        if(view == null) return;
        layout = (ViewGroup) view;
        view = layout.getChildAt(1);
        if(view == null) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.width = (int) (main.getScreenWidth() * 0.6);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        boolean flag = TextUtils.isEmpty(etSsid.getText().toString());
        View lt = (View) etPwd.getParent();
        if(lt.getVisibility() == View.VISIBLE) {
            String pwd1 = etPwd.getText().toString();
            flag = flag || TextUtils.isEmpty(pwd1) || (pwd1.length() < 8);
        }
        setRight(flag);
    }

}
