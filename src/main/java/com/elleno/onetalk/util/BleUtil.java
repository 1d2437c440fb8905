/*
 * Wraps the Bluetooth adapter for switching it on and off, discovery, bonding and a classic RFCOMM
 * serial connection. connect opens the socket inside a task handed to TaskDispatcher. On failure
 * it reports through Callback and then schedules disconnect. disconnect closes the shared socket
 * only if it belongs to the given device. The socket field is volatile because the connect and
 * disconnect tasks both use it.
 */
package com.elleno.onetalk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙设备: 开关、发现、配对与连接
 */
public class BleUtil {
    public interface Callback {
        void connectFailed(BluetoothDevice device);
    }
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Only the latest socket made by connect is kept, so disconnect can close only that one.
     */
    private volatile BluetoothSocket mSocket;
    /**
     * This is the standard Serial Port Profile UUID, used for the RFCOMM socket that connect opens
     * and disconnect closes.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BleUtil(Context context) {
        this.mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    // 释放资源
    public void release() {
        // getAdapter returns null on hardware without Bluetooth, hence the check before stopping
        // discovery.
        if (mBluetoothAdapter != null) {
            cancelDiscovery();
        }
    }

    // 是否启用蓝牙
    public boolean isBleEnable() {
        return mBluetoothAdapter.isEnabled();
    }
    public void setEnableBle(boolean enable) {
        if (mBluetoothAdapter == null) {
            Logger.c("bluetooth not support!!");
        }
        else {
            if (enable) {
                // The adapter is toggled only when its state differs from the request, so repeated
                // calls with the same value do nothing.
                if (!isBleEnable()) mBluetoothAdapter.enable();
            }
            else {
                if (isBleEnable()) mBluetoothAdapter.disable();
            }
        }
    }

    // 当前设备名蓝牙名
    public String getName() {
        return mBluetoothAdapter.getName();
    }
    // 当前 mac 地址
    public String getAddress() {
        return mBluetoothAdapter.getAddress();
    }

    // 已配对设备
    public Set<BluetoothDevice> getBondedDevices() {
        return mBluetoothAdapter.getBondedDevices();
    }

    // 发现, 返回结果在广播中
    public boolean startDiscovery() {
        return mBluetoothAdapter.startDiscovery();
    }

    // 是否正在发现
    public boolean isDiscovering() {
        return mBluetoothAdapter.isDiscovering();
    }

    // 停止发现
    public boolean cancelDiscovery() {
        // When no discovery is running, this returns true without touching the adapter.
        if (isDiscovering()) return mBluetoothAdapter.cancelDiscovery();
        return true;
    }

    // 创建配对
    public boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }
    // 取消配对
    public boolean removeBond(BluetoothDevice device) {
        try {
            // removeBond and isConnected are hidden BluetoothDevice methods reached by reflection;
            // any lookup or invocation failure, or a null result, makes the method return false.
            Method m = BluetoothDevice.class.getDeclaredMethod("removeBond");
            return (Boolean) m.invoke(device);
        }
        catch (Exception err) {
            return false;
        }
    }
    // 是否已连接
    public boolean isConnected(BluetoothDevice device) {
        try {
            Method m = BluetoothDevice.class.getDeclaredMethod("isConnected");
            return (Boolean) m.invoke(device);
        }
        catch (Exception err) {
            return false;
        }
    }
    // 开始连接
    public void connect(final BluetoothDevice device, final Callback callback) {
        // BluetoothSocket.connect blocks until the link is made or fails, so the whole open runs
        // inside the dispatched Runnable rather than directly in the caller.
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is assigned before connecting so that disconnect can find and
                    // close this socket, including on the failure path below.
                    mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                    mSocket.connect();
                }
                catch (IOException ex) {
                    if (callback != null) {
                        callback.connectFailed(device);
                    }
                    // After reporting the failure, the half-open socket is scheduled for closing;
                    // disconnect closes it only if mSocket still belongs to this device.
                    disconnect(device);
                }
            }
        });
    }
    // 关闭连接
    public void disconnect(final BluetoothDevice device) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // mSocket is read once into a local so that a concurrent connect replacing it
                    // can't change the socket between the check and close.
                    BluetoothSocket socket = mSocket;
                    // The device check keeps a disconnect for one device from closing a socket
                    // opened to another; errors from close are ignored.
                    if (socket != null && device.equals(socket.getRemoteDevice())) socket.close();
                }
                catch (IOException err) {

                }
            }
        });
    }
}
