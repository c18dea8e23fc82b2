package com.android.mltcode.blecorelib.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import com.android.mltcode.blecorelib.manager.BleDevice;

/**
 * A scanned device with what its advertisement told: its name (the device's, else the one it
 * advertises), address, signal strength and the scan record (a ScanRecord from the modern
 * scanner, the raw bytes from the legacy one).
 */
public class ExtendedBluetoothDevice {

    public final BluetoothDevice device;
    public String name;
    public final String address;
    public int rssi;
    public final Object scanRecord;
    public boolean isBonded;

    public ExtendedBluetoothDevice(BluetoothDevice device, int rssi, BleDevice bleDevice, Object scanRecord, boolean isBonded) {
        this.device = device;
        this.address = device.getAddress();
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.isBonded = isBonded;
        this.name = device.getName();
        if (name == null && scanRecord instanceof ScanRecord) {
            name = ((ScanRecord) scanRecord).getDeviceName();
        }
    }
}
