package com.android.mltcode.blecorelib.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.android.mltcode.blecorelib.imp.Device;
import com.android.mltcode.blecorelib.listener.InitializeListener;
import com.android.mltcode.blecorelib.listener.WristScannerListener;
import com.android.mltcode.blecorelib.scanner.BluetoothDeviceFilter;
import com.android.mltcode.blecorelib.scanner.Scanner;
import com.android.mltcode.blecorelib.settings.Settings;
import com.android.mltcode.blecorelib.utils.ContextUtil;

/**
 * Entry of the library: initialize it once, then scan for bands and reach the band through
 * getBleDevice().
 */
public class BluetoothWristManager {

    private static BluetoothWristManager instance;

    private BluetoothWristManager() {
    }

    public static BluetoothWristManager getInstance() {
        if (instance == null) {
            instance = new BluetoothWristManager();
        }
        return instance;
    }

    /**
     * Sets up the settings store and the band's connection. Fails when there is no context or the
     * phone has no Bluetooth.
     *
     * @param company the app maker's name
     * @param key     the app's key
     */
    public void initialize(Context context, String company, String key, InitializeListener listener) {
        if (context == null) {
            listener.onInitializeFailure("Context is null");
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            listener.onInitializeFailure("Bluetooth is not supported");
            return;
        }
        Context appContext = context.getApplicationContext();
        new Settings(appContext);
        ContextUtil.init(appContext);
        Device device = Device.getInstance(appContext);
        device.setContext(appContext);
        BleDevice.create(device);
        listener.onInitializeSuccess();
    }

    /**
     * null until initialize succeeded.
     */
    public IBleDevice getBleDevice() {
        return BleDevice.getBleDevice();
    }

    /**
     * @return 0 when scanning started, see Scanner.startScan2
     */
    public int startWristScanner(BluetoothDeviceFilter filter, WristScannerListener listener) {
        return Scanner.getInstance().startScan2(filter, listener);
    }

    public int stopWristScanner() {
        return Scanner.getInstance().stopScan2();
    }
}
