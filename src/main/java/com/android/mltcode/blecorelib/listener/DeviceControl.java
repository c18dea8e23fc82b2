/*
 * Connection controller of one band: a link is opened with a GATT callback and torn down by
 * disconnect or closeBluetoothGatt, and commands are written over it with an optional reply per
 * command.
 */
package com.android.mltcode.blecorelib.listener;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;

import com.android.mltcode.blecorelib.cmd.Command;

/**
 * 设备控制: connection and command writing of one band; T is the callbacks type.
 */
public interface DeviceControl<T> {

    BluetoothDevice GetConnectedDevice();

    void connect(BluetoothDevice device, BluetoothGattCallback callback);

    void connect(String address, BluetoothGattCallback callback);

    void disconnect();

    void closeBluetoothGatt();

    void removeReconnect();

    BluetoothGattCallback getGattCallback();

    void onBluetoothStateChange(boolean isOn);

    void writeCmd(Command command);

    /**
     * replyCallback gets this command's success, error or timeout.
     */
    void writeCmd(OnReplyCallback replyCallback, Command command);

    void setManagerCallbacks(T callbacks);
}
