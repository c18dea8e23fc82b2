/*
 * Runs a Bluetooth LE scan through the default adapter and passes each found device, wrapped with
 * its signal strength and advertisement record, to a listener once an optional filter accepts it.
 * startScan2 stores the filter and listener in the shared instance, checks the adapter and starts
 * a low-latency scan with the callback field; platform results then go through onDeviceFound.
 * stopScan2 reports completion to the same listener and stops the scan with the same callback
 * object, which the platform uses to match the running scan. Both methods return 0 on success and
 * a small nonzero code for each failure.
 */
package com.android.mltcode.blecorelib.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.android.mltcode.blecorelib.listener.WristScannerListener;
import com.android.mltcode.blecorelib.manager.BleDevice;
import com.android.mltcode.blecorelib.utils.DebugLogger;

public class Scanner {

    /**
     * Created on first use by getInstance, since the constructor is private.
     */
    private static Scanner instance;
    /**
     * 过略回调接口
     */
    private BluetoothDeviceFilter filter;
    /**
     * 扫描回调接口
     */
    WristScannerListener listener;

     /**
     * 新的版本为ScanCallback ，旧的为 LeScanCallback
     */
    Object callback = supportsModernScan() ?new ScanCallback() {
        // Called for each advertisement received; the record's fields are only logged before the
        // device is passed on.
        @TargetApi(21)
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            DebugLogger.d("BLEScanner","onScanResult   callbackType="+callbackType+"  address="+result.getDevice().getAddress()+"  name="+result.getDevice().getName());
            final BluetoothDevice device = result.getDevice();
            final int rssi = result.getRssi();
            DebugLogger.d("BLEScanner","onScanResult rssi="+rssi);
            final ScanRecord scanRecord = result.getScanRecord();
            DebugLogger.d("BLEScanner","Record advertise flags: 0x" + Integer.toHexString(scanRecord.getAdvertiseFlags()));
            DebugLogger.d("BLEScanner","Record Tx power level: " + scanRecord.getTxPowerLevel());
            DebugLogger.d("BLEScanner","Record device name: " + scanRecord.getDeviceName());
            DebugLogger.d("BLEScanner","Record service UUIDs: " + scanRecord.getServiceUuids());
            DebugLogger.d("BLEScanner","Record service data: " + scanRecord.getServiceData());

            // The record goes on as a ScanRecord object, so a filter can test it with instanceof.
            onDeviceFound(device, scanRecord, rssi);

        }

        @Override
        public void onScanFailed(int errorCode) {
            // The system could not start the scan, for example one is already running.
            if (listener != null) {
                listener.onScanFailure("scan failed: " + errorCode);
            }
        }
    } : new BluetoothAdapter.LeScanCallback() {
        // The legacy path hands the record over as a raw byte array instead.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            DebugLogger.d("BLEScanner","onLeScan   rssi="+rssi+"  address="+device.getAddress()+"  name="+device.getName());
            onDeviceFound(device, scanRecord, rssi);
        }
    };


    /**
     * Returns one shared instance, so start and stop use the same callback object.
     */
    public static Scanner getInstance(){
        if (instance == null) {
            instance = new Scanner();
        }

       return instance;
    }

    private Scanner(){
    }

    /**
     * Modern Bluetooth LE scanning is always used.
     *
     * @return always <code>true</code>.
     */
    private boolean supportsModernScan() {
       return true ;
    }

    /**
     * 开始扫描设备
     * @param  filter         扫描设备的过滤器
     * @param  scannerListener  扫描监听器
     * @return 0 扫描成功，如果返回其他的都是失败。
     */
    public int startScan2(BluetoothDeviceFilter filter,WristScannerListener scannerListener){
        // Listener and filter are stored before any check, so even a failed start replaces the
        // previous ones.
        listener = scannerListener;
        this.filter = filter;
        // Get BluetoothAdapter
        final BluetoothAdapter adapter = this.getAdapter();
        // Check if there is Bluetooth LE hardware on the device
        if (adapter == null) {
            DebugLogger.e("BLEScanner", "BluetoothAdapter is null");
            if(scannerListener != null){
                scannerListener.onScanFailure("BluetoothAdapter is null");
            }
            // Codes: 1 no adapter, 5 adapter switched off or no LE scanner, 2 no callback, 3 or 4
            // callback of the wrong kind for the scan style.
            return 1;
        }

       if(!adapter.isEnabled()){
           if(scannerListener != null){
               scannerListener.onScanFailure("BluetoothAdapter unEnabled");
           }
           return 5;
       }

        if(callback == null){
            DebugLogger.e("BLEScanner", "ble callback is null");
            if(scannerListener != null){
                scannerListener.onScanFailure("ble callback is null");
            }
            return 2;
        }

        if (supportsModernScan()) {
            if (!(callback instanceof ScanCallback)) {
                DebugLogger.e("BLEScanner", "ble callback is not instanceof ScanCallback");
                if (scannerListener != null) {
                    scannerListener.onScanFailure("ble callback is not instanceof ScanCallback");
                }
                return 3;
            }
            // This case also returns 5, but it only logs and does not notify the listener.
            if (adapter.getBluetoothLeScanner() == null) {
                DebugLogger.e("BLEScanner", "BluetoothLeScanner is null");
                return 5;
            }
            // A null filter list reports every advertisement, and low-latency mode scans
            // continuously at the highest power cost.
            adapter.getBluetoothLeScanner().startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(), (ScanCallback) callback);

        } else {
            if (!(callback instanceof BluetoothAdapter.LeScanCallback)) {
                DebugLogger.e("BLEScanner", "ble callback is not instanceof BluetoothAdapter.LeScanCallback");
                if (scannerListener != null) {
                    scannerListener.onScanFailure("ble callback is not instanceof BluetoothAdapter.LeScanCallback");
                }
                return 4;
            }
            //noinspection deprecation
            adapter.startLeScan((BluetoothAdapter.LeScanCallback) callback);
        }

        if (scannerListener != null) {
            // SCANNING means only that the request was made; a later platform failure arrives
            // through onScanFailed.
            scannerListener.onScannerStatus(WristScannerListener.ScannerStatus.SCANNING);
        }
        return 0;
    }

    /**
     * 停止扫描设备
     * @return 0 停止成功,如果返回其他的都是失败。
     */
    public int stopScan2()
    {
        //手动停止扫描，通知扫描完成
        if(listener != null){
            // Completion is reported before the adapter is checked, so the listener hears it even
            // when stopping then fails.
            listener.onScannerStatus(WristScannerListener.ScannerStatus.SCANS_COMPLETION);
        }

        // Get BluetoothAdapter
        final BluetoothAdapter adapter = this.getAdapter();
        // Check if there is Bluetooth LE hardware on the device
        if (adapter == null) {
            DebugLogger.e("BLEScanner","BluetoothAdapter is null");
            return 1;
        }

        if(callback == null){
            DebugLogger.e("BLEScanner", "ble callback is null");
            return 2;
        }

        // Any exception while stopping is dropped, and 0 is still returned.
        try{
            if (supportsModernScan()) {
                if (!(callback instanceof ScanCallback)) {
                    DebugLogger.e("BLEScanner", "ble callback is not instanceof ScanCallback");
                    return 3;
                }
                // Stopping must use the same callback instance that started the scan.
                adapter.getBluetoothLeScanner().stopScan((ScanCallback) callback);
            } else {
                if (!(callback instanceof BluetoothAdapter.LeScanCallback)) {
                    DebugLogger.e("BLEScanner", "ble callback is not instanceof BluetoothAdapter.LeScanCallback");
                    return 4;
                }
                //noinspection deprecation
                adapter.stopLeScan((BluetoothAdapter.LeScanCallback) callback);
            }

        }catch (Exception e){
        }

        return 0;
    }


    public BluetoothAdapter getAdapter(){
        // Looked up on every call, so each start or stop sees the adapter as it is at that moment.
        return BluetoothAdapter.getDefaultAdapter();
    }



    private void onDeviceFound(final BluetoothDevice device, final Object scanRecord, final int rssi) {
        if(device == null){
            return;
        }
        // Each result is wrapped before filtering, so the filter can use the rssi and the record.
        final ExtendedBluetoothDevice bluetoothDevice = new ExtendedBluetoothDevice(device, rssi, BleDevice.getBleDevice(),scanRecord, false);
        // Without a filter every result reaches the listener, and nothing here removes repeated
        // reports of the same device.
        if(filter != null){
            if (!filter.accept(bluetoothDevice)) {
                return;
            }
        }

        if(listener != null){
            listener.onScanSuccess(bluetoothDevice);
        }
        DebugLogger.d("addBondedDevice","name="+device.getName()+" address="+device.getAddress());

    }


}
