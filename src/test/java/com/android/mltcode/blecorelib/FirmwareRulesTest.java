package com.android.mltcode.blecorelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.mltcode.blecorelib.bean.DeviceBean;
import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.decode.BandD3Decoder;
import com.android.mltcode.blecorelib.encode.UIupdate;
import com.android.mltcode.blecorelib.listener.InitializeListener;
import com.android.mltcode.blecorelib.listener.OnProgerssListener;
import com.android.mltcode.blecorelib.manager.BleDevice;
import com.android.mltcode.blecorelib.manager.BluetoothWristManager;
import com.android.mltcode.blecorelib.manager.ICmdManager;
import com.android.mltcode.blecorelib.mode.ErrorCode;
import com.android.mltcode.blecorelib.network.HttpResultParser;
import com.android.mltcode.blecorelib.ota.SoftwareManager;
import com.android.mltcode.blecorelib.ota.SoftwareManager.SoftwareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The rules under the firmware jobs: versions, the request sign, UIupdate's blocks. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {

    @Test
    public void versionsParseAndCompareWithoutTheMajor() {
        // The four-part band version and the three-part one below without its leading part both
        // give code 1234; 7 is kept as the device sequence.
        SoftwareInfo band = SoftwareManager.parseVersionWithSeq("0.2.3.4", 7);
        assertEquals(1234, band.getVersionCode());
        assertEquals(7, band.getDeviceSeq());
        assertEquals(1234, SoftwareManager.parseVersion("2.3.4").getVersionCode());
        SoftwareInfo server = SoftwareManager.parseCompactVersion("1235", "http://h/f.bin");
        assertEquals("http://h/f.bin", server.getUrl());
        // A compact server version carries only the code and URL, with no hardware name.
        assertNull(server.getHardwareName());

        SoftwareManager manager = SoftwareManager.getManager();
        manager.setDeviceInfo(band);
        manager.setLatestInfo(server);
        // 1235 against the band's 1234 counts as newer.
        assertTrue(manager.hasNewerVersion());
        manager.setLatestInfo(SoftwareManager.parseCompactVersion("9224", "u"));
        assertFalse(manager.hasNewerVersion());
        manager.setLatestInfo(SoftwareManager.parseCompactVersion("1300", "u"));
        assertTrue(manager.hasNewerVersion());
        // An equal code is not newer.
        manager.setLatestInfo(SoftwareManager.parseCompactVersion("1234", "u"));
        assertFalse(manager.hasNewerVersion());
    }

    @Test
    public void signIsMd5OfSortedParamsAndKey() {
        HashMap<String, String> params = new HashMap<>();
        // Empty values still enter the signed string, as "lon=&" and "lat=&".
        params.put("lon", "");
        params.put("date", "2026-12-17");
        params.put("cityName", "深圳");
        params.put("lat", "");
        // Keys are sorted first, so the HashMap's iteration order does not affect the hash.
        assertEquals("17D4C7DCF5D3EA2BB746D880C6611022", HttpResultParser.createSign(params, "YOUR_SIGN_KEY"));
    }

    private static byte[] le(int value) {
        // Four bytes of value, low byte first.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** The command and payload of a frame, as its packets joined hold them. */
    private static String frame(List<byte[]> packets) {
        byte[] all = new byte[0];
        for (byte[] p : packets) {
            all = Arrays.copyOf(all, all.length + p.length);
            System.arraycopy(p, 0, all, all.length - p.length, p.length);
        }
        // The command byte in decimal followed by the payload from index 6; an empty string when
        // nothing was written.
        return all.length == 0 ? "" : (all[3] & 0xff) + Arrays.toString(Arrays.copyOfRange(all, 6, all.length));
    }

    private static String chunk(byte[] file, int from, int len, int position) {
        // Expected 0xc2 chunk payload: 4-byte length, 4-byte position, then that many file bytes.
        byte[] payload = new byte[8 + len];
        System.arraycopy(le(len), 0, payload, 0, 4);
        System.arraycopy(le(position), 0, payload, 4, 4);
        System.arraycopy(file, from, payload, 8, len);
        return 0xc2 + Arrays.toString(payload);
    }

    @Test
    public void uiUpdateSendsEachBlockHeaderThenTheChunksTheBandAsksFor() {
        BluetoothWristManager.getInstance().initialize(RuntimeEnvironment.getApplication(), "", "", new InitializeListener() {
            public void onInitializeSuccess() { }
            public void onInitializeFailure(String msg) { }
        });
        List<byte[]> written = new ArrayList<>();
        // The sender records each command's bytes as they are written, so a call's writes can be
        // compared right after it.
        BleDevice.getBleDevice().setCmdSender(new ICmdManager() {
            public void initCommands() { }
            public void setDecoder(BandD3Decoder decoder) { }
            public void setDecoder2(BandD3Decoder decoder) { }
            public void writeData(Command command) { written.add(command.data); }
        });
        // Two blocks, each a 27-byte header and a body; each header holds its body length, 100 and
        // 50, little-endian at offset 13.
        byte[] file = new byte[27 + 100 + 27 + 50];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        System.arraycopy(le(100), 0, file, 13, 4);
        System.arraycopy(le(50), 0, file, 127 + 13, 4);
        List<String> progress = new ArrayList<>();
        UIupdate update = UIupdate.getInstance().setSource(BleDevice.getBleDevice(), file);
        update.setProgressListener(new OnProgerssListener() {
            public void start() { }
            public void onProgress(float p) { progress.add(String.valueOf(Math.round(p))); }
            public void finish() { progress.add("finish"); }
            public void cancel() { }
            public void fail(ErrorCode code, String msg) { progress.add(msg); }
        });

        update.sendPackets();
        // The first header goes out alone in a 0xc0 frame.
        assertEquals(0xc0 + Arrays.toString(Arrays.copyOfRange(file, 0, 27)), frame(written));
        // A 0xc0 reply of {40, 0} asks for 40-byte chunks; each 0xc2 reply carries the bytes
        // received so far, and the next chunk starts there, the last one of block one holding the
        // 20 bytes left of 100. A reply of 100 brings the second header; the band then asks for 64
        // but only 50 remain, sent at position 127, where the second block starts in the file. A
        // 0xc2 reply of 50 ends the job with nothing written.
        Object[][] steps = {
                {0xc0, new byte[]{40, 0}, chunk(file, 27, 40, 0)},
                {0xc2, le(40), chunk(file, 67, 40, 40)},
                {0xc2, le(80), chunk(file, 107, 20, 80)},
                {0xc2, le(100), 0xc0 + Arrays.toString(Arrays.copyOfRange(file, 127, 154))},
                {0xc0, new byte[]{64, 0}, chunk(file, 154, 50, 127)},
                {0xc2, le(50), ""},
        };
        for (Object[] step : steps) {
            written.clear();
            update.onReply((Integer) step[0], (byte[]) step[1]);
            assertEquals(step[2], frame(written));
        }
        // Progress comes on 0xc2 replies as file bytes done over all 204: 67/204 rounds to 33,
        // 107/204 to 52, 127/204 to 62, then 100.
        assertEquals(Arrays.asList("33", "52", "62", "100", "finish"), progress);
        assertTrue(UIupdate.getInstance().isFinished());

        // setHeadLen, then sendPackets, starts the second block with its own header.
        update = UIupdate.getInstance().setSource(BleDevice.getBleDevice(), file);
        update.sendPackets();
        // setHeadLen moves the transfer to the next block, so the following sendPackets writes the
        // second header.
        update.setHeadLen();
        written.clear();
        update.sendPackets();
        assertEquals(0xc0 + Arrays.toString(Arrays.copyOfRange(file, 127, 154)), frame(written));
        // Ends this second run, which never receives band replies.
        update.finishUpdate();
    }
}
