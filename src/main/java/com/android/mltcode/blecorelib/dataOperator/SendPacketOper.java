/*
 * Builds an outgoing payload whose size is fixed at construction. Each put writes at the running
 * position and advances it, and a put past the end throws ArrayIndexOutOfBoundsException.
 */
package com.android.mltcode.blecorelib.dataOperator;

/**
 * Appends fields to a payload of fixed size; shorts are little-endian, as in Packparser.
 */
public class SendPacketOper {

    private final byte[] buffer;
    private int position;

    public SendPacketOper(int size) {
        buffer = new byte[size];
    }

    public SendPacketOper put(byte value) {
        buffer[position++] = value;
        return this;
    }

    public SendPacketOper put(short value) {
        // Low byte first, so 0x1234 is written as 0x34, then 0x12.
        buffer[position++] = (byte) (value & 0xFF);
        buffer[position++] = (byte) ((value >> 8) & 0xFF);
        return this;
    }

    public SendPacketOper put(byte[] values) {
        System.arraycopy(values, 0, buffer, position, values.length);
        position += values.length;
        return this;
    }

    public byte[] toByteArray() {
        return buffer;
    }
}
