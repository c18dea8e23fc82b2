/*
 * Replacement for the rope maker's SDK (not served by any registry), written from bluetoothRope's
 * calls: builds the rope's command frames and parses its notification frames into the registered
 * DataListener.
 *
 * Frame: A5, command, payload length, payload, checksum (low byte of the sum of command, length
 * and payload). Values in payloads are 16-bit, high byte first.
 *   app to rope: 10 free, 11 count <target>, 12 long-time <seconds>, 13 ready count <target>,
 *                14 ready long-time <seconds>, 20 pause, 21 continue, 22 stop, 30 version request
 *   rope to app: 30 version <hardware length> <hardware> <software> (ASCII),
 *                40 mode <mode> <value>, 41 real-time <mode> <bpm> <count> <extra>
 *   modes: 0 free, 1 timing (value: seconds), 2 count (value: jumps)
 */
package command;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import listener.DataListener;
import packet.PacketWriter;
import util.HexUtil;
import util.Logger;

public class RopeCommand {

    public static final int HEADER = 0xA5;

    public static final int CMD_FREE = 0x10;
    public static final int CMD_COUNT = 0x11;
    public static final int CMD_LONG_TIME = 0x12;
    public static final int CMD_READY_COUNT = 0x13;
    public static final int CMD_READY_LONG_TIME = 0x14;
    public static final int CMD_PAUSE = 0x20;
    public static final int CMD_CONTINUE = 0x21;
    public static final int CMD_STOP = 0x22;
    public static final int CMD_VERSION = 0x30;
    public static final int CMD_MODE = 0x40;
    public static final int CMD_REAL_TIME = 0x41;

    public static final int MODE_FREE = 0;
    public static final int MODE_TIMING = 1;
    public static final int MODE_COUNT = 2;

    private static DataListener listener;

    public static void registerListener(DataListener dataListener) {
        listener = dataListener;
    }

    public static byte[] startFreeCommand() {
        return frame(CMD_FREE, new byte[0]);
    }

    public static byte[] startCountCommand(int type) {
        return frame(CMD_COUNT, value(type));
    }

    public static byte[] startLongTimeCommand(int type) {
        return frame(CMD_LONG_TIME, value(type));
    }

    public static byte[] readyCountCommand(int type) {
        return frame(CMD_READY_COUNT, value(type));
    }

    public static byte[] readyLongTimeCommand(int type) {
        return frame(CMD_READY_LONG_TIME, value(type));
    }

    public static byte[] pauseCommand() {
        return frame(CMD_PAUSE, new byte[0]);
    }

    public static byte[] continueCommand() {
        return frame(CMD_CONTINUE, new byte[0]);
    }

    public static byte[] stopCommand() {
        return frame(CMD_STOP, new byte[0]);
    }

    public static byte[] versionRequest() {
        return frame(CMD_VERSION, new byte[0]);
    }

    /** Builds one frame around the payload. */
    public static byte[] frame(int cmd, byte[] payload) {
        PacketWriter writer = new PacketWriter(payload.length + 4);
        writer.writeByte(HEADER);
        writer.writeByte(cmd);
        writer.writeByte(payload.length);
        writer.writeBytes(payload);
        writer.writeByte(checksum(cmd, payload));
        return writer.toBytes();
    }

    private static int checksum(int cmd, byte[] payload) {
        int sum = cmd + payload.length;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }

    private static byte[] value(int value) {
        return new PacketWriter(2).writeShort(value).toBytes();
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
    }

    /** Parses one notification frame; frames that are malformed or of unknown commands are logged and dropped. */
    public static void parseResponse(byte[] data) {
        if (data == null || data.length < 4 || (data[0] & 0xFF) != HEADER
                || (data[2] & 0xFF) != data.length - 4) {
            Logger.log("RopeCommand: not a frame " + HexUtil.toHexString(data, true));
            return;
        }
        int cmd = data[1] & 0xFF;
        byte[] payload = Arrays.copyOfRange(data, 3, data.length - 1);
        if ((data[data.length - 1] & 0xFF) != checksum(cmd, payload)) {
            Logger.log("RopeCommand: bad checksum " + HexUtil.toHexString(data, true));
            return;
        }
        if (listener == null) {
            Logger.log("RopeCommand: no listener for " + HexUtil.toHexString(data, true));
            return;
        }
        switch (cmd) {
            case CMD_VERSION:
                if (payload.length >= 1 && (payload[0] & 0xFF) < payload.length) {
                    int hardwareLength = payload[0] & 0xFF;
                    listener.onHardwareVersion(new String(payload, 1, hardwareLength, StandardCharsets.US_ASCII));
                    listener.onSoftwareVersion(new String(payload, 1 + hardwareLength,
                            payload.length - 1 - hardwareLength, StandardCharsets.US_ASCII));
                    return;
                }
                break;
            case CMD_MODE:
                if (payload.length == 3) {
                    int mode = payload[0] & 0xFF;
                    if (mode == MODE_FREE) {
                        listener.onFreeMode();
                        return;
                    } else if (mode == MODE_TIMING) {
                        listener.onTimingMode(u16(payload, 1));
                        return;
                    } else if (mode == MODE_COUNT) {
                        listener.onCountMode(u16(payload, 1));
                        return;
                    }
                }
                break;
            case CMD_REAL_TIME:
                if (payload.length == 7) {
                    listener.onRealTimeData(payload[0] & 0xFF, u16(payload, 1), u16(payload, 3), u16(payload, 5));
                    return;
                }
                break;
            default:
                break;
        }
        Logger.log("RopeCommand: unhandled frame " + HexUtil.toHexString(data, true));
    }
}
