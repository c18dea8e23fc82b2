/*
 * Part of the device stand-ins: how a stand-in device appears to the phone behind Robolectric's
 * Bluetooth shadows (the phone's own setup, as the launcher's prepareHost does it, turns Bluetooth on).
 */
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Air {
    private Air() {
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Names the device, hands each GATT connection opened to it to the stand-in, and advertises its
     * name and 16-bit service beside whatever else the scanner already sees.
     */
    static void advertise(BluetoothDevice device, String name, int service16, int rssi,
                          ShadowBluetoothDevice.BluetoothGattConnectionInterceptor accept) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(accept);
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
            shadowScanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name, service16)),
                    rssi, SystemClock.elapsedRealtimeNanos()));
        }
    }

    private static byte[] advertisement(String name, int service16) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) service16, (byte) (service16 >> 8)}, 0, 7);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length + 1);
        out.write(0x09);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }
}
