package com.android.mltcode.blecorelib.decode;

import com.android.mltcode.blecorelib.bean.BindResult;
import com.android.mltcode.blecorelib.bean.SportProcessBean;
import com.android.mltcode.blecorelib.bean.SportsReult;
import com.android.mltcode.blecorelib.bean.SyncStatusBean;
import com.android.mltcode.blecorelib.encode.UIupdate;
import com.android.mltcode.blecorelib.imp.Device;
import com.android.mltcode.blecorelib.manager.BleDevice;
import com.android.mltcode.blecorelib.manager.Callback;
import com.android.mltcode.blecorelib.mode.CallbackMode;
import com.android.mltcode.blecorelib.mode.ResultMode;
import com.android.mltcode.blecorelib.mode.SyncStatusMode;
import com.android.mltcode.blecorelib.pack.Packparser;
import com.android.mltcode.blecorelib.utils.DebugLogger;

/**
 * Turns each frame the band sent into the Callback that the data listeners get. Payloads are
 * little-endian:
 * <pre>
 * 0x60 bind result      result (ResultMode ordinal)                 BIND_RESULT, BindResult
 * 0x17 sport state      sport (SportsMode ordinal + 1), state        SPORTS_MODE_STATUS, int[]{mode, state}
 * 0x18 sport process    step u16, calorie u16, distance u16, heart   SPORTS_PROCESS_DATA, SportProcessBean
 * 0x20 sync status      status (SyncStatusMode ordinal), type mask   SYSNC_STATUS, SyncStatusBean
 * 0x2D / 0x31 result    sport, start u32, end u32, avg heart,        SPORTS_RESULT_DATA / _S02, SportsReult
 *                       max heart, calorie u16
 * 0x29 real-time data   type, value: 4 heart rate, 8 blood pressure  HEART_RATE, BLOOD_PRESSURE, BLOOD_OXYGEN,
 *                       (high, low), 0x10 oxygen, 0x20 battery;      BATTERY: Integer or int[];
 *                       1 sport, 2 sleep, 0x40 version               SPORTS_DATA, SLEEP_DATA, VERSION: int[]
 * 0xC0..0xC4 update     the band's answer to an update frame,        OTA_UPDATE, the CmdBean
 *                       handed to UIupdate.onReply
 * 0xFF response         command answered, result                     RESPONSE, int[]{cmd, result}
 * settings read back    the setting's bytes                          PERSON, CLOCK, ...: int[]
 * </pre>
 * Anything else goes on as OTHER with its CmdBean.
 */
public class BandD3Parser {

    private final String logTag = BandD3Parser.class.getName();
    private Device device;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void parse(CmdBean cmd) {
        DebugLogger.d(logTag, "parse " + cmd);
        Callback<?> callback = toCallback(cmd);
        BleDevice bleDevice = BleDevice.getBleDevice();
        if (bleDevice != null) {
            bleDevice.onDataCallback(callback);
        }
    }

    private Callback<?> toCallback(CmdBean cmd) {
        byte[] data = cmd.getData();
        Packparser parser = new Packparser(data);
        switch (cmd.getCmd()) {
            case 0x60:
                return new Callback<>(CallbackMode.BIND_RESULT, new BindResult(ResultMode.values()[parser.readUnsignedByte()]));
            case 0x17:
                return new Callback<>(CallbackMode.SPORTS_MODE_STATUS,
                        new int[]{parser.readUnsignedByte() - 1, parser.readUnsignedByte()});
            case 0x18:
                return new Callback<>(CallbackMode.SPORTS_PROCESS_DATA, new SportProcessBean(parser.readUnsignedShort(),
                        parser.readUnsignedShort(), parser.readUnsignedShort(), parser.readUnsignedByte()));
            case 0x20:
                return new Callback<>(CallbackMode.SYSNC_STATUS,
                        new SyncStatusBean(SyncStatusMode.values()[parser.readUnsignedByte()], parser.readUnsignedByte()));
            case 0x2D:
                return new Callback<>(CallbackMode.SPORTS_RESULT_DATA, readSportsResult(parser));
            case 0x31:
                return new Callback<>(CallbackMode.SPORTS_RESULT_DATA_S02, readSportsResult(parser));
            case 0x29:
                return readRealTimeData(parser, data);
            case 0xC0:
            case 0xC1:
            case 0xC2:
            case 0xC3:
            case 0xC4:
                // The running update goes on from the band's answer.
                UIupdate.getInstance().onReply(cmd.getCmd(), data);
                return new Callback<>(CallbackMode.OTA_UPDATE, cmd);
            case 0xFF:
                return new Callback<>(CallbackMode.RESPONSE, new int[]{parser.readUnsignedByte(), parser.readUnsignedByte()});
            default:
                CallbackMode mode = settingMode(cmd.getCmd());
                if (mode == null) {
                    return new Callback<>(CallbackMode.OTHER, cmd);
                }
                return new Callback<>(mode, unsigned(data, 0));
        }
    }

    private SportsReult readSportsResult(Packparser parser) {
        int sportType = parser.readUnsignedByte() - 1;
        long startTime = parser.readInt() & 0xFFFFFFFFL;
        long endTime = parser.readInt() & 0xFFFFFFFFL;
        int avgHeart = parser.readUnsignedByte();
        int maxHeart = parser.readUnsignedByte();
        return new SportsReult(sportType, startTime, endTime, avgHeart, maxHeart, parser.readUnsignedShort());
    }

    private Callback<?> readRealTimeData(Packparser parser, byte[] data) {
        int type = parser.readUnsignedByte();
        switch (type) {
            case 0x04:
                return new Callback<>(CallbackMode.HEART_RATE, parser.readUnsignedByte());
            case 0x08:
                return new Callback<>(CallbackMode.BLOOD_PRESSURE, new int[]{parser.readUnsignedByte(), parser.readUnsignedByte()});
            case 0x10:
                return new Callback<>(CallbackMode.BLOOD_OXYGEN, parser.readUnsignedByte());
            case 0x20:
                return new Callback<>(CallbackMode.BATTERY, parser.readUnsignedByte());
            case 0x01:
                return new Callback<>(CallbackMode.SPORTS_DATA, unsigned(data, 1));
            case 0x02:
                return new Callback<>(CallbackMode.SLEEP_DATA, unsigned(data, 1));
            case 0x40:
                return new Callback<>(CallbackMode.VERSION, unsigned(data, 1));
            default:
                return new Callback<>(CallbackMode.OTHER, unsigned(data, 0));
        }
    }

    /**
     * The mode of a setting the band reports back, by the command that sets or reads it.
     */
    private static CallbackMode settingMode(int cmd) {
        switch (cmd) {
            case 0x00: return CallbackMode.PERSON;
            case 0x01: return CallbackMode.STEP_TARGET;
            case 0x03: return CallbackMode.CLOCK;
            case 0x04: return CallbackMode.LONG_SIT;
            case 0x05: return CallbackMode.NOT_REMIND;
            case 0x06: return CallbackMode.NOTICE_WAYS;
            case 0x07: return CallbackMode.NOTICE_LEVEL;
            case 0x08: return CallbackMode.GESTURE;
            case 0x0A: return CallbackMode.HEART_RATE_ALARM;
            case 0x0B: return CallbackMode.ALL_DAY_HEART_RATE;
            case 0x0C: return CallbackMode.DISPLAY_ITEMS;
            case 0x0D: return CallbackMode.TIME_STYLE;
            case 0x10: return CallbackMode.LIGHT_SCREEN_SWITCH;
            case 0x12: return CallbackMode.ALL_DAY_BLOOD_PRESSURE;
            case 0x1F: return CallbackMode.MUSIC_CONTROL;
            case 0x40: return CallbackMode.MSG_SWITCH;
            case 0x80: return CallbackMode.FIND_PHONE;
            case 0x81: return CallbackMode.TAKE_PHOTO;
            case 0x85: return CallbackMode.TARGET_REMINDER;
            default: return null;
        }
    }

    private static int[] unsigned(byte[] data, int from) {
        int[] values = new int[Math.max(0, data.length - from)];
        for (int i = 0; i < values.length; i++) {
            values[i] = data[from + i] & 0xFF;
        }
        return values;
    }
}
