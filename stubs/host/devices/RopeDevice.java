/*
 * Stand-in for the jump rope ("Smart Rope"), a device that can't be had here. It sits behind
 * Robolectric's Bluetooth shadows: it advertises in the LE scanner's results, accepts a GATT client
 * (service fff0: write fff2, notify fff1 with its 0x2902 descriptor, beside a device information
 * service), delivers the stack's callbacks a moment later on the main looper as a real stack does
 * from its own thread, and answers from its own state: the encrypted battery request (02 00) with
 * `02 <level>`, the version request with its versions, and while a training runs one real-time
 * frame a second (frame format as the rope SDK replacement's RopeCommand describes).
 */
package devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RopeDevice {

    public static final String NAME = "Smart Rope";
    public static final String ADDRESS = "C8:FD:19:52:A0:01";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /** The key the rope shares with the app for its encrypted requests. */
    static final String KEY = "ENCRYPTION_KEY";

    static final int HEADER = 0xA5;
    static final int MODE_FREE = 0, MODE_TIMING = 1, MODE_COUNT = 2;

    private final BluetoothDevice device;
    private final Handler stack = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final List<byte[]> received = new ArrayList<>();

    private final int rssi = -58;
    private int battery = 87;
    private final String hardwareVersion = "R1-HW1.2";
    private final String softwareVersion = "2.3.7";
    private boolean offersRopeService = true;
    private boolean offersDescriptor = true;

    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattDescriptor descriptor;

    private int mode = -1;
    private int target;
    private int count;
    private int seconds;
    private final int bpm = 120;
    private boolean running;

    private RopeDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** Powers the rope on: it advertises beside whatever else the scanner already sees. */
    public static RopeDevice bringUp() {
        RopeDevice rope = new RopeDevice(Air.adapter().getRemoteDevice(ADDRESS));
        Air.advertise(rope.device, NAME, 0xFFF0, rope.rssi, rope::accept);
        return rope;
    }

    /** A client opened a GATT connection: the rope offers its table and the link comes up shortly. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        stopTraining();
        gatt = newGatt;
        client = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(newGatt));
        shadowGatt.addDiscoverableService(new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        notifyCharacteristic = null;
        descriptor = null;
        if (offersRopeService) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            if (offersDescriptor) {
                descriptor = new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                notifyCharacteristic.addDescriptor(descriptor);
            }
            service.addCharacteristic(notifyCharacteristic);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        }
        stack.post(() -> shadowGatt.notifyConnection(ADDRESS));
    }

    /** The stack's side of one connection: hands each callback to the app a moment later. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;
        private final BluetoothGattCallback app = client;

        Link(BluetoothGatt linkGatt) {
            this.linkGatt = linkGatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && linkGatt == gatt) {
                stopTraining();
            }
            stack.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            stack.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            stack.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            stack.post(() -> app.onCharacteristicWrite(g, c, status));
            if (linkGatt == gatt && WRITE.equals(c.getUuid()) && value != null) {
                receive(value.clone());
            }
        }
    }

    private void receive(byte[] value) {
        received.add(value);
        int[] frame = frame(value);
        if (frame == null) {
            byte[] request = decrypt(value);
            if (request != null && request[0] == 0x02 && request[1] == 0x00) {
                notify(new byte[] {0x02, (byte) battery});
            }
            return;
        }
        int cmd = frame[0];
        int value16 = frame.length >= 3 ? frame[1] << 8 | frame[2] : 0;
        switch (cmd) {
            case 0x10: start(MODE_FREE, 0); break;
            case 0x11: start(MODE_COUNT, value16); break;
            case 0x12: start(MODE_TIMING, value16); break;
            case 0x13: ready(MODE_COUNT, value16); break;
            case 0x14: ready(MODE_TIMING, value16); break;
            case 0x20: pause(); break;
            case 0x21: resume(); break;
            case 0x22: stopTraining(); break;
            case 0x30: sendVersions(); break;
            default: break;
        }
    }

    /** The command and payload of a well-formed frame, or null. */
    private static int[] frame(byte[] data) {
        if (data.length < 4 || (data[0] & 0xFF) != HEADER || (data[2] & 0xFF) != data.length - 4) {
            return null;
        }
        int[] out = new int[data.length - 3];
        int sum = 0;
        for (int i = 1; i < data.length - 1; i++) {
            sum += data[i] & 0xFF;
            if (i != 2) {
                out[i == 1 ? 0 : i - 2] = data[i] & 0xFF;
            }
        }
        return (sum & 0xFF) == (data[data.length - 1] & 0xFF) ? out : null;
    }

    /** The request sent as AES blocks with their trailing zero bytes dropped, restored and decrypted. */
    private static byte[] decrypt(byte[] data) {
        if (data.length == 0 || data.length > 16) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY.getBytes(StandardCharsets.UTF_8), 16), "AES"));
            return cipher.doFinal(Arrays.copyOf(data, 16));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] build(int cmd, byte[] payload) {
        byte[] out = new byte[payload.length + 4];
        out[0] = (byte) HEADER;
        out[1] = (byte) cmd;
        out[2] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 3, payload.length);
        int sum = cmd + payload.length;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        out[out.length - 1] = (byte) sum;
        return out;
    }

    private void sendVersions() {
        byte[] hardware = hardwareVersion.getBytes(StandardCharsets.US_ASCII);
        byte[] software = softwareVersion.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[1 + hardware.length + software.length];
        payload[0] = (byte) hardware.length;
        System.arraycopy(hardware, 0, payload, 1, hardware.length);
        System.arraycopy(software, 0, payload, 1 + hardware.length, software.length);
        notify(build(0x30, payload));
    }

    private void ready(int newMode, int newTarget) {
        stopTraining();
        mode = newMode;
        target = newTarget;
        count = 0;
        seconds = 0;
        notify(build(0x40, new byte[] {(byte) mode, (byte) (target >> 8), (byte) target}));
    }

    private void start(int newMode, int newTarget) {
        ready(newMode, newTarget);
        resume();
    }

    private void pause() {
        running = false;
        stack.removeCallbacks(tick);
    }

    private void resume() {
        if (mode >= 0 && !running && !finished()) {
            running = true;
            stack.postDelayed(tick, 1000);
        }
    }

    private void stopTraining() {
        pause();
        mode = -1;
    }

    private boolean finished() {
        return (mode == MODE_TIMING && seconds >= target) || (mode == MODE_COUNT && count >= target);
    }

    /** One second of jumping at the rope's pace. */
    private void tick() {
        if (!running) {
            return;
        }
        seconds++;
        count += bpm / 60;
        if (mode == MODE_COUNT) {
            count = Math.min(count, target);
        }
        int extra = mode == MODE_TIMING ? target - seconds : mode == MODE_COUNT ? target - count : seconds;
        notify(build(0x41, new byte[] {(byte) mode, (byte) (bpm >> 8), (byte) bpm,
                (byte) (count >> 8), (byte) count, (byte) (extra >> 8), (byte) extra}));
        if (finished()) {
            running = false;
        } else {
            stack.postDelayed(tick, 1000);
        }
    }

    /**
     * Sends a notification on fff1, if the client turned notifications on through 0x2902 and the
     * link is up.
     */
    public void notify(byte[] value) {
        BluetoothGatt target = gatt;
        BluetoothGattCallback app = client;
        BluetoothGattCharacteristic characteristic = notifyCharacteristic;
        if (target == null || characteristic == null || descriptor == null
                || !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || !((ShadowBluetoothGatt) Shadow.extract(target)).isConnected()) {
            return;
        }
        stack.post(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(target, characteristic, value);
        });
    }

    /** The rope goes out of range: the link drops with a successful status. */
    public void dropLink() {
        if (gatt != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(ADDRESS);
        }
    }

    /** The link reports an error status (133 is the stack's usual GATT_ERROR) in the given state. */
    public void failLink(int status, int newState) {
        ((ShadowBluetoothDevice) Shadow.extract(device)).simulateGattConnectionChange(status, newState);
    }

    /** Which parts of its table the rope offers to the next connection. */
    public void offer(boolean ropeService, boolean notifyDescriptor) {
        offersRopeService = ropeService;
        offersDescriptor = notifyDescriptor;
    }

    public void setBattery(int level) {
        battery = level;
    }

    /** Every value the client wrote to fff2, in order. */
    public List<byte[]> received() {
        return received;
    }
}
