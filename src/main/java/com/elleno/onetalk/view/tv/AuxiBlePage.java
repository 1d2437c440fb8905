/*
 * Shows a Bluetooth settings page with an on/off switch, a list of paired devices and a list of
 * nearby unpaired devices found by scanning. onLoad builds the view and, if Bluetooth is on, fills
 * the paired list and starts discovery. After onShow registers the broadcast receiver, adapter,
 * discovery, bond and ACL events keep both lists and each row's status label in step. Row clicks
 * either connect a paired device or start bonding an unpaired one, and the connectingDevices
 * address list holds back rescans while such an operation is pending. destroy must follow onShow,
 * because it unregisters the receiver.
 */
package com.elleno.onetalk.view.tv;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.BleUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Page object handed to the host framework; it acts as its own click, switch, connection-failure
 * and show/destroy listener, so every event for the page arrives here.
 */
@SuppressWarnings({"unused"})
public class AuxiBlePage implements AuxiPort, AuxiPost, OnShowEvent, CoreFree,
    View.OnClickListener, BleUtil.Callback, CompoundButton.OnCheckedChangeListener{
    // Wrapper built from the host handler in onLoad; it supplies the activity and scales layouts
    // and sizes for the screen.
    private CoreModal modal;
    private CoreActivity main;
    private AuxiLinear linear;

    // Holds both device lists; it is hidden together with the name label while Bluetooth is off.
    private NestedScrollView mScrollView;
    private TextView tvMine, tvOthers, tvName;
    private SwitchCompat switchBle;
    // Each row in these two lists carries its BluetoothDevice as its view tag, and every lookup
    // below matches rows by that tag's address.
    private LinearLayout llMine, llOthers;

    // Bluetooth helper created in onLoad and released in destroy; it covers enabling, discovery,
    // bonding and connection queries.
    private BleUtil mBleUtil;
    // Devices reported by ACTION_FOUND during the current scan round; the discovery-finished
    // handler prunes llOthers against it and then clears it.
    private List<BluetoothDevice> remoteDevices;
    // Addresses of devices the user has asked to connect or pair. Duplicate clicks are ignored
    // while an address is here, and discovery is only restarted once the list is empty.
    private List<String> connectingDevices;

    @Override
    public View onLoad(Object handler, int key, int type, JsonModal obj) {
        // The modal must exist before anything else, since the activity, helper context and scaled
        // layout all come from it.
        this.main = (this.modal = new CoreModal(handler)).getMain();
        this.mBleUtil = new BleUtil(this.main);
        this.remoteDevices = new ArrayList<>();
        this.connectingDevices = new ArrayList<>();

        this.linear = (AuxiLinear)this.modal.getScaledLayout(R.layout.layout_ble);
        // Horizontal padding is 20% of the screen width on each side, e.g. a 1920-pixel-wide
        // screen gives 384 pixels left and right.
        int p = (int)(main.getScreenWidth() * 0.2D);
        this.linear.setPadding(p, 0, p, 0);
        this.linear.setAgency(this);
        this.initView();

        // When Bluetooth is off the lists stay empty; they are filled later by the STATE_ON
        // broadcast.
        if(mBleUtil.isBleEnable()){
            updateData(true);
            mBleUtil.startDiscovery();
        }
        return this.linear;
    }

    // Puts device into row idx of ll, reusing an existing row or appending a new one. An existing
    // row holding the same object, or a device with the same address, is left as it is. A
    // different device only gets its tag and name replaced, so its status label and settings
    // button stay as they were built. Callers append by passing idx equal to the child count.
    private void updateItem(LinearLayout ll, int idx, BluetoothDevice device){
        View c;
        LinearLayout liControl;
        TextView tvState;
        if(idx < ll.getChildCount()){
            c = ll.getChildAt(idx);
            BluetoothDevice d = (BluetoothDevice)c.getTag();
            // Reference comparison first, then address comparison, because a later broadcast may
            // deliver a different object for the same device.
            if(d == device){
                return;
            }else if(TextUtils.equals(d.getAddress(), device.getAddress())){
                c.setTag(d);
                return;
            }
        }else{
            c = modal.getScaledLayout(R.layout.layout_ble_item);
            c.setOnClickListener(this);
            liControl = c.findViewById(R.id.linear_control);
            // The status label is added to linear_control first; other handlers reach it as child
            // 0 of that container.
            tvState = new TextView(liControl.getContext());
            tvState.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F);
            tvState.setTextColor(main.getResColor(R.color.plus_state_gray));
            liControl.addView(tvState);
            // Bonded devices get a connected or not-connected label (green when connected) plus a
            // settings button. Unbonded rows show only the pairing label, which stays hidden until
            // a BOND_BONDING event makes linear_control visible.
            if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                tvState.setText(mBleUtil.isConnected(device)? "已连接": "未连接");
                tvState.setTextColor(mBleUtil.isConnected(device)?
                    Color.parseColor("#22BE6D"): main.getResColor(R.color.plus_state_gray));

                FrameLayout flSetting = new FrameLayout(liControl.getContext());
                // The settings frame has no tag, so onClick walks up to the row to find the device
                // and opens the settings page.
                flSetting.setOnClickListener(this);
                ImageView ivSetting = new ImageView(liControl.getContext());
                ivSetting.setImageResource(R.drawable.setting_info);
                int imgSize = modal.getScaledSize(22);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(imgSize, imgSize, Gravity.CENTER);
                flSetting.addView(ivSetting, p);
                imgSize = modal.getScaledSize(58);
                // The settings tap area is half the row height wide and a full row high, e.g. 29
                // by 58 scaled units, with an 8-unit gap before it.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgSize / 2, imgSize);
                lp.leftMargin = modal.getScaledSize(8);
                liControl.addView(flSetting, lp);
                liControl.setVisibility(View.VISIBLE);
            }else{
                tvState.setText("正在匹配中...");
            }
            // Each row is a full-width strip 58 scaled units high.
            ll.addView(c, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                        modal.getScaledSize(58)));
        }
        c.setTag(device);
        ((TextView)c.findViewById(R.id.tv_name)).setText(device.getName());
    }

    // Rebuilds the page for the given adapter state. When enabled it clears pending operations and
    // writes bonded devices into llMine in order, reusing rows, then moves connected rows toward
    // the top and trims leftover rows beyond the bonded count. When disabled it empties both
    // lists.
    private void updateData(boolean enabled){
        if(enabled){
            connectingDevices.clear();
            updateState(true);

            int index = 0;
            for(BluetoothDevice d: mBleUtil.getBondedDevices()){
                // index ends as the number of bonded devices, which later decides whether the
                // section is shown and where trimming starts.
                updateItem(llMine, index++, d);
            }

            // 已连接设备调整到列表前面
            int count = llMine.getChildCount();
            if(count > 1){
                // offset is the next top slot for a connected row; the loop scans from the bottom
                // and stops once it reaches that slot.
                int offset = 0;
                for(int i=count - 1; i > offset; --i){
                    View c = llMine.getChildAt(i);
                    BluetoothDevice d = (BluetoothDevice)c.getTag();
                    if(mBleUtil.isConnected(d)){
                        llMine.removeViewAt(i);
                        llMine.addView(c, offset++);
                    }
                }
            }
            // With no bonded devices the "mine" header and list are hidden instead of trimmed.
            if(index == 0){
                this.tvMine.setVisibility(View.GONE);
                llMine.setVisibility(View.GONE);
            }else{
                // Rows past index belong to devices that are no longer bonded, e.g. 5 rows with 3
                // bonded devices removes 2 rows starting at index 3.
                if(llMine.getChildCount() > index){
                    llMine.removeViews(index, llMine.getChildCount() - index);
                }
                this.tvMine.setVisibility(View.VISIBLE);
                llMine.setVisibility(View.VISIBLE);
            }
            tvOthers.setVisibility(View.VISIBLE);
            llOthers.setVisibility(View.VISIBLE);
        }else{
            updateState(false);
            llMine.removeAllViews();
            llOthers.removeAllViews();
        }
    }

    // Looks up the views inside the inflated layout; it must run after linear is set and before
    // any update method touches these fields.
    private void initView(){
        switchBle = linear.findViewById(R.id.switch_ble);
        tvName = linear.findViewById(R.id.tv_name);
        tvMine = linear.findViewById(R.id.tv_my_ble);
        tvOthers = linear.findViewById(R.id.tv_other_ble);
        mScrollView = linear.findViewById(R.id.scroll_view);
        llMine = linear.findViewById(R.id.linear_my_ble);
        llOthers = linear.findViewById(R.id.linear_other_ble);

        switchBle.setOnCheckedChangeListener(this);
        // Turning off overscroll removes the edge glow on the device list.
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    // Syncs the switch, name label and list visibility with the adapter state. The setChecked call
    // here fires onCheckedChanged, which ignores it because the switch is not being pressed.
    private void updateState(boolean enabled){
        this.switchBle.setChecked(enabled);
        if(enabled){
            this.tvName.setText(String.format("蓝牙名称：%s", mBleUtil.getName()));
        }
        // INVISIBLE rather than GONE keeps the layout space, so the switch does not shift when
        // Bluetooth is turned off.
        this.tvName.setVisibility(enabled? View.VISIBLE: View.INVISIBLE);
        mScrollView.setVisibility(enabled? View.VISIBLE: View.INVISIBLE);
    }

    // Shows msg in a confirmation dialog with a single dismiss button. It does nothing if the
    // activity is finishing, since a dialog cannot be shown then.
    private void showError(String msg){
        if(this.main.isFinishing()){
            return;
        }
        View view = this.modal.getScaledLayout(R.layout.layout_ble_confirm);
        TextView textView = view.findViewById(R.id.tv_content);
        textView.setText(msg);
        AssistUtil.buildDialog(this.main).setView(view).setPositiveButton("知道了", null).show();
    }

    // 监听View点击事件
    @SuppressWarnings("all")
    @Override
    public void onClick(View v){
        // The back control is matched here so it takes none of the device paths below.
        if(v.getId() == R.id.tv_menu_back){
        }else if(v.getTag() == null){
            // A click on an untagged child, such as the settings frame, climbs parents until it
            // reaches a tagged view, normally the device row.
            while(v.getTag() == null){
                v = (View)v.getParent();
                if(v == null){
                    break;
                }
            }
            if(v.getTag() != null && v.getTag() instanceof BluetoothDevice){
                BluetoothDevice b = (BluetoothDevice)v.getTag();
                // Only bonded devices open the settings page. Its entry "ble_setting" is the one
                // onMessage checks when that page answers.
                if(b.getBondState() == BluetoothDevice.BOND_BONDED){
                    JsonModal m = new JsonModal(false);
                    m.put("type", "$t");
                    m.put("key", "tv.AuxiBleSettingView");
                    m.put("entry", "ble_setting");
                    m.put("device", b);
                    AjwxUtil.runAjwxTask(this.main, "layout", m, null);
                }
            }
        }else if(v.getTag() instanceof BluetoothDevice){
            BluetoothDevice device = (BluetoothDevice)v.getTag();

            // A second tap on a device whose connect or pair is still pending is ignored.
            for(String addr: connectingDevices){
                if(TextUtils.equals(addr, device.getAddress())){
                    return;
                }
            }
            connectingDevices.add(device.getAddress());

            if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                // An already connected device needs no action.
                if(mBleUtil.isConnected(device)){
                    return;
                }
                // Passing this as the callback sends failures back to connectFailed, which resets
                // the row and removes the address from connectingDevices.
                mBleUtil.connect(device, this);

                int index = 0;
                for(; index < llMine.getChildCount(); ++index){
                    View c = llMine.getChildAt(index);
                    if(TextUtils.equals(((BluetoothDevice)c.getTag()).getAddress(), device.getAddress())){
                        break;
                    }
                }
                // The label change is skipped if no row in llMine matches the address.
                if(index != llMine.getChildCount()){
                    // 如果列表中没找到该设备，不会走这里
                    View c = llMine.getChildAt(index);
                    LinearLayout liControl = c.findViewById(R.id.linear_control);
                    TextView tvState = (TextView)liControl.getChildAt(0);
                    tvState.setText("正在连接中...");
                    tvState.setTextColor(main.getResColor(R.color.plus_state_gray));
                }
            }else{
                // Bonding progress and results arrive later as ACTION_BOND_STATE_CHANGED
                // broadcasts, which move the row between the lists.
                mBleUtil.createBond(device);
            }
        }
    }

    @SuppressWarnings("all")
    @Override
    public void onMessage(View sender, String message, String entry){
        if(TextUtils.equals(entry, "ble_setting")){
            FixUtil.closeTop(this.main);
            if(!TextUtils.isEmpty(message)){
                for(int i=0; i < llMine.getChildCount(); ++i){
                    View c = llMine.getChildAt(i);
                    BluetoothDevice d = (BluetoothDevice)c.getTag();
                    if(TextUtils.equals(d.getAddress(), message)){
                        mBleUtil.removeBond(d);
                    }
                }
            }
        }
    }

    @Override
    public void onShow(View v){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.main.registerReceiver(receiver, filter);
    }

    @Override
    public void destroy(){
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onShow having run first.
        this.main.unregisterReceiver(receiver);
        mBleUtil.release();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        // Only a user press changes the adapter; programmatic setChecked calls from updateState
        // pass through here and must not toggle Bluetooth again.
        if(!switchBle.isPressed()){
            return;
        }
        mBleUtil.setEnableBle(isChecked);
        // The lists are not rebuilt here; the STATE_ON or STATE_OFF broadcast does that once the
        // adapter has changed state.
        updateState(isChecked);
    }

    @Override
    public void connectFailed(final BluetoothDevice device){
        TaskDispatcher.post(new Runnable(){
            @Override
            public void run(){
                for(String addr: connectingDevices){
                    if(TextUtils.equals(addr, device.getAddress())){
                        connectingDevices.remove(addr);
                        // Breaking right after remove ends the for-each loop, so the changed list
                        // is not iterated any further.
                        break;
                    }
                }
                // Scanning resumes only when it is idle and no other connect or pair is pending,
                // so discovery does not run alongside these operations.
                if(!mBleUtil.isDiscovering() && connectingDevices.isEmpty()){
                    mBleUtil.startDiscovery();
                }
                int index = 0;
                for(; index < llMine.getChildCount(); ++index){
                    View c = llMine.getChildAt(index);
                    if(TextUtils.equals(((BluetoothDevice)c.getTag()).getAddress(), device.getAddress())){
                        break;
                    }
                }
                if(index != llMine.getChildCount()){
                    // 如果列表中没找到该设备，不会走这里
                    View c = llMine.getChildAt(index);
                    LinearLayout liControl = c.findViewById(R.id.linear_control);
                    TextView tvState = (TextView)liControl.getChildAt(0);
                    tvState.setText("未连接");
                    tvState.setTextColor(main.getResColor(R.color.plus_state_gray));
                    // The failure dialog is shown only if the device still has a row in the paired
                    // list.
                    showError("连接失败");
                }
            }
        });
    }

    // Handles all registered broadcasts, keeping both lists, status labels and the rescan loop in
    // step with the adapter.
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @SuppressWarnings("unchecked")
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)){
                // Integer.MIN_VALUE is the fallback when the extra is missing; it and the
                // transitional TURNING states match no case and are ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        updateData(false);
                        mBleUtil.cancelDiscovery();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        updateData(true);
                        mBleUtil.startDiscovery();
                        break;
                }
            }else if(TextUtils.equals(action, BluetoothDevice.ACTION_FOUND)){
                if(!mBleUtil.isBleEnable()){
                    return;
                }
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unnamed devices are never listed, and bonded ones already appear in llMine.
                if(TextUtils.isEmpty(device.getName()) || device.getBondState() == BluetoothDevice.BOND_BONDED){
                    return;
                }
                // 列表中是否已存在
                boolean exist = false;
                for(int i=0; i < llOthers.getChildCount(); ++i){
                    BluetoothDevice d = (BluetoothDevice)llOthers.getChildAt(i).getTag();
                    if(TextUtils.equals(d.getAddress(), device.getAddress())){
                        exist = true;
                        break;
                    }
                }
                if(!exist){
                    // 列表中不存在时，更新数据并加入
                    updateItem(llOthers, llOthers.getChildCount(), device);
                }
                // 已扫描到
                for(BluetoothDevice d: remoteDevices){
                    if(TextUtils.equals(d.getAddress(), device.getAddress())){
                        break;
                    }
                }
                // Every found event appends the device, even one already in remoteDevices.
                remoteDevices.add(device);
            }else if(TextUtils.equals(action, BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
                if(!mBleUtil.isBleEnable()){
                    return;
                }
                // While a connect or pair is pending the list is neither pruned nor rescanned.
                // After 25 seconds, if the activity is still alive and nothing is scanning, the
                // pending addresses are dropped and discovery restarts.
                if(!connectingDevices.isEmpty()){
                    // 匹配中时25秒后检查，若已停止搜索则重新开始搜索
                    TaskDispatcher.post(new Runnable(){
                        @Override
                        public void run(){
                            if(main.isFinishing()){
                                return;
                            }
                            if(!mBleUtil.isDiscovering()){
                                connectingDevices.clear();
                                mBleUtil.startDiscovery();
                            }
                        }
                    }, 25000L);
                    return;
                }
                // 如果上次有搜索过，将上次搜索到没再搜索到的删除
                if(llOthers.getChildCount() > 0){
                    if(remoteDevices.size() > 0){
                        // Walking backwards keeps the indices of unvisited rows valid during
                        // removal. For example, rows A, B, C with A and C found this round leave A
                        // and C.
                        for(int i= llOthers.getChildCount() - 1; i >= 0; --i){
                            BluetoothDevice d = (BluetoothDevice)llOthers.getChildAt(i).getTag();
                            if(remoteDevices.lastIndexOf(d) == -1){
                                llOthers.removeViewAt(i);
                            }
                        }
                        remoteDevices.clear();
                    }else{
                        llOthers.removeAllViews();
                    }
                }
                // 如果没在连接中，自动开启进行下一次搜索
                mBleUtil.startDiscovery();
            }else if(TextUtils.equals(action, BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                if(!mBleUtil.isBleEnable()){
                    return;
                }
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // -1 is the fallback when the bond state extra is missing; it falls to the default
                // case.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch(state){
                    case BluetoothDevice.BOND_BONDING:
                        // 匹配中时显示状态
                        for(int i=0; i < llOthers.getChildCount(); ++i){
                            BluetoothDevice d = (BluetoothDevice)llOthers.getChildAt(i).getTag();
                            if(TextUtils.equals(d.getAddress(), device.getAddress())){
                                LinearLayout llControl = llOthers.getChildAt(i).findViewById(R.id.linear_control);
                                if(llControl.getVisibility() != View.VISIBLE){
                                    llControl.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        for(String addr: connectingDevices){
                            if(TextUtils.equals(addr, device.getAddress())){
                                connectingDevices.remove(addr);
                                // The failure dialog appears only for pairing the user started
                                // from this page; bonds removed in other ways only update the
                                // lists.
                                showError("匹配失败");
                                break;
                            }
                        }
                        if(!mBleUtil.isDiscovering() && connectingDevices.isEmpty()){
                            mBleUtil.startDiscovery();
                        }
                        // 已配对设备
                        int index = 0;
                        for(; index < llMine.getChildCount(); ++index){
                            View c = llMine.getChildAt(index);
                            if(TextUtils.equals(((BluetoothDevice)c.getTag()).getAddress(), device.getAddress())){
                                break;
                            }
                        }
                        // A device that has been unpaired leaves the paired list, and the header
                        // is hidden when the list becomes empty.
                        if(index != llMine.getChildCount()){
                            // 移除已取消配对的设备
                            llMine.removeViewAt(index);
                            if(llMine.getChildCount() == 0){
                                tvMine.setVisibility(View.GONE);
                                llMine.setVisibility(View.GONE);
                            }
                        }
                        // 没有配对成功要加入搜索列表
                        for(BluetoothDevice d: remoteDevices){
                            if(TextUtils.equals(d.getAddress(), device.getAddress())){
                                // 更新视图
                                for(index=0; index < llOthers.getChildCount(); ++index){
                                    BluetoothDevice cd = (BluetoothDevice)llOthers.getChildAt(index).getTag();
                                    if(TextUtils.equals(cd.getAddress(), device.getAddress())){
                                        LinearLayout llControl = llOthers.getChildAt(index).findViewById(R.id.linear_control);
                                        if(llControl.getVisibility() != View.GONE){
                                            llControl.setVisibility(View.GONE);
                                        }
                                        break;
                                    }
                                }
                                if(index == llOthers.getChildCount()){
                                    updateItem(llOthers, llOthers.getChildCount(), device);
                                }
                                break;
                            }
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        for(String addr: connectingDevices){
                            if(TextUtils.equals(addr, device.getAddress())){
                                connectingDevices.remove(addr);
                                break;
                            }
                        }
                        if(!mBleUtil.isDiscovering() && connectingDevices.isEmpty()){
                            mBleUtil.startDiscovery();
                        }
                        // 已扫描设备
                        for(index=0; index < llOthers.getChildCount(); ++index){
                            BluetoothDevice d = (BluetoothDevice)llOthers.getChildAt(index).getTag();
                            if(TextUtils.equals(d.getAddress(), device.getAddress())){
                                llOthers.removeViewAt(index);
                                break;
                            }
                        }
                        // 是否在列表中已存在
                        boolean exist = false;
                        for(index=0; index < llMine.getChildCount(); ++index){
                            BluetoothDevice d = (BluetoothDevice)llMine.getChildAt(index).getTag();
                            if(TextUtils.equals(d.getAddress(), device.getAddress())){
                                exist = true;
                                break;
                            }
                        }
                        // 没在列表中添加
                        if(!exist){
                            // The header and list were hidden when empty, so they are shown again
                            // before the first row is added.
                            if(llMine.getChildCount() == 0){
                                tvMine.setVisibility(View.VISIBLE);
                                llMine.setVisibility(View.VISIBLE);
                            }
                            updateItem(llMine, llMine.getChildCount(), device);
                        }
                        break;
                    default:
                        // Any other bond state only clears the pending entry and resumes scanning
                        // if nothing else is pending.
                        for(String addr: connectingDevices){
                            if(TextUtils.equals(addr, device.getAddress())){
                                connectingDevices.remove(addr);
                                break;
                            }
                        }
                        if(!mBleUtil.isDiscovering() && connectingDevices.isEmpty()){
                            mBleUtil.startDiscovery();
                        }
                        break;
                }
            }else if(TextUtils.equals(action, BluetoothDevice.ACTION_ACL_CONNECTED)){
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int index = 0;
                for(; index < llMine.getChildCount(); ++index){
                    View c = llMine.getChildAt(index);
                    if(TextUtils.equals(((BluetoothDevice)c.getTag()).getAddress(), device.getAddress())){
                        LinearLayout llControl = c.findViewById(R.id.linear_control);
                        TextView tvState = (TextView)llControl.getChildAt(0);
                        tvState.setText("已连接");
                        tvState.setTextColor(Color.parseColor("#22BE6D"));
                        break;
                    }
                }
                // A row already at the top, or a device with no row, needs no reordering.
                if(index == 0 || index == llMine.getChildCount()){
                    return;
                }
                // Moves the newly connected row just above the first row that is not connected.
                // For example, with rows X (connected), Y and Z, when Z connects, i=1 is the first
                // unconnected row, giving X, Z, Y.
                for(int i=0; i < index; ++i){
                    BluetoothDevice d = (BluetoothDevice)llMine.getChildAt(i).getTag();
                    if(!mBleUtil.isConnected(d)){
                        // 将已连接的设备移到第一个未连接设备之前
                        View c = llMine.getChildAt(index);
                        llMine.removeViewAt(index);
                        llMine.addView(c, i);
                        break;
                    }
                }
            }else if(TextUtils.equals(action, BluetoothDevice.ACTION_ACL_DISCONNECTED)){
                // A disconnect only resets the row's label to not connected and its colour to
                // gray; the row keeps its position.
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int index = 0;
                for(; index < llMine.getChildCount(); ++index){
                    View c = llMine.getChildAt(index);
                    if(TextUtils.equals(((BluetoothDevice)c.getTag()).getAddress(), device.getAddress())){
                        LinearLayout liControl = c.findViewById(R.id.linear_control);
                        TextView tvState = (TextView)liControl.getChildAt(0);
                        tvState.setText("未连接");
                        tvState.setTextColor(main.getResColor(R.color.plus_state_gray));
                        break;
                    }
                }
            }
        }
    };
}
