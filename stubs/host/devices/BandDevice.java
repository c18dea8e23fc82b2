/*
 * Stand-in for the wristband ("乐喔S-03"), a device that can't be had here. It sits behind
 * Robolectric's Bluetooth shadows: it advertises in the LE scanner's results (its name and the
 * 16-bit service FBA0), accepts a GATT client (service C2E6FBA0-…: notify FBA1, write FBA2, data
 * notify FBA3, each notify one with its 0x2902 descriptor), delivers the stack's callbacks a moment
 * later on the main looper as a real stack does from its own thread (none once the client closed
 * the connection), and answers the frames written to FBA2 from its own state. Frames both ways:
 * header 0xAE, checksum (low byte of the sum of the bytes after it), flags, command, payload
 * length (2 bytes, little-endian), payload; longer than 20 bytes they travel in 20-byte pieces.
 *   0x60 bind          answers "wait" (2), then once its wearer confirmed, "success" (0)
 *   0x62 / 0xA7 unbind forgets the bond, answers 0xFF response
 *   0x2A / 0x2D type,on/off   heart rate check (type 1): answers 0xFF, then 0x29 04 <heart rate>
 *   0x17 sport,state   starts, pauses, continues or stops a sport, answers 0x17 with its state;
 *                      after a stop it holds the sport's result
 *   0x2D <n> / 0x31 <n>  sync of the result: 0x20 start, the result (0x2D / 0x31), 0x20 finish
 *   0x18               process data: steps, calories, distance, heart rate (0 while no check runs)
 *   0x29 type          real-time data: 4 heart rate, 0x20 battery
 *   0xC0 header, 0xC2 data   firmware update: to the 27-byte block header it answers the largest
 *                      chunk it takes, to each chunk the bytes of the block it holds so far
 * The heart rate is its wearer's pulse (96 unless set); it is measured only while a check runs.
 */
package devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BandDevice {

    public static final String NAME = "乐喔S-03";
    public static final String ADDRESS = "D3:5A:0C:21:7B:03";
    public static final UUID SERVICE = UUID.fromString("C2E6FBA0-E966-1000-8000-BEF9C223DF6A");
    public static final UUID NOTIFY = UUID.fromString("C2E6FBA1-E966-1000-8000-BEF9C223DF6A");
    public static final UUID WRITE = UUID.fromString("C2E6FBA2-E966-1000-8000-BEF9C223DF6A");
    public static final UUID DATA_NOTIFY = UUID.fromString("C2E6FBA3-E966-1000-8000-BEF9C223DF6A");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int HEADER = 0xAE;
    static final int WAIT = 2, SUCCESS = 0;
    static final int START = 0, PAUSE = 1, CONTINUE = 2, STOP = 3;

    private static BandDevice current;

    private final BluetoothDevice device;
    private final Handler stack = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final List<int[]> received = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    private int rssi = -61;
    private int battery = 76;
    private int heartRate = 96;
    private long bindConfirmMillis = 2000;
    private boolean inRange = true;

    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattDescriptor descriptor;
    private byte[] pending;
    private int pendingLength;

    private String boundId;
    private boolean heartCheck;
    private int sport = -1;
    private int sportState = STOP;
    private long sportStart;
    private int seconds;
    private int heartSum;
    private int heartCount;
    private int heartMax;
    private byte[] result;
    private int updateBlockSize;
    private int updateBlockHeld;

    private BandDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** Powers the band on: it advertises beside whatever else the scanner already sees. */
    public static BandDevice bringUp() {
        BandDevice band = new BandDevice(Air.adapter().getRemoteDevice(ADDRESS));
        Air.advertise(band.device, NAME, 0xFBA0, band.rssi, band::accept);
        current = band;
        return band;
    }

    /** The band brought up last. */
    public static BandDevice get() {
        return current;
    }

    /** A client opened a GATT connection: in range, the band offers its table and the link comes up shortly. */
    private void accept(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        gatt = newGatt;
        client = shadowGatt.getGattCallback();
        pending = null;
        shadowGatt.setGattCallback(new Link(newGatt));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = notifyCharacteristic(NOTIFY);
        descriptor = notifyCharacteristic.getDescriptor(CCCD);
        service.addCharacteristic(notifyCharacteristic);
        BluetoothGattCharacteristic dataNotify = notifyCharacteristic(DATA_NOTIFY);
        service.addCharacteristic(dataNotify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        shadowGatt.allowCharacteristicNotification(dataNotify);
        stack.post(() -> shadowGatt.notifyConnection(ADDRESS));
    }

    private static BluetoothGattCharacteristic notifyCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** The stack's side of one connection: hands each callback to the app a moment later, none after close. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;
        private final BluetoothGattCallback app = client;

        Link(BluetoothGatt linkGatt) {
            this.linkGatt = linkGatt;
        }

        private void deliver(Runnable callback) {
            stack.post(() -> {
                if (!((ShadowBluetoothGatt) Shadow.extract(linkGatt)).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            deliver(() -> app.onCharacteristicWrite(g, c, status));
            if (linkGatt == gatt && WRITE.equals(c.getUuid()) && value != null) {
                receive(value.clone());
            }
        }
    }

    /** One write of the client: a frame or a piece of one, put together as the app's decoder does. */
    private void receive(byte[] value) {
        if (pending == null) {
            if ((value[0] & 0xFF) != HEADER || value.length < 6) {
                return;
            }
            pending = new byte[(value[4] & 0xFF) + ((value[5] & 0xFF) << 8) + 6];
            pendingLength = 0;
        }
        int count = Math.min(value.length, pending.length - pendingLength);
        System.arraycopy(value, 0, pending, pendingLength, count);
        pendingLength += count;
        if (pendingLength < pending.length) {
            return;
        }
        byte[] frame = pending;
        pending = null;
        int sum = 0;
        for (int i = 2; i < frame.length; i++) {
            sum += frame[i];
        }
        if ((sum & 0xFF) != (frame[1] & 0xFF)) {
            return;
        }
        int[] payload = new int[frame.length - 6];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = frame[i + 6] & 0xFF;
        }
        int cmd = frame[3] & 0xFF;
        int[] entry = new int[payload.length + 1];
        entry[0] = cmd;
        System.arraycopy(payload, 0, entry, 1, payload.length);
        received.add(entry);
        answer(cmd, payload, Arrays.copyOfRange(frame, 6, frame.length));
    }

    private void answer(int cmd, int[] p, byte[] raw) {
        switch (cmd) {
            case 0x60:
                bind(p);
                break;
            case 0x62:
            case 0xA7:
                boundId = null;
                respond(cmd, SUCCESS);
                break;
            case 0x2A:
                check(cmd, p);
                break;
            case 0x2D:
                if (p.length == 1) {
                    syncResult(0x2D);
                } else {
                    check(cmd, p);
                }
                break;
            case 0x31:
                syncResult(0x31);
                break;
            case 0x17:
                sportState(p[0], p[1]);
                break;
            case 0x18:
                send(0x18, processData());
                break;
            case 0x29:
                if (p.length > 0 && p[0] == 0x04) {
                    send(0x29, new int[] {0x04, heartCheck ? heartRate : 0});
                } else if (p.length > 0 && p[0] == 0x20) {
                    send(0x29, new int[] {0x20, battery});
                }
                break;
            case 0xC0:
                answerUpdateHeader(raw);
                break;
            case 0xC2:
                answerUpdateData(raw);
                break;
            default:
                break;
        }
    }

    /** The bind request: the band asks its wearer, who confirms after a moment; then it is bound to the id sent. */
    private void bind(int[] p) {
        send(0x60, new int[] {WAIT});
        long id = 0;
        for (int i = 6; i >= 1; i--) {
            id = id << 8 | p[i];
        }
        String sentId = Long.toString(id);
        BluetoothGatt bindingGatt = gatt;
        stack.postDelayed(() -> {
            if (gatt == bindingGatt) {
                boundId = sentId;
                send(0x60, new int[] {SUCCESS});
            }
        }, bindConfirmMillis);
    }

    private void check(int cmd, int[] p) {
        respond(cmd, SUCCESS);
        if (p[0] == 1) {
            heartCheck = p[1] == 1;
            if (heartCheck) {
                send(0x29, new int[] {0x04, heartRate});
            }
        }
    }

    private void sportState(int mode, int state) {
        if (state == START) {
            sport = mode;
            sportStart = System.currentTimeMillis() / 1000;
            seconds = 0;
            heartSum = 0;
            heartCount = 0;
            heartMax = 0;
            result = null;
            stack.removeCallbacks(tick);
            stack.postDelayed(tick, 1000);
        } else if (state == PAUSE) {
            stack.removeCallbacks(tick);
        } else if (state == CONTINUE && sportState != STOP) {
            stack.removeCallbacks(tick);
            stack.postDelayed(tick, 1000);
        } else if (state == STOP && sportState != STOP) {
            stack.removeCallbacks(tick);
            result = sportResult();
        }
        sportState = state;
        send(0x17, new int[] {Math.max(sport, 0), state});
    }

    /** One second of the sport: the pulse is taken while a check runs. */
    private void tick() {
        seconds++;
        if (heartCheck) {
            heartSum += heartRate;
            heartCount++;
            heartMax = Math.max(heartMax, heartRate);
        }
        stack.postDelayed(tick, 1000);
    }

    private int averageHeart() {
        return heartCount == 0 ? 0 : heartSum / heartCount;
    }

    /** Calories of the sport so far: seconds times the pulse (70 at rest when none was taken) over 600. */
    private int calories() {
        int heart = heartCount == 0 ? 70 : averageHeart();
        return seconds * heart / 600;
    }

    private byte[] sportResult() {
        long end = sportStart + seconds;
        int calorie = calories();
        return new byte[] {(byte) sport,
                (byte) sportStart, (byte) (sportStart >> 8), (byte) (sportStart >> 16), (byte) (sportStart >> 24),
                (byte) end, (byte) (end >> 8), (byte) (end >> 16), (byte) (end >> 24),
                (byte) averageHeart(), (byte) heartMax, (byte) calorie, (byte) (calorie >> 8)};
    }

    private void syncResult(int cmd) {
        send(0x20, new int[] {0, 0x01});
        if (result != null) {
            send(cmd, result);
        }
        send(0x20, new int[] {1, 0x01});
    }

    private int[] processData() {
        int steps = sportState == STOP ? 0 : seconds * 2;
        int calorie = sportState == STOP ? 0 : calories();
        int distance = steps * 6 / 10;
        int heart = heartCheck ? heartRate : 0;
        return new int[] {steps & 0xFF, steps >> 8, calorie & 0xFF, calorie >> 8, distance & 0xFF, distance >> 8, heart};
    }

    /** The 27-byte header of an update block: its size is at bytes 13 to 16; the band takes up to 200 bytes a chunk. */
    void answerUpdateHeader(byte[] header) {
        updateBlockSize = (header[13] & 0xFF) | (header[14] & 0xFF) << 8 | (header[15] & 0xFF) << 16 | (header[16] & 0xFF) << 24;
        updateBlockHeld = 0;
        send(0xC0, new int[] {200, 0});
    }

    /** A chunk of the block: length (4 bytes), position (4 bytes), bytes; the band answers how much of the block it holds. */
    void answerUpdateData(byte[] chunk) {
        int length = (chunk[0] & 0xFF) | (chunk[1] & 0xFF) << 8 | (chunk[2] & 0xFF) << 16 | (chunk[3] & 0xFF) << 24;
        image.write(chunk, 8, Math.min(length, chunk.length - 8));
        updateBlockHeld = Math.min(updateBlockHeld + length, updateBlockSize);
        send(0xC2, new int[] {updateBlockHeld & 0xFF, (updateBlockHeld >> 8) & 0xFF, (updateBlockHeld >> 16) & 0xFF, updateBlockHeld >>> 24});
    }

    private void respond(int cmd, int result) {
        send(0xFF, new int[] {cmd, result});
    }

    private void send(int cmd, int[] payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(cmd, bytes);
    }

    /** Sends a frame on FBA1, in 20-byte pieces, if the client turned notifications on and the link is up. */
    private void send(int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) HEADER;
        frame[2] = 0;
        frame[3] = (byte) cmd;
        frame[4] = (byte) payload.length;
        frame[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int sum = 0;
        for (int i = 2; i < frame.length; i++) {
            sum += frame[i];
        }
        frame[1] = (byte) sum;
        for (int start = 0; start < frame.length; start += 20) {
            notify(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + 20)));
        }
    }

    /** Sends one notification on FBA1 as it is, if the client turned notifications on and the link is up. */
    public void notify(byte[] value) {
        BluetoothGatt target = gatt;
        BluetoothGattCallback app = client;
        BluetoothGattCharacteristic characteristic = notifyCharacteristic;
        if (target == null || !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || !((ShadowBluetoothGatt) Shadow.extract(target)).isConnected()) {
            return;
        }
        stack.post(() -> {
            if (!((ShadowBluetoothGatt) Shadow.extract(target)).isClosed()) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(target, characteristic, value);
            }
        });
    }

    /** The band goes out of range (the link drops) or comes back; out of range it takes no connection. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && gatt != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(ADDRESS);
            gatt = null;
        }
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /** The frames the client wrote, each as its command followed by its payload bytes, in order. */
    public List<int[]> received() {
        return received;
    }

    /** The id the band is bound to, null while unbound. */
    public String getBoundId() {
        return boundId;
    }

    /** The firmware bytes the band took in updates. */
    public byte[] getImage() {
        return image.toByteArray();
    }
}
