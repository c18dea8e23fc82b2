/*
 * Drives a BLE jump rope for a Cocos game through one lazily created singleton whose static
 * methods are the entry points called from script. init stores the activity, registers
 * mDataListener with RopeCommand and fetches the adapter and LE scanner. startScan reports each
 * device named "Smart Rope" back to script, and connectByMac opens a GATT client whose callback
 * discovers the fff0 service, subscribes to fff1 and then sets isConnected. Each training or query
 * method writes one packet to the fff2 characteristic and returns silently while isConnected is
 * false. Notifications are either handled here as battery levels or passed to
 * RopeCommand.parseResponse, and every result reaches script as a cc.director.emit string
 * evaluated on the game thread.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import command.RopeCommand;

import listener.DataListener;

import packet.PacketWriter;

import util.ByteCodec;
import util.CipherUtil;
import util.HexUtil;
import util.Logger;

/*
 * Bridges a BLE jump rope to the game: scanning, connecting and training commands,
 * with results sent back as cc.director events
 * (onRopeScanner, onRopeConnected, onRopeDisconnected, batteryRemaining,
 * onRopeRealTimeData, startFreeMode).
 */
public class bluetoothRope {

    /**
     * Static so the static entry points and getBleScanner can reach it; init must run before any
     * scan or connect, since getBleScanner dereferences it for the Bluetooth service and
     * connectGatt uses it as the context.
     */
    private static AppActivity app;

    /**
     * Only getEncryptData reads this, passing it to CipherUtil.encrypt for the battery request.
     */
    private static String encryptionKey = "ENCRYPTION_KEY";
    /**
     * These are Bluetooth base UUIDs, i.e. 16-bit ids fff0, fff2 and fff1; onServicesDiscovered
     * uses fff0 as the service, fff2 as the characteristic every command writes, and fff1 as the
     * one it subscribes to.
     */
    UUID serviceUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    UUID writeUUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    UUID notifyUUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Both are set by getBleScanner; the scanner stays null whenever the adapter is null.
     */
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothLeScanner mBLEScanner = null;
    /**
     * The live client is replaced by connectByMac and nulled by disConnect, while the two
     * characteristics are filled only in onServicesDiscovered and keep their last values after a
     * disconnect.
     */
    BluetoothGatt mBluetoothGatt = null;
    BluetoothDevice mBluetoothDevice = null;
    BluetoothGattCharacteristic gattWriteCharacteristic = null;
    BluetoothGattCharacteristic gattNotifyCharacteristic = null;
    int reConnectCount = 0;
    /**
     * Becomes true only after onServicesDiscovered queues the notification descriptor write, and
     * disConnect clears it; every write method checks it first.
     */
    boolean isConnected = false;

    /**
     * Registering the listener here means every later parseResponse call reports into
     * mDataListener.
     */
    public void init(AppActivity appActivity)
    {
        app = appActivity;
        RopeCommand.registerListener(mDataListener);
        getBleScanner();
    }

    /**
     * The holder class is loaded on the first ins() call, so the instance is built lazily and the
     * JVM's class initialisation makes that creation happen once.
     */
    public static bluetoothRope ins() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final bluetoothRope instance = new bluetoothRope();
    }

    /**
     * Private so the holder's instance stays the only one; the callbacks are built by field
     * initialisers.
     */
    private bluetoothRope() {


    }

    @SuppressLint ("MissingPermission")
    public static void startScan() {

        // getBluetoothLeScanner returns null while Bluetooth is off, so a missing scanner is
        // looked up again here; if it is still null the scan is skipped and script gets no event.
        if (ins().mBLEScanner == null) {
            ins().getBleScanner();
        }
        System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u5f00\u542f\u626b\u63cf = " + ins().mBLEScanner);
        if (ins().mBLEScanner != null) {
            // No filters or settings are passed, so mScanCallback sees every advertiser and
            // filters by name itself; results keep coming until stopScan is called with this same
            // callback object.
            ins().mBLEScanner.startScan(ins().mScanCallback);
        }

    }

    @SuppressLint ("MissingPermission")
    public static void stopScan() {
        System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u5173\u95ed\u626b\u63cf");
        // Android matches the scan to stop by callback instance, which is why mScanCallback is one
        // long-lived field.
        if (ins().mBLEScanner != null) {
            ins().mBLEScanner.stopScan(ins().mScanCallback);
        }
    }


    @SuppressLint ("MissingPermission")
    public static void connectByMac(String mac) {

        // Refreshing the scanner also refreshes mBluetoothAdapter, which is what this method
        // actually needs.
        if (ins().mBLEScanner == null) {
            ins().getBleScanner();
        }
        System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u8fde\u63a5\u8bbe\u5907=" + ins().mBluetoothAdapter);
        if (ins().mBluetoothAdapter != null) {
            ins().reConnectCount = 0;
            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u53d1\u8d77\u8fde\u63a5==" + mac);
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
            // exception reaches the caller.
            ins().mBluetoothDevice = ins().mBluetoothAdapter.getRemoteDevice(mac);
            // autoConnect is false, so this is a single direct attempt. TRANSPORT_LE forces LE on
            // dual-mode devices. Each call first disconnects and closes the previous client.
            disConnect();
            ins().mBluetoothGatt = ins().mBluetoothDevice.connectGatt(bluetoothRope.app, false, ins().mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }
    /**
     * Closing after disconnecting releases the client, and nulling the field lets the callback's
     * null checks skip a second teardown.
     */
    @SuppressLint ("MissingPermission")
    public static void disConnect() {
        if (ins().mBluetoothGatt != null) {
            ins().mBluetoothGatt.disconnect();
            ins().mBluetoothGatt.close();
            ins().mBluetoothGatt = null;
            ins().isConnected = false;
        }
    }


    /**
     * Each command method follows the same two steps: load bytes from RopeCommand into the shared
     * write characteristic, then queue a GATT write; the reply, if any, arrives later through
     * onCharacteristicChanged.
     */
    @SuppressLint ("MissingPermission") public static void startFreeTrain() {
        if(!ins().isConnected){
            return;
        }
        ins().gattWriteCharacteristic.setValue(RopeCommand.startFreeCommand());

        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public static void startCountTrain(int type)
    {
        if (!ins().isConnected) {
            return;
        }
        // type is passed through unchanged; its meaning is defined by RopeCommand.
        ins().gattWriteCharacteristic.setValue(RopeCommand.startCountCommand(type));
        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }


    @SuppressLint("MissingPermission")
    public static void startLongTimeTrain(int type)
    {
        if (!ins().isConnected) {
            return;
        }
        ins().gattWriteCharacteristic.setValue(RopeCommand.startLongTimeCommand(type));
        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public static void readyLongTimeTrain(int type)
    {
        if (!ins().isConnected) {
            return;
        }
        ins().gattWriteCharacteristic.setValue(RopeCommand.readyLongTimeCommand(type));
        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public static void readyCountTrain(int type)
    {
        if (!ins().isConnected) {
            return;
        }
        ins().gattWriteCharacteristic.setValue(RopeCommand.readyCountCommand(type));
        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public static void pauseTrain()
    {
        if (!ins().isConnected) {
            return;
        }
        ins().gattWriteCharacteristic.setValue(RopeCommand.pauseCommand());
        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public static void continueTrain()
    {
        if (!ins().isConnected) {
            return;
        }
        ins().gattWriteCharacteristic.setValue(RopeCommand.continueCommand());
        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public static void stopTrain()
    {
        if (!ins().isConnected) {
            return;
        }
        ins().gattWriteCharacteristic.setValue(RopeCommand.stopCommand());
        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public static void getVersion()
    {
        if (!ins().isConnected) {
            return ;
        }
        ins().gattWriteCharacteristic.setValue(RopeCommand.versionRequest());
        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public static void batteryRemaining()
    {
        if (!ins().isConnected) {
            return;
        }
        System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u53d1\u9001\u8bfb\u53d6\u8bbe\u5907\u7535\u91cf");
        // Unlike the other commands, this packet is built here: two bytes 02 00, encrypted before
        // sending, and the rope's two-byte reply starting with 02 is handled directly in
        // onCharacteristicChanged.
        PacketWriter writer = new PacketWriter(2);
        writer.writeByte(0x02);
        writer.writeByte(0x00);
        ins().gattWriteCharacteristic.setValue(getEncryptData(writer.toBytes()));

        ins().mBluetoothGatt.writeCharacteristic(ins().gattWriteCharacteristic);
    }


    // Encrypts an outgoing command packet with the device key
    private static byte[] getEncryptData(byte[] sourceData)  {
        // Order matters: ByteCodec pads the packet, CipherUtil encrypts it with the key and UTF-8
        // charset, and ByteCodec.unpad then trims the cipher output before it is sent.
        byte[] encryptData = CipherUtil.encrypt(ByteCodec.pad(sourceData), Charset.forName("UTF-8"), encryptionKey);
         encryptData = ByteCodec.unpad(encryptData);
        return encryptData;
    }


    /**
     * Logs whether Bluetooth is enabled but stores the adapter and scanner either way, so callers
     * must still null-check mBLEScanner.
     */
    private void getBleScanner() {
        final BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u84dd\u7259\u672a\u5f00\u542f");
        }else {
            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u84dd\u7259\u5df2\u5f00\u542f");
        }
        mBLEScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
    }

    /**
     * Android calls these methods on a binder thread rather than the game thread, which is why
     * every script call is posted through CocosHelper.runOnGameThread.
     */
    BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @SuppressLint ("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u8fde\u63a5\u72b6\u6001==" + status + " " + newState);


            // Any status other than GATT_SUCCESS is treated as a disconnect whatever newState
            // says, and it emits onRopeDisconnected as well.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED:
                        if (mBluetoothGatt != null) {
                            // Success leads to onServicesDiscovered; until it finishes,
                            // isConnected stays false and commands are ignored.
                            mBluetoothGatt.discoverServices();
                        }
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u8fde\u63a5\u65ad\u5f00");

                        if (mBluetoothGatt != null) {
                            disConnect();
                        }


                        // String.format with no arguments returns the text unchanged; the string
                        // is JavaScript run by the Cocos bridge.
                        String script = String.format(" cc.director.emit(\"onRopeDisconnected\") ");

                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString(script);

                            }
                        });

                        // Returning here skips nothing; the method ends after the switch anyway.
                        return;

                    default:
                        break;
                }
            } else {
                if (mBluetoothGatt != null) {
                    disConnect();
                }

                String script = String.format(" cc.director.emit(\"onRopeDisconnected\") ");

                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString(script);

                    }
                });
            }
        }

        @SuppressLint ("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BluetoothGattService gattService = null;
            // Looks the service up through the field, which holds the client connectByMac created.
            gattService = mBluetoothGatt.getService(serviceUUID);
            if (gattService != null) {
                System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u83b7\u53d6\u670d\u52a1\u6210\u529f");
                gattWriteCharacteristic = gattService.getCharacteristic(writeUUID);
                if (gattWriteCharacteristic != null) {
                    System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u83b7\u53d6\u5199\u5165\u7279\u5f81\u6210\u529f");
                }

                gattNotifyCharacteristic = gattService.getCharacteristic(notifyUUID);
                if (gattNotifyCharacteristic != null) {
                    // This only makes Android deliver notifications locally; the rope starts
                    // sending them after the descriptor write below reaches it.
                    mBluetoothGatt.setCharacteristicNotification(gattNotifyCharacteristic, true);
                    // Enable notifications through the client characteristic configuration descriptor

                    BluetoothGattDescriptor descriptor = gattNotifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    if (descriptor != null) {
                        gattNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBluetoothGatt.writeDescriptor(descriptor);
                        // isConnected and onRopeConnected follow queuing the descriptor write, not
                        // its result; if the service, notify characteristic or descriptor is
                        // missing, neither happens and script gets no connect event.
                        isConnected = true;

                        String script = String.format(" cc.director.emit(\"onRopeConnected\") ");

                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString(script);

                            }
                        });

                    }
                }
            } else {
                // The link stays open in this case but isConnected stays false, so every command
                // is ignored.
                System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u83b7\u53d6\u670d\u52a1\u5931\u8d25");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Successful reads take the same parse path as non-battery notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                RopeCommand.parseResponse(characteristic.getValue());
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Write completion is not tracked, so commands are fire-and-forget.
            super.onCharacteristicWrite(gatt, characteristic, status);


        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] data = characteristic.getValue();

            // The hex text drives the branch: 4 characters means a two-byte payload.
            String hex = HexUtil.toHexString(data, false);
            Logger.log("\u89e3\u5bc6\u524d\uff1a" + hex);
            // A two-byte notification starting with 02 carries the battery level
            if (hex.length() == 4) {
                String type = hex.substring(0, 2);
                if (type.equals("02")) {
                    // The level reaches script as hex text, not decimal: bytes 02 50 give "0250",
                    // so script receives "50", which is 80 in decimal.
                    String level = hex.substring(2, 4);
                    System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u7535\u91cf\u4fe1\u606f = " + type + " " + level);
                    final String script = String.format(" cc.director.emit(\"batteryRemaining\",  \"" + level + " \") ");

                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            CocosJavascriptJavaBridge.evalString(script);

                        }
                    });

                }
            } else {
                // Every other length, including empty, goes to RopeCommand.parseResponse, which
                // reports through the DataListener registered in init.
                RopeCommand.parseResponse(data);
            }

        }

    };

    /**
     * With default scan settings each advertisement produces a callback, so the same rope is
     * reported repeatedly with a fresh RSSI and script must deduplicate by address.
     */
    ScanCallback mScanCallback = new ScanCallback() {
        @Override
        @SuppressLint("MissingPermission")
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            String deviceName = device.getName();
            String address = device.getAddress();

            // getName can be null for an advertiser with no known name; the match is exact and
            // case-sensitive.
            if (deviceName != null && deviceName.equals("Smart Rope")) {

                // Script receives name, MAC address and RSSI as strings, the RSSI being negative
                // dBm such as "-60".
                String script = String.format(" cc.director.emit(\"onRopeScanner\", \"" + deviceName + " \" , \"" + address + "\" , \"" + result.getRssi() + "\") ");

                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString(script);


                    }
                });



            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            // Batch results and scan failures only call super, so script is never told that a scan
            // failed.
            super.onBatchScanResults(results);

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

        }
    };

    /**
     * RopeCommand invokes these while parsing data from the GATT callbacks, so the ones that talk
     * to script post to the game thread.
     */
    DataListener mDataListener = new DataListener() {
        @Override
        public void onHardwareVersion(String version) {
            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u786c\u4ef6\u7248\u672c\u53f7" + version);

        }


        @Override
        public void onSoftwareVersion(String version) {
            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u8f6f\u4ef6\u7248\u672c\u53f7" + version);
        }



        @Override
        public void onRealTimeData(int type, int bpm, int count, int extra) {
            // Only bpm and count are forwarded, in that order; type and extra are dropped, so bpm
            // 120 and count 35 reach script as "120" and "35".
            final String script = String.format(" cc.director.emit(\"onRopeRealTimeData\",  \"" + bpm + " \" , \"" + count + "\") ");

            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString(script);

                }
            });


        }

        @Override
        public void onFreeMode() {
            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u2f83\u7531\u6a21\u5f0f");
            // The rope's free-mode report is forwarded as the startFreeMode event with no
            // arguments.
            final String script = String.format(" cc.director.emit(\"startFreeMode\") ");

            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString(script);

                }
            });

        }

        @Override
        public void onTimingMode(int time) {
            // Timing and count mode reports are only logged; script receives no event for them.
            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u8ba1\u65f6\u6a21\u5f0f" + time );
        }

        @Override
        public void onCountMode(int count) {
            System.out.println("\u84dd\u7259\u8df3\u7ef3\uff1a\u8ba1\u6570\u6a21\u5f0f" + count );
        }
    };

}
