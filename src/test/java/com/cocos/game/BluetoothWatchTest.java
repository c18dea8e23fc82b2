/*
 * Tests bluetoothWatch against BandDevice, a simulated band, with the rope also powered so the
 * band scan has another device to skip. Time moves by idling the main looper for whole seconds,
 * which drives the scan, the bind exchange and the sport session. Writes to the band are read back
 * as int frames whose first value is the command. A bind, given ten seconds of looper time, comes
 * before the sport and unbind checks.
 */
package com.cocos.game;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import devices.BandDevice;
import devices.RopeDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothWatchTest {

    private BandDevice band;

    @Before
    public void setUp() {
        Game.start();
        RopeDevice.bringUp();
        band = BandDevice.bringUp();
    }

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Goes through every frame the band received and keeps the last one whose first value matches,
     * or null if none did.
     */
    private int[] lastFrame(int cmd) {
        int[] found = null;
        for (int[] frame : band.received()) {
            if (frame[0] == cmd) found = frame;
        }
        return found;
    }

    private void bind() {
        // The first argument ends up as the band's bound id; ten seconds give the bind exchange
        // time to finish.
        bluetoothWatch.connectWatch("20240001", BandDevice.ADDRESS);
        run(10);
    }

    @Test
    public void scanReportsTheBandOnly() {
        bluetoothWatch.wristScanner();
        run(1);
        List<String> found = Game.events("onWristScanner");
        assertEquals(1, found.size());
        assertTrue(found.get(0).contains(BandDevice.NAME) && found.get(0).contains(BandDevice.ADDRESS));
        bluetoothWatch.stopWristScanner();
    }

    @Test
    public void connectBindsAndUnbindDisconnects() {
        bind();
        // Binding sends a 0x60 frame.
        assertEquals(0x60, lastFrame(0x60)[0]);
        assertEquals("20240001", band.getBoundId());
        assertTrue(Game.events("onConnecthDevice").get(0).contains(BandDevice.ADDRESS));
        assertTrue(Game.events("onConnectBluetoothDevice").get(0).contains(BandDevice.ADDRESS));
        // Both connection events name the band's address, and the status flag reads true.
        assertTrue(bluetoothWatch.getDeviceConnectStatus());

        // Unbinding sends 0xA7, clears the band's bound id and turns the status false.
        bluetoothWatch.unbindWatch();
        run(1);
        assertTrue(lastFrame(0xA7) != null);
        assertEquals(null, band.getBoundId());
        assertFalse(bluetoothWatch.getDeviceConnectStatus());
    }

    @Test
    public void sportGivesProcessAndResult() {
        bind();
        // Heart-rate checking is switched on before the sport starts, so the process event carries
        // a rate.
        bluetoothWatch.setActiveCheckHeartRate(true);
        bluetoothWatch.startSport(9, 0);
        run(600);
        bluetoothWatch.getSportData();
        run(1);
        // getSportData after 600 seconds yields the band's rate, 96, as the process value.
        assertEquals(" cc.director.emit(\"onSportProcessing\",\"96\") ", Game.events("onSportProcessing").get(0));
        bluetoothWatch.startSport(9, 3);
        run(1);
        // 600 s at 96 beats a minute: 600 * 96 / 600 kcal.
        assertEquals(" cc.director.emit(\"onSportResult\",\"96\", \"96\") ", Game.events("onSportResult").get(0));
        // Unbinding at the end keeps the static connection from carrying into the next test.
        bluetoothWatch.unbindWatch();
    }
}
