/*
 * Wraps Android's Bluetooth Low Energy APIs for a host activity. It turns scan results, connection
 * changes, discovered services and characteristic values into JsonModal data, formats each as
 * "entry(data)" and passes it to a CallRef bound to the host's onMessage method. Each host gets
 * its own helper through init and getInstance, while one process-wide broadcast receiver reports
 * adapter on/off changes to every helper. The expected order is: register listeners, start
 * discovery, connect a device id, wait for the connected and service-discovery callbacks, then
 * read, write or enable notifications on characteristics. Per-device state lives in maps keyed by
 * the device address; the scan and GATT callbacks fill them and a disconnect clears them.
 */
package com.elleno.onetalk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.util.CallRef;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙辅助类
 *
 */
@SuppressWarnings({"unused"})
public class BluetoothHelper {

    private static final String TAG = "BluetoothHelper";

    // Host-to-helper registry shared by all helpers. It is created lazily by init, so calling
    // getInstance before any init throws NullPointerException because the map is still null.
    private static Map<CoreActivity, BluetoothHelper> sInstanceManager;
    // One receiver for the whole process. The first addBleStateListener that finds an activity
    // creates it, and release drops it once the last helper is gone.
    private static BleBroadcastReceiver sReceiver;

    private BluetoothAdapter adapter;
    // Set by a successful startDiscovery and cleared by stopDiscovery or setEnable(false);
    // isDiscovering reports it only while the adapter is on.
    private boolean isScanning;
    // Copied from the latest startDiscovery call and read by parseScanResult to decide whether an
    // address already seen is reported again.
    private boolean allowDuplicatesKey;
    private ScanCallback scanCallback;
    // Every address ever seen by this helper's scans. It is never cleared, so the "seen before"
    // test in parseScanResult spans all scans, not just the current one.
    private List<String> deviceIdList;
    // Latest scan record per address, overwritten on every sighting; it supplies names to
    // getConnectedDevices and values to getRssi.
    private Map<String, JsonModal> deviceMap;
    // Open BluetoothGatt per address; connectDevice puts an entry and the disconnected branch of
    // the GATT callback removes it.
    private Map<String, BluetoothGatt> gattMap;
    // Built once by createWebCallback from the first listener target; every result of every kind
    // goes through it.
    private CallRef callRef;
    // Entry names for the four result kinds. A null entry silences that kind, because callback
    // skips null entries.
    private String stateEntry;
    private String deviceEntry;
    // Addresses reported connected, each held once; it makes the connected and disconnected events
    // fire at most once per transition.
    private List<String> connectedDevices;
    // Service lists from onServicesDiscovered, each a list of uuid/isPrimary objects, removed on
    // disconnect.
    private Map<String, JsonModal> deviceServices;
    // Pending connect-timeout runnables from connectDevice, removed when the connection succeeds
    // or the timeout fires.
    private Map<String, Runnable> connectingTasks;
    private String connectionStateEntry;
    private String charactersEntry;

    public BluetoothHelper() {
        // The adapter is null on hardware without Bluetooth, so every method that uses it checks
        // for null first.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 注册至宿主单例对象下
     *
     * @param main 宿主
     */
    public static void init(CoreActivity main) {
        if (sInstanceManager == null) sInstanceManager = new HashMap<>();
        // Replaces any helper already stored for this host, so its scan and connection state is
        // dropped.
        sInstanceManager.put(main, new BluetoothHelper());
    }

    /**
     * 获取实例对象
     *
     * @param main 宿主
     * @return 当前单例对象
     */
    public static BluetoothHelper getInstance(CoreActivity main) {
        return sInstanceManager.get(main);
    }

    /**
     * 回收宿主引用
     *
     * @param main 宿主
     */
    public static void release(CoreActivity main) {
        if (sInstanceManager != null && sInstanceManager.containsKey(main)) {
            sInstanceManager.remove(main);
            // The shared receiver is unregistered only after the last host is released, through
            // the application of activity 0, the same kind of context it was registered with.
            if (sInstanceManager.size() == 0 && sReceiver != null) {
                CoreActivity activity = CoreActivity.getActivity(0);
                if (activity != null)
                    activity.getApplication().unregisterReceiver(sReceiver);
                // Cleared even when no activity was found, so a later addBleStateListener
                // registers a fresh receiver.
                sReceiver = null;
            }
        }
    }

    /**
     * 设置蓝牙适配器，开启或关闭
     *
     * @param enable 是否开启
     * @return true - 成功；其他 - 失败
     */
    public boolean setEnable(boolean enable) {
        if (adapter == null) {
            Logger.t(TAG, "device does not support bluetooth", Logger.LEVEL_WARN);
            return false;
        }
        if (enable) {
            if (!isEnabled()) {
                // The result only says the request started. The STATE_ON broadcast arrives later
                // through the receiver, which then calls stateResult.
                return adapter.enable();
            } else {
                return true;
            }
        }
        if (isEnabled()) {
            // Cleared before disabling so isDiscovering reports false; the stored scanCallback is
            // left as is.
            isScanning = false;
            return adapter.disable();
        }
        return true;
    }

    /**
     * 获取蓝牙应用是否可用
     *
     * @return true - 可用；其他 - 不可用、不支持蓝牙
     */
    public boolean isEnabled() {
        if (adapter == null) {
            Logger.t(TAG, "device does not support bluetooth", Logger.LEVEL_WARN);
            return false;
        }
        return adapter.isEnabled();
    }

    /**
     * 开启蓝牙搜索，本方法调用后，会通过{@link #addBleDeviceFoundListener(Object, String)}监听搜索结果
     *
     * @param services           需要过滤的服务uuid
     * @param allowDuplicatesKey 是否允许重复的deviceId，如果设置为true并且存在相同的deviceId，则会多次回调搜索结果
     * @param millisecond        搜索的间隔
     * @return true - 开启；false - 不开启
     */
    public boolean startDiscovery(String[] services, boolean allowDuplicatesKey, int millisecond) {
        if (adapter == null) {
            Logger.t(TAG, "device does not support bluetooth", Logger.LEVEL_WARN);
            return false;
        }
        if (!isEnabled()) {
            Logger.t(TAG, "start discovery failed because bluetooth is closed", Logger.LEVEL_WARN);
            return false;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logger.t(TAG, "device does not support scanner", Logger.LEVEL_WARN);
            return false;
        }
        this.allowDuplicatesKey = allowDuplicatesKey;
        List<ScanFilter> filters = new ArrayList<>();
        // A null array means no filters, so every advertiser is reported. Each string must be a
        // form ParcelUuid.fromString accepts, and a malformed one throws before scanning starts.
        if (services != null) {
            for (String service : services) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(service))
                        .build();
                filters.add(filter);
            }
        }
        // A delay of 0 sends each result to onScanResult. A positive delay, such as 1000, lets the
        // scanner batch results into onBatchScanResults roughly once per second on hardware that
        // supports batching.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(millisecond)
                .build();
        // A restart stops the earlier scan first, so this helper has at most one active scan
        // callback and results are not delivered twice.
        if (isScanning && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = createDefScanCallback();
        scanner.startScan(filters, settings, scanCallback);
        isScanning = true;
        // Tells the state listener that discovering is now true.
        stateResult();
        return true;
    }

    /**
     * 关闭蓝牙搜索
     *
     * @return true - 关闭；false - 不关闭
     */
    public boolean stopDiscovery() {
        // Not scanning counts as success, so repeated calls return true without touching the
        // scanner.
        if (!isScanning) {
            Logger.t(TAG, "bluetooth is not scanning", Logger.LEVEL_INFO);
            return true;
        }
        if (adapter == null) {
            Logger.t(TAG, "device does not support bluetooth", Logger.LEVEL_WARN);
            return false;
        }
        if (!isEnabled()) {
            Logger.t(TAG, "bluetooth is closed", Logger.LEVEL_WARN);
            return false;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logger.t(TAG, "device does not support scanner", Logger.LEVEL_WARN);
            return false;
        }
        // The scanner matches the stop request by callback object, which is why startDiscovery
        // keeps the one it passed in.
        scanner.stopScan(scanCallback);
        scanCallback = null;
        isScanning = false;
        stateResult();
        return true;
    }

    /**
     * 设置蓝牙状态监听
     *
     * @param target 宿主
     * @param entry  检测蓝牙状态入口方法，此方法遵循括号约定
     */
    public void addBleStateListener(Object target, String entry) {
        stateEntry = entry;
        // Only this listener registers the broadcast receiver, so adapter on/off events reach
        // script only after this call.
        createWebCallback(target);
        registerListener();
    }

    /**
     * 移除蓝牙状态监听
     *
     * @param callback 括号约定
     */
    public void removeBleStateListener(String callback) {
        // Clearing the entry makes stateResult a no-op through callback; the receiver stays
        // registered.
        stateEntry = null;
    }

    /**
     * 设置发现外设的广播监听
     *
     * @param target 宿主
     * @param entry  发现外设结果的入口方法，此方法遵循括号约定
     */
    public void addBleDeviceFoundListener(Object target, String entry) {
        deviceEntry = entry;
        // No receiver is needed here; results come straight from the scan callback through
        // deviceFoundResult.
        createWebCallback(target);
    }

    /**
     * 移除发现外设的广播监听
     *
     * @param callback 括号约定
     */
    public void removeBleDeviceFoundListener(String callback) {
        deviceEntry = null;
    }

    /**
     * 获取已连接到蓝牙设备
     *
     * @param services 蓝牙服务的id集合
     * @return 已连接设备的名称与id列表
     */
    public JsonModal getConnectedDevices(String[] services) {
        // Builds a list of {name, deviceId} objects for the addresses in connectedDevices.
        JsonModal result = new JsonModal(true);
        if (connectedDevices != null) {
            for (String deviceId : connectedDevices) {
                boolean found = true;
                // The filter applies only when it is non-empty and services were discovered for
                // that device. Otherwise the device is included, including a device connected but
                // not yet through service discovery.
                if (services != null && services.length > 0 &&
                        deviceServices != null && deviceServices.size() > 0 &&
                        deviceServices.get(deviceId) != null) {
                    found = false;
                    List<String> values = Arrays.asList(services);
                    // Works on a clone so moving its cursor with asModal and pop leaves the stored
                    // service list untouched.
                    JsonModal gattServices = deviceServices.get(deviceId).clone();
                    for (int i = 0; i < gattServices.length(); i++) {
                        JsonModal service = gattServices.asModal(i);
                        if (service != null) {
                            String serviceId = gattServices.optString("uuid");
                            // The match is an exact string comparison against UUID.toString, which
                            // is lowercase. So a filter of "0000180D-0000-1000-8000-00805F9B34FB"
                            // never matches the stored "0000180d-0000-1000-8000-00805f9b34fb".
                            if (values.contains(serviceId)) {
                                found = true;
                                gattServices.pop();
                                break;
                            }
                            gattServices.pop();
                        }
                    }
                }
                if (found) {
                    // The name comes from the last scan record for the address, so a device
                    // connected without ever being scanned gets a null name.
                    JsonModal device = deviceMap != null && deviceMap.get(deviceId) != null
                            ? deviceMap.get(deviceId).clone() : null;
                    // Each push(false) ... pop() pair adds one object element to the result list,
                    // the same pattern used throughout.
                    result.push(false);
                    result.put("name", device != null ? device.optString("name") : null);
                    result.put("deviceId", deviceId);
                    result.pop();
                }
            }
        }
        return result;
    }

    /**
     * 以列表方式获取搜索到的蓝牙设备
     *
     * @return 搜索到的设备列表
     */
    public JsonModal getDevices() {
        JsonModal results = new JsonModal(true);
        if (deviceMap != null) {
            for (JsonModal item : deviceMap.values()) {
                // Includes devices suppressed as duplicates in scan reports, since deviceMap keeps
                // every sighting; the order follows the HashMap and is unspecified.
                results.put(item.clone());
            }
        }
        return results;
    }

    /**
     * 连接低功耗蓝牙设备<p>
     * 本方法调用后，会通过{@link #addBleConnectionStateListener(Object, String)}监听连接结果
     *
     * @param context  上下文
     * @param deviceId 外设的id
     * @param timeout 连接超时
     * @return true - 连接中；false - 不连接，连接失败
     */
    public boolean connectDevice(Context context, final String deviceId, int timeout) {
        if (adapter == null) {
            Logger.t(TAG, "device does not support bluetooth", Logger.LEVEL_WARN);
            return false;
        }
        if (deviceId == null) {
            Logger.t(TAG, "connect but deviceId is null");
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // colon-separated hardware address.
        BluetoothDevice device = adapter.getRemoteDevice(deviceId);
        // An earlier gatt for the same address is closed first, so a reconnect does not leave two
        // client connections to one device.
        if (gattMap != null && gattMap.get(deviceId) != null) {
            gattMap.get(deviceId).close();
        }
        // With autoConnect false a direct connection is attempted; the outcome arrives later in
        // onConnectionStateChange.
        BluetoothGatt gatt = device.connectGatt(context, false, createBleGattCallback());
        if (gattMap == null) gattMap = new HashMap<>();
        gattMap.put(deviceId, gatt);
        // A timeout of 0 or less arms no timer. For example, 10000 disconnects the device if
        // STATE_CONNECTED has not arrived within ten seconds.
        if (timeout > 0) {
            if (connectingTasks == null) connectingTasks = new HashMap<>();
            // A timer left by an earlier attempt is cancelled, so only the latest attempt's
            // timeout is armed.
            if (connectingTasks.containsKey(deviceId)) {
                Runnable task = connectingTasks.get(deviceId);
                TaskDispatcher.removeCallbacks(task);
                connectingTasks.remove(deviceId);
            }
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Logger.t(TAG, "connect timeout: " + deviceId, Logger.LEVEL_WARN);
                    connectingTasks.remove(deviceId);
                    disconnectDevice(deviceId);
                }
            };
            connectingTasks.put(deviceId, task);
            TaskDispatcher.post(task, timeout);
        }
        // True only means the attempt started; the connection listener reports the result.
        return true;
    }

    /**
     * 主动断开设备
     *
     * @param deviceId 外设的id
     * @return true - 断开；false - 未断开
     */
    public boolean disconnectDevice(String deviceId) {
        if (gattMap != null && gattMap.containsKey(deviceId)) {
            BluetoothGatt gatt = gattMap.get(deviceId);
            // This only requests the disconnect. The disconnected branch of the GATT callback then
            // closes the gatt and drops its map entries.
            gatt.disconnect();
        }
        // Returns true even for an unknown address.
        return true;
    }

    /**
     * 获取已连接设备的信号强度
     *
     * @param deviceId 外设的id
     * @return 返回对应的信号值
     */
    public int getRssi(String deviceId) {
        if (deviceMap != null && deviceMap.containsKey(deviceId)) {
            // The value comes from the latest scan sighting, not from a live reading of the
            // connection; an address never scanned gives 0.
            return deviceMap.get(deviceId).clone().optInt("RSSI");
        }
        Logger.t(TAG, "get rssi but device without devices", Logger.LEVEL_WARN);
        return 0;
    }

    /**
     * 获取设备内已发现的所有服务，需要在连接外设成功后调用才有效，否则返回空值
     *
     * @param deviceId 外设的id
     * @return 服务列表
     */
    public JsonModal getServices(String deviceId) {
        if (deviceServices != null && deviceServices.containsKey(deviceId)) {
            // Filled only after onServicesDiscovered succeeds, so a call right after connecting
            // returns an empty list.
            return deviceServices.get(deviceId).clone();
        }
        Logger.t(TAG, "get services but device without connected or not discovered services", Logger.LEVEL_WARN);
        return new JsonModal(true);
    }

    /**
     * 获取服务中的所有特征值，需要在连接外设成功后调用才有效，否则返回空值
     *
     * @param deviceId  外设的id
     * @param serviceId 服务的uuid
     * @return 特征值列表
     */
    public JsonModal getCharacters(String deviceId, String serviceId) {
        JsonModal result = new JsonModal(true);
        if (gattMap != null && gattMap.containsKey(deviceId)) {
            BluetoothGatt gatt = gattMap.get(deviceId);
            if (gatt != null) {
                // Reads the live gatt service list rather than deviceServices, and takes the first
                // service whose uuid string equals serviceId, with the same lowercase rule as
                // getConnectedDevices.
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    if (TextUtils.equals(service.getUuid().toString(), serviceId)) {
                        for (BluetoothGattCharacteristic character : service.getCharacteristics()) {
                            result.push(false);
                            result.put("uuid", character.getUuid().toString());
                            // Each characteristic gets a nested "properties" object, closed by the
                            // second pop below.
                            result.push("properties", false);
                            int props = character.getProperties();
                            // Each flag tests one bit of the property mask. For props 0x12, READ
                            // (0x02) and NOTIFY (0x10) are set, so read and notify are true and
                            // the rest false.
                            boolean read = (props & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
                            boolean write = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                            boolean notify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                            boolean indicate = (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                            boolean writeNoResponse = (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                            // Tests the same PROPERTY_WRITE bit as write, so writeDefault always
                            // equals write.
                            boolean writeDefault = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                            result.put("read", read);
                            result.put("write", write);
                            result.put("notify", notify);
                            result.put("indicate", indicate);
                            result.put("writeNoResponse", writeNoResponse);
                            result.put("writeDefault", writeDefault);
                            result.pop();
                            result.pop();
                        }
                        // Returns after the first matching service; when none matches, the empty
                        // list falls through without a log.
                        return result;
                    }
                }
            } else {
                Logger.t(TAG, "get characters but gatt is null", Logger.LEVEL_WARN);
            }
        } else {
            Logger.t(TAG, "get characters but without gatt", Logger.LEVEL_WARN);
        }
        return result;
    }

    /**
     * 向主服务发起读取请求，返回结果需要在{@link #addBleCharactersListener(Object, String)}中监听
     *
     * @param deviceId         外设的id
     * @param serviceId        服务的uuid
     * @param characteristicId 特征值的uuid
     */
    public boolean readCharacters(String deviceId, String serviceId, String characteristicId) {
        if (gattMap != null && gattMap.containsKey(deviceId)) {
            BluetoothGatt gatt = gattMap.get(deviceId);
            if (gatt != null) {
                // UUID.fromString throws IllegalArgumentException for a malformed id, so serviceId
                // and characteristicId must be valid UUID strings.
                BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
                if (service != null) {
                    BluetoothGattCharacteristic character = service.getCharacteristic(UUID.fromString(characteristicId));
                    if (character != null) {
                        // True means the read was queued; it is false while another GATT operation
                        // on this connection is still pending. The value arrives in
                        // onCharacteristicRead and reaches the characters listener only on
                        // success.
                        return gatt.readCharacteristic(character);
                    } else {
                        Logger.t(TAG, "read characters but characteristic is null", Logger.LEVEL_WARN);
                    }
                } else {
                    Logger.t(TAG, "read characters but service is null", Logger.LEVEL_WARN);
                }
            } else {
                Logger.t(TAG, "read characters but gatt is null", Logger.LEVEL_WARN);
            }
        } else {
            Logger.t(TAG, "read characters but without gatt", Logger.LEVEL_WARN);
        }
        return false;
    }

    /**
     * 写入数据到主服务中
     *
     * @param deviceId         外设的id
     * @param serviceId        服务的uuid
     * @param characteristicId 特征值的uuid
     * @param value            需要写入的值
     * @param method           可能是writeNoResponse | writeDefault
     */
    public boolean writeCharacters(String deviceId, String serviceId, String characteristicId, byte[] value, String method) {
        if (gattMap != null && gattMap.containsKey(deviceId)) {
            BluetoothGatt gatt = gattMap.get(deviceId);
            if (gatt != null) {
                BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
                if (service != null) {
                    BluetoothGattCharacteristic character = service.getCharacteristic(UUID.fromString(characteristicId));
                    if (character != null) {
                        character.setValue(value);
                        // Any method other than exactly "writeNoResponse", including null, uses
                        // the acknowledged default write type.
                        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                        if (TextUtils.equals(method, "writeNoResponse")) {
                            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                        }
                        character.setWriteType(writeType);
                        // Completion arrives in onCharacteristicWrite, which sends nothing to
                        // script.
                        return gatt.writeCharacteristic(character);
                    } else {
                        Logger.t(TAG, "write characters but characteristic is null", Logger.LEVEL_WARN);
                    }
                } else {
                    Logger.t(TAG, "write characters but service is null", Logger.LEVEL_WARN);
                }
            } else {
                Logger.t(TAG, "write characters but gatt is null", Logger.LEVEL_WARN);
            }
        } else {
            Logger.t(TAG, "write characters but without gatt", Logger.LEVEL_WARN);
        }
        return false;
    }

    /**
     * 设置连接监听
     *
     * @param target 宿主
     * @param entry  蓝牙连接状态变化结果的入口方法，此方法遵循括号约定
     */
    public void addBleConnectionStateListener(Object target, String entry) {
        connectionStateEntry = entry;
        createWebCallback(target);
    }

    /**
     * 移除连接监听
     *
     * @param callback 括号约定
     */
    public void removeBleConnectionStateListener(String callback) {
        connectionStateEntry = null;
    }

    /**
     * 设置蓝牙特征值监听
     *
     * @param target 宿主
     * @param entry  蓝牙特征值变化的入口方法，此方法遵循括号约定
     */
    public void addBleCharactersListener(Object target, String entry) {
        charactersEntry = entry;
        createWebCallback(target);
    }

    /**
     * 移除特征值监听
     *
     * @param callback 括号约定
     */
    public void removeBleCharactersListener(String callback) {
        charactersEntry = null;
    }

    /**
     * 通知数据值变化
     *
     * @param deviceId  外设的id
     * @param serviceId 服务的uuid
     * @param characteristicId 服务特征值的uuid
     * @param enable    是否启用特征值变化通知
     * @param type      结果类型，可能是 - indication | notification
     * @return true - 设置成功；false - 设置失败
     */
    public boolean notifyCharacters(String deviceId, String serviceId, String characteristicId, boolean enable, String type) {
        if (gattMap != null && gattMap.containsKey(deviceId)) {
            BluetoothGatt gatt = gattMap.get(deviceId);
            if (gatt != null) {
                BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
                if (service != null) {
                    BluetoothGattCharacteristic character = service.getCharacteristic(UUID.fromString(characteristicId));
                    if (character != null) {
                        // Enables or disables delivery on the local side only; the peripheral
                        // sends nothing until its configuration descriptor is written.
                        boolean res = gatt.setCharacteristicNotification(character, enable);
                        // 0x2902 is the standard Client Characteristic Configuration descriptor
                        // defined by the Bluetooth specification.
                        BluetoothGattDescriptor descriptor = character.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (descriptor != null) {
                            // The type chooses between notification and indication values. An
                            // unknown type returns just the local setting, with nothing written to
                            // the device.
                            if (TextUtils.equals(type, "notification")) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if (TextUtils.equals(type, "indication")) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            } else {
                                // unknown type: no descriptor write
                                return res;
                            }
                            // Both the local setting and queuing the descriptor write must
                            // succeed; the write itself completes asynchronously.
                            return gatt.writeDescriptor(descriptor) && res;
                        }
                        // A characteristic without this descriptor returns false, although the
                        // local setting above was already applied.
                        Logger.t(TAG, "notify characters but characteristic is null", Logger.LEVEL_WARN);
                    } else {
                        Logger.t(TAG, "notify characters but characteristic is null", Logger.LEVEL_WARN);
                    }
                } else {
                    Logger.t(TAG, "notify characters but service is null", Logger.LEVEL_WARN);
                }
            } else {
                Logger.t(TAG, "notify characters but gatt is null", Logger.LEVEL_WARN);
            }
        } else {
            Logger.t(TAG, "notify characters but without gatt", Logger.LEVEL_WARN);
        }
        return false;
    }

    private BluetoothGattCallback createBleGattCallback() {
        // Each connectDevice call gets a fresh callback object, but all of them update the same
        // helper maps and listeners.
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                BluetoothDevice device = gatt.getDevice();
                String deviceId = device.getAddress();
                // A non-success status is handled as a disconnect, so the gatt is closed and
                // dropped below.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    newState = BluetoothProfile.STATE_DISCONNECTED;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    boolean connected = false;
                    // Discovery starts on every connected report, and its result is stored by
                    // onServicesDiscovered.
                    gatt.discoverServices();
                    // The connected event is sent only when the address is new to
                    // connectedDevices, so a repeated connected report is not passed on.
                    if (connectedDevices == null || !connectedDevices.contains(deviceId)) {
                        if (connectedDevices == null) {
                            connectedDevices = new ArrayList<>();
                        }
                        connectedDevices.add(deviceId);
                        connected = true;
                    }
                    if (connected) {
                        JsonModal result = new JsonModal(false);
                        result.put("deviceId", deviceId);
                        result.put("connected", true);
                        connectionStateResult(result);
                    }
                    // Cancels the pending timeout so a connection that succeeded in time is not
                    // torn down by it.
                    if (connectingTasks != null && connectingTasks.containsKey(deviceId)) {
                        Runnable task = connectingTasks.get(deviceId);
                        TaskDispatcher.removeCallbacks(task);
                        connectingTasks.remove(deviceId);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Closing releases the client interface; the closed gatt is then dropped from
                    // gattMap below so no method uses it again.
                    gatt.close();
                    String host = device.getAddress();
                    boolean connected = false;
                    // Only a device previously reported connected gets a disconnected event. An
                    // attempt that fails before connecting is closed and dropped silently.
                    if (connectedDevices != null && connectedDevices.contains(host)) {
                        connectedDevices.remove(host);
                        connected = true;
                    }
                    if (connected) {
                        JsonModal result = new JsonModal(false);
                        result.put("deviceId", host);
                        result.put("connected", false);
                        connectionStateResult(result);
                    }
                    if (gattMap != null && gattMap.containsKey(host)) {
                        gattMap.remove(host);
                    }
                    if (deviceServices != null && deviceServices.containsKey(host)) {
                        deviceServices.remove(host);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // A failed discovery leaves any earlier entry for the device unchanged.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothDevice device = gatt.getDevice();
                    String deviceId = device.getAddress();
                    JsonModal services = new JsonModal(true);
                    for (BluetoothGattService service : gatt.getServices()) {
                        services.push(false);
                        String uuid = service.getUuid().toString();
                        int type = service.getType();
                        boolean primary = type == BluetoothGattService.SERVICE_TYPE_PRIMARY;
                        services.put("uuid", uuid);
                        services.put("isPrimary", primary);
                        services.pop();
                    }
                    if (deviceServices == null) {
                        deviceServices = new HashMap<>();
                    }
                    // Replaces the device's list, so a second discovery overwrites the first.
                    deviceServices.put(deviceId, services);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // Failed reads are dropped without any event.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callbackCharacters(gatt, characteristic);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Notification and indication values are always forwarded, with no status check.
                callbackCharacters(gatt, characteristic);
            }

            private void callbackCharacters(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                JsonModal result = new JsonModal(false);
                result.put("deviceId", gatt.getDevice().getAddress());
                result.put("serviceId", characteristic.getService().getUuid().toString());
                result.put("characteristicId", characteristic.getUuid().toString());
                // Base64.DEFAULT wraps long output and appends a line terminator, so receivers
                // must tolerate a trailing newline in value.
                result.put("value", Base64.encodeToString(characteristic.getValue(), Base64.DEFAULT));
                charactersResult(result);
            }
        };
    }

    private ScanCallback createDefScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // A single result is wrapped in a one-element list so both scan paths share
                // parseScanResult.
                List<ScanResult> values = new ArrayList<>(1);
                values.add(result);
                JsonModal devices = parseScanResult(values);
                // The list is empty when every result was a suppressed duplicate; then no event is
                // sent.
                if (devices.length() > 0) {
                    deviceFoundResult(devices);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                JsonModal devices = parseScanResult(results);
                if (devices.length() > 0) {
                    deviceFoundResult(devices);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Logger.t(TAG, "scan failed code: " + errorCode, Logger.LEVEL_WARN);
                // Only these two codes stop discovery, which clears the scanning flag and notifies
                // the state listener; other codes are only logged.
                if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR ||
                        errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    stopDiscovery();
                }
            }
        };
    }

    @SuppressWarnings("deprecation")
    private JsonModal parseScanResult(List<ScanResult> results) {
        JsonModal devices = new JsonModal(true);
        for (ScanResult result : results) {
            String name = null;
            int count;
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            String deviceId = device.getAddress();
            // Results without an address are skipped, so they never enter deviceMap.
            if (deviceId == null) continue;
            name = device.getName();
            int rssi = result.getRssi();
            // Defaults used when the result has no scan record.
            byte[] advertisData = new byte[0];
            String[] advertisServiceUUIDs = new String[0];
            String localName = null;
            if (record != null) {
                localName = record.getDeviceName();
                // getBytes is the raw advertisement payload, sent as Base64 in advertisData.
                advertisData = record.getBytes();
                List<ParcelUuid> uuids = record.getServiceUuids();
                if (uuids != null && !uuids.isEmpty()) {
                    count = uuids.size();
                    advertisServiceUUIDs = new String[count];
                    for (int i = 0; i < count; i++) {
                        advertisServiceUUIDs[i] = uuids.get(i).getUuid().toString();
                    }
                }
            }
            JsonModal target = new JsonModal(false);
            target.put("name", name);
            target.put("deviceId", deviceId);
            target.put("RSSI", rssi);
            target.put("localName", localName);
            target.put("advertisData", Base64.encodeToString(advertisData, Base64.DEFAULT));
            target.put("advertisServiceUUIDs", advertisServiceUUIDs);
            // With allowDuplicatesKey false, address A is returned on its first sighting; on a
            // second sighting exist is true, so it is left out of the returned list while
            // deviceMap still takes the fresher record. With true, both sightings are returned.
            boolean exist = deviceIdList != null && deviceIdList.contains(deviceId);
            boolean isDuplicates = allowDuplicatesKey || !exist;
            if (!exist) {
                if (deviceIdList == null) deviceIdList = new ArrayList<>();
                deviceIdList.add(deviceId);
            }
            if (deviceMap == null) deviceMap = new HashMap<>();
            deviceMap.put(deviceId, target);
            if (isDuplicates) {
                devices.put(target);
            }
        }
        return devices;
    }

    private void charactersResult(JsonModal data) { callback(charactersEntry, data); }

    private void connectionStateResult(JsonModal data) { callback(connectionStateEntry, data); }

    // The scan callbacks call this only with a non-empty list.
    private void deviceFoundResult(JsonModal data) {
        callback(deviceEntry, data);
    }

    private void stateResult() {
        JsonModal obj = new JsonModal(false);
        // Reads the adapter live, so the event reflects the state at the moment it is sent.
        obj.put("available", isEnabled());
        obj.put("discovering", isDiscovering());
        callback(stateEntry, obj);
    }

    private void callback(String entry, Object data) {
        // Nothing is sent until a listener has built callRef and the entry for this kind is set.
        if (callRef != null && entry != null) {
            // Builds a call text from the entry and the data's string form; entry "onState" gives
            // "onState(" + data + ")".
            callRef.copyAndInvoke(null, String.format("%s(%s)", entry, data));
        }
    }

    private void registerListener() {
        // Registered once per process. The receiver forwards state changes to the helper that
        // first registered it and to every other registered helper.
        if (sReceiver == null) {
            CoreActivity activity = CoreActivity.getActivity(0);
            if (activity != null) {
                sReceiver = new BleBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                activity.getApplication().registerReceiver(sReceiver, filter);
            }
        }
    }

    // An inner class, so each receiver is bound to the helper that created it; that helper is
    // notified first on every state change.
    private class BleBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // The transitional TURNING_ON and TURNING_OFF states and ERROR are ignored, so
                // listeners see only settled on or off states.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    stateResult();
                    if (sInstanceManager != null) {
                        for (BluetoothHelper helper : sInstanceManager.values()) {
                            if (helper != BluetoothHelper.this) helper.stateResult();
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                stateResult();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                stateResult();
            }
        }
    }

    private void createWebCallback(Object target) {
        // Only the first target is bound; later add calls with another target reuse the existing
        // callRef and its target.
        if (callRef == null) {
            Class<?>[] parameterTypes = new Class[]{View.class, String.class, String.class};
            Object[] parameterValues = new Object[]{target, null, null};
            // The CallRef names the target's onMessage method with View, String and String
            // parameters, seeded with the target and two nulls.
            callRef = new CallRef(target, "onMessage", parameterTypes, parameterValues);
        }
    }

    /**
     * 获取当前是否在搜索蓝牙
     *
     * @return true - 在搜索；false - 不在搜索
     */
    public boolean isDiscovering() {
        // An adapter that is off gives false even if the scanning flag was left set.
        return isEnabled() && isScanning;
    }
}
