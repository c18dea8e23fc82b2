/*
 * Manages one BLE wearable link as a process-wide singleton. It connects, finds the command
 * service, reconnects after link loss, runs firmware checks, downloads and updates, and sends
 * music and weather data as write commands. Connection steps run as numbered messages on a
 * main-looper Handler: 3 opens GATT with a 60-second timeout (4), a connected callback posts 0 to
 * discover services with a 20-second timeout (1), and a lost link posts 2 to retry after 5
 * seconds. Successful discovery writes the characteristic UUIDs and frame header byte into static
 * fields of CmdManager and BandD3Decoder, then builds a new CmdManager whose decoders report
 * frames back through onDecode. Status changes all pass through setDeviceStatus, which feeds the
 * connect listener, and the OTA check allows one pending listener at a time.
 */
package com.android.mltcode.blecorelib.imp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.mltcode.blecorelib.R;
import com.android.mltcode.blecorelib.bean.DeviceBean;
import com.android.mltcode.blecorelib.bean.MusicInfo;
import com.android.mltcode.blecorelib.bean.WeatherBean;
import com.android.mltcode.blecorelib.bean.WeatherInfoBean;
import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.config.FirmwareConfig;
import com.android.mltcode.blecorelib.decode.BandD3Decoder;
import com.android.mltcode.blecorelib.decode.BandD3Parser;
import com.android.mltcode.blecorelib.decode.CmdBean;
import com.android.mltcode.blecorelib.decode.OnDecoder;
import com.android.mltcode.blecorelib.encode.CmdManager;
import com.android.mltcode.blecorelib.encode.DfuUpdate;
import com.android.mltcode.blecorelib.encode.UIupdate;
import com.android.mltcode.blecorelib.listener.DeviceControl;
import com.android.mltcode.blecorelib.listener.IConnectListener;
import com.android.mltcode.blecorelib.listener.OnCheckOtaListener;
import com.android.mltcode.blecorelib.listener.OnProgerssListener;
import com.android.mltcode.blecorelib.listener.OnQueryListener;
import com.android.mltcode.blecorelib.listener.OnReplyCallback;
import com.android.mltcode.blecorelib.listener.OnResultListener;
import com.android.mltcode.blecorelib.manager.BleDevice;
import com.android.mltcode.blecorelib.manager.DataManager;
import com.android.mltcode.blecorelib.manager.IBleDevice;
import com.android.mltcode.blecorelib.manager.ICmdCallback;
import com.android.mltcode.blecorelib.manager.IUpdateManager;
import com.android.mltcode.blecorelib.mode.CallbackMode;
import com.android.mltcode.blecorelib.mode.ErrorCode;
import com.android.mltcode.blecorelib.mode.OtaState;
import com.android.mltcode.blecorelib.mode.UpdateType;
import com.android.mltcode.blecorelib.network.NetWorkManager;
import com.android.mltcode.blecorelib.network.RequestCallback;
import com.android.mltcode.blecorelib.ota.SoftwareManager;
import com.android.mltcode.blecorelib.settings.Settings;
import com.android.mltcode.blecorelib.utils.ContextUtil;
import com.android.mltcode.blecorelib.utils.DebugLogger;
import com.android.mltcode.blecorelib.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bluetoothGatt, deviceStatus, cmdManager, callback and logTag are not declared here; they come
 * from CmdHandler and are read and written by this class.
 */
public class Device extends CmdHandler implements DeviceControl<ICmdCallback>, OnDecoder {

    /**
     * Created once by getInstance with the first context it is given; later contexts passed to
     * getInstance are ignored.
     */
    private static Device instance;
    /**
     * Receives every status change from setDeviceStatus and the failure text from connect
     * attempts; it may be null, and each use checks for that.
     */
    IConnectListener connectListener;

    private Context context;
    private BluetoothDevice bluetoothDevice;
    /**
     * Set by disconnect() and cleared by both connect() overloads; while true, a pending reconnect
     * message (2) stops instead of starting another attempt.
     */
    private boolean userDisconnected = false;
    /**
     * address is both the SPUtils key for the cached name and the target of reconnects;
     * disconnect() sets it to "" and removeReconnect() to null, and either value makes
     * scheduleReconnect post nothing.
     */
    private String deviceName, address;
    /**
     * Allows only one downloadFirmware at a time; the cancel handle sets it false, which also ends
     * the copy loop in the response callback.
     */
    private boolean downloading;
    /**
     * Non-null while an OTA check waits for its server reply; checkOta rejects new checks until
     * notifyOtaCallback sets it back to null.
     */
    OnCheckOtaListener checkOtaListener;
    /**
     * Retries made since the last explicit connect or the last successful service discovery,
     * checked against the "key_auto_connect_cout" setting.
     */
    private int reconnectCount;
    private String cachedName;

    /**
     * Bound to the main looper, so connection steps, timeouts and retries run one at a time in
     * posting order. Codes: 0 start discovery, 1 discovery timeout, 2 reconnect attempt, 3 open
     * connection, 4 connection timeout.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BluetoothDevice device;
            DebugLogger.i(logTag, "msg == " + msg);
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    // Message 3 carries either an address string (from connectAddressDelayed) or a
                    // BluetoothDevice (from connectDevice); any other payload leaves device null
                    // and ends in onConnectFailure below.
                    if (msg.obj instanceof String) {
                        device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                                .getRemoteDevice((String) msg.obj);
                    } else if (msg.obj instanceof BluetoothDevice) {
                        device = (BluetoothDevice) msg.obj;
                    } else {
                        device = null;
                    }
                    if (context == null) {
                        Log.e("testtest123", "Context is null" + connectListener);
                        if (connectListener == null) {
                            return;
                        }
                        connectListener.onConnectFailure("Context is null");
                        return;
                    } else if (device == null) {
                        Log.e("testtest123", "BluetoothAdapter is null" + connectListener);
                        if (connectListener == null) {
                            return;
                        }
                        connectListener.onConnectFailure("BluetoothAdapter is null");
                        return;
                    } else {
                        Log.e("testtest123", "connect start++++");
                        // Arms the 60-second connection timeout; onConnectionStateChange removes
                        // it on any state callback, otherwise case 4 treats the attempt as a
                        // disconnect.
                        messageHandler.sendEmptyMessageDelayed(4, 60000);

                        setBluetoothDevice(device);
                        // Clearing the flag before connecting means a later drop of this link
                        // counts as link loss, so onDisconnected schedules a retry instead of
                        // reporting a user disconnect.
                        BLEService.manualDisconnect = false;
                        // The autoConnect argument is true only for the one phone model that the
                        // model check below matches; the link is forced onto LE transport with the
                        // 1M PHY.
                        bluetoothGatt = device.connectGatt(context, isHuaweiDevice(), gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
                        deviceName = device.getName();
                        address = device.getAddress();
                        // Stores the device name under its address only when the name is
                        // non-empty, then reads it back, so cachedName keeps an earlier stored
                        // name when the device now reports none.
                        if (!TextUtils.isEmpty(deviceName)) {
                            SPUtils.put(context, address, deviceName);
                        }
                        cachedName = SPUtils.getStringValue(context, address, null);
                        return;
                    }
                case 2:
                    // With the default of 0, no retry is ever made: 0 >= 0 stops at once. With 3,
                    // attempts 1 to 3 run, and the fourth message reports auto-connect off with
                    // count 3.
                    int maxCount = Settings.getInstance().getInt("key_auto_connect_cout", 0);
                    if (reconnectCount >= maxCount || userDisconnected) {
                        BleDevice.getBleDevice().onAutoConnectStateChange(false, reconnectCount);
                        return;
                    }
                    // The counter goes up before the attempt, so the count passed to
                    // onAutoConnectStateChange is the number of this attempt; removing message 2
                    // keeps a single retry pending.
                    reconnectCount++;
                    removeMessages(2);
                    // Reuses the remembered BluetoothDevice when there is one and falls back to
                    // the saved address otherwise; both routes end in message 3 one second later.
                    device = getBluetoothDevice();
                    if (device != null) {
                        connectDevice(device);
                    } else {
                        connectAddressDelayed(address);
                    }
                    BleDevice.getBleDevice().onAutoConnectStateChange(true, reconnectCount);
                    return;
                case 1: {
                    // Reached when 20 seconds pass after discoverServices without a successful
                    // onServicesDiscovered; a failed discovery status also ends here, because the
                    // callback removes this message only on success.
                    handleNotSupported();
                    DebugLogger.e(logTag, "not discovered service uuid");
                    return;
                }
                case 0: {
                    // The status changes before the null check, so the listener sees
                    // DISCOVERSERVICESING even when no GATT exists and no discovery starts.
                    setDeviceStatus(IBleDevice.DeviceStatus.DISCOVERSERVICESING);
                    if (bluetoothGatt != null) {
                        bluetoothGatt.discoverServices();
                        // Replaces any earlier discovery timeout, so the 20-second window always
                        // counts from this discoverServices call.
                        messageHandler.removeMessages(1);
                        messageHandler.sendEmptyMessageDelayed(1, 20000);
                    }
                    DebugLogger.e(logTag, "start discover service");
                    return;
                }
                case 4: {
                    Log.e("testtest123", "gattcallback timeout");
                    // A timeout reuses the normal disconnect handling: the GATT is closed, the
                    // status goes to DISCONNECT and a retry may be scheduled.
                    onDisconnected();
                }
            }
        }
    };

    /**
     * Passed to connectGatt in message 3 and handed out by getGattCallback; it forwards read,
     * write, descriptor and notification events to the CmdHandler result methods.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            DebugLogger.e(logTag, "BluetoothGatt status=" + status);
            Log.e("testtest123", "status:" + status);
            // Any state callback means the connect attempt got an answer, so the 60-second timeout
            // is dropped before the new state is handled.
            messageHandler.removeMessages(4);
            clearTimers();
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                setDeviceStatus(IBleDevice.DeviceStatus.CONNECTED);
                DebugLogger.d(logTag, "DeviceControl connected");

                // Keeps the GATT from the callback as the one used for discovery and commands.
                setBluetoothGatt(gatt);

                // Removing pending 0 and 1 before posting means a repeated connected event
                // restarts the one-second delay instead of starting two discoveries.
                messageHandler.removeMessages(0);
                messageHandler.removeMessages(1);
                messageHandler.sendEmptyMessageDelayed(0, 1000);


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success continues; on any other status nothing happens here, and the 20-second
            // timeout (message 1) ends the attempt as not supported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = gatt.getServices();//获取服务列表
                // Each service is checked against two known service UUIDs; a match sets the four
                // characteristic UUIDs and the header byte in static fields. If none matches,
                // those fields keep their earlier values, and if both appear, the one listed later
                // wins.
                for (BluetoothGattService bluetoothGattService : gattServices) {
                    String uuid = bluetoothGattService.getUuid().toString();
                    // UUID.toString() gives lowercase hex, so the value is uppercased before it is
                    // compared with the uppercase literals.
                    if (uuid.toUpperCase().equals("C2E6FBA0-E966-1000-8000-BEF9C223DF6A")) {
                        CmdManager.serviceUuid = UUID.fromString("C2E6FBA0-E966-1000-8000-BEF9C223DF6A");
                        CmdManager.notifyUuid = UUID.fromString("C2E6FBA1-E966-1000-8000-BEF9C223DF6A");
                        CmdManager.writeUuid = UUID.fromString("C2E6FBA2-E966-1000-8000-BEF9C223DF6A");
                        CmdManager.dataNotifyUuid = UUID.fromString("C2E6FBA3-E966-1000-8000-BEF9C223DF6A");
                        BandD3Decoder.headerByte = (byte) 0xAE;
                    } else if (uuid.toUpperCase().equals("C2E6FD00-E966-1000-8000-BEF9C223DF6A")) {
                        CmdManager.serviceUuid = UUID.fromString("C2E6FD00-E966-1000-8000-BEF9C223DF6A");
                        CmdManager.notifyUuid = UUID.fromString("C2E6FD01-E966-1000-8000-BEF9C223DF6A");
                        CmdManager.writeUuid = UUID.fromString("C2E6FD02-E966-1000-8000-BEF9C223DF6A");
                        CmdManager.dataNotifyUuid = UUID.fromString("C2E6FD03-E966-1000-8000-BEF9C223DF6A");
                        BandD3Decoder.headerByte = (byte) 0x9E;
                    }
                }
                // A DFU update that is still running is told the link has come back.
                DfuUpdate update = DfuUpdate.getInstance();
                if (update != null) {
                    update.onReconnected();
                }
                // A full connection resets the retry counter and cancels the discovery timeout.
                reconnectCount = 0;
                messageHandler.removeMessages(1);
                // Each connection gets a new CmdManager, given to the callback as its sender. The
                // listener then sees NOTIFY_ENABLED and at once DISCOVERSERVICES_COMPLETED;
                // isConnected counts only the second.
                cmdManager = new CmdManager(Device.this);
                callback.setCmdSender(cmdManager);
                setDeviceStatus(IBleDevice.DeviceStatus.NOTIFY_ENABLED);
                cmdManager.initCommands();
                setDeviceStatus(IBleDevice.DeviceStatus.DISCOVERSERVICES_COMPLETED);
                // Each of the two decoders reports decoded frames back to this object through
                // onDecode.
                cmdManager.setDecoder(new BandD3Decoder(Device.this));
                cmdManager.setDecoder2(new BandD3Decoder(Device.this));
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onReadResult(characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Failures other than insufficient authentication are logged and sent out as an ERROR
            // callback with "write error"; the result still goes to onDescriptorResult in every
            // case.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    gatt.getDevice().getBondState();
                } else {
                    DebugLogger.e(logTag,
                            "Error on writing descriptor (" + status + ")");
                    BleDevice.getBleDevice().onDataCallback(new com.android.mltcode.blecorelib.manager.Callback<>(CallbackMode.ERROR, "write error"));
                }
            }
            onDescriptorResult(descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dispatchNotification(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean isError = true;
            // Every write result is logged with its status, characteristic UUID and payload as
            // hex, whether it succeeded or not.
            String msg = "status:" + status + "  uuid:" + characteristic.getUuid().toString() + "\n" + bytesToHex(characteristic.getValue());
            DebugLogger.e(logTag, msg);
            byte[] data = characteristic.getValue();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    gatt.getDevice().getBondState();
                } else {
                    // A failed write of a frame with the current header byte and type 9 is not reported
                    if (data != null && data.length >= 4) {
                        // Java bytes are signed, so both sides are masked to 0 to 255 before
                        // comparing; with header 0xAE, a frame AE 01 02 09 matches, because
                        // data[3] is its fourth byte.
                        if ((data[0] & 0xFF) == (BandD3Decoder.headerByte & 0xFF) && (data[3] & 0xFF) == 9) {
                            isError = false;
                        }
                    }
                    if (isError) {
                        callback.onError("ERROR_WRITE_CHARACTERISTIC", status);
                        BleDevice.getBleDevice().onDataCallback(new com.android.mltcode.blecorelib.manager.Callback<>(CallbackMode.ERROR, "write error"));
                    }
                }
            }

            // Passed on to onWriteResult whatever the status, including failures that were not
            // reported above.
            onWriteResult(characteristic, status);
        }
    };

    /**
     * Private, so instances come only from getInstance.
     */
    private Device(Context context) {
        setContext(context);
    }

    /**
     * Looks up the system's default notification sound each time it is called.
     */
    private Ringtone getDefaultRingtone(Context context) {
        return RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Does nothing when no GATT exists; otherwise clears BleDevice's current device bean, then
     * sends DISCONNECT before closing.
     */
    private void disconnectDevice() {
        DebugLogger.d(logTag, "Disconnecting device");
        if (bluetoothGatt != null) {
            BleDevice.getBleDevice().mDeviceBean = null;
            setDeviceStatus(IBleDevice.DeviceStatus.DISCONNECT);
            closeBluetoothGatt();
        }
    }

    /**
     * Common end of every lost, timed-out or closed connection.
     */
    private void onDisconnected() {
        DebugLogger.d(logTag, "DeviceControl disconnected");
        // Removes a pending message 0 so it cannot set the status back to DISCOVERSERVICESING
        // after the link has gone.
        messageHandler.removeMessages(0);
        BleDevice.getBleDevice().mDeviceBean = null;
        closeBluetoothGatt();
        setDeviceStatus(IBleDevice.DeviceStatus.DISCONNECT);
        // When manualDisconnect is set, the drop is reported as a plain disconnect and the flag is
        // reset; otherwise it is link loss: a retry is scheduled and, unless suppressLinkLoss is
        // set, the link-loss callback fires and the notification sound plays.
        if (BLEService.manualDisconnect) {
            callback.onDeviceDisconnected();//断开连接
            BLEService.manualDisconnect = false;
        } else {
            scheduleReconnect();
            if (!BLEService.suppressLinkLoss) {
                callback.onLinklossOccur();//断开连接
                playNotification(context);
            }
        }
    }

    /**
     * True only for one exact Build.MODEL string; the result becomes the autoConnect argument of
     * connectGatt.
     */
    private boolean isHuaweiDevice() {
        String model = Build.MODEL;// 手机型号
        Log.e("Device", "model:" + model);
        if ("HUAWEI MLA-AL10".equals(model)) {
            return true;
        }
        return false;
    }

    @Override
    public BluetoothDevice GetConnectedDevice() {
        return getBluetoothDevice();
    }

    @Override
    public void closeBluetoothGatt() {
        // Refreshes the cached services, then disconnects, closes and drops the GATT; exceptions
        // are printed and swallowed so callers carry on.
        try {
            if (bluetoothGatt != null) {
                DebugLogger.e("callback", "closeBluetoothGatt2");
                refreshGatt(bluetoothGatt);
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An explicit connect resets the retry state; the actual connect happens one second later
     * through message 3.
     */
    @SuppressLint("NewApi")
    @Override
    public void connect(BluetoothDevice device, BluetoothGattCallback callback) {
        userDisconnected = false;
        reconnectCount = 0;
        connectDevice(device);
    }

    @Override
    public void disconnect() {
        // Marks the drop as user-made and clears address and name, so neither message 2 nor
        // scheduleReconnect starts a retry.
        userDisconnected = true;
        address = "";
        deviceName = "";
        disconnectDevice();
    }

    @Override
    public BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    public String getAddress() {
        return address;
    }

    public Context getContext() {
        return context;
    }

    public IBleDevice.DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public void onBluetoothStateChange(boolean isOn) {

    }

    public String getCachedName() {
        return cachedName;
    }

    /**
     * Counts CONNECTED, DISCOVERSERVICESING and DISCOVERSERVICES_COMPLETED as connected;
     * NOTIFY_ENABLED and DISCONNECT are not.
     */
    public boolean isConnected() {
        return deviceStatus == IBleDevice.DeviceStatus.DISCOVERSERVICES_COMPLETED
                || deviceStatus == IBleDevice.DeviceStatus.DISCOVERSERVICESING
                || deviceStatus == IBleDevice.DeviceStatus.CONNECTED;
    }

    /**
     * Posts no retry while a DfuUpdate instance exists; onServicesDiscovered tells that update
     * when the link returns.
     */
    public void scheduleReconnect() {
        if (DfuUpdate.getInstance() != null) {
            return;
        }

        // A retry needs "key_auto_connect" on and a non-empty address; removing message 2 first
        // keeps one five-second timer at most.
        boolean reconnect = Settings.getInstance().getBoolean("key_auto_connect", false);
        if (reconnect && !TextUtils.isEmpty(address)) {
            messageHandler.removeMessages(2);
            messageHandler.sendEmptyMessageDelayed(2, 5000);
        }
    }

    @Override
    public void writeCmd(Command command) {
        writeCmd(null, command);
    }

    private void playNotification(Context context) {
        DebugLogger.d(logTag, "playNotification");
        if (context != null) {
            getDefaultRingtone(context).play();
        }
    }

    /**
     * Called when the status becomes DISCONNECT.
     */
    private void notifyUpdateOnDisconnect() {
        UIupdate updateManager = UIupdate.getInstance();
        DebugLogger.e("testtest", "checkIsUpdate");
        if (updateManager != null) {
            // An unfinished UI update that has a progress listener is failed with BT_DISCONNECT;
            // when the manager exists it is reset, finished or not.
            if (!updateManager.isFinished() && updateManager.getProgressListener() != null) {
                DebugLogger.e("testtest", "checkIsUpdate2");
                updateManager.getProgressListener().fail(ErrorCode.BT_DISCONNECT,
                        "ble disconnected");
            }

            updateManager.reset();
        }
    }

    @Override
    public void connect(String address, BluetoothGattCallback callback) {
        // Empty addresses and the two placeholder strings fail at once through onConnectFailure,
        // before any connection state changes.
        if (TextUtils.isEmpty(address) || "00:00".equals(address) || "00:00:00:00".equals(address)) {
            if (connectListener != null) {
                connectListener.onConnectFailure("Bluetooth address is invalid");
            }
            return;
        }
        // Resets the retry state like the device overload, then connects by address one second
        // later through message 3.
        userDisconnected = false;
        reconnectCount = 0;
        connectAddressDelayed(address);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void removeReconnect() {
        DebugLogger.e("testtest123", "poweroff removeReconnect");
        // A null address makes scheduleReconnect post nothing; the pending retry is removed and
        // listeners are told auto-connect stopped, with the configured maximum as the count.
        address = null;
        deviceName = "";
        if (messageHandler != null) {
            messageHandler.removeMessages(2);
        }
        int maxCount = Settings.getInstance().getInt("key_auto_connect_cout", 0);
        BleDevice.getBleDevice().onAutoConnectStateChange(false, maxCount);
    }

    /**
     * Runs when service discovery times out: reports the device as unsupported, sets DISCONNECT,
     * and asks the GATT to disconnect without closing it.
     */
    public void handleNotSupported() {
        callback.onDeviceNotSupported();
        setDeviceStatus(IBleDevice.DeviceStatus.DISCONNECT);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    @Override
    public void writeCmd(OnReplyCallback replyCallback, Command command) {
        sendCommand(replyCallback, command);
    }

    /**
     * Lazy singleton; a null first context makes every later message 3 end in
     * onConnectFailure("Context is null").
     */
    public static Device getInstance(Context context) {
        if (instance == null) {
            instance = new Device(context);
        }

        return instance;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Accepts only paths ending in "zip" or "ZIP", so "fw.Zip" is rejected through listener.fail
     * and null is returned.
     */
    public IUpdateManager startDfuOta(Uri uri, OnProgerssListener listener) {
        String path = uri.getPath();
        DebugLogger.d(logTag, "BLECoreLib startNordicDfuOta path=" + path);
        if (!path.endsWith("zip") && !path.endsWith("ZIP")) {
            listener.fail(ErrorCode.FIREWARE_DIFFERENT_ERROR,
                    "file is not zip++++++++++++++++++");
            return null;
        }
        // An existing DfuUpdate is reused and started again without replacing its progress
        // listener; only a new one gets this listener.
        DfuUpdate dfuUpdate = DfuUpdate.getInstance();
        DebugLogger.d(logTag, "BLECoreLib " + dfuUpdate);
        if (dfuUpdate == null) {
            dfuUpdate = new DfuUpdate(this, uri);
            dfuUpdate.setProgressListener(listener);
        }
        dfuUpdate.start();
        DfuUpdate activeUpdate = dfuUpdate;
        // The handle cancels the update and also tells the listener it was cancelled.
        return new IUpdateManager() {
            @Override
            public void cancelDownloadOta() {
                activeUpdate.cancel();
                listener.cancel();
            }
        };
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    /**
     * Uses the path that downloadFirmware stores in "key_firmware_path"; an empty setting fails
     * with "ota file not exits".
     */
    public IUpdateManager startOta(OnProgerssListener listener) {
        String path = Settings.getInstance().getString("key_firmware_path", "");
        if (!TextUtils.isEmpty(path)) {
            DebugLogger.d(logTag, "startOta isDfu=" + ContextUtil.isNordicDevice());
            // Files ending in "bin" or "BIN" go through UIupdate; any other path goes to
            // startDfuOta, which accepts only zip files.
            if (path.endsWith("bin") || path.endsWith("BIN")) {
                // A UI update that has not finished blocks a second one, which fails with
                // "upgrading".
                if (!UIupdate.getInstance().isFinished()) {
                    listener.fail(ErrorCode.NONE, "upgrading");
                } else {

                    byte[] fileData = null;

                    // Reads the whole file into memory in 1 KB chunks until read returns -1; on
                    // IOException fileData stays null and the listener gets "read ota file fail".
                    try {
                        InputStream inputStream = new FileInputStream(path);
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                            outStream.write(buffer, 0, len);
                        }
                        inputStream.close();
                        fileData = outStream.toByteArray();
                        DebugLogger.i(logTag, "Binary data size : " + fileData.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (fileData != null) {
                        UIupdate uiUpdate = UIupdate.getInstance().setSource(BleDevice.getBleDevice(), fileData);
                        uiUpdate.setProgressListener(listener);
                        uiUpdate.sendPackets();
                        return new IUpdateManager() {
                            @Override
                            public void cancelDownloadOta() {
                                // Cancelling sends the cancel-OTA bytes as a write on the current
                                // command characteristic, tells the listener, then resets
                                // UIupdate.
                                uiUpdate.setActive(true);
                                Command command = Command.newInstance();
                                command.serviceUUID = CmdManager.serviceUuid;
                                command.characteristicUUID = CmdManager.writeUuid;
                                command.type = Command.CommandType.WRITE;
                                command.data = DataManager.getCancelOtaBytes(false);
                                command.tag = "CancelOta";

                                BleDevice.getBleDevice().writeData(command);

                                listener.cancel();
                                if (UIupdate.getInstance() != null) {
                                    UIupdate.getInstance().reset();
                                }
                            }
                        };
                    } else {
                        listener.fail(ErrorCode.NONE, "read ota file fail");
                    }
                }
            } else {
                return startDfuOta(Uri.fromFile(new File(path)), listener);
            }
        } else {
            listener.fail(ErrorCode.NONE, "ota file not exits");
        }
        return null;
    }

    /**
     * Throws at once when listener is null; otherwise every outcome is reported through it, and
     * the caller gets null only when a download is already running.
     */
    public IUpdateManager downloadFirmware(UpdateType updateType, final OnProgerssListener listener) {
        // The stored path is cleared first, so startOta finds no file until this download's
        // response starts writing one.
        Settings.getInstance().putString("key_firmware_path", "");
        if (listener == null) {
            throw new RuntimeException("OnProgerssListener is null");
        }
        if (downloading) {
            listener.fail(ErrorCode.NONE, "is downloading");
            return null;
        }
        downloading = true;
        // OTA downloads the latest server version; any other type downloads the local version
        // info's URL.
        String path = (updateType == UpdateType.OTA ? SoftwareManager.getManager().getLatestInfo() : SoftwareManager.getManager().getLocalInfo()).getUrl();
        // The file name is the last path segment of the URL, so a URL ending in /b/fw.bin is saved
        // as fw.bin in the external storage root.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        final File file = new File(Environment.getExternalStorageDirectory(), fileName);

        // start() is reported before the request is queued.
        listener.start();
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().get()
                .url((updateType == UpdateType.OTA ? SoftwareManager.getManager().getLatestInfo() : SoftwareManager.getManager().getLocalInfo()).getUrl())
                .build();
        final Call call = client.newCall(request);
        // OkHttp runs these callbacks on its own worker thread, so the listener is called off the
        // main thread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.fail(ErrorCode.TIME_OUT, "request fail");
                downloading = false;
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    InputStream is = response.body().byteStream();
                    // contentLength is -1 when unknown, and then no progress is reported; as a
                    // float, 512 bytes of 2048 gives 512 / 2048 * 100 = 25.0.
                    float total = response.body().contentLength();
                    long sum = 0;
                    // The path is saved before copying; the IOException handler below clears it
                    // again.
                    Settings.getInstance().putString("key_firmware_path", file.getPath());

                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int ch = -1;
                    // Reads at least once, then stops at end of stream or when the cancel handle
                    // sets downloading to false.
                    do {
                        ch = is.read(buf);
                        if (ch == -1) {
                            break;
                        }

                        fos.write(buf, 0, ch);
                        sum += ch;
                        if (total > 0) {
                            listener.onProgress(sum / total * 100);
                        }
                    } while (downloading);

                    fos.flush();
                    fos.close();
                    is.close();

                    // A cancelled download deletes the partial file and reports cancel(); a
                    // complete one reports finish().
                    if (!downloading) {
                        file.delete();
                        listener.cancel();
                    } else {
                        if (listener != null) {
                            listener.finish();
                        }
                    }
                } catch (IOException e) {
                    // Cancelling through call.cancel() usually shows up here as an IOException, so
                    // downloading being false reports cancel instead of a download error.
                    Settings.getInstance().putString("key_firmware_path", "");
                    DebugLogger.e(logTag, "download exception isDownloading=" + downloading);
                    if (!downloading) {
                        listener.cancel();
                    } else {
                        listener.fail(ErrorCode.FIREWARE_DOWNLOAD_ERROR, "IOException");
                    }
                }
                // Cleared after every response, success, cancel or failure, so a new download can
                // start.
                downloading = false;
            }
        });

        // The handle clears the flag first, so a running copy loop stops after its current chunk,
        // then cancels the call and deletes any file.
        return new IUpdateManager() {
            @Override
            public void cancelDownloadOta() {
                DebugLogger.d(logTag, "click cancelDownloadOta!");
                downloading = false;
                call.cancel();
                if (file.exists()) {
                    file.delete();
                }
            }
        };
    }

    @Override
    public void setManagerCallbacks(ICmdCallback callbacks) {
        setCallback(callbacks);
    }

    /**
     * Closes the current GATT, then replaces any pending message 3 so only the latest connect
     * request runs, one second later.
     */
    public void connectAddressDelayed(String address) {
        closeBluetoothGatt();
        Message msg = new Message();
        msg.what = 3;
        msg.obj = address;
        messageHandler.removeMessages(3);
        messageHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a comma, so {0x0A, 0xFF} becomes
     * "0A,FF,".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X,", b & 0XFF));
        }
        return sb.toString();
    }


    /**
     * Same as connectAddressDelayed but passes the BluetoothDevice itself, so the handler needs no
     * adapter lookup.
     */
    public void connectDevice(BluetoothDevice device) {
        closeBluetoothGatt();
        Message msg = new Message();
        msg.what = 3;
        msg.obj = device;
        messageHandler.removeMessages(3);
        messageHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * A null chunk list from DataManager reports ErrorCode.NONE and sends nothing.
     */
    public void sendMusicData(MusicInfo musicInfo, boolean isIOS, OnResultListener musicListener) {
        ArrayList<byte[]> datas = DataManager.getMusicBytes(musicInfo, isIOS);
        if (datas == null) {
            DebugLogger.e(logTag, "MusicInfo is null");
            if (musicListener != null) {
                musicListener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
            }
            return;
        }

        // Success is reported before the chunks are queued, not after the device receives them.
        if (musicListener != null) {
            musicListener.onSuccess();
        }

        // Each chunk becomes its own WRITE command on the current command characteristic, queued
        // in list order through BleDevice.
        for (byte[] bytes : datas) {
            Command command = Command.newInstance();
            command.serviceUUID = CmdManager.serviceUuid;
            command.characteristicUUID = CmdManager.writeUuid;
            command.type = Command.CommandType.WRITE;
            command.data = bytes;
            command.tag = "sendMusicData";

            BleDevice.getBleDevice().writeData(command);
        }
    }

    @Override
    public void onDecode(CmdBean cmd) {
        // A new parser is bound to this device for each decoded frame.
        BandD3Parser bandParser = new BandD3Parser();
        bandParser.setDevice(this);
        bandParser.parse(cmd);
    }

    @Override
    public void onDeviceReady() {
        DebugLogger.d(logTag, "notifications on, device ready");
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * A status equal to the current one is ignored, so the listener hears each change only once.
     */
    private void setDeviceStatus(IBleDevice.DeviceStatus status) {
        if (deviceStatus == status) {
            return;
        }
        deviceStatus = status;
        Log.e("testtest123", "status:" + deviceStatus + ";" + connectListener);
        // On DISCONNECT a running UI update is failed and the timers are cleared before the
        // listener is told.
        if (status == IBleDevice.DeviceStatus.DISCONNECT) {
            notifyUpdateOnDisconnect();
            clearTimers();
        }
        if (connectListener != null) {
            connectListener.onConectListener(deviceStatus);
        }
    }

    /**
     * Expects JSON with a "data" array of objects holding "mac" and "bloothname"; an empty array
     * or a missing key reports onError.
     */
    public void queryDevices(String mac, String companyId, final OnQueryListener listener) {
        NetWorkManager.getInstance().queryBlueNameByMac(mac, companyId, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("data")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            List<DeviceBean> deviceBeanList = new ArrayList<>();
                            // A missing "mac" or "bloothname" field throws JSONException, which
                            // the catch below turns into onError with the exception message.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                DeviceBean deviceBean = new DeviceBean();
                                String mac = jsonArray.getJSONObject(i).getString("mac");
                                String bloothname = jsonArray.getJSONObject(i).getString("bloothname");
                                deviceBean.setAddress(mac);
                                deviceBean.setName(bloothname);
                                deviceBeanList.add(deviceBean);
                            }
                            if (listener != null) {
                                listener.onSuccess(deviceBeanList);
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(ErrorCode.NONE, "data is empty");
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(ErrorCode.NONE, "JSON data is empty");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(ErrorCode.NONE, e.getMessage());
                    }
                }

            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onError(ErrorCode.NONE, "reqeust fail");
                }
            }
        });
    }

    /**
     * Throws when listener is null; a second check while one is pending gets "checking upgrade"
     * and the first keeps waiting.
     */
    public void checkOta(boolean isDevServer, OnCheckOtaListener listener) {
        if (listener == null) {
            throw new RuntimeException("OnCheckOtaListener is null");
        }
        if (checkOtaListener != null) {
            listener.onError(ErrorCode.NONE, "checking upgrade");
            return;
        }
        checkOtaListener = listener;
        // Without device software info the check ends at once with FIREWARE_VERSION_ERROR, which
        // also clears the pending listener.
        if (SoftwareManager.getManager().getDeviceSoftwareInfo() == null) {
            notifyOtaCallback(true, ErrorCode.FIREWARE_VERSION_ERROR, "device version is null");
            return;
        }
        int sequence = SoftwareManager.getManager().getDeviceSoftwareInfo().getDeviceSeq();

        // A device named "SX1" that reports sequence 0 is treated as sequence 2.
        if (sequence == 0 && "SX1".equals(deviceName)) {
            sequence = 2;
        }

        // Two-digit uppercase hex of the low byte: sequence 10 becomes "A", then "0x0A" below; 31
        // becomes "1F" and "0x1F".
        String sequenceValue = Integer.toHexString(sequence & 0xFF).toUpperCase();
        String hardwareName = "";
        // Sequence 0xFE takes its hardware name from the device; any other looks the name up in
        // FirmwareConfig by sequence.
        if(sequence == 0xFE){
            hardwareName = SoftwareManager.getManager().getDeviceSoftwareInfo().getHardwareName();
        }else {
            hardwareName = FirmwareConfig.getHardwareNames().get(sequence);
        }

        // An empty or missing hardware name falls back to the hex code built above as the query
        // key.
        String hardwareCode = TextUtils.isEmpty(hardwareName) ? "0x" + (sequenceValue.length() == 1 ? "0" + sequenceValue : sequenceValue) : hardwareName;
        // The server choice is set on the shared NetWorkManager, so it also holds for later
        // requests.
        NetWorkManager.getInstance().setUseDevServer(isDevServer);
        // Queries by hardware code and the device's current version code; every branch below ends
        // in notifyOtaCallback.
        NetWorkManager.getInstance().queryHardwareVersion(hardwareCode, String.valueOf(SoftwareManager.getManager().getDeviceSoftwareInfo().getVersionCode()), new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // retCode 0 with "data" compares versions, 0 without "data" reports the latest
                    // version, 4043 asks for an app update, and any other code passes the server
                    // message as an error.
                    if (jsonObject.has("retCode")) {
                        int code = jsonObject.getInt("retCode");
                        String message = jsonObject.optString("message");
                        if (code == 0) {
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                int isforced = data.optInt("isforced", 0);
                                String version_desc = data.optString("version_desc");
                                String version_name = data.optString("version_name");

                                // The package path comes only from "pack_path" and stays null when
                                // that key is missing.
                                String path = null;
                                if (TextUtils.isEmpty(path)) {
                                    if (data.has("pack_path")) {
                                        path = data.optString("pack_path");
                                    }
                                }
                                // A missing "version" key reports a download URL error; an empty
                                // one reports a version error.
                                if (data.has("version")) {
                                    String version = data.optString("version");
                                    if (version.length() > 0) {
                                        long packsize = data.optLong("packsize");
                                        // The parsed server version becomes the latest info that
                                        // hasNewerVersion and downloadFirmware read later.
                                        SoftwareManager.getManager().setLatestInfo(SoftwareManager.parseCompactVersion(version, path));
                                        // packsize is passed on only when an update is offered;
                                        // the up-to-date result reports 0.
                                        if (SoftwareManager.getManager().hasNewerVersion()) {
                                            notifyOtaCallback(false, OtaState.CAN_OTA, isforced, version, version_name, version_desc, packsize);
                                        } else {
                                            notifyOtaCallback(false, OtaState.LASTER_VERSION, isforced, version, version_name, version_desc, 0L);
                                        }
                                    } else {
                                        notifyOtaCallback(true, ErrorCode.FIREWARE_VERSION_ERROR, "version is empty");
                                    }
                                } else {
                                    notifyOtaCallback(true, ErrorCode.FIREWATE_DOWNLOADURL_ERROR, "download url is null");
                                }
                            } else {
                                notifyOtaCallback(false, OtaState.LASTER_VERSION, 0, "", "", "", 0L);
                            }
                        } else if (code == 4043) {
                            // Code 4043 reports UPDATE_APP with empty version fields.
                            notifyOtaCallback(false, OtaState.UPDATE_APP, 0, "", "", "", 0L);
                        } else {
                            notifyOtaCallback(true, ErrorCode.NONE, message);
                        }

                    } else {
                        notifyOtaCallback(true, ErrorCode.NONE, "request no has retCode");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyOtaCallback(true, ErrorCode.NONE, "JSONExcepiton");
                }
            }

            @Override
            public void onFailure() {
                notifyOtaCallback(true, ErrorCode.NONE, "result is null");
            }
        });

    }

    /**
     * Sends the weather to the device only if the link is still connected when the server reply
     * arrives; every failure path reports onError to a non-null listener.
     */
    public void sendWeatherData(boolean isIOS, String cityName, String lat, String lon, final OnResultListener listener) {
        NetWorkManager.getInstance().queryWeather(cityName, lat, lon, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The reply needs retCode 0 and a non-empty "data" array whose first element
                    // is itself a JSON string holding "content".
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("retCode")) {
                        int code = jsonObject.getInt("retCode");
                        if (code == 0) {
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    String data = jsonArray.getString(0);

                                    JSONObject mObject = new JSONObject(data);
                                    if (mObject.has("content")) {

                                        mObject.optInt("pm25");
                                        int currTemp = mObject.optInt("currTemp");
                                        mObject.optString("cityName");
                                        // getString throws when "forecastDate" is missing, and the
                                        // outer catch turns that into onError.
                                        String forecastDate = mObject.getString("forecastDate");

                                        // Expects "yyyy-MM-dd HH:mm:ss"; a date that fails to
                                        // parse falls back to the current time.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date date = null;
                                        try {
                                            date = sdf.parse(forecastDate);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            date = new Date();
                                        }
                                        Gson gson = new Gson();
                                        // "content" is itself a JSON array string that Gson turns
                                        // into WeatherBean entries.
                                        List<WeatherBean> weatherBeanList = gson.fromJson(mObject.optString("content"), new TypeToken<List<WeatherBean>>() {
                                        }.getType());
                                        DebugLogger.d(logTag, "weather list : " + weatherBeanList);

                                        if (weatherBeanList != null) {

                                            // The connection is checked only once, before any
                                            // frames are built.
                                            if (isConnected()) {
                                                DebugLogger.d(logTag, "weather onSuccess: ");
                                                List<WeatherInfoBean> weatherInfoBeans = new ArrayList<>();
                                                for (int j = 0; j < weatherBeanList.size(); j++) {
                                                    WeatherBean weatherBean = weatherBeanList.get(j);
                                                    //Android天气类型编码
                                                    String[] weatherMap = context.getResources().getStringArray(R.array.weather_map);
                                                    // Weather code is the 1-based position in weather_map, 1 when not found
                                                    int weatherId = 1;
                                                    // TextUtils.equals is null-aware, so a null icon
                                                    // matches no map entry and keeps code 1.
                                                    for (int i = 0; i < weatherMap.length; i++) {
                                                        if (TextUtils.equals(weatherBean.icon, weatherMap[i])) {
                                                            weatherId = i + 1;
                                                            break;
                                                        }
                                                    }
                                                    // All entries share the forecast date and current
                                                    // temperature from the outer object; only the icon
                                                    // code and high and low differ per day.
                                                    WeatherInfoBean weatherInfoBean = new WeatherInfoBean(date, weatherId, currTemp, ContextUtil.toInt(weatherBean.high), ContextUtil.toInt(weatherBean.low));
                                                    weatherInfoBeans.add(weatherInfoBean);
                                                }

                                                if (weatherInfoBeans.size() > 0) {
                                                    // Success is reported before the weather frames are
                                                    // queued.
                                                    if (listener != null) listener.onSuccess();

                                                    DebugLogger.e(logTag, "send BLE weather data!!!1");
                                                    ArrayList<byte[]> datas = DataManager.getWeatherBytes(isIOS, weatherInfoBeans, false);
                                                    DebugLogger.e(logTag, "BYTES.SIZE=" + datas.size());


                                                    // Each frame is queued as its own WRITE command on
                                                    // the current command characteristic.
                                                    for (byte[] bytes : datas) {
                                                        Command command = Command.newInstance();
                                                        command.serviceUUID = CmdManager.serviceUuid;
                                                        command.characteristicUUID = CmdManager.writeUuid;
                                                        command.type = Command.CommandType.WRITE;
                                                        command.data = bytes;
                                                        command.tag = "sendYlwWeatherInfo";

                                                        BleDevice.getBleDevice().writeData(command);
                                                    }
                                                } else {
                                                    if (listener != null)
                                                        listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                                                    DebugLogger.e(logTag, "error:weather is empty");
                                                }
                                            } else {
                                                DebugLogger.d(logTag, "ble disconnect");
                                                if (listener != null)
                                                    listener.onError(ErrorCode.BT_DISCONNECT, ErrorCode.BT_DISCONNECT.getMessage());
                                            }
                                        } else {
                                            if (listener != null)
                                                listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                                        }
                                    } else {
                                        if (listener != null)
                                            listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                                        DebugLogger.e(logTag, "error:request no has content");
                                    }

                                } else {
                                    if (listener != null)
                                        listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                                    DebugLogger.e(logTag, "error:JSONArray is empty");
                                }
                            } else {
                                if (listener != null)
                                    listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                                DebugLogger.e(logTag, "error:request no has data");
                            }
                        } else {
                            if (listener != null)
                                listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                            DebugLogger.e(logTag, "error:retCode != 0");
                        }
                    } else {
                        if (listener != null)
                            listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                        DebugLogger.e(logTag, "error:request no has retCode");
                    }

                } catch (JSONException e) {
                    if (listener != null)
                        listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                    DebugLogger.e(logTag, "error:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                if (listener != null)
                    listener.onError(ErrorCode.NONE, ErrorCode.NONE.getMessage());
                DebugLogger.e(logTag, "error:request fail!!!");
            }
        });
    }

    /**
     * Ends the pending OTA check: an error takes ErrorCode and message, a result takes OtaState,
     * isforced, version, name, description and packsize, in that order.
     */
    private void notifyOtaCallback(boolean isError, Object... objects) {
        if (checkOtaListener != null) {
            try {
                if (isError) {
                    // Null entries fall back to ErrorCode.NONE and an empty message.
                    ErrorCode errorCode = objects[0] == null ? ErrorCode.NONE : (ErrorCode) objects[0];
                    String message = objects[1] == null ? "" : (String) objects[1];
                    checkOtaListener.onError(errorCode, message);
                } else {
                    // Null entries fall back to LASTER_VERSION, 0, empty strings and 0L.
                    OtaState otaState = objects[0] == null ? OtaState.LASTER_VERSION : (OtaState) objects[0];
                    int isforced = objects[1] == null ? 0 : (int) objects[1];
                    String version = objects[2] == null ? "" : (String) objects[2];
                    String version_name = objects[3] == null ? "" : (String) objects[3];
                    String version_desc = objects[4] == null ? "" : (String) objects[4];
                    // The cast unboxes a Long, so callers must pass long values such as 0L; an
                    // Integer throws ClassCastException, which the catch reports through onError.
                    long packsize = objects[5] == null ? 0L : (long) objects[5];

                    checkOtaListener.onResult(otaState, isforced, version, version_name, version_desc, packsize);
                }
            } catch (Exception e) {
                DebugLogger.e(logTag, "upGradeCallback Exception");
                checkOtaListener.onError(ErrorCode.NONE, "upGradeCallback Exception");
                e.printStackTrace();
            }

            // Cleared after either outcome, so the next checkOta call is accepted.
            checkOtaListener = null;
        } else {
            DebugLogger.e(logTag, "CheckOtaListener is null");
        }
    }

    /**
     * Calls BluetoothGatt's refresh method by reflection; returns false when there is no GATT or
     * the call fails.
     */
    protected boolean refreshGatt(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt != null) {
            try {
                // getMethod throws when the method does not exist, so that case is handled by the
                // catch.
                Method refresh = bluetoothGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(bluetoothGatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
