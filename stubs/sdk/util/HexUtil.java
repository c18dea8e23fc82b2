/*
 * Replacement for the rope maker's SDK (not served by any registry), written from bluetoothRope's
 * calls: bytes as hex text, two digits a byte, no separators.
 */
package util;

public class HexUtil {

    public static String toHexString(byte[] data, boolean upperCase) {
        if (data == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(String.format(upperCase ? "%02X" : "%02x", b & 0xFF));
        }
        return text.toString();
    }
}
