/*
 * Exercises the static bluetoothRope commands against RopeDevice, a simulated rope that records
 * every write and can push notifications or drop the link. Tests bring the rope up, connect by its
 * address, then check both the bytes the rope received and the scripts emitted back to the game.
 * disConnect runs after every test, since the connection lives in static bluetoothRope state
 * shared across tests. Commands sent without a connection, after a link loss or failed status, or
 * when the rope lacks its service or descriptor must write nothing.
 */
package com.cocos.game;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import command.RopeCommand;
import devices.RopeDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothRopeTest {

    private RopeDevice rope;

    @Before
    public void startGame() {
        Game.start();
        // The returned handle is how tests inspect writes with received() and inject replies with
        // notify().
        rope = RopeDevice.bringUp();
    }

    @After
    public void leave() {
        bluetoothRope.disConnect();
    }

    private void connect() {
        // Idling lets the connection callbacks posted to the main looper run, so the connected
        // event is emitted before the test goes on.
        bluetoothRope.connectByMac(RopeDevice.ADDRESS);
        Game.idle();
    }

    private static String last(String event) {
        List<String> found = Game.events(event);
        // Returns the most recent script for the event, or null when none was emitted, so a
        // missing event fails the assertEquals instead of throwing.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @Test
    public void scanReportsTheRopeUntilStopped() {
        bluetoothRope.startScan();
        Game.idle();
        // The scan result is emitted as the name, the address and the signal value that the
        // simulated rope reports.
        assertEquals(" cc.director.emit(\"onRopeScanner\", \"Smart Rope \" , \"" + RopeDevice.ADDRESS + "\" , \"-58\") ",
                last("onRopeScanner"));
        bluetoothRope.stopScan();
        // stopScan must unregister its callback from the LE scanner, leaving none.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectsAndDisconnectsByCallAndByLinkLoss() {
        connect();
        assertEquals(1, Game.events("onRopeConnected").size());
        // A link loss on the rope's side counts as a disconnect just like an explicit disConnect.
        rope.dropLink();
        Game.idle();
        assertEquals(1, Game.events("onRopeDisconnected").size());

        connect();
        // Reconnecting after the loss works and emits a second connected event, so the loss reset
        // the connection state.
        assertEquals(2, Game.events("onRopeConnected").size());
        bluetoothRope.disConnect();
        Game.idle();
        assertEquals(2, Game.events("onRopeDisconnected").size());
        // After the disconnect a training command is dropped instead of written.
        bluetoothRope.pauseTrain();
        assertTrue(rope.received().isEmpty());
    }

    @Test
    public void trainingCommandsAreWrittenAndLiveDataComesBack() {
        connect();
        bluetoothRope.startFreeTrain();
        Game.idle();
        // The free-train start command is the first write, and the game is told through
        // startFreeMode.
        assertArrayEquals(RopeCommand.startFreeCommand(), rope.received().get(0));
        assertEquals(1, Game.events("startFreeMode").size());

        // Two seconds of main-looper time let the rope's periodic live data arrive; the latest
        // report carries 120 and 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(" cc.director.emit(\"onRopeRealTimeData\",  \"120 \" , \"4\") ", last("onRopeRealTimeData"));

        bluetoothRope.pauseTrain();
        bluetoothRope.continueTrain();
        bluetoothRope.stopTrain();
        bluetoothRope.readyCountTrain(50);
        bluetoothRope.startLongTimeTrain(60);
        bluetoothRope.getVersion();
        // Each call above writes one command: start, pause, continue, stop, readyCount and
        // startLongTime fill indices 0 to 5, so the version request is write 6.
        assertArrayEquals(RopeCommand.versionRequest(), rope.received().get(6));
    }

    @Test
    public void batteryIsAskedEncryptedAndReported() {
        connect();
        rope.setBattery(0x42);
        bluetoothRope.batteryRemaining();
        Game.idle();
        byte[] request = rope.received().get(0);
        // The request differs from the plain bytes {2, 0}, so it was encrypted before being
        // written.
        assertFalse(Arrays.equals(new byte[] {2, 0}, request));
        // Battery 0x42 is reported as "42", the byte as two hex digits.
        assertEquals(" cc.director.emit(\"batteryRemaining\",  \"42 \") ", last("batteryRemaining"));
    }

    @Test
    public void commandsBeforeAConnectionWriteNothing() {
        bluetoothRope.startFreeTrain();
        bluetoothRope.startCountTrain(100);
        bluetoothRope.readyLongTimeTrain(60);
        bluetoothRope.stopTrain();
        bluetoothRope.getVersion();
        bluetoothRope.batteryRemaining();
        Game.idle();
        assertTrue(rope.received().isEmpty());
    }

    @Test
    public void onlyATwoByteReplyStartingWith02IsTheBattery() {
        connect();
        // Neither {3, 0x42}, with the wrong first byte, nor the three-byte {2, 0x42, 0} is read as
        // a battery reply, while the framed 0x41 message is parsed as live data with 90 and 7.
        rope.notify(new byte[] {3, 0x42});
        rope.notify(new byte[] {2, 0x42, 0});
        rope.notify(RopeCommand.frame(0x41, new byte[] {0, 0, 90, 0, 7, 0, 3}));
        Game.idle();
        assertTrue(Game.events("batteryRemaining").isEmpty());
        assertEquals(" cc.director.emit(\"onRopeRealTimeData\",  \"90 \" , \"7\") ", last("onRopeRealTimeData"));

        // 0x09 gives "09": the leading zero is kept.
        rope.notify(new byte[] {2, 0x09});
        Game.idle();
        assertEquals(" cc.director.emit(\"batteryRemaining\",  \"09 \") ", last("batteryRemaining"));
    }

    @Test
    public void aFailedStatusIsADisconnectWhateverTheState() {
        connect();
        // A failed status arriving with STATE_CONNECTED still counts as a disconnect, so later
        // commands write nothing.
        rope.failLink(133, BluetoothProfile.STATE_CONNECTED);
        Game.idle();
        assertFalse(Game.events("onRopeDisconnected").isEmpty());
        bluetoothRope.startFreeTrain();
        assertTrue(rope.received().isEmpty());
    }

    @Test
    public void noRopeServiceOrNoDescriptorLeavesItUnconnected() {
        // Each of the two offered profiles keeps the connection from completing, so no connected
        // event and no writes follow.
        rope.offer(false, true);
        connect();
        bluetoothRope.startFreeTrain();
        bluetoothRope.disConnect();
        rope.offer(true, false);
        connect();
        bluetoothRope.startFreeTrain();
        Game.idle();
        assertTrue(Game.events("onRopeConnected").isEmpty());
        assertTrue(rope.received().isEmpty());
    }
}
