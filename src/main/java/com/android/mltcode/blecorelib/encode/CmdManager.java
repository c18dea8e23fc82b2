package com.android.mltcode.blecorelib.encode;

import android.bluetooth.BluetoothGattCharacteristic;

import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.decode.BandD3Decoder;
import com.android.mltcode.blecorelib.imp.CmdHandler;
import com.android.mltcode.blecorelib.listener.OnReplyCallback;
import com.android.mltcode.blecorelib.manager.ICmdManager;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.UUID;

/**
 * Commands of one connection. The UUIDs are those of the service found on the band (Device sets
 * them when the services are discovered). initCommands turns on both notify characteristics;
 * what arrives on the notify characteristic goes to the first decoder, what arrives on the data
 * notify characteristic to the second. Writes go one at a time through the handler's queue.
 */
public class CmdManager implements ICmdManager {

    public static UUID serviceUuid;
    public static UUID notifyUuid;
    public static UUID writeUuid;
    public static UUID dataNotifyUuid;

    private final String logTag = CmdManager.class.getName();
    private final CmdHandler handler;
    private BandD3Decoder decoder;
    private BandD3Decoder decoder2;

    private final OnReplyCallback notifyCallback = new OnReplyCallback() {
        @Override
        public void success(CmdHandler handler, Command command, Object payload) {
            if (payload instanceof BluetoothGattCharacteristic) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) payload;
                byte[] value = characteristic.getValue();
                BandD3Decoder target = characteristic.getUuid().equals(dataNotifyUuid) ? decoder2 : decoder;
                if (target != null && value != null) {
                    target.decode(value.clone());
                }
            } else if (command != null && command.characteristicUUID.equals(dataNotifyUuid)) {
                // The second notification is on: the band can answer now.
                handler.onDeviceReady();
            }
        }

        @Override
        public void error(CmdHandler handler, Command command, String msg) {
            DebugLogger.e(logTag, "enable notify " + (command == null ? "" : command.characteristicUUID) + " " + msg);
        }

        @Override
        public boolean timeout(CmdHandler handler, Command command) {
            return false;
        }
    };

    public CmdManager(CmdHandler handler) {
        this.handler = handler;
    }

    @Override
    public void initCommands() {
        handler.sendCommand(notifyCallback, notifyCommand(notifyUuid));
        handler.sendCommand(notifyCallback, notifyCommand(dataNotifyUuid));
    }

    private Command notifyCommand(UUID characteristic) {
        Command command = Command.newInstance();
        command.serviceUUID = serviceUuid;
        command.characteristicUUID = characteristic;
        command.type = Command.CommandType.ENABLE_NOTIFY;
        command.tag = "enableNotify";
        return command;
    }

    @Override
    public void setDecoder(BandD3Decoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public void setDecoder2(BandD3Decoder decoder) {
        this.decoder2 = decoder;
    }

    /**
     * Commands that name no characteristic are written to the write characteristic.
     */
    @Override
    public void writeData(Command command) {
        if (command.serviceUUID == null) {
            command.serviceUUID = serviceUuid;
        }
        if (command.characteristicUUID == null) {
            command.characteristicUUID = writeUuid;
        }
        handler.syncQueue.enqueue(command);
    }
}
