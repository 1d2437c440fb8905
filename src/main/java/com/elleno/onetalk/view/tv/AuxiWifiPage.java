/*
 * Runs a Wi-Fi settings panel with an on/off switch, a header for the current or pending network,
 * and a scrolling list of scanned networks that always ends with an untagged "other" row. A
 * broadcast receiver registered in onShow drives every refresh from Wi-Fi on/off, network state,
 * scan results and supplicant state, while run rescans on a repeating delay as long as Wi-Fi is
 * on. A connection attempt moves through three fields in turn: mConnectingResult (chosen, with
 * isLock set once a connect is issued), mAssociatingResult (supplicant ASSOCIATING) and
 * connectingInfo (ASSOCIATED), until CONNECTED clears it. Child dialogs answer through onMessage,
 * keyed by the entry name they were opened with, and destroy unregisters the receiver and removes
 * any half-made network.
 */
package com.elleno.onetalk.view.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.FullRotateActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.WifiUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * One click listener serves the switch image, the header, every list row and every info button,
 * and tells them apart by view id and then by child count.
 */
public class AuxiWifiPage implements AuxiPort, AuxiPost, OnShowEvent, CoreFree, Runnable, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = AuxiWifiPage.class.getSimpleName();
    private CoreModal modal;
    private static final int MAX_RETRY_COUNT = 5;
    private WifiUtil mWifiUtil;
    private CoreActivity main;
    /**
     * Network the user picked but whose supplicant has not reached ASSOCIATING yet; it only counts
     * as pending while isLock is true.
     */
    private ScanResult mConnectingResult;
    private ScanResult mAssociatingResult;//正在通信中
    private WifiInfo connectingInfo;//连接过程中记录的wifi
    private boolean isLock;//当密码验证输入未完成时锁定请求连接
    /**
     * Saved scan result of a known network whose settings dialog is open; read by the wifi_setting
     * reply and cleared after every such reply.
     */
    private ScanResult mConnectedResult;
    private LinearLayout llList;
    private int retry;
    /**
     * Filled when a connect starts: tab-joined ssid, password and capabilities; ssid and
     * capabilities for an open network; or just the network id for a manual reconnect.
     */
    private String mRetryInfo;
    private PressImageView ivSwitch;
    private View headerView;
    private SwitchCompat switchBtn;
    private NestedScrollView mScrollview;
    /**
     * Password-dialog reply kept when it asked for a static IP; applied in updateConnectedStatus
     * once the matching SSID connects.
     */
    private JsonModal staticData;
    /**
     * Pending 15 s password timeout; replaced by each new request and cancelled when the network
     * state reaches CONNECTING.
     */
    private Runnable connectTask;

    @Override
    public View onLoad(Object handler, int width, int height, JsonModal args) {
        // Builds the scaled layout and registers this page as its agency, so the layout can route
        // events such as onShow and onMessage back here.
        modal = new CoreModal(handler);
        this.main = modal.getMain();
        mWifiUtil = new WifiUtil(main);
        AuxiLinear view = (AuxiLinear) modal.getScaledLayout(R.id.aw_wifi_dialog);
        initView(view);
        view.setAgency(this);
        return view;
    }

    private void initView(AuxiLinear view) {
        // Side padding is 20% of screen width on each side, e.g. a 1920 px screen gives 384 px
        // left and right, leaving the middle 60% for content.
        int padding = (int) (main.getScreenWidth() * 0.2);
        view.setPadding(padding, 0, padding, 0);
        ivSwitch = (PressImageView) view.findViewById(R.id.aq_wifi_switch);
        switchBtn = (SwitchCompat) view.findViewById(R.id.asc_wifi_switch);

        headerView = view.findViewById(R.id.aw_wifi_header);
        ImageView ivLayoutIcon = (ImageView) headerView.findViewById(R.id.button);
        ivLayoutIcon.setImageResource(R.drawable.wifi_connected);

        mScrollview = (NestedScrollView) view.findViewById(R.id.aq_switch_scrollView);
        // Header clicks open the settings dialog for the connected network (see onClick).
        view.findViewById(R.id.aw_wifi_header).setOnClickListener(this);
        llList = (LinearLayout) view.findViewById(R.id.ll_wifi_list);
        ivSwitch.setOnClickListener(this);
        switchBtn.setOnCheckedChangeListener(this);
        mScrollview.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Keeps both switch widgets and the list in step with the radio state. INVISIBLE keeps the
     * list's layout space. Clearing the rows on disable lets the next enable seed a fresh list.
     */
    private void updateState(boolean wifiEnabled) {
        ivSwitch.setImageResource(wifiEnabled ? R.drawable.switch_on : R.drawable.switch_off);
        switchBtn.setChecked(wifiEnabled);
        mScrollview.setVisibility(wifiEnabled ? View.VISIBLE : View.INVISIBLE);
        if (wifiEnabled) {
            // An empty list gets only the untagged "other" row; onClick treats a row with a null
            // tag as the add-network entry.
            if (llList.getChildCount() == 0) {
                FrameLayout flWifiitem = (FrameLayout) modal.getScaledLayout(R.id.aw_wifi_listitem);
                flWifiitem.setOnClickListener(this);
                final TextView tvWifiName = (TextView) flWifiitem.findViewById(R.id.tv_wifi_name);
                tvWifiName.setText("其他...");
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, modal.getScaledSize(72));
                llList.addView(flWifiitem, vlp);
            }
        } else {
            llList.removeAllViews();
        }
    }

    /**
     * Fills the header from one of three sources: a real association (BSSID present), a pending
     * attempt, or none. For a pending attempt, obj is the associating result, or the connecting
     * result only while isLock is set; in the connectingInfo stage obj stays null, so the
     * right-hand icons are left untouched.
     */
    private void updateInfo(boolean wifiConnected) {
        if (wifiConnected) {
            Object obj = mWifiUtil.getConnectedWifi();
            String ssid;
            if (((WifiInfo) obj).getBSSID() != null) {
                ssid = ((WifiInfo) obj).getSSID();
                // WifiInfo.getSSID returns the name wrapped in double quotes, so the first and
                // last characters are stripped.
                ssid = ssid.substring(1, ssid.length() - 1);
            } else if (hasConnectingWiFi()) {
                obj = mAssociatingResult == null ? (!isLock ? null : mConnectingResult) : mAssociatingResult;
                ssid = getConnectingWiFiSSID();
                // A pending attempt is shown without the connected check icon.
                if (obj != null) updateConnectedStatus(false);
            } else {
                obj = null;
                ssid = "";
            }
            // With no name to show, the header keeps whatever visibility it had.
            if (TextUtils.isEmpty(ssid)) return;
            //update ssid
            TextView tv = (TextView) headerView.findViewById(R.id.tv_wifi_name);
            tv.setText(ssid);
            //update wifi icon lock
            updateRight((LinearLayout) headerView.findViewById(R.id.ll_right), obj);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the lock, signal and info icons on a row or the header. The three frames are built
     * only on the first call; later calls update them by index 0, 1 and 2, so their order must not
     * change. The tag on the info frame carries the WifiInfo or ScanResult that the info click
     * reads.
     */
    private void updateRight(LinearLayout ll, Object obj) {
        if (obj == null) return;
        int wifiIcon = R.drawable.wifi_level_4;
        boolean isLock = false;
        if (obj instanceof WifiInfo) {
            WifiInfo mWifiInfo = (WifiInfo) obj;
            WifiConfiguration config = mWifiUtil.getConfig(mWifiInfo.getSSID());
            // Bit 0 of allowedKeyManagement is KeyMgmt.NONE, so the lock shows when the saved
            // config does not allow an unsecured link; without a saved config the lock stays
            // hidden.
            if (config != null) isLock = !config.allowedKeyManagement.get(0);
            int wifi_level = mWifiUtil.getWifiStrength(mWifiInfo.getRssi(), 4);
            wifiIcon = getWifiIcon(wifi_level);
        } else if (obj instanceof ScanResult) {
            ScanResult mScanResult = (ScanResult) obj;
            // Encrypt type 4 is the value onClick treats as an open network, so any other type
            // shows the lock.
            isLock = mWifiUtil.getWifiEncryptType(mScanResult.capabilities) != 4;
            int wifi_level = mWifiUtil.getWifiStrength(mScanResult.level, 4);
            wifiIcon = getWifiIcon(wifi_level);
        }
        if (ll.getChildCount() == 0) {
            int size = modal.getScaledSize(72);
            int iconSize = modal.getScaledSize(26);
            FrameLayout subFrame = new FrameLayout(ll.getContext());
            ImageView iv = new ImageView(subFrame.getContext());
            iv.setImageResource(R.drawable.wifi_lock);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
            subFrame.addView(iv, flp);
            // Each icon frame is half of the 72 scaled-unit row size wide and the full size high.
            ll.addView(subFrame, new FrameLayout.LayoutParams(size / 2, size));

            final FrameLayout subFrame2 = new FrameLayout(ll.getContext());
            final ImageView wifiIv = new ImageView(subFrame2.getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
            subFrame2.addView(wifiIv, lp);
            ll.addView(subFrame2, new FrameLayout.LayoutParams(size / 2, size));

            FrameLayout subFrame3 = new FrameLayout(ll.getContext());
            subFrame3.setOnClickListener(this);
            ImageView info = new ImageView(subFrame3.getContext());
            info.setImageResource(R.drawable.setting_info);
            lp = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
            subFrame3.addView(info, lp);
            ll.addView(subFrame3, new FrameLayout.LayoutParams(size / 2, size));

            ll.setVisibility(View.VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the signal and info icons in fixed columns whether or
        // not the lock shows.
        ll.getChildAt(0).setVisibility(isLock ? View.VISIBLE : View.INVISIBLE);
        ImageView wifiIv = (ImageView) ((FrameLayout) ll.getChildAt(1)).getChildAt(0);
        wifiIv.setImageResource(wifiIcon);
        ll.getChildAt(2).setTag(obj);
    }

    /**
     * Removes duplicate SSIDs, keeping the strongest signal at the position where the SSID was
     * first seen, and drops empty SSIDs. ssidList stays index-aligned with filterList. Example: [A
     * -70, B -60, A -50] gives [A -50, B -60].
     */
    private List<ScanResult> filterWifiList(List<ScanResult> wifiList) {
        List<ScanResult> filterList = new ArrayList<>();
        List<String> ssidList = new ArrayList<>();
        for (ScanResult result : wifiList) {
            if (TextUtils.isEmpty(result.SSID)) continue;
            int index = ssidList.indexOf(result.SSID);
            if (index != -1) {//存在相同SSID
                if (result.level > filterList.get(index).level) {//param result's level better than the old
                    //only remove index keeps order
                    filterList.remove(index);
                    filterList.add(index, result);
                }
            } else {
                filterList.add(result);
                ssidList.add(result.SSID);
            }
        }
        return filterList;
    }

    /**
     * Refreshes the rows from the latest scan, reusing existing row views by position. An empty
     * scan returns early and leaves the current rows as they are.
     */
    private void getWifiList() {
        List<ScanResult> wifiList = mWifiUtil.getWifiList();
        //根据ssid去除重复项
        wifiList = filterWifiList(wifiList);
        int size = wifiList.size();
        if (size == 0) return;
        //已连接或正在连接的wifi不在列表中显示
        String ssid = null;
        // The pending attempt's SSID takes precedence over the associated one, so the network
        // shown in the header is not repeated in the list.
        if (hasConnectingWiFi()) {//正在连接
            ssid = getConnectingWiFiSSID();
        } else {
            WifiInfo mWifiInfo = mWifiUtil.getConnectedWifi();
            // A null BSSID means nothing is associated, so no row is hidden.
            if (mWifiInfo.getBSSID() != null) {
                ssid = mWifiInfo.getSSID();
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        for (int i = 0; i < size; i++) {
            ScanResult result = wifiList.get(i);
            final FrameLayout childAt;
            // Reused rows may include the old "other" row; it gets overwritten with a tagged scan
            // result here, and a new "other" row is appended at the end.
            if (i < llList.getChildCount()) {
                childAt = (FrameLayout) llList.getChildAt(i);
            } else {
                childAt = (FrameLayout) modal.getScaledLayout(R.id.aw_wifi_listitem);//wifi-list-item=wifi-list-last
                childAt.setOnClickListener(this);
                llList.addView(childAt);
            }
            childAt.setTag(result);
            if (TextUtils.equals(result.SSID, ssid)) {
                // The row is hidden, not removed, so row indexes stay aligned with wifiList
                // positions.
                childAt.setVisibility(View.GONE);
            } else childAt.setVisibility(View.VISIBLE);
            TextView tvWifiName = (TextView) childAt.findViewById(R.id.tv_wifi_name);
            tvWifiName.setText(result.SSID);
            //update right item
            LinearLayout llIconWrap = (LinearLayout) childAt.findViewById(R.id.ll_right);
            updateRight(llIconWrap, result);
        }

        //删除多余项
        int lastPosition = llList.getChildCount() - 1;
        if (lastPosition > size) {//多余的要删除
            int removeCount = llList.getChildCount() - size;
            int removeStart = llList.getChildCount() - removeCount;
            if (llList.getChildAt(lastPosition).getTag() == null) removeCount--;//保留原末尾项
            llList.removeViews(removeStart, removeCount);
            lastPosition = llList.getChildCount() - 1;
        }
        //如果末尾不是末尾项,则需要新增一个
        if (llList.getChildAt(lastPosition).getTag() != null) {//不是最后一位 即 Other
            FrameLayout flWifiitem = (FrameLayout) modal.getScaledLayout(R.id.aw_wifi_listitem);
            flWifiitem.setOnClickListener(this);
            final TextView tvWifiName = (TextView) flWifiitem.findViewById(R.id.tv_wifi_name);
            tvWifiName.setText("其他...");
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, modal.getScaledSize(72));
            llList.addView(flWifiitem, vlp);
        }
    }

    /**
     * Opens the password dialog with entry wifi_connecting, so its reply arrives in onMessage
     * under that key together with the chosen scan result.
     */
    private void openWifiPwdInput(ScanResult result) {
        JsonModal args = new JsonModal(false);
        args.put("type", "$t");
        args.put("key", "tv.AuxiWifiInputView");
        args.put("entry", "wifi_connecting");
        args.put("result", result);
        AjwxUtil.runAjwxTask(main, "layout", args, null);
    }

    @Override
    public void onMessage(View view, String text, String dstKey) {
        // Handles four reply keys: wifi_connecting (password or add-network dialog), wifi_error
        // (failure posted by the receiver), wifi_info (IP page) and wifi_setting (saved-network
        // dialog).
        if(TextUtils.equals(dstKey, "wifi_connecting")) {//部件名与消息名绑定
            FixUtil.closeTop(main);
            if(!TextUtils.isEmpty(text)) {
                JsonModal json = new JsonModal(text);
                // Any earlier half-made network is removed first. isLock then blocks list clicks
                // until the supplicant reaches ASSOCIATING or the timeout below runs.
                removeConnectingWiFi();
                isLock = true;
                String ssid = json.optString("ssid");
                String password = json.optString("password");
                String capabilities = json.optString("capabilities");
                retry = 0;
                mRetryInfo = String.format("%s\t%s\t%s", ssid, password, capabilities);
                mWifiUtil.connect(ssid, password, capabilities);
                if (json.optBoolean("static")) {//设置静态IP
                    staticData = json;//记录变量，当连接成功时 再进行静态IP设置
                }
                if(connectTask != null){
                    TaskDispatcher.removeCallbacks(connectTask);
                    connectTask = null;
                }
                // After the 15 000 ms delay this unlocks and, if an attempt is still pending,
                // reports a timeout and removes the half-made network.
                TaskDispatcher.post(connectTask = new Runnable() {
                    @Override
                    public void run() {
                        isLock = false;
                        if (hasConnectingWiFi()) {//密码验证超时
                            showError("连接超时");
                            removeConnectingWiFi();
                        }
                    }
                }, 15 * 1000);
            }else{
                // An empty reply means the dialog was cancelled, so the selection is dropped.
                mConnectingResult = null;
            }
        }else if(TextUtils.equals(dstKey, "wifi_error")){
            // Text is "ssid\tmessage" as posted from the receiver; the error is shown only while
            // that SSID is still the pending one.
            String[] args = text.split("\t");
            if(hasConnectingWiFi() && TextUtils.equals(args[0], getConnectingWiFiSSID())){
                showError("连接失败", args[1]);
            }
        }else if(TextUtils.equals(dstKey, "wifi_info")){
            if(!TextUtils.isEmpty(text)) {
                JsonModal data = new JsonModal(text);
                // A static request applies the given addresses; otherwise DHCP is requested only
                // if the link is currently static.
                if (data.optBoolean("static")) {//设置静态IP
                    if(!setStaticOrDHCP(data))
                        CommonUtil.toast("设置失败");
                }else if(mWifiUtil.isStaticIP()){
                    PlusUtil.callEthApi(main, "wlan_dhcp", null);
                }
            }
        }else if(TextUtils.equals(dstKey, "wifi_setting")){
            // A null reply only closes the dialog; mConnectedResult is still cleared below.
            if(text == null) FixUtil.closeTop(main);
            else{
                JsonModal json = new JsonModal(text);
                String key = json.optString("key");
                int networkId = json.optInt("networkId");
                if(TextUtils.equals(key, "connect")){
                    // If the saved network cannot be enabled, its config is removed and the
                    // password dialog reopens for the same scan result.
                    if(!mWifiUtil.enableNetwork(networkId)) {
                        mWifiUtil.removeNetwork(networkId);//取消操作
                        openWifiPwdInput(mConnectedResult);
                    }else{//手动触发
                        // A successful enable is treated as a new attempt, but isLock stays false,
                        // so it counts as pending only after ASSOCIATING.
                        mConnectingResult = mConnectedResult;
                        retry = 0;
                        mRetryInfo = String.valueOf(networkId);
                    }
                    FixUtil.closeTop(main);
                }else if(TextUtils.equals(key, "forget")){
                    // An id of -1 refers to no saved network, so the dialog just closes.
                    if(networkId == -1) {//脏数据
                        FixUtil.closeTop(main);
                        return;
                    }
                    if(mWifiUtil.removeNetwork(networkId)) {
                        // After a successful forget, the header is hidden and the list refreshed
                        // so that network's row shows again.
                        updateInfo(false);
                        getWifiList();
                        FixUtil.closeTop(main);
                    }else
                        CommonUtil.toast("操作失败");
                }
            }
            mConnectedResult = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.aq_wifi_switch) {
            // The new state comes from the radio, not from the switch image, so repeated taps
            // cannot drift out of sync.
            boolean enable = !mWifiUtil.isWifiEnable();
            mWifiUtil.setWifiStatus(enable);
            // The header hides at once on disable; the list is cleared when the disabled broadcast
            // arrives.
            if (!enable) headerView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.aw_wifi_header) {
            WifiInfo wifiInfo = mWifiUtil.getConnectedWifi();
            if (wifiInfo == null) return;
            String ssid = wifiInfo.getSSID();

            JsonModal args = new JsonModal(false);
            args.put("type", "$t");
            args.put("key", "tv.AuxiWifiSettingView");
            args.put("entry", "wifi_setting");
            args.put("text", ssid.substring(1, ssid.length() - 1));
            args.put("networkId", wifiInfo.getNetworkId());
            AjwxUtil.runAjwxTask(main, "layout", args, null);
        } else {
            // Remaining clicks come from info buttons (one child) or list rows.
            ViewGroup vg = (ViewGroup) v;
            if (vg.getChildCount() == 1) {//a single child means the info button was clicked
                JsonModal args = new JsonModal(false);
                args.put("key", "tv.AuxiIpPage");
                // When hosted in a web view, the page arguments are nested under "extra" and later
                // opened through the web host; otherwise they go straight into a
                // FullRotateActivity intent.
                if(modal.getWeb() != null) {
                    args.put("intent", "FullRotateActivity");
                    args.put("fadeIn", true);
                    args.put("fadeOut", true);
                    args.push("extra", false);
                }

                Object value = v.getTag();
                String title = null;
                // A WifiInfo tag means the connected network, so the live IP settings are passed;
                // a scan-result tag passes only SSID and capabilities.
                if (value instanceof WifiInfo) {
                    args.put("static", mWifiUtil.isStaticIP());
                    args.put("ip_address", mWifiUtil.getIpAddress());
                    args.put("net_mask", mWifiUtil.getNetMask());
                    args.put("gateway", mWifiUtil.getGateway());
                    args.put("dns1", mWifiUtil.getDNS1());
                    args.put("dns2", mWifiUtil.getDNS2());
                    String ssid = ((WifiInfo) value).getSSID();
                    title = ssid.substring(1, ssid.length() - 1);
                } else if (value instanceof ScanResult) {
                    args.put("ssid", ((ScanResult) value).SSID);
                    args.put("capabilities", ((ScanResult) value).capabilities);
                    title = ((ScanResult) value).SSID;
                }
                args.put("entry", "wifi_info");
                args.put("wifi", true);//用于构建设置

                //builds title bar
                args.push("head", false);
                args.put("key", "tv.AuxiTitleBar");
                args.put("text", title);
                args.put("height", 64);
                args.pop();
                if (modal.getWeb() != null) {
                    args.pop();//move parents
                    AjwxUtil.runAjwxTask(modal.getWeb(), "open", args, null);
                }else {
                    Intent intent = new Intent(main, FullRotateActivity.class);
                    // Transition flags are set just before startActivity, which the new activity
                    // can read for fade in and fade out.
                    CoreActivity.TRANSITION_START_FLAG = true;
                    CoreActivity.TRANSITION_START_FADE = true;
                    CoreActivity.TRANSITION_FINISH_FADE = true;
                    intent.putExtra("extra_data", args.toGeneric().toString());
                    main.startActivity(intent);
                }
            } else {
                // While a connect is locked, row taps only show a wait message.
                if (isLock) {
                    CommonUtil.toast("正在连接，请稍候...");
                    return;
                }
                // The untagged row is the "other" entry; its add-network dialog uses entry
                // wifi_connecting, so its reply follows the same path as a password reply.
                if (v.getTag() == null) {
                    JsonModal args = new JsonModal(false);
                    args.put("type", "$t");
                    args.put("key", "tv.AuxiWifiAddView");

                    args.push("extra", false);
                    args.put("entry", "wifi_connecting");
                    args.put("text", "其他网络");
                    args.pop();
                    AjwxUtil.runAjwxTask(main, "layout", args, null);
                    return;
                }
                ScanResult scanResult = (ScanResult) v.getTag();
                if (scanResult == null) return;
                WifiConfiguration config = mWifiUtil.getConfig(scanResult.SSID);
                if (config == null) {//还未加入
                    mConnectingResult = scanResult;
                    // An open network connects right away with a null password and locks like a
                    // password reply; an encrypted one first asks for a password.
                    if (mWifiUtil.getWifiEncryptType(scanResult.capabilities) == 4) {// open network
                        removeConnectingWiFi();
                        isLock = true;
                        String ssid = scanResult.SSID;
                        String capabilities = scanResult.capabilities;
                        retry = 0;
                        mRetryInfo = String.format("%s\t%s", ssid, capabilities);
                        mWifiUtil.connect(ssid, null, capabilities);
                    } else {//加密
                        openWifiPwdInput(scanResult);
                    }
                } else {
                    WifiInfo wifiInfo = mWifiUtil.getConnectedWifi();
                    // Otherwise a known network opens the settings dialog; withConn asks it to
                    // offer a connect action, answered under wifi_setting.
                    if (wifiInfo != null && wifiInfo.getBSSID() != null && TextUtils.equals(wifiInfo.getSSID(), scanResult.SSID))
                        return;//当前已登录中的，不需要弹框

                    mConnectedResult = scanResult;
                    String ssid = config.SSID;

                    JsonModal args = new JsonModal(false);
                    args.put("type", "$t");
                    args.put("key", "tv.AuxiWifiSettingView");
                    args.put("entry", "wifi_setting");
                    args.put("text", ssid.substring(1, ssid.length() - 1));
                    args.put("networkId", config.networkId);
                    args.put("withConn", true);
                    AjwxUtil.runAjwxTask(main, "layout", args, null);
                }
            }
        }
    }

    /**
     * Sends the five address fields in fixed order (address, mask, gateway, dns1, dns2) to the
     * wlan_static call. It succeeds only when a Bundle comes back with code 0; a null result
     * counts as failure.
     */
    private boolean setStaticOrDHCP(JsonModal data){
        String address = data.optString("ip_address");
        String mask = data.optString("net_mask");
        String gateway = data.optString("gateway");
        String dns1 = data.optString("dns1");
        String dns2 = data.optString("dns2");
        JsonModal json = new JsonModal(true);
        json.put(address); json.put(mask);
        json.put(gateway); json.put(dns1);
        json.put(dns2);
        Bundle ret = PlusUtil.callEthApi(main, "wlan_static", json.toString());
        return ret != null && ret.getInt("code") == 0;
    }

    private void showError(String errMsg){
        showError(errMsg, null);

    }
    /**
     * Inflates a fresh hint layout each time; the detail line is shown only when errTag is not
     * empty.
     */
    private void showError(String errMsg, String errTag) {
        View vErr = modal.getScaledLayout(R.id.aq_error_hint);
        TextView tvTitle = (TextView) vErr.findViewById(R.id.tv_error_title);
        tvTitle.setText(errMsg);
        if (!TextUtils.isEmpty(errTag)) {
            TextView tvContent = (TextView) vErr.findViewById(R.id.tv_error_content);
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(errTag);
        }
        AssistUtil.buildDialog(main).setView(vErr).setPositiveButton("知道了", null).show();
    }
    /**
     * True in any of the three attempt stages. A network picked for a password is not pending
     * until the reply sets isLock.
     */
    private boolean hasConnectingWiFi(){
        return (isLock && mConnectingResult != null) || mAssociatingResult != null || connectingInfo != null;
    }
    /**
     * Uses the same precedence as hasConnectingWiFi and returns an empty string when nothing is
     * pending.
     */
    private String getConnectingWiFiSSID(){
        String ssid = "";
        if(isLock && mConnectingResult != null)
            ssid = mConnectingResult.SSID;
        else if(mAssociatingResult != null)
            ssid = mAssociatingResult.SSID;
        else if(connectingInfo != null) {
            ssid = connectingInfo.getSSID();
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
    /**
     * Removes the saved config of an attempt at the associating or associated stage, so a failed
     * or abandoned connect leaves no stored network. mConnectingResult is not touched.
     */
    private void removeConnectingWiFi(){
        if(mAssociatingResult != null){
            WifiConfiguration config = mWifiUtil.getConfig(mAssociatingResult.SSID);
            if(config != null)
                mWifiUtil.removeNetwork(config.networkId);
            mAssociatingResult = null;
        }
        if(connectingInfo != null){
            if(connectingInfo.getNetworkId() != -1) {//确实有连接成功的wifi 取消
                mWifiUtil.removeNetwork(connectingInfo.getNetworkId());
            }
            connectingInfo = null;
        }
    }

    /**
     * Previous supplicant state, used to read a DISCONNECTED: after FOUR_WAY_HANDSHAKE it means a
     * wrong password, after ASSOCIATING a communication failure.
     */
    private SupplicantState mSupState;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Enabling starts the repeating scan loop in run, and disabling cancels it.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (state == WifiManager.WIFI_STATE_ENABLED) {//打开
                    updateState(true);
                    TaskDispatcher.post(AuxiWifiPage.this);
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {//已关闭
                    updateState(false);
                    TaskDispatcher.removeCallbacks(AuxiWifiPage.this);
                }
            } else if (TextUtils.equals(action, WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(info == null) return;
                NetworkInfo.DetailedState state = info.getDetailedState();
                if (state.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                    // On disconnect the header stays only while an attempt is pending.
                    updateInfo(hasConnectingWiFi());
                } else {
                    WifiInfo wifiInfo = mWifiUtil.getConnectedWifi();
                    // A network id of -1 means no configured network is involved, so the event is
                    // ignored.
                    if(wifiInfo.getNetworkId() == -1) return;
                    updateInfo(true);
                    // Only CONNECTED shows the check icon; earlier states display the network as
                    // pending.
                    updateConnectedStatus(state.equals(NetworkInfo.DetailedState.CONNECTED));
                    if (state.equals(NetworkInfo.DetailedState.CONNECTING) && connectTask != null) {//取消验证密码超时 连接建立成功
                        TaskDispatcher.removeCallbacks(connectTask);
                        connectTask = null;
                    }
                }
                // The list is refreshed after every network change so the connected or pending row
                // is hidden or shown again.
                getWifiList();
            } else if (TextUtils.equals(action, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                getWifiList();
            } else if (TextUtils.equals(action, WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // 密码验证结果
                SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Logger.t(TAG, "wifi state: "+supState.name(), Logger.LEVEL_INFO);
                switch (supState){
                    case DISCONNECTED://断开连接
                        // Returning here also skips the mSupState update at the end, so the
                        // previous state is kept.
                        if(!hasConnectingWiFi()) return;//还未触发连接行为
                        Logger.t(TAG, "DISCONNECTED and last state " + mSupState, Logger.LEVEL_INFO);
                        if(mSupState == SupplicantState.FOUR_WAY_HANDSHAKE){
                            //密码错误
                            if(CoreActivity.getActivity(-1).baseLayout != null)
                                CoreActivity.getActivity(-1).baseLayout.postToFront(
                                        String.format("%s\t%s", getConnectingWiFiSSID(), "密码错误"),
                                        "wifi_error");
                            removeConnectingWiFi();
                            updateInfo(false);//update header status
                            getWifiList();//update list status
                        }else if(mSupState == SupplicantState.ASSOCIATING && mAssociatingResult != null){
                            mAssociatingResult = null;
                            if(mConnectingResult != null) mConnectingResult = null;
                            showError("连接失败", "通讯异常");
                            updateInfo(false);
                            getWifiList();
                        }
                        break;
                    case ASSOCIATING:
                        // The supplicant is now busy, so list clicks unlock and a requested
                        // network moves to the associating stage.
                        isLock = false;
                        if(mConnectingResult != null) {//触发连接但还未开始通信
                            mAssociatingResult = mConnectingResult;
                            mConnectingResult = null;
                            updateInfo(true);
                        }
                        break;
                    case ASSOCIATED://关联上
                        if(mAssociatingResult != null) {
                            // A snapshot is taken here so its network id is available to
                            // removeConnectingWiFi if the link later fails.
                            connectingInfo = mWifiUtil.getConnectedWifi();
                            mAssociatingResult = null;
                        }
                        break;
                    default:
                        break;
                }
                // Recorded after each handled event so the next DISCONNECTED can see what came
                // before it.
                mSupState = supState;
            }
        }
    };
    @Override
    public void onShow(View view) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);// 网络状态改变
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// wifi开关状态改变的时候
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);// 接入点状态改变
        // Must pair with the unregister in destroy; the receiver holds references to this page's
        // views.
        main.registerReceiver(receiver, filter);
    }

    @Override
    public void destroy() {
        // Any half-made network is removed before listening stops, since no later event could
        // clean it up.
        removeConnectingWiFi();
        main.unregisterReceiver(receiver);
        TaskDispatcher.removeCallbacks(this);
    }
    private static final int DELAY_SCAN_WIFI = 15 * 1000;
    @Override
    public void run() {
        // Scans are skipped while an attempt is pending, but the task always reposts itself; only
        // removeCallbacks, on disable or destroy, ends the loop.
        if (!hasConnectingWiFi()) mWifiUtil.scanWifi();
        TaskDispatcher.post(this, DELAY_SCAN_WIFI);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ignores changes not made by the user's touch, such as setChecked in updateState, which
        // would otherwise toggle the radio again.
        if(!buttonView.isPressed()) {
            return;
        }
        if(buttonView.getId() == R.id.asc_wifi_switch){
            mWifiUtil.setWifiStatus(isChecked);
            if(!isChecked) {
                headerView.setVisibility(View.GONE);
                // Hides the list together with the header instead of waiting for the disabled
                // broadcast.
                mScrollview.setVisibility(View.INVISIBLE);//保证header与list同时变化
            }
        }
    }

    /**
     * On CONNECTED, applies a pending static IP if its SSID matches the new link, then clears
     * staticData and connectingInfo. It also notifies another front activity with wifi_connected
     * when no static IP was pending. Either way it then shows or hides the check icon and moves
     * the name 38 scaled units to make room for it.
     */
    private void updateConnectedStatus(boolean connected){
        if(connected){
            boolean staticIp = staticData != null;
            if(connectingInfo != null){
                if(staticIp){
                    String connectedName = connectingInfo.getSSID();
                    connectedName = connectedName.substring(1, connectedName.length() - 1);
                    if(TextUtils.equals(staticData.optString("ssid"), connectedName)){
                        setStaticOrDHCP(staticData);
                    }
                    staticData = null;
                }
                // With connectingInfo cleared, hasConnectingWiFi no longer sees a pending attempt
                // for this network.
                connectingInfo = null;//已切换为使用ConnectedStatus的判断标准了
            }
            // The notice is sent only when the front activity is not this page's own activity.
            if(!staticIp && CoreActivity.getActivity(-1) != main && CoreActivity.getActivity(-1).baseLayout != null) {
                String name = mWifiUtil.getConnectedWifi().getSSID();
                name = name.substring(1, name.length() - 1);
                CoreActivity.getActivity(-1).baseLayout.postToFront(name, "wifi_connected");
            }
        }
        View shortText = headerView.findViewById(R.id.tv_wifi_name);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) shortText.getLayoutParams();
        lp.leftMargin = connected? modal.getScaledSize(38):0;
        shortText.setLayoutParams(lp);
        headerView.findViewById(R.id.button).setVisibility(connected? View.VISIBLE:View.GONE);
    }

    /**
     * Levels 0, 1 and 2 map to the first three icons; every other value, including out-of-range
     * ones, gets the strongest icon.
     */
    private int getWifiIcon(int wifi_level){
        switch (wifi_level) {
            case 0:
                return R.drawable.wifi_level_1;
            case 1:
                return R.drawable.wifi_level_2;
            case 2:
                return R.drawable.wifi_level_3;
            default:
                return R.drawable.wifi_level_4;
        }
    }
}
