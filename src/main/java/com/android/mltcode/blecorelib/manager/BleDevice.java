/*
 * One process-wide object, made by create and read through getBleDevice, wraps a single Device.
 * cmdSender gates writing: setCmdSender opens it, while disconnect, disconnection, link loss and
 * an unsupported band close it. Writes made while it is closed are reported to every data listener
 * as failures. Decoded frames and reconnect state pass to the registered listeners through
 * onDataCallback and onAutoConnectStateChange.
 */
package com.android.mltcode.blecorelib.manager;

import com.android.mltcode.blecorelib.bean.DeviceBean;
import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.imp.BLEService;
import com.android.mltcode.blecorelib.imp.Device;
import com.android.mltcode.blecorelib.listener.BleDataListener;
import com.android.mltcode.blecorelib.listener.IAutoConnectListener;
import com.android.mltcode.blecorelib.listener.IConnectListener;
import com.android.mltcode.blecorelib.settings.Settings;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The band as the app sees it: connects and disconnects it through Device, writes commands
 * through the sender of the current connection, and hands what Device reports on to the
 * registered listeners.
 */
public class BleDevice implements IBleDevice, ICmdCallback {

    /**
     * A second create replaces it and makes the new object Device's callbacks.
     */
    private static BleDevice instance;

    private final String logTag = BleDevice.class.getName();
    private final Device device;
    /**
     * Copy-on-write, so a listener can be added while a callback loop runs; each loop walks the
     * list as it was when the loop started.
     */
    private final List<BleDataListener> dataListeners = new CopyOnWriteArrayList<>();
    private IConnectListener connectListener;
    private IAutoConnectListener autoConnectListener;
    /**
     * Null while no connection takes writes. writeData reads it once into a local, so a clear
     * cannot land between the check and the use.
     */
    private ICmdManager cmdSender;
    /**
     * The connected band, null while none is.
     */
    public DeviceBean mDeviceBean;

    private BleDevice(Device device) {
        this.device = device;
        device.setManagerCallbacks(this);
        device.setConnectListener(null);
    }

    /**
     * Made by BluetoothWristManager.initialize; null before.
     */
    public static BleDevice getBleDevice() {
        return instance;
    }

    static BleDevice create(Device device) {
        instance = new BleDevice(device);
        return instance;
    }

    @Override
    public void registerConnectListener(IConnectListener listener) {
        // Kept here too because onDeviceNotSupported reports to it directly.
        connectListener = listener;
        device.setConnectListener(listener);
    }

    @Override
    public void registerDataListenr(BleDataListener listener) {
        // Null and repeated listeners are ignored, so each listener gets each callback once.
        if (listener != null && !dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    @Override
    public void setAutoConnect(boolean isAuto, int maxCount, IAutoConnectListener listener) {
        // Only stored in Settings here; the listener serves onAutoConnectStateChange.
        Settings.getInstance().putBoolean("key_auto_connect", isAuto);
        Settings.getInstance().putInt("key_auto_connect_cout", maxCount);
        autoConnectListener = listener;
    }

    @Override
    public void connect(String address) {
        device.connect(address, device.getGattCallback());
    }

    @Override
    public void disconnect() {
        // Set first, so the disconnection that follows is seen as the user's.
        BLEService.manualDisconnect = true;
        // Writes fail from here on, even before the link is down.
        cmdSender = null;
        device.disconnect();
    }

    @Override
    public void writeData(Command command) {
        ICmdManager sender = cmdSender;
        if (sender == null) {
            DebugLogger.e(logTag, "writeData: Bluetooth disconnect");
            // Each data listener hears of the failure, and the command is dropped.
            for (BleDataListener listener : dataListeners) {
                listener.onCallbackFailure("Bluetooth disconnect");
            }
            return;
        }
        sender.writeData(command);
    }

    /**
     * Writes one frame of a firmware update (UIupdate) to the band.
     */
    public void sendUIBytes(byte[] data) {
        Command command = Command.newInstance();
        command.data = data;
        command.tag = "UIupdate";
        // With no connection, the frame is dropped and listeners get onCallbackFailure.
        writeData(command);
    }

    public void onDataCallback(Callback callback) {
        // BandD3Parser.parse calls this for each decoded frame.
        for (BleDataListener listener : dataListeners) {
            listener.onDataCallback(callback);
        }
    }

    public void onAutoConnectStateChange(boolean isAuto, int connectCount) {
        if (autoConnectListener != null) {
            autoConnectListener.onAutoConnectStateChange(isAuto, connectCount);
        }
    }

    @Override
    public void setCmdSender(ICmdManager sender) {
        cmdSender = sender;
        // Each new sender rebuilds mDeviceBean from Device's address and cached name.
        DeviceBean bean = new DeviceBean();
        bean.setAddress(device.getAddress());
        bean.setName(device.getCachedName());
        mDeviceBean = bean;
    }

    @Override
    public void onError(String msg, int errorCode) {
        DebugLogger.e(logTag, "onError " + msg + " " + errorCode);
    }

    @Override
    public void onDeviceDisconnected() {
        cmdSender = null;
    }

    @Override
    public void onLinklossOccur() {
        DebugLogger.e(logTag, "link loss");
        cmdSender = null;
    }

    @Override
    public void onDeviceNotSupported() {
        cmdSender = null;
        if (connectListener != null) {
            connectListener.onConnectFailure("device not supported");
        }
    }
}
