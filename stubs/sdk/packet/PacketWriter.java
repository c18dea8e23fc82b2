/*
 * Replacement for the rope maker's SDK (not served by any registry), written from bluetoothRope's
 * calls: collects the bytes of one packet in order.
 */
package packet;

import java.util.Arrays;

public class PacketWriter {

    private byte[] buffer;
    private int size;

    public PacketWriter(int capacity) {
        buffer = new byte[Math.max(capacity, 1)];
    }

    public PacketWriter writeByte(int value) {
        if (size == buffer.length) {
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        }
        buffer[size++] = (byte) value;
        return this;
    }

    /** Writes the low 16 bits, high byte first. */
    public PacketWriter writeShort(int value) {
        writeByte(value >> 8);
        return writeByte(value);
    }

    public PacketWriter writeBytes(byte[] values) {
        for (byte value : values) {
            writeByte(value);
        }
        return this;
    }

    public int size() {
        return size;
    }

    public byte[] toBytes() {
        return Arrays.copyOf(buffer, size);
    }
}
