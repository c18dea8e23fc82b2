/*
 * Gets each band a scan finds, scan failures, and whether scanning is going on or done.
 */
package com.android.mltcode.blecorelib.listener;

import com.android.mltcode.blecorelib.scanner.ExtendedBluetoothDevice;

/**
 * 扫描手环
 */
public interface WristScannerListener {

    enum ScannerStatus {
        SCANNING,//扫描中
        SCANS_COMPLETION//扫描完成
    }

    void onScanSuccess(ExtendedBluetoothDevice device);

    void onScanFailure(String msg);

    void onScannerStatus(ScannerStatus status);
}
