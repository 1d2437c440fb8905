/*
 * Lets the user choose automatic or manual IP and DNS settings for either a WiFi network or the
 * wired Ethernet interface, and apply them. onLoad takes the starting values from the data it is
 * given, builds the layout, and wires the listeners in initView. For Ethernet, updateEthStatus
 * then replaces those values with what PlusUtil.callEthApi reports. initData fills the fields, and
 * every edit re-runs checkAllAddress to enable or mask the join button. A join click either hands
 * a staticData bundle to the WiFi flow, which onMessage later completes, or stores the Ethernet
 * settings and applies them through callEthApi.
 */
package com.elleno.onetalk.view.tv;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.SystemUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;

import java.util.regex.Pattern;

import org.json.JSONArray;

public class AuxiIpPage implements AuxiPort, AuxiPost, View.OnClickListener,
        TextWatcher, CompoundButton.OnCheckedChangeListener {

    /**
     * Preference key under which the last static Ethernet settings are saved as a JSON array; it
     * is removed when DHCP is applied.
     */
    public static final String KEY_ETH_IP = "key_eth_ip";
    private CoreModal modal;
    private CoreActivity main;
    /**
     * Built only by a WiFi join click in onClick, and read later by onMessage on
     * "wifi_connecting", so that message is only handled correctly after such a click.
     */
    private JsonModal staticData;
    private String entry;
    private boolean isWiFi, isStatic;
    /**
     * Compared against 3 both to allow the IP toggle on Ethernet and to re-render after an
     * "update_network" message.
     */
    private int networkType;
    private String ssid, capabilities;
    private boolean mWiFiIsSetStatic;// 是否是修改了静态IP
    private boolean ethernetEnable;

    private String ipAddress, netMask, gateway, dns1, dns2;
    /**
     * Name of the first Ethernet interface that updateEthStatus found available; it stays null if
     * none was found or the query failed.
     */
    private String iface;
    private PressImageView ivEthernet, ivIp, ivDns;
    private SwitchCompat switchEth, switchIp, switchDns;
    private TextView tvIp, tvDns;
    private EditText etIpAddress, etNetMask, etGateway, etDns1, etDns2;
    private PressTextView tvJoin;
    private View mMask;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        // onLoad reads every starting value before initView and initData run, because both of them
        // depend on these fields.
        modal = new CoreModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");

        isWiFi = data.optBoolean("wifi");
        ssid = data.optString("ssid");
        capabilities = data.optString("capabilities");
        isStatic = data.optBoolean("static");
        ipAddress = data.optString("ip_address");
        netMask = data.optString("net_mask");
        gateway = data.optString("gateway");
        dns1 = data.optString("dns1");
        dns2 = data.optString("dns2");
        networkType = data.optInt("networkType");
        AuxiLinear layout = (AuxiLinear) modal.getScaledLayout(R.layout.aux_ethernet_network);
        layout.setAgency(this);
        initView(layout);
        initData();
        return layout;
    }

    private void initView(View layout) {
        ivIp = layout.findViewById(R.id.iv_ip_auto);
        ivDns = layout.findViewById(R.id.iv_dns_auto);
        switchIp = layout.findViewById(R.id.switch_ip_auto);
        switchDns = layout.findViewById(R.id.switch_dns_auto);
        tvIp = layout.findViewById(R.id.tv_ip_auto);
        tvDns = layout.findViewById(R.id.tv_dns_auto);
        etIpAddress = layout.findViewById(R.id.et_ip_address);
        etNetMask = layout.findViewById(R.id.et_net_mask);
        etGateway = layout.findViewById(R.id.et_gateway);
        etDns1 = layout.findViewById(R.id.et_dns1);
        etDns2 = layout.findViewById(R.id.et_dns2);
        tvJoin = layout.findViewById(R.id.tv_add_network);
        mMask = layout.findViewById(R.id.add_network_mask);

        final NestedScrollView scrollView = layout.findViewById(R.id.more_scroll);

        layout.findViewById(R.id.layout_private).setVisibility(View.GONE);

        // For WiFi, the join text is only changed when both ssid and capabilities are present, the
        // same condition onClick uses to open the password view.
        if (isWiFi) {
            if (ssid != null && capabilities != null) {
                tvJoin.setText("加入此网络");
            }
        } else {
            // Runs before the switch is set up, so the API values overwrite isStatic and the
            // address fields that came from onLoad's data.
            updateEthStatus();
            ethernetEnable = SystemUtil.ethernetEnable(main);

            ivEthernet = layout.findViewById(R.id.tv_ethernet_enable);
            ivEthernet.setImageResource(
                    ethernetEnable ? R.drawable.switch_on : R.drawable.switch_off);
            layout.findViewById(R.id.tv_ethernet_enable).setOnClickListener(this);

            switchEth = layout.findViewById(R.id.switch_ethernet_enable);
            switchEth.setChecked(ethernetEnable);
            switchEth.setOnCheckedChangeListener(this);
        }

        // The DNS switch is always shown dimmed and not clickable, so the DNS mode only changes
        // through setIpAuto.
        setSwitchStatus(switchDns, false);

        // Worked example: on a screen 1920 wide, the padding is 384 on each side and the button is
        // 1920 - 768 = 1152 wide. The mask reuses the same LayoutParams so that it exactly covers
        // the button.
        int padding = (int) (main.getScreenWidth() * 0.20);
        scrollView.setPadding(padding, 0, padding, 0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvJoin.getLayoutParams();
        lp.width = main.getScreenWidth() - padding * 2;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        tvJoin.setLayoutParams(lp);
        mMask.setLayoutParams(lp);
        ivIp.setOnClickListener(this);
        ivDns.setOnClickListener(this);
        switchIp.setOnCheckedChangeListener(this);
        etIpAddress.addTextChangedListener(this);
        etNetMask.addTextChangedListener(this);
        etGateway.addTextChangedListener(this);
        etDns1.addTextChangedListener(this);
        etDns2.addTextChangedListener(this);
        tvJoin.setOnClickListener(this);
    }

    /**
     * A false status blocks clicks and sets both drawables to alpha (int)(255 * 0.3) = 76. A true
     * status restores full alpha 255.
     */
    private void setSwitchStatus(SwitchCompat switchButton, boolean status) {
        switchButton.setClickable(status);
        int alpha = status ? 255 : (int) (255 * 0.3);
        Drawable drawable = switchButton.getTrackDrawable();
        if (null != drawable) {
            drawable.setAlpha(alpha);
        }
        drawable = switchButton.getThumbDrawable();
        if (null != drawable) {
            drawable.setAlpha(alpha);
        }
    }

    /**
     * Walks the interface list returned by the Ethernet API and stops at the first interface that
     * reports isAvailable true. For that interface it reads the mode, address, netmask, gateway
     * and DNS. Any failed call, meaning a null bundle or a non-zero code, leaves the matching
     * field unchanged. Any exception, such as bad JSON, is swallowed, so the earlier values
     * remain.
     */
    private void updateEthStatus() {
        try {
            Bundle bundle = PlusUtil.callEthApi(main, "getAvailableInterfaces", null);
            if (bundle != null && bundle.getInt("code") == 0) {
                String name = "";
                JSONArray array = new JSONArray(bundle.getString("data"));
                for (int j = 0; j < array.length(); j++) {
                    name = array.optString(j);
                    // Each API argument is a JSON array that holds only the interface name, and it
                    // is reused for every per-interface call below.
                    JsonModal jm = new JsonModal(true);
                    jm.put(name);
                    Bundle bundle2 = PlusUtil.callEthApi(main, "isAvailable", jm.toString());
                    if (bundle2 != null && bundle2.getInt("code") == 0) {
                        if (Boolean.parseBoolean(bundle2.getString("data"))) {
                            iface = name;

                            Bundle bundle3 = PlusUtil.callEthApi(main, "getConfiguration", jm.toString());
                            if (bundle3 != null && bundle3.getInt("code") == 0) {
                                String str = bundle3.getString("data");
                                String[] arr = str.split("\n");
                                for (String item : arr) {
                                    // Only the first configuration line that mentions "ip" or "IP"
                                    // is read. For example, "IP assignment: DHCP" splits into "
                                    // DHCP", which gives isStatic false, while "IP assignment:
                                    // STATIC" gives true.
                                    if (item.contains("ip") || item.contains("IP")) {
                                        String[] ipArr = item.split(":");
                                        if (ipArr.length > 1) {
                                            String ipVal = ipArr[1];
                                            isStatic = !ipVal.contains("DHCP")&&!ipVal.contains("UNASSIGNED");
                                        }
                                        break;
                                    }
                                }
                            }


                            Bundle bundle4 = PlusUtil.callEthApi(main, "getIpAddress", jm.toString());
                            if (bundle4 != null && bundle4.getInt("code") == 0) {
                                ipAddress = bundle4.getString("data");
                            }
                            Bundle bundle5 = PlusUtil.callEthApi(main, "getNetmask", jm.toString());
                            if (bundle5 != null && bundle5.getInt("code") == 0) {
                                netMask = bundle5.getString("data");
                            }
                            Bundle bundle6 = PlusUtil.callEthApi(main, "getGateway", jm.toString());
                            if (bundle6 != null && bundle6.getInt("code") == 0) {
                                gateway = bundle6.getString("data");
                            }
                            Bundle bundle7 = PlusUtil.callEthApi(main, "getDns", jm.toString());
                            if (bundle7 != null && bundle7.getInt("code") == 0) {
                                String dnsStr = bundle7.getString("data");
                                String[] dnsArr = dnsStr.split(",");
                                if (dnsArr.length > 0) {
                                    String d1 = dnsArr[0];
                                    if (!TextUtils.isEmpty(d1)) {
                                        dns1 = d1;
                                    }
                                }
                                if (dnsArr.length > 1) {
                                    String d2 = dnsArr[1];
                                    if (!TextUtils.isEmpty(d2)) {
                                        dns2 = d2;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private String setInitData(String data) {
        if (TextUtils.equals(data, "0.0.0.0")) {
            data = null;
        }
        return data;
    }

    private void initData() {
        ipAddress = setInitData(ipAddress);
        netMask = setInitData(netMask);
        gateway = setInitData(gateway);
        dns1 = setInitData(dns1);
        dns2 = setInitData(dns2);

        // isStatic is passed as the argument, so a true value means the fields become editable.
        setIpAuto(isStatic);
    }

    private void setFocusable(View view, boolean status) {

        view.setFocusable(status);
        view.setFocusableInTouchMode(status);
    }

    /**
     * Callers pass isStatic. A true argument shows switch_off, leaves the switch unchecked, labels
     * it "手动", and makes the IP fields focusable. The DNS fields always follow the same mode
     * through setDnsAuto. The setText calls fire afterTextChanged, which re-validates the form.
     */
    private void setIpAuto(boolean auto) {
        ivIp.setImageResource(auto ? R.drawable.switch_off : R.drawable.switch_on);
        switchIp.setChecked(!auto);
        tvIp.setText(auto ? "手动" : "自动");
        setFocusable(etIpAddress, auto);
        setFocusable(etNetMask, auto);
        setFocusable(etGateway, auto);

        etIpAddress.setText(ipAddress);
        etNetMask.setText(netMask);
        etGateway.setText(gateway);
        setDnsAuto(auto);
    }

    private void setDnsAuto(boolean auto) {
        ivDns.setImageResource(auto ? R.drawable.switch_off : R.drawable.switch_on);
        switchDns.setChecked(!auto);
        tvDns.setText(auto ? "手动" : "自动");
        setFocusable(etDns1, auto);
        setFocusable(etDns2, auto);
        etDns1.setText(dns1);
        etDns2.setText(dns2);
    }

    public boolean checkAddress(String address) {
        if (TextUtils.isEmpty(address)) return false;
        String regex = "(((2[0-4]\\d)|(25[0-5]))|(1\\d{2})|([1-9]\\d)|(\\d))[.]" +
                "(((2[0-4]\\d)|(25[0-5]))|(1\\d{2})|([1-9]\\d)|(\\d))[.]" +
                "(((2[0-4]\\d)|(25[0-5]))|(1\\d{2})|([1-9]\\d)|(\\d))[.]" +
                "(((2[0-4]\\d)|(25[0-5]))|(1\\d{2})|([1-9]\\d)|(\\d))";
        return Pattern.compile(regex).matcher(address).matches();
    }

    /**
     * In automatic mode the form is always valid. In static mode the IP, netmask, gateway and dns1
     * must be non-empty and valid, while dns2 may be empty but must be valid if it is filled.
     */
    private boolean checkAllAddress() {
        if (!isStatic) {
            return true;
        }
        String ipAddress = getText(etIpAddress);
        // An empty netmask field falls back to its hint text, so the hint value is what gets
        // checked and sent.
        String netMask = getText(etNetMask, etNetMask.getHint().toString());
        String gateway = getText(etGateway);
        String dns1 = getText(etDns1);
        String dns2 = getText(etDns2);
        if (TextUtils.isEmpty(ipAddress) || TextUtils.isEmpty(netMask) || TextUtils.isEmpty(gateway) || TextUtils.isEmpty(dns1)) {
            return false;
        }
        return checkAddress(ipAddress) && checkAddress(netMask) && checkAddress(gateway) && checkAddress(dns1)
                && !(!TextUtils.isEmpty(dns2) && !checkAddress(dns2));
    }

    @Override
    public void onMessage(View view, String data, String tag) {
        if (TextUtils.equals(tag, "wifi_connecting")) {
            // The top layer is closed even when data is empty, and in that case nothing is posted.
            FixUtil.closeTop(main);
            if (TextUtils.isEmpty(data)) return;
            JsonModal fromData = new JsonModal(data);
            // Adds the credentials from the WiFi input view to the static settings saved by the
            // join click, then posts them to the front layout under this tag.
            staticData.put("ssid", fromData.optString("ssid"));
            staticData.put("password", fromData.optString("password"));
            staticData.put("capabilities", fromData.optString("capabilities"));
            main.parent.baseLayout.postToFront(staticData.toGeneric().toString(), tag);
        } else if (TextUtils.equals(tag, "wifi_connected")) {
            // Only a successful connection to this page's ssid closes it, and only after a join
            // click has set the flag.
            if (!mWiFiIsSetStatic) return;// 设置wifi静态页面还在 加入之后关闭当前页面
            if (TextUtils.equals(data, ssid)) {
                main.finish();
            }
        } else if (TextUtils.equals(tag, "wifi_error")) {
            // Drops the first and last characters of data, so a quoted "\"Home\"" becomes Home
            // before it is compared with this page's ssid.
            String ssid = data.substring(1, data.length() - 1);
            if (TextUtils.equals(ssid, this.ssid)) {
                mWiFiIsSetStatic = false;
                View layout = modal.getScaledLayout(R.layout.aux_wifi_connect_error);
                ((TextView) layout.findViewById(R.id.tv_wifi_name)).setText("连接失败");
                TextView tipTV = layout.findViewById(R.id.tip_text);
                tipTV.setVisibility(View.VISIBLE);
                tipTV.setText("密码错误");
                AssistUtil.buildDialog(main).setView(layout).setPositiveButton("知道了", null).show();
            }
        } else if (TextUtils.equals(tag, "update_network") && !isWiFi) {
            networkType = Integer.parseInt(data);
            updateEthStatus();

            if (networkType == 3 && isStatic) {
                initData();
            }
        }
    }

    private String getText(EditText editText) {
        return getText(editText, null);
    }

    /**
     * Returns the field text, unless that text is empty and a non-empty default is given, in which
     * case it returns the default. With a null default, an empty field gives "".
     */
    private String getText(EditText editText, String defValue) {
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text) || TextUtils.isEmpty(defValue)) {
            return text;
        } else {
            return defValue;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_ethernet_enable) {
            // 有线开关
            ethernetEnable = !ethernetEnable;
            ivEthernet.setImageResource(ethernetEnable ? R.drawable.switch_on : R.drawable.switch_off);
            SystemUtil.setEthernet(main, ethernetEnable);
        } else if (id == R.id.iv_ip_auto) {
            // ip开关
            if (!isWiFi && networkType != 3) {
                return;
            }
            isStatic = !isStatic;
            setIpAuto(isStatic);
        } else if (id == R.id.tv_add_network) {
            if (!checkAllAddress()) return;

            // WiFi settings are not applied here. They are packed into staticData, and a secured
            // network with both ssid and capabilities goes on to the WiFi input view, whose result
            // comes back through onMessage.
            if (isWiFi) {
                mWiFiIsSetStatic = true;
                staticData = new JsonModal(false);
                staticData.put("static", isStatic);
                staticData.put("ip_address", getText(etIpAddress));
                staticData.put("net_mask", getText(etNetMask, etNetMask.getHint().toString()));
                staticData.put("gateway", getText(etGateway));
                staticData.put("dns1", getText(etDns1));
                staticData.put("dns2", getText(etDns2));
                if (ssid != null && capabilities != null) {
                    JsonModal config = new JsonModal(false);
                    config.put("type", "$t");
                    config.put("key", "tv.AuxiWifiInputView");
                    config.put("entry", "wifi_connecting");
                    config.put("ssid", ssid);
                    config.put("capabilities", capabilities);
                    AjwxUtil.runAjwxTask(main, "layout", config, null);
                } else {
                    // A network without ssid or capabilities returns the settings directly to
                    // whoever opened this page, using the entry tag taken from onLoad.
                    main.finish();// 关闭此界面
                    main.parent.baseLayout.postToFront(staticData.toGeneric().toString(), entry);
                }
            } else {
                // Ethernet argument order: interface name, then, for static mode only, IP,
                // netmask, gateway, dns1 and dns2. DHCP sends just the interface name, and an
                // empty name when none was found.
                JsonModal jm = new JsonModal(true);
                jm.put(iface != null ? iface : "");
                if (isStatic) {
                    jm.put(getText(etIpAddress));
                    jm.put(getText(etNetMask, etNetMask.getHint().toString()));
                    jm.put(getText(etGateway));
                    jm.put(getText(etDns1));
                    jm.put(getText(etDns2));

                    String data = jm.toString();
                    // commit() writes the preference synchronously before the API call, so the
                    // saved static settings persist even if applying them fails.
                    main.getMainPref().edit().putString(KEY_ETH_IP, data).commit();
                } else {
                    main.getMainPref().edit().remove(KEY_ETH_IP).commit();
                }
                Bundle bundle = PlusUtil.callEthApi(main, isStatic?"static":"dhcp", jm.toString());
                if (bundle != null && bundle.getInt("code") == 0) {
                    CommonUtil.toast("设置成功");
                } else {
                    CommonUtil.toast("设置失败");
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setIpAuto and initView call setChecked in code, which also fires this listener. Ignoring
        // changes that were not pressed by the user stops those calls from toggling isStatic again
        // or re-entering setIpAuto.
        if (!buttonView.isPressed()) {
            return;
        }

        switch (buttonView.getId()) {
            case R.id.switch_ip_auto:
                // The switch is checked for automatic mode, so a checked switch means isStatic is
                // false.
                isStatic = !isChecked;
                setIpAuto(isStatic);
                break;
            case R.id.switch_ethernet_enable:
                ethernetEnable = isChecked;
                SystemUtil.setEthernet(main, ethernetEnable);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit, including the setText calls in setIpAuto. An invalid form shows the
        // mask over the join button and disables the button.
        boolean isEnable = checkAllAddress();
        mMask.setVisibility(isEnable ? View.INVISIBLE : View.VISIBLE);
        tvJoin.setEnabled(isEnable);
    }
}
