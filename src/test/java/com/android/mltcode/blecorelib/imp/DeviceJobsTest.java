/*
 * Each job's listener pushes one string per outcome onto a blocking queue, and next takes them in
 * order, so a test reads results as text in the order they came. setUp starts BandServer,
 * initializes BluetoothWristManager and takes the Device singleton. Jobs that talk to the band
 * first connect a BandDevice and then read back the frames it received. answering swaps in a local
 * HTTP server for replies BandServer does not give.
 */
package com.android.mltcode.blecorelib.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.mltcode.blecorelib.bean.DeviceBean;
import com.android.mltcode.blecorelib.bean.MusicInfo;
import com.android.mltcode.blecorelib.listener.InitializeListener;
import com.android.mltcode.blecorelib.listener.OnCheckOtaListener;
import com.android.mltcode.blecorelib.listener.OnProgerssListener;
import com.android.mltcode.blecorelib.listener.OnQueryListener;
import com.android.mltcode.blecorelib.listener.OnResultListener;
import com.android.mltcode.blecorelib.manager.BluetoothWristManager;
import com.android.mltcode.blecorelib.mode.ErrorCode;
import com.android.mltcode.blecorelib.mode.OtaState;
import com.android.mltcode.blecorelib.mode.UpdateType;
import com.android.mltcode.blecorelib.network.NetWorkManager;
import com.android.mltcode.blecorelib.ota.SoftwareManager;
import com.android.mltcode.blecorelib.settings.Settings;
import com.cocos.game.Game;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import devices.BandDevice;
import devices.BandServer;

/** Device's firmware, weather, music and name jobs, against the server and band stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * A blocking queue lets next wait for an answer that is added on another thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Device device;
    /**
     * Shared OnResultListener: success adds "success", and an error adds only its message.
     */
    private final OnResultListener result = new OnResultListener() {
        public void onSuccess() { events.add("success"); }
        public void onError(ErrorCode code, String msg) { events.add(msg); }
    };

    @Before
    public void setUp() {
        BandServer.bringUp();
        Game.grantAll();
        BluetoothWristManager.getInstance().initialize(RuntimeEnvironment.getApplication(), "", "", new InitializeListener() {
            public void onInitializeSuccess() { }
            public void onInitializeFailure(String msg) { }
        });
        device = Device.getInstance(RuntimeEnvironment.getApplication());
    }

    private String next() throws InterruptedException {
        // Waits at most ten seconds. If nothing arrives it returns the text "nothing", so the
        // assert shows a clear mismatch instead of null.
        String event = events.poll(10, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private BandDevice connect() {
        BandDevice band = BandDevice.bringUp();
        BluetoothWristManager.getInstance().getBleDevice().connect(BandDevice.ADDRESS);
        // Five seconds of looper time let connect and service discovery finish before a job runs.
        run(5);
        return band;
    }

    /** The frames of a command the band got, as the command and its payload bytes. */
    private static int[] sent(BandDevice band, int cmd) throws InterruptedException {
        Thread.sleep(300); // writes made on the answering thread
        run(2);
        // Each received frame is an int array that starts with its command byte. The first match
        // is returned, or an empty array when the band got none.
        return band.received().stream().filter(f -> f[0] == cmd).findFirst().orElse(new int[0]);
    }

    private OnCheckOtaListener otaListener(String who) {
        return new OnCheckOtaListener() {
            public void onResult(OtaState state, int forced, String version, String name, String desc, long size) {
                // Formatted as who, state, version and size, for example "CAN_OTA 1235 704"; an
                // error gives who plus the code name.
                events.add(who + state + " " + version + " " + size);
            }
            public void onError(ErrorCode code, String msg) { events.add(who + code.name()); }
        };
    }

    private String checkOta(String bandVersion) throws InterruptedException {
        Thread.sleep(200); // the last answer's listener is dropped only after it returned
        // A null version clears the band's firmware info, which checkOta reports as
        // FIREWARE_VERSION_ERROR.
        SoftwareManager.getManager().setDeviceInfo(bandVersion == null ? null : SoftwareManager.parseVersionWithSeq(bandVersion, 2));
        device.checkOta(false, otaListener(""));
        return next();
    }

    /** Runs the job with NetWorkManager pointed at a server that answers every request with this body. */
    private static String answering(String body, Callable<String> job) throws Exception {
        // Port 0 lets the system pick a free loopback port, and the handler answers every path
        // with status 200 and the fixed body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String bandServer = System.getProperty(BandServer.BASE_URL);
        System.setProperty(BandServer.BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        NetWorkManager.getInstance().setUseDevServer(false);
        // The old property is put back in finally, so even a failing job leaves later calls on
        // BandServer's URL.
        try {
            return job.call();
        } finally {
            System.setProperty(BandServer.BASE_URL, bandServer);
            NetWorkManager.getInstance().setUseDevServer(false);
            server.stop(0);
        }
    }

    @Test
    public void firmwareIsCheckedDownloadedAndWrittenToTheBand() throws Exception {
        assertEquals("LASTER_VERSION 1235 0", checkOta("1.2.3.5"));
        assertEquals("FIREWARE_VERSION_ERROR", checkOta(null));
        assertEquals("CAN_OTA 1235 704", checkOta("1.2.3.4"));
        OnProgerssListener progress = new OnProgerssListener() {
            public void start() { }
            public void onProgress(float progress) { if (progress == 100f) events.add("100"); }
            public void finish() { events.add("finish"); }
            public void cancel() { events.add("cancel"); }
            public void fail(ErrorCode code, String msg) { events.add(msg); }
        };
        device.downloadFirmware(UpdateType.OTA, progress);
        assertEquals("100 finish", next() + " " + next());
        String path = Settings.getInstance().getString("key_firmware_path", "");
        // The file is saved under key_firmware_path, with a name built from S03 and the version.
        assertEquals("S03_1235.bin", Paths.get(path).getFileName().toString());
        byte[] file = Files.readAllBytes(Paths.get(path));
        assertEquals(704, file.length);

        BandDevice band = connect();
        device.startOta(progress);
        run(10);
        assertEquals("100 finish", next() + " " + next());
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // The band's image is the file without two 27-byte runs: bytes 0-26 and 427-453 are left
        // out, leaving 400 + 250 bytes, and 27 + 400 + 27 + 250 = 704.
        blocks.write(file, 27, 400);
        blocks.write(file, 454, 250);
        assertArrayEquals(blocks.toByteArray(), band.getImage());

        // An HTTP error is a failed download, not a firmware file.
        SoftwareManager.getManager().setLatestInfo(SoftwareManager.parseCompactVersion("1236",
                System.getProperty(BandServer.BASE_URL) + "/firmware/none.bin"));
        device.downloadFirmware(UpdateType.OTA, progress);
        assertEquals("IOException", next());
    }

    @Test
    public void checkOtaAnswersEachCallerOnce() throws Exception {
        // A reply without retCode or with an empty version is an error.
        assertEquals("NONE", answering("{}", () -> checkOta("1.2.3.4")));
        assertEquals("FIREWARE_VERSION_ERROR", answering("{\"retCode\":0,\"data\":{\"version\":\"\"}}", () -> checkOta("1.2.3.4")));
        // A second check while the first waits is refused to its own caller.
        Thread.sleep(200);
        device.checkOta(false, otaListener("first "));
        device.checkOta(false, otaListener("second "));
        // The refused second caller is answered first, before the first check's reply comes back.
        assertEquals("second NONE", next());
        assertEquals("first CAN_OTA 1235 704", next());
    }

    @Test
    public void sendWeatherDataWritesEachDayWithItsWeatherMapCode() throws Exception {
        BandDevice band = connect();
        device.sendWeatherData(true, "深圳", "", "", result);
        assertEquals("success", next());
        int[] frame = sent(band, 0x84);
        // The frame is one command byte, 4 bytes, then three days of 8 bytes each, 29 in all. Day
        // records start at 5, 13 and 21, and the checks take bytes 3 to 7 of each, for example
        // frame[8] to frame[12] for the first day.
        assertEquals(1 + 4 + 3 * 8, frame.length);
        // sunny, partly_cloudy, light_rain: 1st, 2nd, 7th in weather_map; then the temperatures
        assertArrayEquals(new int[]{1, 0, 22, 26, 18, 2, 0, 22, 25, 17, 7, 0, 22, 21, 16},
                new int[]{frame[8], frame[9], frame[10], frame[11], frame[12], frame[16], frame[17], frame[18], frame[19],
                        frame[20], frame[24], frame[25], frame[26], frame[27], frame[28]});

        // A reply with empty content is an error.
        assertEquals(ErrorCode.NONE.getMessage(), answering("{\"retCode\":0,\"data\":[{\"forecastDate\":\"2026-12-17 07:30:00\",\"content\":\"\"}]}",
                () -> {
                    device.sendWeatherData(true, "深圳", "", "", result);
                    return next();
                }));
    }

    @Test
    public void sendMusicDataWritesTheMusicFrame() throws Exception {
        BandDevice band = connect();
        device.sendMusicData(new MusicInfo(true, (byte) 9, 200, 30, "A", "B", "C"), false, result);
        assertEquals("success", next());
        // The three texts close the frame, each after a byte 1.
        assertArrayEquals(new int[]{0x1F, 0, 9, 200, 0, 30, 0, 1, 'A', 1, 'B', 1, 'C'}, sent(band, 0x1F));
    }

    @Test
    public void queryDevicesListsTheNamesOfAMac() throws Exception {
        OnQueryListener listener = new OnQueryListener() {
            public void onSuccess(List<DeviceBean> devices) {
                for (DeviceBean bean : devices) events.add(bean.getAddress() + " " + bean.getName());
            }
            public void onError(ErrorCode code, String msg) { events.add(msg); }
        };
        // The address is given in lower case and comes back in upper case. This MAC has two names
        // on the server, each returned as a separate DeviceBean.
        device.queryDevices("c8:2e:47:00:5a:01", "", listener);
        assertEquals("C8:2E:47:00:5A:01 乐喔S-03 C8:2E:47:00:5A:01 S03_DFU", next() + " " + next());
        // An address with no entries ends in onError with "data is empty" rather than in an empty
        // list.
        device.queryDevices("00:11:22:33:44:55", "", listener);
        assertEquals("data is empty", next());
    }
}
