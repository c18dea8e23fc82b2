/*
 * Checks, byte by byte, the frames DataManager builds for the band: header byte, checksum, flag
 * byte, command byte, two-byte payload length and payload, cut into 20-byte packets when long.
 * Settings out of range must give null. The helpers join packets, verify the length field and
 * checksum, and strip the six header bytes so payloads can be compared.
 */
package com.android.mltcode.blecorelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.mltcode.blecorelib.bean.Alarm;
import com.android.mltcode.blecorelib.bean.Longsit;
import com.android.mltcode.blecorelib.bean.Person;
import com.android.mltcode.blecorelib.decode.BandD3Decoder;
import com.android.mltcode.blecorelib.manager.DataManager;
import com.android.mltcode.blecorelib.mode.MessageMode;
import com.android.mltcode.blecorelib.mode.SportsMode;
import com.android.mltcode.blecorelib.mode.SportsState;
import com.android.mltcode.blecorelib.mode.SwithMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataManagerFramesTest {

    /**
     * Seven day flags all set; the alarm and long-sit frames turn this into the day mask 0x7F.
     */
    private static final byte[] EVERY_DAY = {1, 1, 1, 1, 1, 1, 1};

    @Before
    public void header() {
        // Set before each test because every expected frame starts with 0xAE, taken from this
        // static field.
        BandD3Decoder.headerByte = (byte) 0xAE;
    }

    private static byte[] join(List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : packets) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] payload(byte[] frame) {
        // Bytes 4 and 5 hold the payload length low byte first, so a frame is six header bytes
        // plus the payload.
        assertEquals((frame[4] & 0xFF) | (frame[5] & 0xFF) << 8, frame.length - 6);
        return Arrays.copyOfRange(frame, 6, frame.length);
    }

    private static void assertChecksum(byte[] frame) {
        int sum = 0;
        // The checksum covers flag, command, length and payload, from index 2 on, and keeps only
        // the low byte of the sum.
        for (int i = 2; i < frame.length; i++) sum += frame[i];
        assertEquals((byte) sum, frame[1]);
    }

    @Test
    public void bandFramesForBindUnbindSportWeatherAndAlarms() {
        byte[] bind = DataManager.getBindDeviceBytes("12345", "AA:BB:CC:DD:EE:FF", false);
        // The numeric ID 12345 (0x3039) goes out as six little-endian bytes after a leading 0,
        // then the six address bytes.
        assertArrayEquals(new byte[]{(byte) 0xAE, 0x49, 0x78, 0x60, 13, 0,
                0, 0x39, 0x30, 0, 0, 0, 0, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF}, bind);
        // An ID in colon-separated hex goes out as those bytes, then the band's address once.
        assertArrayEquals(new byte[]{0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF},
                payload(DataManager.getBindDeviceBytes("11:22:33:44:55:66", "AA:BB:CC:DD:EE:FF", false)));
        // An empty payload: checksum 0x78 + 0xA7 = 0x11F, kept as 0x1F.
        assertArrayEquals(new byte[]{(byte) 0xAE, 0x1F, 0x78, (byte) 0xA7, 0, 0},
                DataManager.getUnBindDeviceBytes(false, false));

        byte[] on = DataManager.getCheckHeartRateBytes(SwithMode.ON, true);
        // isV2 true adds bit 1 to the flags (0x7A); checksum 0x7A + 42 + 2 + 1 + 1 = 0xA8.
        assertArrayEquals(new byte[]{(byte) 0xAE, (byte) 0xA8, 0x7A, 42, 2, 0, 1, 1}, on);
        assertArrayEquals(new byte[]{1, 0}, payload(DataManager.getCheckHeartRateBytes(SwithMode.OFF, true)));

        byte[] sport = DataManager.getWriteSportsStateBytes(SportsMode.BADMINTON, SportsState.STOP);
        assertEquals(0x17, sport[3]);
        // The payload is the byte expected for BADMINTON, then the STOP ordinal 3.
        assertArrayEquals(new byte[]{10, 3}, payload(sport));
        byte[] result = DataManager.getSyncSportResultDataBytes(7, false);
        assertEquals(45, result[3]);
        assertArrayEquals(new byte[]{7}, payload(result));

        // A message longer than 14 payload bytes goes out in 20-byte packets of one frame.
        String text = "Hello from the band test";
        List<byte[]> msg = DataManager.getNotifycationBytes(MessageMode.SMS, text, false);
        // 24 text bytes plus a type byte and a two-byte length make 27 payload bytes; with the 6
        // header bytes that is 33, sent as 20 and 13.
        assertEquals(Arrays.asList(20, 13), Arrays.asList(msg.get(0).length, msg.get(1).length));
        byte[] frame = join(msg);
        // The checksum is checked on the joined packets, since it covers the whole frame and not
        // each packet.
        assertChecksum(frame);
        assertEquals(65, frame[3]);
        byte[] body = payload(frame);
        assertArrayEquals(new byte[]{(byte) MessageMode.SMS.ordinal(), 24, 0}, Arrays.copyOf(body, 3));
        assertEquals(text, new String(body, 3, 24));

        List<com.android.mltcode.blecorelib.bean.WeatherInfoBean> days = new ArrayList<>();
        days.add(new com.android.mltcode.blecorelib.bean.WeatherInfoBean(
                new java.util.GregorianCalendar(2026, 11, 17, 8, 30).getTime(), 3, -5, 2, -7));
        byte[] weather = DataManager.getWeatherBytes(false, days, false).get(0);
        assertChecksum(weather);
        assertEquals((byte) 0x84, weather[3]);
        assertArrayEquals(new byte[]{12, 17, 8, 30, 26, 12, 17, 3, 1, 5, 2, -7}, payload(weather));

        List<Alarm> alarms = new ArrayList<>();
        alarms.add(new Alarm(1, SwithMode.ON, 7, 30, EVERY_DAY, (byte) 5, "早"));
        alarms.add(new Alarm(2, SwithMode.OFF, 22, 0, new byte[]{1, 0, 1, 0, 0, 0, 0}, (byte) 3, null));
        byte[] list = join(DataManager.getWriteAlarmInfoSetVibrationBytes(alarms, false));
        assertChecksum(list);
        assertEquals(15, list[3]);
        // Alarm count 2, then per alarm: id, switch, hour, minute, day mask, vibration, name
        // length and UTF-8 name; days {1,0,1,0,0,0,0} give mask 5 and a null name length 0.
        assertArrayEquals(new byte[]{2, 1, 1, 7, 30, 0x7F, 5, 3, (byte) 0xE6, (byte) 0x97, (byte) 0xA9,
                2, 0, 22, 0, 5, 3, 0}, payload(list));
    }

    @Test
    public void flagBitsAndSequenceOfSplitFrames() {
        // single frames: bits 3..6 set, bit 1 urgent (isV2), bit 7 for read requests
        assertEquals(0x78, DataManager.getFindDeviceBytes(false)[2]);
        // 0xFA is 0x78 plus the urgent bit 0x02 and the read bit 0x80.
        assertEquals((byte) 0xFA, DataManager.getReadPersonInfoBytes(true)[2]);
        byte[] find = DataManager.getFindDeviceBytes(true);
        assertChecksum(find);
        assertEquals((byte) 0x80, find[3]);

        // split frames: bit 2 marks more than 14 payload bytes, bits 3..6 a rolling sequence
        byte[] fourteen = new byte[14];
        byte[] fifteen = new byte[15];
        List<byte[]> one = DataManager.getWriteListBytes((byte) 0x30, fourteen);
        assertEquals(1, one.size());
        // Fourteen payload bytes is the most that fits one 20-byte packet with the 6-byte header.
        assertEquals(20, one.get(0).length);
        List<byte[]> a = DataManager.getWriteListBytes((byte) 0x30, fifteen);
        List<byte[]> b = DataManager.getWriteListBytes((byte) 0x30, fifteen);
        assertEquals(Arrays.asList(20, 1), Arrays.asList(a.get(0).length, a.get(1).length));
        int fa = a.get(0)[2] & 0xFF, fb = b.get(0)[2] & 0xFF;
        // Mask 0x87 hides the sequence bits 3..6, leaving only the split bit 2 set.
        assertEquals(0x04, fa & 0x87);
        // The sequence is kept across calls and runs 0 to 14, so b's is a's plus 1 modulo 15;
        // building another split frame between a and b would shift it.
        assertEquals((((fa >> 3) & 0x0F) + 1) % 15, (fb >> 3) & 0x0F);
        assertChecksum(join(a));
    }

    @Test
    public void rejectedSettingsGiveNull() {
        assertNull(DataManager.getWritePersonInfoBytes(null, false));
        // Each row sets one of the four numbers to zero, and any zero makes the frame null.
        for (int[] p : new int[][]{{0, 5, 170, 60}, {20, 0, 170, 60}, {20, 5, 0, 60}, {20, 5, 170, 0}}) {
            assertNull(DataManager.getWritePersonInfoBytes(new Person(Person.Sex.MALE, p[0], p[1], p[2], p[3]), false));
        }
        // Expected payload: sex byte 1 for FEMALE, then 20, 5, 170 and 60, then a trailing 0.
        assertArrayEquals(new byte[]{1, 20, 5, (byte) 170, 60, 0},
                payload(DataManager.getWritePersonInfoBytes(new Person(Person.Sex.FEMALE, 20, 5, 170, 60), false)));

        // Rows try start hour 24, start minute 60, end hour 24, end minute 60 and interval 0, each
        // rejected.
        for (int[] l : new int[][]{{24, 0, 1, 0, 30}, {9, 60, 1, 0, 30}, {9, 0, 24, 0, 30}, {9, 0, 1, 60, 30}, {9, 0, 1, 0, 0}}) {
            assertNull(DataManager.getSettingLongsitBytes(new Longsit(SwithMode.ON, (byte) l[0], (byte) l[1],
                    (byte) l[2], (byte) l[3], EVERY_DAY, l[4]), false));
        }
        // A day flag other than 0 or 1 also rejects the setting.
        assertNull(DataManager.getSettingLongsitBytes(new Longsit(SwithMode.ON, (byte) 9, (byte) 0, (byte) 1,
                (byte) 0, new byte[]{1, 2, 0, 0, 0, 0, 0}, 30), false));
        // A range from 22:00 to 1:00 across midnight is accepted; interval 300 (0x012C) goes out
        // little-endian as 44, 1.
        assertArrayEquals(new byte[]{1, 22, 0, 1, 0, 0x7F, 44, 1}, payload(DataManager.getSettingLongsitBytes(
                new Longsit(SwithMode.ON, (byte) 22, (byte) 0, (byte) 1, (byte) 0, EVERY_DAY, 300), false)));

        for (int[] al : new int[][]{{24, 0, 5}, {7, 60, 5}, {7, 0, 0}}) {
            assertNull(DataManager.getWriteAlarmInfoSetVibrationBytes(Arrays.asList(
                    new Alarm(0, SwithMode.ON, al[0], al[1], EVERY_DAY, (byte) al[2], null)), false));
        }
        assertNull(DataManager.getWriteAlarmInfoSetVibrationBytes(Arrays.asList(
                new Alarm(0, SwithMode.ON, 7, 0, new byte[]{0, 0, 0, 0, 0, 0, 3}, (byte) 5, null)), false));
        Alarm loud = new Alarm(0, SwithMode.ON, 7, 0, EVERY_DAY, (byte) 25, "");
        byte[] capped = payload(DataManager.getWriteAlarmInfoSetVibrationBytes(Arrays.asList(loud), false).get(0));
        assertEquals(20, capped[6]);
        // The cap to 20 is also written back into the Alarm object passed in.
        assertEquals(20, loud.getVibrationTime());

        // An all-day interval of 0 is rejected, 200 is capped to 127, and OFF still sends the
        // interval.
        assertNull(DataManager.getHeartRateAllDayBytes(SwithMode.ON, 0, false));
        assertArrayEquals(new byte[]{1, 127}, payload(DataManager.getHeartRateAllDayBytes(SwithMode.ON, 200, false)));
        assertArrayEquals(new byte[]{0, 127}, payload(DataManager.getHeartRateAllDayBytes(SwithMode.OFF, 127, false)));
    }
}
