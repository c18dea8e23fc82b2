package com.android.mltcode.blecorelib.cmd;

import java.util.Arrays;
import java.util.UUID;

/**
 * 蓝牙命令: one GATT operation on a characteristic, with the bytes to write.
 */
public class Command {

    public enum CommandType {
        READ,
        WRITE,
        WRITE_NO_RESPONSE,
        ENABLE_NOTIFY,
        DISABLE_NOTIFY
    }

    public UUID serviceUUID;
    public UUID characteristicUUID;
    public CommandType type = CommandType.WRITE;
    public byte[] data;
    /**
     * Milliseconds to wait before running the command; 0 runs it at once.
     */
    public int delay;
    public Object tag;

    public static Command newInstance() {
        return new Command();
    }

    @Override
    public String toString() {
        return "Command{type=" + type + ", service=" + serviceUUID + ", characteristic=" + characteristicUUID
                + ", data=" + Arrays.toString(data) + ", delay=" + delay + ", tag=" + tag + "}";
    }
}
