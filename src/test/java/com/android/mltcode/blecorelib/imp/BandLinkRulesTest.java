/*
 * Exercises the band link under Robolectric. BandD3Decoder reassembles split frames and rejects
 * corrupted ones, and CmdHandler runs one GATT command at a time and answers every command through
 * OnReplyCallback. Auto-reconnect gives up after its set count, and the UUID scan filter keeps
 * only the band. Handlers are built on a shadow BluetoothGatt whose services are discovered up
 * front, so commands go out without a real connection. Timeouts and reconnects are driven by
 * advancing the main looper's clock with run.
 */
package com.android.mltcode.blecorelib.imp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.decode.BandD3Decoder;
import com.android.mltcode.blecorelib.decode.CmdBean;
import com.android.mltcode.blecorelib.listener.InitializeListener;
import com.android.mltcode.blecorelib.listener.OnReplyCallback;
import com.android.mltcode.blecorelib.listener.WristScannerListener;
import com.android.mltcode.blecorelib.manager.BluetoothWristManager;
import com.android.mltcode.blecorelib.manager.DataManager;
import com.android.mltcode.blecorelib.manager.IBleDevice;
import com.android.mltcode.blecorelib.scanner.BluetoothDeviceUUIDFilter;
import com.android.mltcode.blecorelib.scanner.ExtendedBluetoothDevice;
import com.android.mltcode.blecorelib.scanner.Scanner;
import com.cocos.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import devices.BandDevice;
import devices.RopeDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BandLinkRulesTest {

    /**
     * Moves the main looper's clock ahead by the given seconds and runs every task posted for that
     * time; the timeout and reconnect checks depend on it.
     */
    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void decoderJoinsPiecesAndDropsBadFrames() {
        List<CmdBean> frames = new ArrayList<>();
        BandD3Decoder decoder = new BandD3Decoder(frames::add);
        byte[] payload = new byte[30];
        payload[29] = 7;
        // 30 payload bytes do not fit in one write, so DataManager splits the frame into two
        // pieces. The last byte is set so that a lost tail shows up in the compare.
        List<byte[]> pieces = DataManager.getWriteListBytes((byte) 0x2D, payload);
        assertEquals(2, pieces.size());

        // The second piece arrives alone first. It must produce no frame and must not spoil the
        // join of the full pair that follows, so frames ends with one entry.
        decoder.decode(pieces.get(1));
        for (byte[] piece : pieces) {
            decoder.decode(piece);
        }
        assertEquals(1, frames.size());
        assertEquals(0x2D, frames.get(0).getCmd());
        assertArrayEquals(payload, frames.get(0).getData());

        byte[] bad = DataManager.getTestCommandBytes((byte) 0x18, new byte[] {1, 2});
        // Changing one byte inside a framed command makes the decoder drop it. The good copy right
        // after still decodes, so a dropped frame leaves no state behind.
        bad[1]++;
        decoder.decode(bad);
        decoder.decode(DataManager.getTestCommandBytes((byte) 0x18, new byte[] {1, 2}));
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[] {1, 2}, frames.get(1).getData());
    }

    /**
     * Builds a command whose type is left as Command.newInstance sets it; the reply text in the
     * notify test shows that type as WRITE.
     */
    private static Command write(UUID service, UUID characteristic, String text) {
        Command command = Command.newInstance();
        command.serviceUUID = service;
        command.characteristicUUID = characteristic;
        command.data = text.getBytes();
        return command;
    }

    /**
     * Same as write but with empty data, an explicit type and a tag that may be any object.
     */
    private static Command command(Command.CommandType type, UUID service, UUID characteristic, Object tag) {
        Command command = write(service, characteristic, "");
        command.type = type;
        command.tag = tag;
        return command;
    }

    /** A handler on a gatt that offers this service; written gets each value written to it. */
    private static CmdHandler handler(BluetoothGattService service, List<String> written) {
        Game.grantAll();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BandDevice.ADDRESS));
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(new String(c.getValue()));
            }
        });
        // The service is added as discoverable and discovery is run, so the gatt can return it
        // when the handler looks up the command's service UUID.
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        CmdHandler handler = new CmdHandler() {
            @Override
            public void onDeviceReady() {
            }
        };
        // The fields are set directly to the state after service discovery, skipping connect, so
        // sendCommand starts commands at once.
        handler.bluetoothGatt = gatt;
        handler.deviceStatus = IBleDevice.DeviceStatus.DISCOVERSERVICES_COMPLETED;
        return handler;
    }

    @Test
    public void queueWritesInOrderAndDropsATimedOutCommand() {
        UUID serviceUuid = UUID.randomUUID();
        UUID writeUuid = UUID.randomUUID();
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        List<String> written = new ArrayList<>();
        CmdHandler handler = handler(service, written);
        List<String> timedOut = new ArrayList<>();
        OnReplyCallback reply = new OnReplyCallback() {
            public void success(CmdHandler h, Command command, Object payload) {
            }

            public void error(CmdHandler h, Command command, String msg) {
            }

            public boolean timeout(CmdHandler h, Command command) {
                // Records each command whose reply did not come in time. Returning false means the
                // command is not tried again, which is why B is written only once.
                timedOut.add(new String(command.data));
                return false;
            }
        };

        handler.sendCommand(reply, write(serviceUuid, writeUuid, "A"));
        handler.sendCommand(reply, write(serviceUuid, writeUuid, "B"));
        handler.sendCommand(reply, write(serviceUuid, writeUuid, "C"));
        // Only A goes out, because each further command waits in the queue until the running one
        // gets its write result.
        assertEquals(Arrays.asList("A"), written);
        handler.onWriteResult(characteristic, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("A", "B"), written);
        // Nine seconds are not enough for B to time out but ten are, so the timeout lies between
        // them; after it the queue moves on to C.
        run(9);
        assertEquals(Arrays.asList("A", "B"), written);
        run(1);
        assertEquals(Arrays.asList("B"), timedOut);
        assertEquals(Arrays.asList("A", "B", "C"), written);
    }

    @Test
    public void notifyAndReadCommandsThatCannotStartFailAndFreeTheQueue() {
        UUID serviceUuid = UUID.randomUUID();
        UUID writeUuid = UUID.randomUUID();
        UUID indicateUuid = UUID.randomUUID();
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic indicated = new BluetoothGattCharacteristic(indicateUuid,
                BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the Client Characteristic Configuration descriptor from the Bluetooth
        // standard, where notifications and indications are switched on.
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        indicated.addDescriptor(config);
        service.addCharacteristic(characteristic);
        service.addCharacteristic(indicated);
        List<String> written = new ArrayList<>();
        CmdHandler handler = handler(service, written);
        BluetoothGatt gatt = handler.bluetoothGatt;
        List<String> replies = new ArrayList<>();
        OnReplyCallback reply = new OnReplyCallback() {
            public void success(CmdHandler h, Command command, Object payload) {
                replies.add(command.type + " ok");
            }

            public void error(CmdHandler h, Command command, String msg) {
                replies.add(command.type + " " + msg);
            }

            public boolean timeout(CmdHandler h, Command command) {
                return false;
            }
        };

        // A characteristic that only indicates is switched on with the indication value.
        shadowOf(gatt).allowCharacteristicNotification(indicated);
        handler.sendCommand(reply, command(Command.CommandType.ENABLE_NOTIFY, serviceUuid, indicateUuid, null));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // This descriptor result completes the ENABLE_NOTIFY command and produces the first reply,
        // ENABLE_NOTIFY ok.
        handler.onDescriptorResult(config, BluetoothGatt.GATT_SUCCESS);

        // Each failure answers its own command and the next one still runs; a tag of any type is logged.
        UUID missing = UUID.randomUUID();
        // The missing service fails ENABLE_NOTIFY and DISABLE_NOTIFY at once, with no result event
        // or timeout, and READ still starts behind them.
        handler.sendCommand(reply, command(Command.CommandType.ENABLE_NOTIFY, missing, indicateUuid, 1));
        handler.sendCommand(reply, command(Command.CommandType.DISABLE_NOTIFY, missing, indicateUuid, null));
        handler.sendCommand(reply, command(Command.CommandType.READ, serviceUuid, indicateUuid, 2));
        handler.onReadResult(indicated, BluetoothGatt.GATT_SUCCESS);
        // With no gatt, the next command fails with the message bluetoothGatt = null; the gatt is
        // put back for the write that follows.
        handler.bluetoothGatt = null;
        handler.sendCommand(reply, command(Command.CommandType.ENABLE_NOTIFY, serviceUuid, indicateUuid, null));
        handler.bluetoothGatt = gatt;
        handler.sendCommand(reply, write(serviceUuid, writeUuid, "A"));
        handler.onWriteResult(characteristic, BluetoothGatt.GATT_SUCCESS);
        String noService = " service is not offered by the remote device";
        assertEquals(Arrays.asList("ENABLE_NOTIFY ok", "ENABLE_NOTIFY" + noService, "DISABLE_NOTIFY" + noService,
                "READ ok", "ENABLE_NOTIFY bluetoothGatt = null", "WRITE ok"), replies);
        // The descriptor write does not pass through onCharacteristicWrite, so only the
        // characteristic write A is recorded.
        assertEquals(Arrays.asList("A"), written);
    }

    @Test
    public void reconnectStopsAfterTheSetCount() {
        Game.grantAll();
        // The phone can play its notification sound (link loss rings it).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BluetoothWristManager.getInstance().initialize(RuntimeEnvironment.getApplication(), "c", "k", new InitializeListener() {
            public void onInitializeSuccess() {
            }

            public void onInitializeFailure(String msg) {
            }
        });
        BandDevice band = BandDevice.bringUp();
        IBleDevice device = BluetoothWristManager.getInstance().getBleDevice();
        List<String> attempts = new ArrayList<>();
        // Allows two reconnect tries; the callback logs each as isAuto:count.
        device.setAutoConnect(true, 2, (isAuto, count) -> attempts.add(isAuto + ":" + count));
        device.connect(BandDevice.ADDRESS);
        run(5);
        // Five seconds are enough for connect and service discovery to finish.
        assertEquals(IBleDevice.DeviceStatus.DISCOVERSERVICES_COMPLETED, Device.getInstance(null).getDeviceStatus());

        band.setInRange(false);
        run(300);
        // The band makes two tries numbered 1 and 2, then one last call with isAuto false and the
        // count still 2 once the tries run out.
        assertEquals(Arrays.asList("true:1", "true:2", "false:2"), attempts);

        band.setInRange(true);
        device.connect(BandDevice.ADDRESS);
        run(5);
        // A disconnect asked for by the app starts no reconnect, so no attempt is added in the
        // next 300 seconds.
        device.disconnect();
        run(300);
        assertEquals(3, attempts.size());
    }

    @Test
    public void uuidFilterTakesOnlyTheBandService() {
        Game.grantAll();
        // Both devices advertise during the scan, and only the band's name must come through the
        // filter.
        RopeDevice.bringUp();
        BandDevice.bringUp();
        List<String> found = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        WristScannerListener listener = new WristScannerListener() {
            public void onScanSuccess(ExtendedBluetoothDevice device) {
                found.add(device.name);
            }

            public void onScanFailure(String msg) {
                failures.add(msg);
            }

            public void onScannerStatus(ScannerStatus status) {
            }
        };
        assertEquals(0, Scanner.getInstance().startScan2(new BluetoothDeviceUUIDFilter(), listener));
        Scanner.getInstance().stopScan2();
        assertEquals(Arrays.asList(BandDevice.NAME), found);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, startScan2 returns 5, reports one failure to the listener and
        // registers no scan callback with the LE scanner.
        assertEquals(5, Scanner.getInstance().startScan2(null, listener));
        assertEquals(1, failures.size());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
