/*
 * Asks for the password of one Wi-Fi network and returns it to the caller named by "entry". The
 * network's name and security type come from the extra model, or from a ScanResult stored under
 * "result" when both values are missing. A text watcher enables confirm and hides a mask once the
 * input reaches 8 characters. Confirm posts a JSON object to entry, and any other click posts
 * null.
 */
package com.elleno.onetalk.view.tv;

import android.net.wifi.ScanResult;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.PressTextView;

public class AuxiWifiInputView implements AuxiPort, View.OnClickListener, TextWatcher {

    private CoreActivity main;

    private String ssid;
    private String capabilities;
    private EditText etInput;

    private String entry;
    private View mMask;
    private PressTextView tvConfirm;
    @Override
    public View onLoad(Object object, int width, int height, JsonModal extra) {
        CoreModal modal = new CoreModal(object);
        this.main = modal.getMain();
        this.entry = extra.optString("entry");
        this.ssid = extra.optString("ssid");
        this.capabilities = extra.optString("capabilities");
        // The ScanResult is used only when both values are null. If just one of them is null, it
        // stays null.
        if (this.ssid == null && this.capabilities == null) {
            ScanResult result = (ScanResult) extra.opt("result");
            this.ssid = result.SSID;
            this.capabilities = result.capabilities;
        }
        View layout = modal.getScaledLayout(R.layout.boot_wifi_input);

        TextView tvTitle = layout.findViewById(R.id.tv_title);
        tvTitle.setText(String.format("连接到\"%s\"", this.ssid));

        this.etInput = layout.findViewById(R.id.et_input);
        this.mMask = layout.findViewById(R.id.input_mask);
        this.tvConfirm = layout.findViewById(R.id.tv_confirm);
        // Confirm starts out disabled because the input is empty and so shorter than 8 characters.
        this.tvConfirm.setEnabled(false);
        this.etInput.addTextChangedListener(this);
        this.etInput.requestFocus();

        layout.findViewById(R.id.iv_close).setOnClickListener(this);
        this.tvConfirm.setOnClickListener(this);
        layout.findViewById(R.id.iv_switch).setOnClickListener(this);
        return layout;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_confirm) {
            String password = this.etInput.getText().toString();
            // These checks repeat the 8-character rule, so a confirm click with a shorter password
            // posts nothing.
            if (TextUtils.isEmpty(password)) {
                return;
            }
            if (password.length() < 8) {
                return;
            }

            JsonModal output = new JsonModal(false);
            output.put("ssid", this.ssid);
            output.put("password", password);
            output.put("capabilities", this.capabilities);
            // The posted object carries ssid, password and capabilities as one string.
            this.main.baseLayout.postToFront(output.toGeneric().toString(), this.entry);
        } else {
            // The close and switch icons land here, and posting null to entry hands control back
            // without a password.
            this.main.baseLayout.postToFront(null, this.entry);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        int length = s.length();
        // The mask and confirm follow the length together. For example, 7 characters leaves the
        // mask visible and confirm disabled, while 8 hides the mask and enables confirm.
        boolean enable = length >= 8;
        int visible = enable ? View.INVISIBLE : View.VISIBLE;
        // Visibility is set only when it changes, which avoids a call on every keystroke.
        if (this.mMask.getVisibility() != visible) {
            this.mMask.setVisibility(visible);
        }
        this.tvConfirm.setEnabled(enable);
    }
}
