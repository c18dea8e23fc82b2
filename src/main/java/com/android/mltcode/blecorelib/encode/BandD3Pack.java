/*
 * Builds outgoing command frames for the band. Each pack method lays out a payload under one
 * command byte, and each requestCmd method sends a command with no payload, usually with the flag
 * bit set. Frames come from two builders that share one layout: header, checksum, flag byte,
 * command, length and payload. buildPacket fills the flag byte with fixed bits and bumps the
 * per-instance packetCount, while buildRaw takes its flag byte from buildFlags, which advances a
 * static sequence number shared by all instances. Most payloads longer than 14 bytes go to
 * splitPacket, which builds one buildRaw frame and returns it cut into 20-byte chunks, in order.
 */
package com.android.mltcode.blecorelib.encode;

import android.text.TextUtils;
import android.util.Log;

import com.android.mltcode.blecorelib.bean.Alarm;
import com.android.mltcode.blecorelib.bean.ContactBean;
import com.android.mltcode.blecorelib.bean.DisplayItem;
import com.android.mltcode.blecorelib.bean.Longsit;
import com.android.mltcode.blecorelib.bean.MsgSwith;
import com.android.mltcode.blecorelib.bean.MusicInfo;
import com.android.mltcode.blecorelib.bean.NotRemind;
import com.android.mltcode.blecorelib.bean.TimeStyleItem;
import com.android.mltcode.blecorelib.bean.WeatherBean;
import com.android.mltcode.blecorelib.bean.WeatherInfoBean;
import com.android.mltcode.blecorelib.dataOperator.SendPacketOper;
import com.android.mltcode.blecorelib.decode.BandD3Decoder;
import com.android.mltcode.blecorelib.mode.SportsMode;
import com.android.mltcode.blecorelib.mode.SportsState;
import com.android.mltcode.blecorelib.mode.SwithMode;
import com.android.mltcode.blecorelib.pack.Packparser;
import com.android.mltcode.blecorelib.utils.ContextUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BandD3Pack {
    /**
     * Per-instance count of frames produced by buildPacket; frames built through buildRaw are not
     * counted.
     */
    private int packetCount;
    /**
     * Shared by every instance and advanced once per buildFlags call, so each split message or
     * packCmdWithFlags frame takes the next value no matter which instance built it.
     */
    private static int sequence = 0;

    /**
     * Flag byte: bit 7 = flag, bit 1 = urgent, bit 2 = multi-packet,
     * bits 3..6 = rolling sequence number.
     */
    private static byte buildFlags(boolean urgent, boolean flag, boolean last) {
        byte flags = 0;
        if (flag) {
            flags = (byte) 0x80;
            Log.d("READ", "flag = " + flags);
        }
        if (urgent) flags |= 0x02;
        if (last) flags |= 0x04;
        // Each call consumes one sequence value. Modulo 15 keeps it in 0..14, so after the shift
        // by 3 it lands only in bits 3 to 6; for example sequence 11 contributes 11 << 3 = 0x58.
        // It is ORed on top of the flag, urgent and multi-packet bits set above.
        flags |= (sequence++ % 0x0F) << 3;
        return flags;
    }

    /**
     * The payload is a count byte followed by five bytes per alarm: type, on/off ordinal, hour,
     * minute and weekday mask, sent under command 3. Two alarms give 11 bytes and one frame; three
     * give 16 bytes and are split.
     */
    public ArrayList<byte[]> packAlarms(List<Alarm> alarms, boolean urgent) {
        byte[] pv = new byte[(1 + alarms.size() * 5)];
        int index = 0;
        pv[index++] = (byte) alarms.size();
        for (int i = 0; i < alarms.size(); i++) {
            Alarm alarm = alarms.get(i);
            // i2 and index leapfrog, so each pair of assignments advances two bytes; after the
            // mask write and increment, index points at the next alarm's first byte.
            int i2 = index + 1;
            pv[index] = (byte) alarm.getType();
            index = i2 + 1;
            pv[i2] = (byte) alarm.getOpened().ordinal();
            i2 = index + 1;
            pv[index] = (byte) alarm.getHour();
            index = i2 + 1;
            pv[i2] = (byte) alarm.getMunite();
            pv[index] = computeDayMask(alarm.getRepeat());
            index++;
        }
        byte cmd = 3;
        // The limit is 14 because the 6-byte frame header plus 14 payload bytes exactly fills one
        // 20-byte chunk of splitPacket.
        if (pv.length > 14) {
            return splitPacket(cmd, pv, urgent);
        }

        ArrayList<byte[]> packs = new ArrayList<>();
        packs.add(packCmd(cmd, pv, urgent));
        return packs;
    }

    /**
     * Element i equal to 1 sets bit i, so index 0 maps to 0x01 and index 6 to 0x40; any other
     * value leaves the bit clear. For {1,0,1,0,0,0,1} the result is 1|4|64 = 69. An array whose
     * length is not 7 yields 0, meaning no repeat days.
     */
    private byte computeDayMask(byte[] repeat) {
        byte bits = 0;
        if (repeat.length != 7) {
            return bits;
        }
        if (repeat[0] == 1) {
            bits = (byte) 1;
        }
        if (repeat[1] == 1) {
            bits = (byte) (bits | 2);
        }
        if (repeat[2] == 1) {
            bits = (byte) (bits | 4);
        }
        if (repeat[3] == 1) {
            bits = (byte) (bits | 8);
        }
        if (repeat[4] == 1) {
            bits = (byte) (bits | 16);
        }
        if (repeat[5] == 1) {
            bits = (byte) (bits | 32);
        }
        if (repeat[6] == 1) {
            bits = (byte) (bits | 64);
        }
        return bits;
    }

    public byte[] requestCmdNeg64(boolean urgent) {
        // (byte) 192 is 0xC0; null data gives a bare 6-byte frame with the flag bit clear.
        return packCmd((byte) 192, null, urgent);
    }

    public ArrayList<byte[]> packMusicInfo(MusicInfo mInfo, boolean urgent) {
        try {
            ArrayList<byte[]> packets = new ArrayList<>();
            // The 9 fixed bytes are six state bytes plus three length bytes. The buffer size uses
            // the lengths the bean reports, while the copy offsets below use the actual UTF-8 byte
            // counts. The two must agree, or arraycopy throws and the catch returns an empty list.
            byte[] bytes = new byte[9 + mInfo.getArtistNameLength() + mInfo.getAlbumNameLength() + mInfo.getMusicNameLength()];
            bytes[0] = (byte) (mInfo.isPlaying() ? 0 : 1);
            bytes[1] = mInfo.getVolume();
            // Duration and progress are split into a low byte then a high byte, so 300 becomes
            // 0x2C, 0x01 and anything above 65535 loses its upper bits.
            bytes[2] = (byte) (mInfo.getDuration() & 255);
            bytes[3] = (byte) ((mInfo.getDuration() >> 8) & 255);
            bytes[4] = (byte) (mInfo.getProgress() & 255);
            bytes[5] = (byte) ((mInfo.getProgress() >> 8) & 255);
            bytes[6] = mInfo.getArtistNameLength();
            byte[] artistBytes = mInfo.getArtist().getBytes("UTF-8");
            System.arraycopy(artistBytes, 0, bytes, 7, artistBytes.length);
            // Offsets are chained. The album length byte sits right after the artist text at 7 +
            // artist length, the album text starts one byte later, and the music-name length byte
            // and text follow the album text the same way.
            bytes[artistBytes.length + 6 + 1] = mInfo.getAlbumNameLength();
            byte[] albumNameBytes = mInfo.getAlbum().getBytes("UTF-8");
            System.arraycopy(albumNameBytes, 0, bytes, ((artistBytes.length + 6) + 1) + 1, albumNameBytes.length);
            bytes[(((artistBytes.length + 6) + 1) + albumNameBytes.length) + 1] = mInfo.getMusicNameLength();
            byte[] musicNameBytes = mInfo.getMusicName().getBytes("UTF-8");
            System.arraycopy(musicNameBytes, 0, bytes, ((((artistBytes.length + 6) + 1) + albumNameBytes.length) + 1) + 1, musicNameBytes.length);
            if (bytes.length > 14) {
                packets = splitPacket((byte) 0x1F, bytes,urgent);
            } else {
                packets.add(packCmd((byte) 0x1F, bytes,urgent));
            }
            return packets;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Each item's mode ordinal is shifted left by its list position and ORed into the first byte;
     * ordinals 1, 0, 1 give 1|0|4 = 5. The byte cast drops anything shifted past bit 7, and the
     * second byte is always 0.
     */
    public byte[] packTimeStyles(List<TimeStyleItem> list, boolean urgent) {
        byte[] bytes = new byte[]{(byte) 0, (byte) 0};
        for (int i = 0; i < list.size(); i++) {
            TimeStyleItem dataItem = list.get(i);
            bytes[0] = (byte) (bytes[0] | (dataItem.getMode().ordinal() << i));
        }
        return packCmd((byte) 13, bytes, urgent);
    }

    /**
     * With type true every entry is sent: a 4-byte issue time taken from the first entry, then 8
     * bytes per entry. With type false only the first entry goes out, always 12 bytes and one
     * frame. One entry with type true is also 12 bytes; two entries make 20 and are split. An
     * empty list throws on get(0), and the catch returns an empty list.
     */
    public ArrayList<byte[]> packWeatherInfo(boolean type, List<WeatherInfoBean> list, boolean urgent) {
        ArrayList<byte[]> packs = new ArrayList<>();
        byte[] bytes;

        try {
            if (type) {
                bytes = new byte[(list.size() * 8 + 4)];
                bytes[0] = list.get(0).getIssuedMonth();
                bytes[1] = list.get(0).getIssuedDay();
                bytes[2] = list.get(0).getIssuedHour();
                bytes[3] = list.get(0).getIssuedMinute();
                byte[] detailBytes = new byte[(list.size() * 8)];
                for (int i = 0; i < list.size(); i++) {
                    WeatherInfoBean weatherInfo = list.get(i);
                    // Every field is cast to a single byte, so only the low 8 bits of each value,
                    // including the year, are kept.
                    detailBytes[(i * 8) + 0] = (byte) weatherInfo.getWeatherYear();
                    detailBytes[(i * 8) + 1] = (byte) weatherInfo.getWeatherMonth();
                    detailBytes[(i * 8) + 2] = (byte) weatherInfo.getWeatherDay();
                    detailBytes[(i * 8) + 3] = (byte) weatherInfo.getWeatherType();
                    detailBytes[(i * 8) + 4] = (byte) weatherInfo.getTempSymbol();
                    detailBytes[(i * 8) + 5] = (byte) weatherInfo.getTemp();
                    detailBytes[(i * 8) + 6] = (byte) weatherInfo.getMaxTemp();
                    detailBytes[(i * 8) + 7] = (byte) weatherInfo.getMinTemp();
                }
                System.arraycopy(detailBytes, 0, bytes, 4, (list.size() * 8));
            } else {
                bytes = new byte[12];
                bytes[0] = list.get(0).getIssuedMonth();
                bytes[1] = list.get(0).getIssuedDay();
                bytes[2] = list.get(0).getIssuedHour();
                bytes[3] = list.get(0).getIssuedMinute();
                byte[] current = new byte[8];
                current[0] = (byte) list.get(0).getWeatherYear();
                current[1] = (byte) list.get(0).getWeatherMonth();
                current[2] = (byte) list.get(0).getWeatherDay();
                current[3] = (byte) list.get(0).getWeatherType();
                current[4] = (byte) list.get(0).getTempSymbol();
                current[5] = (byte) list.get(0).getTemp();
                current[6] = (byte) list.get(0).getMaxTemp();
                current[7] = (byte) list.get(0).getMinTemp();
                System.arraycopy(current, 0, bytes, 4, 8);
            }

            if (bytes.length > 14) {
                packs = splitPacket((byte) 0x84, bytes,urgent);
            } else {
                packs.add(packCmd((byte) 0x84, bytes,urgent));
            }
            return packs;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public byte[] requestCmd6(boolean urgent) {
        // Read requests pass null data and set the flag bit, the same pattern requestCmd3 uses to
        // read alarms; the other requestCmd methods built with buildPacket(..., true) follow it.
        return buildPacket((byte) 6, null, urgent, true);
    }

    public byte[] packToggleCmd6(int toggleA, int toggleB, boolean urgent) {
        byte[] bytes = new byte[1];
        Packparser parser = new Packparser(bytes);
        // toggleB goes to bit position 0 and toggleA to bit position 1 of the single payload byte.
        // packToggleCmd8 uses the opposite assignment, so the two methods are not interchangeable.
        parser.writeBits((byte) toggleB, 0, false);
        parser.writeBits((byte) toggleA, 1, true);

        return packCmd((byte) 6, bytes,urgent);
    }

    public byte[] requestCmd8(boolean urgent) {
        return buildPacket((byte) 8, null, urgent, true);
    }

    public byte[] packToggleCmd8(int toggleA, int toggleB, boolean urgent) {
        byte[] bytes = new byte[1];
        Packparser parser = new Packparser(bytes);

        // Here toggleA is bit 0 and toggleB is bit 1, the reverse of packToggleCmd6.
        parser.writeBits((byte) toggleA, 0, false);
        parser.writeBits((byte) toggleB, 1, true);


        return packCmd((byte) 8, bytes, urgent);
    }

    public byte[] requestCmd85(boolean urgent) {
        return buildPacket((byte) 0x85, null, urgent, true);
    }

    public byte[] packCmd85(byte enable, boolean urgent) {
        return packCmd((byte) 0x85, new byte[]{enable}, urgent);
    }

    public byte[] requestCmd12(boolean urgent) {
        return buildPacket((byte) 12, null, urgent, true);
    }

    public byte[] requestCmd13(boolean urgent) {
        return buildPacket((byte) 13, null, urgent, true);
    }

    public byte[] packCmd32Value(int value, boolean urgent) {
        // Shares command 32 with packPairValue, which sends two bytes instead of one.
        return packCmd((byte) 32, new byte[]{(byte) value},urgent);
    }

    public byte[] packPairValue(int type, int seconds,boolean urgent){
        // seconds is cast to one byte, so 300 is sent as 44.
        return packCmd((byte) 32, new byte[]{(byte)type,(byte)seconds},urgent);
    }

    public byte[] packCmd45Value(int value, boolean urgent) {
        return packCmd((byte) 45, new byte[]{(byte) value},urgent);
    }

    /**
     * The payload is the type byte, the UTF-8 byte count split low byte then high byte, then the
     * text. "abc" gives 6 bytes and one frame; twelve ASCII characters give 15 bytes and are
     * split. Non-ASCII characters take several bytes, so the count is of the encoding, not of the
     * characters. An encoding failure leaves the list empty.
     */
    public ArrayList<byte[]> packTextCmd65(int type, String name, boolean urgent) {
        ArrayList<byte[]> list=new ArrayList<>();
        try {
            byte[] data = name.getBytes("UTF-8");
            byte[] tp = new byte[(data.length + 3)];
            tp[0] = (byte) type;
            tp[1] = (byte) (data.length & 0xFF);
            tp[2] = (byte) ((data.length >> 8) & 0xFF);
            System.arraycopy(data, 0, tp, 3, data.length);

            if (tp.length > 14) {
                list = splitPacket((byte) 65, tp,urgent);
            } else {
                list.add(packCmd((byte) 65, tp,urgent));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same layout as packTextCmd65, with an index in byte 0 and command 66.
     */
    public ArrayList<byte[]> packTextCmd66(int index, String name,boolean urgent){
        ArrayList<byte[]> list=new ArrayList<>();
        try {
            byte[] data = name.getBytes("UTF-8");
            byte[] tp = new byte[(data.length + 3)];
            tp[0] = (byte) index;
            tp[1] = (byte) (data.length & 0xFF);
            tp[2] = (byte) ((data.length >> 8) & 0xFF);
            System.arraycopy(data, 0, tp, 3, data.length);

            if (tp.length > 14) {
                list = splitPacket((byte) 66, tp,urgent);
            } else {
                list.add(packCmd((byte) 66, tp,urgent));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return list;
    }

    public byte[] packCmd129(byte type, boolean urgent) {
        return packCmd((byte) 0x81, new byte[]{type}, urgent);
    }

    /**
     * 软件读取闹钟的指令
     */
    public byte[] requestCmd3(boolean urgent) {
        return buildPacket((byte) 3, null, urgent, true);
    }

    /**
     * Extends the packAlarms layout to seven fixed bytes per alarm, adding vibration time and a
     * content length byte, followed by the UTF-8 content, under command 15. A null or empty list
     * yields the one-byte payload {0}. One alarm with content "Hi" gives 1 + 7 + 2 = 10 bytes and
     * one frame.
     */
    public ArrayList<byte[]> packAlarmList(List<Alarm> alarmlist, boolean urgent) {
        int datalength = 0;
        boolean has = false;
        if (alarmlist != null && alarmlist.size() > 0) {
            has = true;
        }
        if (has) {
            for (Alarm information : alarmlist) {
                // byteLength must count the content exactly as the loop below writes it, including
                // 0 for empty text, or the buffer size and the write positions drift apart.
                datalength += byteLength(information.getContent());
            }
        }
        byte[] value = new byte[(1 + ((has ? alarmlist.size() : 0) * 7)) + datalength];
        int index = 0 + 1;
        value[0] = (byte) (has ? alarmlist.size() : 0);
        if (has) {
            for (int i = 0; i < alarmlist.size(); i++) {
                Alarm information = alarmlist.get(i);
                int i2 = index + 1;
                value[index] = (byte) information.getType();
                index = i2 + 1;
                value[i2] = (byte) information.getOpened().ordinal();
                i2 = index + 1;
                value[index] = (byte) information.getHour();
                index = i2 + 1;
                value[i2] = (byte) information.getMunite();
                i2 = index + 1;
                value[index] = computeDayMask(information.getRepeat());
                index = i2 + 1;
                value[i2] = information.getVibrationTime();
                String name = information.getContent();
                // Empty content still writes its zero length byte, which is the seventh fixed byte
                // counted in the buffer size.
                if (TextUtils.isEmpty(name)) {
                    value[index] = (byte) 0;
                    index++;
                } else {
                    try {
                        byte[] data = name.getBytes("UTF-8");
                        // The length byte goes at index, then each data byte at i2, with index and
                        // i2 stepping together; after the loop index points just past the text.
                        i2 = index + 1;
                        value[index] = (byte) data.length;
                        for (byte b : data) {
                            index = i2 + 1;
                            value[i2] = b;
                            i2 = index;
                        }
                        index = i2;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (value.length > 14) {
            return splitPacket((byte) 15, value,urgent);
        }

        ArrayList<byte[]> packs = new ArrayList<>(1);
        packs.add(packCmd((byte) 15, value,urgent));
        return packs;
    }

    public byte[] requestCmd11(boolean urgent) {
        return buildPacket((byte) 11, null, urgent, true);
    }

    public byte[] packCmd11Value(int type, int times,boolean urgent) {
        // times is sent as its low byte, so 260 becomes 4.
        return packCmd((byte) 11, new byte[]{(byte) type, (byte) (times & 0xFF)},urgent);
    }

    /**
     * Returns the UTF-8 length, or 0 for null, empty or unencodable text, matching how
     * packAlarmList writes empty content.
     */
    private int byteLength(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        try {
            return name.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
    }

    public byte[] requestCmd7(boolean urgent) {
        return buildPacket((byte) 7, null, urgent, true);
    }

    public byte[] packCmd7Value(int type,boolean urgent){
        return packCmd((byte) 7, new byte[]{(byte) type},urgent);
    }

    public byte[] packCmd7Empty(int type, int upType,boolean urgent){
        // A zero-length array produces the same 6-byte frame as null data: a length field of 0 and
        // a checksum over bytes 2 to 5 only.
        return packCmd((byte) 7, new byte[0],urgent);
    }

    public byte[] requestCmd18(boolean urgent) {
        return buildPacket((byte) 18, null, urgent, true);
    }
    public byte[] packCmd18Empty(int type, int sub, boolean urgent) {
        return buildPacket((byte) 18, new byte[0], false, false);
    }

    /**
     * Eight bytes: mode ordinal, start hour and minute, end hour and minute, weekday mask, and the
     * duration as a low byte then a high byte (90 gives 0x5A, 0x00). At 8 bytes it always fits one
     * frame, under command 4.
     */
    public byte[] packLongsit(Longsit longsit, boolean urgent) {
        byte[] data = new byte[]{(byte) longsit.getMode().ordinal(), longsit.getStartHour(), (byte) longsit.getStartMin(),
                (byte) longsit.getEndHour(), (byte) longsit.getEndMin(), computeDayMask(longsit.getRepeat()),
                (byte) (longsit.getDuration() & 255), (byte) ((longsit.getDuration() >> 8) & 255)};
        return packCmd((byte) 0x04, data, urgent);
    }

    /**
     * 勿扰
     *
     * @param notRemind 勿扰模式的属性
     */
    public byte[] packNotRemind(NotRemind notRemind, boolean urgent) {
        // Five bytes, the on/off ordinal followed by start and end hour and minute, under command
        // 5.
        byte[] data = new byte[]{(byte) notRemind.getOpened().ordinal(), (byte) notRemind.getStartHour(), (byte) notRemind.getStartMin(),
                (byte) notRemind.getEndHour(), (byte) notRemind.getEndMin()};
        return packCmd((byte) 0x05, data,urgent);
    }

    public byte[] requestCmd5(boolean urgent) {
        return buildPacket((byte) 5, null, urgent, true);
    }

    public byte[] requestCmd4(boolean urgent) {
        return buildPacket((byte) 4, null, urgent, true);
    }

    public byte[] requestCmd0(boolean urgent) {
        return buildPacket((byte) 0, null, urgent, true);
    }

    public byte[] packSportsState(SportsMode mode, SportsState state) {
        // Mode ordinals are sent one-based, so the first SportsMode constant is 1, while the state
        // stays zero-based; urgent and flag are always clear.
        return buildPacket((byte) 0x17, new byte[]{(byte) (mode.ordinal() + 1), (byte) state.ordinal()}, false, false);
    }

    public byte[] packPersonInfo(int sex, int age, int walkUnit, int height, int weight, boolean urgent){
        // Each value is cast to one byte, so a height of 175 is sent as 0xAF and reads back
        // correctly only as unsigned; values above 255 wrap. The sixth byte is always 0, under
        // command 0.
        byte[] temp = new byte[6];
        temp[0] = (byte) sex;
        temp[1] = (byte) age;
        temp[2] = (byte) walkUnit;
        temp[3] = (byte) height;
        temp[4] = (byte) weight;
        temp[5] = (byte) 0;
        return packCmd((byte) 0x00, temp,urgent);
    }

    public byte[] requestCmd1(boolean urgent) {
        return buildPacket((byte) 1, null, urgent, true);
    }

    public byte[] packCmd1Empty(int target,boolean urgent){
        // An empty payload, so the frame is just the 6-byte header.
        byte[] packs = new byte[]{
        };
        return packCmd((byte) 0x01, packs,urgent);
    }

    public byte[] requestCmd25(boolean urgent) {
        return buildPacket((byte) 0x19, null, urgent, true);

    }

    public byte[] packCmd25Bytes(byte type, byte sync, byte size, byte[] datas) {
        // Returns null instead of a frame when there is no data. Otherwise the payload is type,
        // sync and size followed by the data, sent as one frame under command 0x19 with urgent
        // clear and no splitting, even past 14 bytes.
        if (datas == null || datas.length <= 0) {
            return null;
        }
        byte[] temp = new byte[(datas.length + 3)];
        temp[0] = type;
        temp[1] = sync;
        temp[2] = size;
        for (int i = 0; i < datas.length; i++) {
            temp[i + 3] = datas[i];
        }
        return packCmd((byte) 0x19, temp, false);
    }

    public byte[] requestCmd16(boolean urgent) {
        return buildPacket((byte) 16, null, urgent, true);
    }

    public byte[] packCmd16Value(int value, boolean urgent) {
        return packCmd((byte) 16, new byte[]{(byte) value},urgent);
    }

    public byte[] packCmd10Pair(int mode, int bpm, boolean urgent) {
        // bpm is sent as its low byte only.
        return packCmd((byte) 10, new byte[]{(byte) mode, (byte) (bpm & 0xFF)},urgent);
    }

    public byte[] requestCmd10(boolean urgent) {
        return buildPacket((byte) 10, null, urgent, true);
    }

    public byte[] packCmd9Value(int mode, boolean urgent) {
        return packCmd((byte) 9, new byte[]{(byte) mode},urgent);
    }

    public byte[] packCmd25Pair(int type, int state, boolean urgent) {
        // Same command 25 as packCmd25Bytes, but with a two-byte type and state payload.
        return packCmd((byte) 25, new byte[]{(byte) type, (byte) (state & 0xFF)},urgent);
    }

    public byte[] packCmd22(byte value, boolean urgent) {
        // Calls buildPacket directly with the flag clear, which is what packCmd does too.
        return buildPacket((byte) 22, new byte[]{value}, urgent, false);
    }

    public byte[] packCmd98Or167(boolean clearData, boolean urgent) {
        // The choice picks the command byte itself, 0x62 (98) or 0xA7 (167), and no payload is
        // sent.
        byte param = 0;
        if (clearData) {
            param = (byte) 0x62;
        } else {
            param = (byte) 0xA7;
        }
        return packCmd(param, null,urgent);
    }

    public ArrayList<byte[]> packUnacked(int type, byte style, byte danceStyle,
                                         byte weatherType, byte temp, byte tempFormat,
                                         byte ancsNotify, String name, String address,
                                         String body, boolean urgent) {
        // tp 0 makes buildMessage use command 0x43; packAcked passes 1 for 0x44.
        return buildMessage(0, type, style, danceStyle, weatherType, temp, tempFormat, ancsNotify, name, address, body, urgent);
    }

    public ArrayList<byte[]> packAcked(int type, byte style,
                                       byte danceStyle, byte weatherType,
                                       byte temp, byte tempFormat,
                                       byte ancsNotify, String name,
                                       String address, String body, boolean urgent) {
        return buildMessage(0x01, type, style, danceStyle, weatherType, temp, tempFormat, ancsNotify, name, address, body, urgent);
    }

    /**
     * Layout: index byte; name length as two bytes (low first) and the name; six single-byte
     * fields from style to ancsNotify; phone length and phone; message length and message. The
     * fixed part is 13 bytes, 11 before the phone text and 2 for the message length. All-empty
     * strings give 13 bytes and one frame, while name "Al", phone "123" and no message give 2 + 11
     * + 3 + 2 = 18 bytes, which are split.
     */
    private ArrayList<byte[]> buildMessage(int tp, int index,
                                           byte style, byte danceStyle,
                                           byte weatherType, byte temp,
                                           byte tempFormat, byte ancsNotify,
                                           String name, String phonenum,
                                           String message, boolean urgent) {
        ArrayList<byte[]> packs = new ArrayList<>();
        int i;
        try {
            byte[] nameBytes = new byte[0];
            byte[] phoneNumberBytes = new byte[0];
            byte[] messageBytes = new byte[0];
            // Null and empty strings both stay as empty arrays, so their length fields are 0 and
            // no text bytes follow.
            if (name != null && !TextUtils.isEmpty(name)) {
                nameBytes = name.getBytes("UTF-8");
            }
            if (phonenum != null && !TextUtils.isEmpty(phonenum)) {
                phoneNumberBytes = phonenum.getBytes("UTF-8");
            }
            if (message != null && !TextUtils.isEmpty(message)) {
                messageBytes = message.getBytes("UTF-8");
            }
            int namesize = nameBytes.length;
            int phonelength = phoneNumberBytes.length;
            int messagesize = messageBytes.length;
            byte[] packs2 = new byte[(((namesize + 11) + phonelength) + 2 + messagesize)];
            // i stays 0, so every + i offset below equals the plain offset.
            i = 0;
            packs2[0] = (byte) index;
            packs2[1] = (byte) (namesize & 255);
            packs2[2] = (byte) ((namesize >> 8) & 255);
            System.arraycopy(nameBytes, 0, packs2, 3, namesize);
            Log.d("testtest", "3==========" + (namesize + 3));
            packs2[namesize + 3] = style;
            packs2[namesize + 4] = danceStyle;
            packs2[namesize + 5] = weatherType;
            packs2[namesize + 6] = temp;
            packs2[namesize + 7] = tempFormat;
            packs2[namesize + 8] = ancsNotify;
            packs2[namesize + 9] = (byte) (phonelength & 255);
            packs2[namesize + 10] = (byte) ((phonelength >> 8) & 255);
            System.arraycopy(phoneNumberBytes, 0, packs2, (namesize + 11) + i, phonelength);
            Log.d("testtest", ((namesize + 11) + i) + "==========" + ((namesize + 11) + i + phonelength));
            // The message length sits right after the phone text, at namesize + 11 + phonelength,
            // and the message starts two bytes later.
            packs2[(namesize + 11) + i + phonelength] = (byte) (messagesize & 255);
            packs2[((namesize + 12) + i) + phonelength] = (byte) ((messagesize >> 8) & 255);
            System.arraycopy(messageBytes, 0, packs2, (namesize + 13) + i + phonelength, messagesize);
            Log.d("testtest", ((namesize + 13) + i + phonelength) + "==========" + ((i + ((namesize + 13) + phonelength)) + messagesize));
            // Any nonzero tp maps to 0x44, not just 1.
            if (tp == 0) {
                tp = 0x43;
            }
            else{
                tp = 0x44;
            }
            if (packs2.length > 14) {
                return splitPacket((byte) tp, packs2,urgent);
            }
            packs.add(packCmd((byte) tp, packs2, urgent));
            return packs;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returns null rather than an empty list, so callers must check for it.
            return null;
        }
    }

    /**
     * Builds one whole frame with buildRaw, then cuts it into 20-byte chunks; only the first chunk
     * carries the header and checksum. A 16-byte payload makes a 22-byte frame and ceil(22 / 20) =
     * 2 chunks, of 20 and 2 bytes. Payloads of 14 bytes or less, which packWeatherForecast and
     * packContacts can pass, give a single chunk with the multi-packet bit clear.
     */
    public ArrayList<byte[]> splitPacket(byte type, byte[] data, boolean urgent) {
        // Unlike buildPacket, this path goes through buildFlags, so the frame takes the next
        // rolling sequence number and bit 2 marks payloads over 14 bytes; the flag bit is always
        // clear.
        byte[] packets = buildRaw(buildFlags(urgent, false, ((data == null ? (short) 0 : (short) data.length) > 14)), type, data);
        int packcount = (int) Math.ceil((double) (((float) packets.length) / 20.0f));
        ArrayList<byte[]> packs = new ArrayList<>(packcount);
        for (int i = 0; i < packcount; i++) {
            int d_start = i * 20;
            int d_end = d_start + 20;
            // The last chunk takes whatever remains, from 1 to 20 bytes.
            if (i == packcount - 1) {
                d_end = packets.length;
            }
            byte[] newdata = new byte[(d_end - d_start)];
            System.arraycopy(packets, d_start, newdata, 0, newdata.length);
            packs.add(newdata);
        }
        return packs;
    }

    /**
     * At most four forecasts are sent. The payload is a name length byte and UTF-8 name, an entry
     * count, then six bytes per entry: weather index, day as two bytes (low first), type, and the
     * low and high values converted by ContextUtil.toInt with type. "Paris" with three entries
     * gives 5 + 2 + 18 = 25 bytes, a 31-byte frame split into chunks of 20 and 11. It always goes
     * through splitPacket with urgent clear, under command 0x2B.
     */
    public ArrayList<byte[]> packWeatherForecast(String name, int type, int day, List<WeatherBean> weathers) {
        int weatherSize = weathers.size();
        try {
            if (weatherSize > 4) {
                weatherSize = 4;
            }
            byte[] nameBytes = name.getBytes("utf-8");
            byte[] packs = new byte[((nameBytes.length + 2) + (weatherSize * 6))];
            packs[0] = (byte) nameBytes.length;
            System.arraycopy(nameBytes, 0, packs, 1, nameBytes.length);
            packs[nameBytes.length + 1] = (byte) weatherSize;
            int index = (nameBytes.length + 1) + 1;
            for (int i = 0; i < weatherSize; i++) {
                WeatherBean weather = weathers.get(i);
                int i2 = index + 1;
                packs[index] = (byte) ContextUtil.getWeatherIndex(weather.weather);
                index = i2 + 1;
                packs[i2] = (byte) (day & 255);
                i2 = index + 1;
                packs[index] = (byte) ((day >> 8) & 255);
                index = i2 + 1;
                packs[i2] = (byte) type;
                i2 = index + 1;
                packs[index] = (byte) ContextUtil.toInt(weather.low, type);
                index = i2 + 1;
                packs[i2] = (byte) ContextUtil.toInt(weather.high, type);
            }

            return splitPacket((byte) 0x2B, packs,false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] requestCmd15(boolean urgent) {
        return buildPacket((byte) 15, null, urgent, true);
    }

    public byte[] packCmd21Flag(boolean flag, boolean urgent) {
        // The byte is inverted: flag true sends 0 and false sends 1.
        return packCmd((byte) 21, new byte[]{(byte) (!flag ? 1 : 0)},urgent);
    }

    /**
     * 设备地址
     *
     * @param address
     * @param name
     */
    public byte[] packDeviceAddress(String address, String name, boolean urgent) {
        // The 13-byte payload leaves byte 0 at 0 and then takes the address and the name's bytes.
        // A decimal address is written as six bytes, lowest first. Anything else falls to the
        // catch and is read as colon-separated hex written in text order, so "0A:0B" writes 0x0A
        // then 0x0B.
        byte[] data = new byte[13];
        Packparser aBits = new Packparser(data);
        aBits.skip(1);
        try {
            long add = Long.parseLong(address);
            aBits.writeByte((byte) (add & 0xFF));
            aBits.writeByte((byte) ((add >> 8) & 0xFF));
            aBits.writeByte((byte) ((add >> 16) & 0xFF));
            aBits.writeByte((byte) ((add >> 24) & 0xFF));
            aBits.writeByte((byte) ((add >> 32) & 0xFF));
            aBits.writeByte((byte) ((add >> 40) & 0xFF));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            String[] tt = address.split(":");
            for (int i = 0; i < tt.length; i++) {
                Integer aByte = Integer.valueOf(tt[i], 0x10);
                aBits.writeByte(aByte.byteValue());
            }
        }
        // The name is also parsed as colon-separated hex, not as text; a part that is not hex
        // throws a NumberFormatException that nothing here catches.
        String[] tt = name.split(":");
        for (int i = 0; i < tt.length; i++) {
            Integer aByte = Integer.valueOf(tt[i], 0x10);
            aBits.writeByte(aByte.byteValue());
        }
        return packCmd((byte) 96, data, urgent);
    }

    public byte[] packCurrentTime(boolean urgent) {
        // Seven bytes: the year split low byte then high byte, month, day, hour in 24-hour form,
        // minute and second, read from a Calendar in the default time zone. Calendar months start
        // at 0, hence the + 1.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int minute = cal.get(Calendar.MINUTE);
        return packCmd((byte) 0x02,
                new byte[]{
                        (byte) (year & 0xFF),
                        (byte) ((year >> 8) & 0xFF),
                        (byte) month, (byte) day,
                        (byte) cal.get(Calendar.HOUR_OF_DAY),
                        (byte) minute,
                        (byte) cal.get(Calendar.SECOND)},urgent);
    }

    public byte[] packMsgSwitches(List<MsgSwith> msgSwithList, boolean urgent) {
        // Each switch writes its mode ordinal at the bit position given by its type ordinal within
        // the two-byte field; types missing from the list leave their bit at 0.
        byte[] data = new byte[2];
        Packparser aBits = new Packparser(data);
        for (MsgSwith swith : msgSwithList) {
            aBits.writeBits16((byte) swith.getMode().ordinal(), swith.getType().ordinal(), false);
        }
        return packCmd((byte) 64, data, urgent);
    }

    public byte[] requestCmd49(int value) {
        // Goes through packCmdWithFlags, so unlike the buildPacket-based requests it carries a
        // rolling sequence number, with the flag bit set and urgent clear.
        return packCmdWithFlags((byte) 49, new byte[]{(byte) value}, false, true);
    }

    public byte[] packDisplayItems(short enableMask, List<DisplayItem> items, boolean urgent) {
        // Byte 2 holds the total item count, but only displayed items get a mode byte (ordinal +
        // 1), packed from byte 3 with no gaps, and the unused tail stays 0. Four items with two
        // displayed give the two mask bytes, 4, m1, m2, 0, 0. The payload is never split.
        int datasize = items.size();
        byte[] packs = new byte[(datasize + 3)];
        packs[0] = (byte) (enableMask & 255);
        packs[1] = (byte) ((enableMask >> 8) & 255);
        packs[2] = (byte) datasize;
        int index = 3;
        for (int i = 0; i < datasize; i++) {
            if (items.get(i).isDisplay()) {
                packs[index] = (byte) (items.get(i).getDisplayMode().ordinal() + 1);
                index++;
            }
        }
        return packCmd((byte) 12, packs, urgent);
    }

    /**
     * Each contact becomes its own chunk list from splitPacket with urgent set, under command 80.
     * The payload holds the total count and a one-based position as shorts, then the name length
     * byte and name, then the number length byte and number, so the builder size is 2 + 2 + 1 +
     * name + 1 + number. An encoding failure returns null and discards contacts already packed.
     */
    public List<List<byte[]>> packContacts(List<ContactBean> beans) {
        try {
            List<List<byte[]>> result = new ArrayList<>();
            int total = beans.size();
            int index = 0;
            while (index < beans.size()) {
                ContactBean bean = beans.get(index);
                byte[] nameData = bean.name.getBytes("UTF-8");
                byte[] numberData = bean.number.getBytes("UTF-8");
                SendPacketOper aByteBuilder = new SendPacketOper((((nameData.length + 5) + 1) + numberData.length));
                aByteBuilder.put((short) total);
                aByteBuilder.put((short) (index + 1));
                aByteBuilder.put((byte) nameData.length);
                aByteBuilder.put(nameData);
                aByteBuilder.put((byte) numberData.length);
                aByteBuilder.put(numberData);
                result.add(splitPacket((byte) 80, aByteBuilder.toByteArray(),true));
                index++;
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] requestCmd64(boolean urgent) {
        return buildPacket((byte) 64, null, urgent, true);
    }

    public byte[] packCmd135Bytes(byte type, byte sendtype, byte sendcount, boolean urgent) {
        // 0x87 is command 135, with a three-byte payload.
        return packCmd((byte) 0x87, new byte[]{type, sendtype, sendcount},urgent);
    }

    public byte[] packCmdFF(byte command, byte result, boolean urgent) {
        return packCmd((byte) 0xFF, new byte[]{command, result},urgent);
    }

    public byte[] packSwitchMode20(SwithMode mode,boolean urgent) {
        byte[] bytes = new byte[1];
        bytes[0] = (byte) mode.ordinal();
        return packCmd((byte) 20, bytes,urgent);
    }

    public byte[] packSwitchMode42(int subCmd, SwithMode mode,boolean urgent) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) subCmd;
        bytes[1] = (byte) mode.ordinal();
        return packCmd((byte) 42, bytes,urgent);
    }

    public byte[] packSwitchMode45(byte subCmd, SwithMode mode, boolean urgent) {
        // Shares command 45 with packCmd45Value, sending a sub-command and a mode instead of one
        // value.
        return packCmd((byte) 45, new byte[]{subCmd, (byte) mode.ordinal()}, urgent);
    }

    public byte[] packSwitchEmpty24(SwithMode mode,int step,int kcal,int distance,int heartRate){
        return buildPacket((byte) 24, new byte[0], false, false);
    }

    public byte[] packCmd41(byte value, boolean urgent){
        return packCmd((byte) 41, new byte[]{value},urgent);
    }

    public byte[] packCmd128(boolean urgent) {
        // (byte) -128 is 0x80; the payload is a single zero byte.
        return packCmd((byte) -128, new byte[1],urgent);
    }

    public byte[] packCmdRaw(byte subCmd, byte[] data, boolean flag) {
        // The third argument reaches packCmd as urgent, so despite its name it sets the urgent
        // bit, not the flag bit; packCmdDirect and packAuto pass it the same way.
        return packCmd(subCmd, data, flag);
    }

    public ArrayList<byte[]> packAuto(byte subCmd, byte[] data, boolean flag) {
        // Fourteen bytes or fewer go out as one buildPacket frame with fixed sequence bits; longer
        // data goes through splitPacket and buildRaw with a rolling sequence number.
        if (data.length <= 14) {
            ArrayList<byte[]> packs = new ArrayList<>();
            packs.add(packCmdDirect(subCmd, data, flag));
            return packs;
        }
        return splitPacket(subCmd, data, flag);
    }

    public byte[] packCmdWithFlags(byte subCmd, byte[] data, boolean urgent, boolean flag) {
        // Returns a single buildRaw frame that is never chunked, even when data over 14 bytes sets
        // the multi-packet bit.
        return buildRaw(buildFlags(urgent, flag, ((data == null ? (short) 0 : (short) data.length) > 14)), subCmd, data);
    }

    public byte[] packCmdDirect(byte subCmd, byte[] data, boolean flag) {
        return packCmd(subCmd, data, flag);
    }

    public byte[] packCmd(byte subCmd, byte[] data, boolean urgent) {
        // Every packCmd frame has the flag bit clear.
        return buildPacket(subCmd, data, urgent, false);
    }

    public byte[] requestCmdNeg60(boolean urgent) {
        // (byte) -60 is 0xC4, sent with an empty payload and the flag clear.
        return packCmd((byte) -60, new byte[0], urgent);
    }

    private static byte[] buildRaw(byte flag, byte subCmd, byte[] data) {
        // Frame: header byte, checksum, flag byte, command, 16-bit length via writeShortLe, then
        // the payload. The checksum is the byte sum of positions 2 to 5 plus every payload byte,
        // modulo 256, with the header left out. Flag 0x00, command 0x03 and payload {1, 5} give 0
        // + 3 + 2 + 0 + 1 + 5 = 11, so byte 1 is 0x0B.
        short length = data == null ? (short) 0 : (short) data.length;
        byte[] packets = new byte[(length + 6)];
        Packparser sBits = new Packparser(packets);
        sBits.writeByte(BandD3Decoder.headerByte);
        sBits.skip(1);
        sBits.writeByte(flag);
        sBits.writeByte(subCmd);
        sBits.writeShortLe(length);
        // Bytes 2 to 5 are already written here, so the sum can start from them; the checksum is
        // stored at byte 1 only after the payload is added.
        byte sum = (byte) ((packets[2] + packets[3]) + packets[4] + packets[5]);
        if (length > 0) {
            for (byte value : data) {
                sum = (byte) (sum + value);
                sBits.writeByte(value);
            }
        }
        packets[1] = (byte) (sum & 255);
        return packets;
    }

    /**
     * Builds a single packet: header, checksum (byte 1), flag bits, command,
     * payload length and payload.
     */
    public byte[] buildPacket(byte subCmd, byte[] data, boolean urgent, boolean flag) {
        // Uses the same frame layout and checksum as buildRaw, but builds the flag byte from bits:
        // bit 7 from flag, bit 1 from urgent, bits 3 to 6 always set and bit 2 never, and it
        // consumes no sequence number. The length goes through writeShort here, not writeShortLe.
        // Null data and an empty array both yield a 6-byte frame whose checksum covers bytes 2 to
        // 5 only.
        int i = 0;
        byte[] packets;
        if (data != null) {
            int length = data.length;
            packets = new byte[length + 6];
            Packparser sBits = new Packparser(packets);
            sBits.writeByte(BandD3Decoder.headerByte);
            sBits.skip(1);
            sBits.writeBits(flag ? (byte) 1 : (byte) 0, 7, false);
            sBits.writeBits(urgent ? (byte) 1 : (byte) 0, 1, false);
            sBits.writeBits((byte) 1, 3, false);
            sBits.writeBits((byte) 1, 4, false);
            sBits.writeBits((byte) 1, 5, false);
            sBits.writeBits((byte) 1, 6, true);
            sBits.writeByte(subCmd);
            sBits.writeShort((short) length);
            // The four header bytes after the checksum slot are complete at this point, so the
            // running sum starts from them before the payload bytes are added.
            byte sum = (byte) (packets[2] + packets[3] + packets[4] + packets[5]);
            for (; i < data.length; i++) {
                byte value = data[i];
                sum += value;
                sBits.writeByte(value);
            }
            // The checksum fills the slot skipped at byte 1 once every byte it covers is known.
            sBits.setByteAt((byte) (sum & 0xFF), 1);
        } else {
            packets = new byte[6];
            Packparser sBits = new Packparser(packets);
            sBits.writeByte(BandD3Decoder.headerByte);
            sBits.skip(1);
            sBits.writeBits(flag ? (byte) 1 : (byte) 0, 7, false);
            sBits.writeBits(urgent ? (byte) 1 : (byte) 0, 1, false);
            sBits.writeBits((byte) 1, 3, false);
            sBits.writeBits((byte) 1, 4, false);
            sBits.writeBits((byte) 1, 5, false);
            sBits.writeBits((byte) 1, 6, true);
            sBits.writeByte(subCmd);
            sBits.writeShort((short) 0);
            sBits.setByteAt((byte) ((byte) (packets[2] + packets[3] + packets[4] + packets[5]) & 0xFF), 1);
        }
        packetCount++;
        return packets;
    }
}
