/*
 * Replacement for the rope maker's SDK (not served by any registry), written from bluetoothRope's
 * calls: zero padding to the cipher's 16-byte blocks, and its removal.
 */
package util;

import java.util.Arrays;

public class ByteCodec {

    public static final int BLOCK = 16;

    /** Appends zero bytes up to the next multiple of 16 (an empty input becomes one zero block). */
    public static byte[] pad(byte[] data) {
        int length = Math.max(BLOCK, (data.length + BLOCK - 1) / BLOCK * BLOCK);
        return Arrays.copyOf(data, length);
    }

    /** Drops the trailing zero bytes. */
    public static byte[] unpad(byte[] data) {
        int length = data.length;
        while (length > 0 && data[length - 1] == 0) {
            length--;
        }
        return Arrays.copyOf(data, length);
    }
}
