package com.android.mltcode.blecorelib.scanner;

/**
 * Picks the scanned devices that are reported.
 */
public interface BluetoothDeviceFilter {

    boolean accept(ExtendedBluetoothDevice device);
}
