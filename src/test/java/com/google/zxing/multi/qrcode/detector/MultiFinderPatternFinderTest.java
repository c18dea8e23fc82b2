/*
 * Draws two QR codes side by side in one grayscale image and checks that QRCodeMultiReader decodes
 * both. It then checks that the MultiFinderPatternFinder loaded by zxing's own class loader comes
 * from a directory, not from a jar.
 */
package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MultiFinderPatternFinderTest {

    @Test
    public void decodeMultipleFindsBothCodesThroughTheProjectsFinder() throws Exception {
        BitMatrix left = new QRCodeWriter().encode("first code", BarcodeFormat.QR_CODE, 200, 200);
        BitMatrix right = new QRCodeWriter().encode("second code", BarcodeFormat.QR_CODE, 200, 200);
        // 440 = two 200-pixel codes plus a 40-pixel white gap; the right code starts at x 240.
        int width = 440;
        byte[] pixels = new byte[width * 200];
        // 255 is white; only dark modules are set to 0.
        Arrays.fill(pixels, (byte) 255);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (left.get(x, y)) {
                    pixels[y * width + x] = 0;
                }
                if (right.get(x, y)) {
                    pixels[y * width + 240 + x] = 0;
                }
            }
        }
        // The bytes serve as luminance for the whole 440×200 frame, uncropped and not mirrored.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(pixels, width, 200, 0, 0, width, 200, false)));

        Result[] results = new QRCodeMultiReader().decodeMultiple(image);

        HashSet<String> texts = new HashSet<>();
        for (Result result : results) {
            texts.add(result.getText());
        }
        // Comparing sets ignores result order and any duplicate decode.
        assertEquals(new HashSet<>(Arrays.asList("first code", "second code")), texts);
        // The finder that zxing's own classes load is the project's, not the one in the core jar.
        Class<?> finder = Class.forName(MultiFinderPatternFinder.class.getName(), false,
                QRCodeMultiReader.class.getClassLoader());
        String location = finder.getProtectionDomain().getCodeSource().getLocation().toString();
        // A path ending in .jar would mean the core jar's finder was used; the path is the failure
        // message.
        assertFalse(location, location.endsWith(".jar"));
    }
}
