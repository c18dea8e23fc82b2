/*
 * Reads and writes little-endian fields at a moving cursor over a caller-supplied byte array, so
 * the same class can decode received packets and fill outgoing ones. Each read or write starts at
 * position and advances it by the bytes used. A reader that lacks enough bytes jumps the cursor to
 * the end and returns 0, so later hasRemaining calls report false instead of throwing. The array
 * is held without copying, so writes change the caller's array, and the bit writers only OR bits
 * in, leaving any clearing to the caller.
 */
package com.android.mltcode.blecorelib.pack;

public class Packparser {

    /**
     * The wrapped array; its length bounds every read and write.
     */
    private byte[] buffer;
    /**
     * Index of the next byte, starting at 0; skip can move it past buffer.length, after which
     * hasRemaining is false.
     */
    private int position;

    /**
     * 正常的需要append的数据包构造方法
     */
    public Packparser(byte[] data) {
        this.buffer = data;
    }

    public boolean hasRemaining() {
        return position < buffer.length;
    }

    /**
     * 读三位,小端模式
     */
    public int readMedium() {
        int pos = position;
        // Bytes pos to pos+2 must exist: with length 5 and position 3, 3+2 >= 5, so the cursor
        // moves to 5 and 0 is returned.
        if (pos + 2 >= buffer.length) {
            position = buffer.length;
            return 0;
        }
        // Byte 0 is the lowest, so bytes 01 02 03 give 0x030201; the top byte stays zero, so the
        // result is never negative.
        int value = (buffer[pos + 0] &
                0xFF) | ((buffer[pos + 1] &
                0xFF) << 8) | ((buffer[pos + 2] &
                0xFF) << 16);
        skip(3);
        return value;
    }

    public byte readByte() {
        if (hasRemaining()) {
            // Returns the signed byte; an exhausted buffer yields 0, which a caller cannot tell
            // apart from a real zero byte.
            return buffer[position++];
        }
        return 0;
    }

    public int readUnsignedByte() {
        if (hasRemaining()) {
            // The mask turns byte 0xFF into 255 rather than -1.
            return buffer[position++] & 0xFF;
        }
        return 0;
    }

    /**
     * 小端模式,4位
     */
    public int readInt() {
        int pos = position;
        if (pos + 3 >= buffer.length) {
            position = buffer.length;
            return 0;
        }
        // The byte at pos is least significant: bytes 78 56 34 12 give 0x12345678, and a last byte
        // of 0x80 or more gives a negative int.
        int value =
                (buffer[pos + 3] & 0xff) << 24 |
                        (buffer[pos + 2] & 0xff) << 16 |
                        (buffer[pos + 1] & 0xff) << 8 |
                        (buffer[pos] & 0xff);
        skip(4);
        return value;
    }

    /**
     * 小端模式，4位
     */
    public int readIntLe() {
        int pos = position;
        if (pos + 3 >= buffer.length) {
            position = buffer.length;
            return 0;
        }
        // Decodes exactly as readInt does.
        int value =
                (buffer[pos + 3] & 0xff) << 24 |
                        (buffer[pos + 2] & 0xff) << 16 |
                        (buffer[pos + 1] & 0xff) << 8 |
                        (buffer[pos] & 0xff);
        skip(4);
        return value;
    }


    /**
     * 小端模式 ，双位
     */
    public short readShort() {
        int pos = position;
        if (pos + 1 >= buffer.length) {
            position = buffer.length;
            return 0;
        }
        // The cast keeps the sign, so bytes FF FF give -1, while readUnsignedShort gives 65535 for
        // the same bytes.
        short value = (short) ((buffer[pos + 0] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8));
        skip(2);
        return value;
    }

    /**
     * 小端模式 ，双位
     */
    public short readShortLe() {
        int pos = position;
        if (pos + 1 >= buffer.length) {
            position = buffer.length;
            return 0;
        }
        short value = (short) ((buffer[pos + 0] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8));
        skip(2);
        return value;
    }

    /**
     * 小端模式 ，双位
     */
    public int readUnsignedShort() {
        int pos = position;
        if (pos + 1 >= buffer.length) {
            position = buffer.length;
            return 0;
        }
        int value = (buffer[pos + 0] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8);
        skip(2);
        return value;
    }



    public boolean writeByte(byte data) {
        int pos = position;
        // Unlike the readers, a full buffer leaves the cursor unchanged and reports false.
        if (pos >= buffer.length) {
            return false;
        }
        position = pos + 1;
        buffer[pos] = data;
        return true;
    }

    public void skip(int n) {
        // No bounds check is made; past the end, readers return 0 and writers return false.
        position += n;
    }

    public boolean setByteAt(byte value, int pos) {
        if (pos >= buffer.length) return false;
        // Writes at an absolute index and leaves the cursor where it is.
        buffer[pos] = value;
        return true;
    }

    /**
     * 将value左移degree位后按位或写入当前位置
     */
    public boolean writeBits(byte value, int degree, boolean setPosition) {
        int pos = position;
        if (pos >= buffer.length) {
            return false;
        }
        // Only sets bits and never clears them, so the target byte must start cleared. Value 1
        // with degree 3 ORs in 0x08.
        buffer[pos] = (byte) (buffer[pos] | (value << degree));
        // With setPosition false, several calls can OR different bits into the same byte before
        // the cursor moves on.
        if (setPosition) {
            skip(1);
        }
        return true;
    }

    public boolean writeBits16(byte value, int degree, boolean setPosition) {
        int pos = position;
        // Both bytes of the 16-bit field must exist, even though only one of them is changed.
        if (pos+1 >= buffer.length) {
            return false;
        }
        // degree 8 to 15 goes into the second byte: degree 10 sets bit 2 of buffer[pos + 1].
        if (degree > 7) {
            buffer[pos + 1] = (byte) (buffer[pos + 1] | (value << (degree - 8)));
        } else {
            buffer[pos] = (byte) (buffer[pos] | (value << degree));
        }
        if (setPosition) {
            // The cursor skips the whole two-byte field, and only when asked.
            skip(2);
        }
        return true;
    }

    public boolean writeShortLe(short value) {
        int pos = position;
        if (pos+1 >= buffer.length) {
            return false;
        }
        // Low byte first: 0x1234 becomes 34 12, and the cursor ends two bytes further on.
        buffer[pos++] = (byte) (value & 0xFF);
        position = pos + 1;
        buffer[pos] = (byte) ((value >> 8) & 0xFF);
        return true;
    }


    public boolean canRead(int length) {
        // True when length bytes fit from the cursor: length 4 at position 6 of a 10-byte buffer
        // covers indexes 6 to 9.
        return position + length - 1 < buffer.length;
    }

    public boolean writeShort(short value) {
        int pos = position;
        if (pos+1 >= buffer.length) {
            return false;
        }
        // Same layout as writeShortLe, low byte then high byte.
        buffer[pos] = (byte) (value & 0xFF);
        position = pos + 2;
        buffer[pos + 1] = (byte) ((value >> 8) & 0xFF);
        return true;
    }

}
