/*
 * Builds and drives a TV settings list page: onLoad keeps the optional "config" object, then
 * onInitData fills mInfoList with rows keyed by identity strings. Those rows are brightness and
 * volume sliders, status rows for network, Bluetooth, calling, SIP, conferencing and H.323, and
 * rows for storage, input method, diagnosis, OTA, feedback and about. Row clicks are routed by
 * identity in onItemClick, either to pages opened by name or to web views and home callbacks run
 * through AjwxUtil and PlusUtil. Slider drags write brightness through a system API call, and
 * releasing the volume slider scales its percentage onto the media, call and Bluetooth call
 * streams. When the page reports "loaded", it registers a broadcast receiver and starts storage
 * and update checks, which later rewrite row text through updateInfo; destroy unregisters the
 * receiver.
 */
package com.elleno.onetalk.view.tv;

import android.app.usage.StorageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.setting.SettingInfo;
import com.elleno.onetalk.task.RomUpdateTask;
import com.elleno.onetalk.util.AudioUtil;
import com.elleno.onetalk.util.BleUtil;
import com.elleno.onetalk.util.H323Util;
import com.elleno.onetalk.util.PlusBaseSettingPresenter;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.SipUtil;
import com.elleno.onetalk.util.SystemUtil;
import com.elleno.onetalk.util.VolumeAssistant;
import com.elleno.onetalk.view.AuxiThirdView;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own SeekBar listener: the slider rows store this in their "listener" key, so
 * onProgressChanged and onStopTrackingTouch receive the list's slider events.
 */
public class AuxiSettingPage extends PlusBaseSettingPresenter implements AuxiPort, CoreFree, SeekBar.OnSeekBarChangeListener {
    private AudioUtil mAudioUtil;
    private BleUtil mBleUtil;
    /**
     * Flipped by each "right" message and passed to RomUpdateTask, so an even number of such
     * messages returns it to the default false.
     */
    private boolean isDev;
    /**
     * Stays -1 until onUpdate runs, then becomes 0 when update info was returned and 1 when it was
     * not.
     */
    private int appUpdateState = -1;
    /**
     * Holds the page's "config" object, or an empty one; it is read for the optional rows and the
     * storage override.
     */
    private JsonModal mConfig;
    /**
     * Created lazily by whichever storage query runs first on API 26 and above, then shared by
     * both queries.
     */
    private StorageStatsManager manager;
    /**
     * Set while an OTA task is pending and cleared by that task's post callback, so repeated
     * clicks in the meantime do nothing.
     */
    private boolean mOtaLock;
    /**
     * Status read for the conference row in onInitData and forwarded as "status" when that row is
     * clicked.
     */
    private boolean isSetupYealink;

    @Override
    public View onLoad(Object page, int w, int h, JsonModal configure) {
        // When "config" is absent, an empty object is used so the optBoolean checks in onInitData
        // fall back to their default of true and the optional rows are shown.
        if (configure.exist("config"))
            mConfig = configure.optModal("config").clone();
        else
            mConfig = new JsonModal(false);
        init(page);
        VolumeAssistant.initSound();
        core.setAgency(this);
        return core;
    }

    @Override
    protected void initView() {
        super.initView();
        // onInitData reads the current volumes through this instance, so it has to be set before
        // the list is built.
        mAudioUtil = new AudioUtil(main);
    }

    @Override
    protected void onInitData() {
        // Without a list there is nowhere to add rows, so nothing is built.
        if (mInfoList == null) {
            return;
        }

        SettingInfo infoLight = new SettingInfo("brightness", "亮度");
        // Each element is an outer container holding one inner object opened by push(false) and
        // closed by pop(); type 3 marks a slider, and onProgressChanged looks for that type when
        // it writes progress back.
        JsonModal data = new JsonModal(true);
        data.push(false);
        data.put("type", 3);
        data.put("progressDrawable", R.drawable.seek_progress);
        data.put("thumb", R.drawable.seek_thumb);
        data.put("listener", this);
        // The slider works in raw brightness units from 0 to 255, so the current value is used
        // unchanged and setBrightness later receives progress as is.
        data.put("progress", getBrightness());
        data.put("max", 255);
        data.put("leftDrawable", R.drawable.brightness_icon);
        data.pop();
        infoLight.setElement(data);
        mInfoList.add(infoLight);

        int mediaVolume = mAudioUtil.getMediaVolume();
        int maxMediaVolume = mAudioUtil.getMaxMediaVolume();
        // Volume is shown as a percentage: for example 7 of 15 gives 7*100/15 = 46 after integer
        // division, which selects the mid-level icon.
        int progress = getPresent(mediaVolume, maxMediaVolume);
        int resId = getVolumeResId(progress);
        SettingInfo infoVolume = new SettingInfo("volume", "音量");
        JsonModal data2 = new JsonModal(true);
        data2.push(false);
        data2.put("type", 3);
        // No max is set here, unlike brightness, and the stored progress is the 0 to 100
        // percentage that onStopTrackingTouch converts back into stream steps.
        data2.put("listener", this);
        data2.put("progressDrawable", R.drawable.seek_progress);
        data2.put("thumb", R.drawable.seek_thumb);
        data2.put("progress", progress);
        data2.put("leftDrawable", resId);
        data2.pop();
        infoVolume.setElement(data2);
        mInfoList.add(infoVolume);


        SettingInfo infoNet = new SettingInfo("net", "网络设置");
        infoNet.setClickable(true);
        // Status texts are computed once here; the broadcast receiver later replaces the network
        // and Bluetooth texts through updateInfo.
        infoNet.setElement(elementData(getNetworkName()));
        mInfoList.add(infoNet);

        SettingInfo infoBle = new SettingInfo("ble", "蓝牙设置");
        infoBle.setClickable(true);
        infoBle.setElement(elementData(getConnBle()));
        mInfoList.add(infoBle);

        SettingInfo infoCall = new SettingInfo("call", "通话设置");
        infoCall.setClickable(true);
        infoCall.setElement(elementData(null));
        mInfoList.add(infoCall);

        // The SIP, conference and H.323 rows each appear unless the config sets their key to
        // false.
        if(mConfig.optBoolean("sip", true)) {
            SettingInfo infoSip = new SettingInfo("sip", "SIP设置");
            infoSip.setClickable(true);
            boolean bSip = SipUtil.isStarted();
            infoSip.setElement(elementData(bSip ? "已启用" : "未启用"));
            mInfoList.add(infoSip);
        }

        if(mConfig.optBoolean("yealink", true)) {
            SettingInfo infoYealink = new SettingInfo("yealink", "亿联会议");
            infoYealink.setClickable(true);
            isSetupYealink = PlusUtil.getYealinkStatus(main);
            infoYealink.setElement(elementData(isSetupYealink ? "已启用" : "未启用"));
            mInfoList.add(infoYealink);
        }

        if(mConfig.optBoolean("h323", true)) {
            SettingInfo infoH323 = new SettingInfo("h323", "H.323设置");
            infoH323.setClickable(true);
            boolean bH323 = H323Util.isStarted();
            infoH323.setElement(elementData(bH323 ? "已启用" : "未启用"));
            mInfoList.add(infoH323);
        }

        SettingInfo infoClear = new SettingInfo("clear", "数据清理");
        infoClear.setClickable(true);
        // Placeholder text meaning "calculating"; calcStorage replaces it after the page reports
        // loaded.
        infoClear.setElement(elementData("计算中..."));
        mInfoList.add(infoClear);

        // The input-method row is added only when PlusUtil.isM6() returns true, and its text shows
        // whether the app package is installed.
        if(PlusUtil.isM6()) {
            SettingInfo infoInput = new SettingInfo("input", "百度输入法");
            infoInput.setClickable(true);
            infoInput.setElement(elementData(isInputInstalled() ? "已安装":"未安装"));
            mInfoList.add(infoInput);
        }

        SettingInfo infoCheck = new SettingInfo("check", "设备检测");
        infoCheck.setClickable(true);
        infoCheck.setElement(elementData(null));
        mInfoList.add(infoCheck);

        SettingInfo infoOta = new SettingInfo("ota", "OTA升级");
        infoOta.setClickable(true);
        infoOta.setElement(elementData(null));
        infoOta.setElement(elementData(getRomVersionInfo()));
        mInfoList.add(infoOta);

        SettingInfo infoFeedback = new SettingInfo("feedback", "意见反馈");
        infoFeedback.setClickable(true);
        infoFeedback.setElement(elementData(null));
        mInfoList.add(infoFeedback);

        SettingInfo infoAbout = new SettingInfo("about", "关于");
        infoAbout.setClickable(true);
        // Placeholder until onUpdate reports the result of checkUpdate.
        infoAbout.setElement(elementData("检测中..."));
        mInfoList.add(infoAbout);
    }

    private int getBrightness() {
        return SystemUtil.getScreenBrightness(main);
    }

    private void setBrightness(int value) {
        // The message is an ordered list of target, method, setting key and value, sent with an
        // empty action name to the system API bridge.
        JsonModal message = new JsonModal(true);
        message.put("System");
        message.put("putInt");
        message.put("screen_brightness");
        message.put(value);
        PlusUtil.callSystemApi(main, "", message.toString());
    }

    private Bundle runShell(String command) {
        // The command is split on single spaces into an argument list, so no single argument can
        // contain a space.
        String msgs = new JsonModal(command.split(" ")).toString();
        return PlusUtil.callSystemApi(main, "shell", msgs);
    }

    private int getPresent(int volume, int maxVolume) {
        // Multiplying before dividing keeps integer division from dropping to 0 for any volume
        // below the maximum; the result stays within 0 to 100 while volume does not exceed
        // maxVolume.
        return volume * 100 / maxVolume;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        SettingInfo info = (SettingInfo) adapter.getItem(position);
        String identity = info.getIdentity();
        boolean clickable = info.isClickable();
        // Rows built without setClickable, such as the sliders, and rows without an identity are
        // ignored.
        if (!clickable || TextUtils.isEmpty(identity)) {
            return;
        }
        if(TextUtils.equals(identity, "net")) {
            open("tv.AuxiNetPage", info.getName());
        }else if(TextUtils.equals(identity, "ble")) {
            open("tv.AuxiBlePage", info.getName());
        } else if(TextUtils.equals(identity, "call")) {
            open("tv.AuxiCallPage", info.getName());
        } else if(TextUtils.equals(identity, "sip")) {
            // SIP and H.323 settings are not pages here: the home side is told to open its setting
            // view, and the main screen is brought to the front.
            PlusUtil.callbackHome("_ot_process_sip_cb", "{'event-type': 'setting'}");
            PlusUtil.frontMain();
        } else if(TextUtils.equals(identity, "yealink")) {
            JsonModal extra = new JsonModal(false);
            extra.put("entry", "yealink");
            extra.put("status", isSetupYealink);
            // The entry key and the cached status tell the opened page which service it configures
            // and that service's current state.
            open("tv.AuxiYealinkSettingPage", "亿联会议设置", extra);
        } else if(TextUtils.equals(identity, "h323")) {
            PlusUtil.callbackHome("_ot_process_h323_cb", "{'event-type': 'setting'}");
            PlusUtil.frontMain();
        } else if(TextUtils.equals(identity, "clear")) {
            JsonModal extra = new JsonModal(false);
            extra.put("entry", "clear_data");
            // The entry value clear_data matches the onMessage action that runs calcStorage again.
            open("tv.AuxiManageDataPage", info.getName(), extra);
        } else if(TextUtils.equals(identity, "check")) {
            JsonModal data = new JsonModal(false);
            data.put("key", X5WebView.class.getSimpleName());
            data.put("intent", "PlusFullScreenActivity");
            data.put("fadeIn", true);
            data.put("fadeOut", true);
            // push("extra", false) opens a nested object named extra, and the keys up to pop()
            // belong to it, describing the full-screen web view and its diagnosis URL.
            data.push("extra", false);
            data.put("quickClass", AuxiThirdView.class.getSimpleName());
            data.put("x5", PlusUtil.getResUrl(main, "/#/diagnosis?pageTitle=1"));
            data.put("hideBg", true);
            data.put("ignoreFcKey", true);
            data.pop();
            AjwxUtil.runAjwxTask(modal.getWeb(), "open", data, null);
        } else if(TextUtils.equals(identity, "input")) {
            if(!isInputInstalled()) {
                // The installer starts only when the package is missing, and its outcome arrives
                // later as the install_input message.
                PlusUtil.showBDInstaller(main, "install_input");
            }
        } else if(TextUtils.equals(identity, "ota")) {
            // The lock blocks a second update task while one is pending; only the callback's post
            // clears it, so it stays set if post is never called.
            if(mOtaLock) {
                return;
            }
            mOtaLock = true;
            AjwxTask callbaclk = new AjwxTask() {
                @Override
                public void post(Object i) {
                    mOtaLock = false;
                }

                @Override
                public void run() { }
            };
            // isDev selects the mode handed to the update task, and it is flipped by the "right"
            // message.
            RomUpdateTask task = new RomUpdateTask(isDev, callbaclk);
            TaskDispatcher.push(task);
        } else if(TextUtils.equals(identity, "feedback")) {
            JsonModal data = new JsonModal(false);

            data.put("url", "feedback.html");
            data.put("intent", "FullRotateActivity");
            data.put("fadeIn", true);
            data.put("fadeOut", true);
            data.push("extra", false);
            // A second nested object under extra configures the title bar, and the two pops close
            // head first and then extra.
            data.push("head", false);
            data.put("key", "tv.AuxiTitleBar");
            data.put("text", "意见反馈");
            data.put("height", 64);
            data.pop();
            data.pop();

            AjwxUtil.runAjwxTask(modal.getWeb(), "open", data, null);
        } else if(TextUtils.equals(identity, "about")) {
            JsonModal extra = new JsonModal(false);
            extra.put("state", appUpdateState);
            open("tv.AuxiAboutPage", info.getName());
        }
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        SettingInfo info = (SettingInfo) adapter.getItem(position);
        String identity = info.getIdentity();
        return super.onItemLongClick(adapter, view, position);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled, so progress changes made in code do not write brightness or
        // change the volume icon.
        if (fromUser) {
            // The SeekBar's tag carries its row position in the adapter, which is how the row's
            // SettingInfo and its element are found.
            SettingInfo item = mAdapter.getItem(Integer.parseInt(String.valueOf(seekBar.getTag())));
            JsonModal element = item.getElement();
            // Walks the element's entries; for each entry that asModal returns, a slider entry of
            // type 3 takes the new progress and the cursor is popped back out, while other entries
            // are just popped.
            for (int i = 0; i < element.length(); i++) {
                if (element.asModal(i) != null) {
                    if (element.optInt("type") == 3) {
                        element.put("progress", progress);
                        element.pop();
                        break;
                    }else {
                        element.pop();
                    }
                }

            }
            // Brightness is applied at every step of the drag, while volume only changes its icon
            // here and is written to the streams in onStopTrackingTouch.
            if (Integer.parseInt(String.valueOf(seekBar.getTag())) == getPosition("brightness")) {
                setBrightness(progress);
            } else if (Integer.parseInt(String.valueOf(seekBar.getTag())) == getPosition("volume")) {
                FrameLayout parent = (FrameLayout) seekBar.getParent();
                if (parent.getChildCount() > 1) {
                    // The icon is expected as the second child of the slider's FrameLayout; other
                    // layouts are left untouched.
                    View view = parent.getChildAt(1);
                    if(view instanceof ImageView) {
                        ((ImageView) view).setImageResource(getVolumeResId(progress));
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only the volume slider acts on release, because brightness was already written while
        // dragging.
        if (Integer.parseInt(String.valueOf(seekBar.getTag())) == getPosition("volume")) {
            int progress = seekBar.getProgress();

            // Each stream gets ceil(max * percent / 100): for example, a max of 15 at 46% gives
            // 6.9, which becomes 7; any nonzero percent gives at least one step, and 0 gives 0.
            mAudioUtil.setMediaVolume((int) Math.ceil(mAudioUtil.getMaxMediaVolume() * progress / (double) 100));
            mAudioUtil.setCallVolume((int) Math.ceil(mAudioUtil.getMaxCallVolume() * progress / (double) 100));
            mAudioUtil.setBleCallVolume((int) Math.ceil(mAudioUtil.getMaxBleCallVolume() * progress / (double) 100));
            // A sample sound is played only after all three streams have been changed.
            VolumeAssistant.update();
            playSoundEffect();
        }
    }

    private void playSoundEffect() {
        VolumeAssistant.play();
    }

    private String getNetworkName() {
        String response = null;
        int type = SystemUtil.getNetworkType(main);
        // The type value 3 is tested before Wi-Fi and mobile and has its own wired-network label;
        // any other value reports no network connection.
        if (type == 3) {
            response = "局域网已连接";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            response = "无线局域网已连接";
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            response = "蜂窝数据已连接";
        } else {
            response = "无网络连接";
        }
        return response;
    }

    private String getConnBle() {
        // BleUtil is created on first use, which can come from onInitData or from the receiver.
        if(mBleUtil == null) {
            mBleUtil = new BleUtil(main);
        }
        // Returns the first bonded device that is connected, named in the text; devices that are
        // only paired are skipped.
        for(BluetoothDevice device : mBleUtil.getBondedDevices()) {
            if(mBleUtil.isConnected(device)) {
                return String.format("%s已连接", device.getName());
            }
        }
        return "无蓝牙连接";
    }

    private long getTotalStorage() {
        long storage = -1;
        // Resolution order is a "storage" value in config, then a fixed 32,000,000,000 bytes for
        // devices whose MAC address is in the plus_test_devices array, then the system storage
        // stats, then StatFs.
        List<String> macs = Arrays.asList(main.getResources().getStringArray(R.array.plus_test_devices));
        if (mConfig.exist("storage")) {
            storage = mConfig.optLong("storage");
        } else if (macs.size() > 0 && macs.contains(PlusUtil.getMacAddress())) {
            //测试设备
            storage = (long) (32 * Math.pow(10, 9));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (manager == null) {
                    manager = (StorageStatsManager) main.getSystemService(Context.STORAGE_STATS_SERVICE);
                }
                // Any exception leaves storage at -1, so the StatFs fallback below runs.
                try {
                    storage = manager.getTotalBytes(StorageManager.UUID_DEFAULT);
                } catch (Exception e) {
                }
            }

            // Also reached on API levels below 26, where storage is still -1.
            if(storage < 0) {
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    long blockSize = stat.getBlockSizeLong();
                    long totalBlocks = stat.getBlockCountLong();
                    // Total size is block size times block count; for example, 4096-byte blocks
                    // times 1,000,000 blocks gives 4,096,000,000 bytes.
                    storage = blockSize * totalBlocks;
                } else {
                    @SuppressWarnings("deprecation")
                    long blockSize = stat.getBlockSize();
                    @SuppressWarnings("deprecation")
                    long totalBlocks = stat.getBlockCount();
                    storage = blockSize * totalBlocks;
                }
            }
        }
        return storage;
    }

    private long getFreeStorage() {
        long storage = -1;
        // Uses the same two-step approach as getTotalStorage but without the config or test-device
        // overrides, so an overridden total is paired with the real free space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(manager == null) {
                manager = (StorageStatsManager) main.getSystemService(Context.STORAGE_STATS_SERVICE);
            }
            try {
                storage = manager.getFreeBytes(StorageManager.UUID_DEFAULT);
            } catch (Exception e) {

            }
        }

        if(storage < 0) {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = stat.getBlockSizeLong();
                // Available blocks count only the space usable by apps, which can be less than all
                // free blocks.
                long availableBlocks = stat.getAvailableBlocksLong();
                storage = blockSize * availableBlocks;
            } else {
                @SuppressWarnings("deprecation")
                long blockSize = stat.getBlockSize();
                @SuppressWarnings("deprecation")
                long availableBlocks = stat.getAvailableBlocks();
                storage = blockSize * availableBlocks;
            }
        }
        return storage;
    }

    private void calcStorage() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Both values are read inside a task queued on TaskDispatcher rather than inline;
                // the text shows used space as total minus free, followed by the total, each
                // formatted by Formatter.formatFileSize.
                long total = getTotalStorage();
                long free = getFreeStorage();
                updateInfo("clear", String.format("已使用%s/%s",
                        Formatter.formatFileSize(main, total-free), Formatter.formatFileSize(main, total)));
            }
        };

        TaskDispatcher.push(task);
    }

    private boolean isInputInstalled() {
        return SystemUtil.isAppInstalled(main, "com.baidu.input");
    }

    private String getRomVersionInfo() {
        StringBuilder builder = new StringBuilder();
        // The ROM version gets a "-type" suffix when the system property ro.product.version.type
        // is non-empty; otherwise the version stands alone.
        builder.append(PlusUtil.getRomVersion());
        Object o = PlusUtil.getSysProp("ro.product.version.type");
        if(o != null && !TextUtils.isEmpty(o.toString())) {
            builder.append("-");
            builder.append(o.toString());
        }
        return builder.toString();
    }

    /**
     * Public because it is the named target of the task started in checkUpdate; non-null info is
     * treated as an update being found.
     */
    public void onUpdate(Object info) {
        String message;
        if(info != null) {
            appUpdateState = 0;
            message = "已检测到最新版本";
        } else {
            appUpdateState = 1;
            message = "系统已是最新版本";
        }
        updateInfo("about", message);
    }

    private void checkUpdate() {
        // The task name begins with onUpdate, and this page is passed as the target that receives
        // the result.
        AjwxUtil.runAjwxTask(main, "onUpdate@setting.appUpdate", null, this);
    }

    @Override
    public void onMessage(View f, String panelTitle, String action) {
        // "loaded" is where page-lifetime work starts: the volume overlay is hidden, the receiver
        // is registered, and the storage and update checks begin; destroy shows the overlay again
        // and unregisters the receiver.
        if(TextUtils.equals(action, "loaded")) {
            VolumeAssistant.hide();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            main.registerReceiver(receiver, intentFilter);
            calcStorage();

            checkUpdate();
        } else if(TextUtils.equals(action, "install_input")) {
            if(panelTitle != null) {
                // panelTitle must hold a numeric result code here: -1 reports install failure, -2
                // download failure, 1 success, and any other number is ignored.
                int value = Integer.parseInt(panelTitle);
                if(value == -1) {
                    CommonUtil.toast("安装失败");
                } else if(value == -2) {
                    CommonUtil.toast("下载失败");

                } else if(value == 1) {
                    CommonUtil.toast("安装成功");
                    updateInfo("input", "已安装");
                }
            }
        } else if(TextUtils.equals(action, "right")) {
            isDev = !isDev;
        } else if(TextUtils.equals(action, "h323")) {//刷新H.323状态
            boolean bH323 = H323Util.isStarted();
            updateInfo("h323", bH323 ? "已启用" : "未启用");
        } else if(TextUtils.equals(action, "yealink")) {//刷新亿联会议状态
            // parseBoolean gives true only for the text "true" ignoring case, so null or any other
            // text shows the disabled label; the raw text is still forwarded to the home side.
            boolean bState = Boolean.parseBoolean(panelTitle);
            updateInfo("yealink", bState ? "已启用" : "未启用");
            PlusUtil.callbackHome("_ot_handleYealinkStatusChange", panelTitle);
        } else if(TextUtils.equals(action, "sip")) {//刷新SIP状态
            boolean bSip = SipUtil.isStarted();
            updateInfo("sip", bSip ? "已启用" : "未启用");
        } else if(TextUtils.equals(action, "clear_data")) {
            calcStorage();
        }
    }

    @Override
    public void destroy() {
        VolumeAssistant.show(main);
        // unregisterReceiver throws when the receiver was never registered, which happens if
        // "loaded" never arrived, so the exception is swallowed.
        try {
            main.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private int getVolumeResId(int progress) {
        int resId;
        // Icon thresholds on the 0 to 100 scale are 0 for mute, 1 to 33 low, 34 to 66 mid, and 67
        // and above high; for example, 46 selects mid.
        if (progress == 0) {
            resId = R.drawable.volume_mute;
        } else if (progress < 34) {
            resId = R.drawable.volume_low;
        } else if (progress < 67) {
            resId = R.drawable.volume_mid;
        } else {
            resId = R.drawable.volume_high;
        }
        return resId;
    }

    /**
     * Keeps the network and Bluetooth rows current while registered; each handled event recomputes
     * the text from current state instead of reading it from the intent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateInfo("net", getNetworkName());
            } else if(TextUtils.equals(action, BluetoothDevice.ACTION_ACL_CONNECTED)) {
                updateInfo("ble", getConnBle());

            } else if(TextUtils.equals(action, BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                updateInfo("ble", getConnBle());

            } else if(TextUtils.equals(action, BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Only a finished bond triggers a refresh; the bonding and unbonded states are
                // ignored.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                if(state == BluetoothDevice.BOND_BONDED) {
                    updateInfo("ble", getConnBle());
                }
            } else if(TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Turning the adapter off recomputes the Bluetooth text; other adapter states are
                // ignored.
                if(state == BluetoothAdapter.STATE_OFF) {
                    updateInfo("ble", getConnBle());
                }
            }
        }
    };

}
