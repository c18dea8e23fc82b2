package com.android.mltcode.blecorelib.decode;

import com.android.mltcode.blecorelib.utils.DebugLogger;

/**
 * Decoder of the band's frames. A frame is laid out as BandD3Pack writes it: header byte,
 * checksum, flag byte, command, payload length (2 bytes, little-endian), payload; the checksum is
 * the low byte of the sum of every byte after it. The band sends at most 20 bytes a notification,
 * so a longer frame arrives in pieces: the first piece starts with the header byte and the
 * following ones are appended until the length is reached. Frames whose checksum is wrong are
 * dropped, as are pieces that start no frame while none is open.
 */
public class BandD3Decoder {

    /**
     * First byte of every frame: 0xAE on bands with the FBA0 service, 0x9E on the FD00 service
     * (Device sets it when the services are discovered).
     */
    public static byte headerByte = (byte) 0xAE;

    private final String logTag = BandD3Decoder.class.getName();
    private final OnDecoder onDecoder;
    private byte[] frame;
    private int received;

    public BandD3Decoder(OnDecoder onDecoder) {
        this.onDecoder = onDecoder;
    }

    /**
     * Takes the value of one notification.
     */
    public synchronized void decode(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        if (frame == null) {
            if (value[0] != headerByte || value.length < 6) {
                DebugLogger.e(logTag, "not a frame start, dropped");
                return;
            }
            int length = (value[4] & 0xFF) | ((value[5] & 0xFF) << 8);
            frame = new byte[length + 6];
            received = 0;
        }
        int count = Math.min(value.length, frame.length - received);
        System.arraycopy(value, 0, frame, received, count);
        received += count;
        if (received < frame.length) {
            return;
        }
        byte[] whole = frame;
        frame = null;
        byte sum = 0;
        for (int i = 2; i < whole.length; i++) {
            sum += whole[i];
        }
        if (sum != whole[1]) {
            DebugLogger.e(logTag, "checksum error, frame dropped");
            return;
        }
        byte[] payload = new byte[whole.length - 6];
        System.arraycopy(whole, 6, payload, 0, payload.length);
        if (onDecoder != null) {
            onDecoder.onDecode(new CmdBean(whole[2], whole[3] & 0xFF, payload));
        }
    }
}
