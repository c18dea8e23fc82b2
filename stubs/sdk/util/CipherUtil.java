/*
 * Replacement for the rope maker's SDK (not served by any registry), written from bluetoothRope's
 * calls: AES (JDK, ECB on whole 16-byte blocks) with the key text encoded in the given charset,
 * zero-filled or cut to 16 bytes.
 */
package util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    /** Encrypts data whose length is a multiple of 16 (see ByteCodec.pad). */
    public static byte[] encrypt(byte[] data, Charset charset, String key) {
        return run(Cipher.ENCRYPT_MODE, data, charset, key);
    }

    public static byte[] decrypt(byte[] data, Charset charset, String key) {
        return run(Cipher.DECRYPT_MODE, data, charset, key);
    }

    private static byte[] run(int mode, byte[] data, Charset charset, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(charset), 16), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES failed: " + e.getMessage(), e);
        }
    }
}
