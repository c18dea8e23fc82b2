/*
 * Checks Packparser's rules: multi-byte reads and writes are little-endian, a read that does not
 * fit gives 0 and ends all later reading, a write that does not fit returns false, and bit writes
 * set single bits in place.
 */
package com.android.mltcode.blecorelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.mltcode.blecorelib.pack.Packparser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackparserTest {

    @Test
    public void readsAreLittleEndian() {
        // Twelve bytes: 4 for the int, 2 for each short, 3 for the medium and 1 for the unsigned
        // byte. The pair 0x00,0x80 is 0x8000, which reads as -32768 signed and 32768 unsigned.
        Packparser p = new Packparser(new byte[]{0x01, 0x02, 0x03, 0x04, 0x00, (byte) 0x80, 0x00, (byte) 0x80, 0x01, 0x02, 0x03, (byte) 0xFF});
        assertEquals(0x04030201, p.readInt());
        assertEquals(-32768, p.readShort());
        assertEquals(32768, p.readUnsignedShort());
        assertEquals(0x030201, p.readMedium());
        assertEquals(255, p.readUnsignedByte());
        assertFalse(p.hasRemaining());
    }

    @Test
    public void shortReadsAtTheEndGiveZeroAndStopReading() {
        Packparser p = new Packparser(new byte[]{0x11, 0x22, 0x33});
        p.skip(1);
        assertTrue(p.canRead(2));
        assertFalse(p.canRead(3));
        assertEquals(0, p.readMedium());
        assertFalse(p.hasRemaining());
        assertEquals(0, p.readByte());

        Packparser q = new Packparser(new byte[]{0x11, 0x22, 0x33});
        q.skip(1);
        // readInt fails on the 2 bytes left, and readShort then gives 0 even though 2 bytes were
        // there.
        assertEquals(0, q.readInt());
        assertEquals(0, q.readShort());
    }

    @Test
    public void writesAreLittleEndianAndBounded() {
        byte[] buf = new byte[5];
        Packparser p = new Packparser(buf);
        assertTrue(p.writeShortLe((short) 0x1234));
        assertTrue(p.writeShort((short) 0x5678));
        assertFalse(p.writeShort((short) 1));
        assertFalse(p.writeBits16((byte) 1, 10, false));
        assertTrue(p.writeByte((byte) 9));
        assertFalse(p.writeByte((byte) 9));
        assertTrue(p.setByteAt((byte) 7, 0));
        assertFalse(p.setByteAt((byte) 7, 5));
        // Index 0 held 0x34, the low byte of 0x1234, until setByteAt replaced it with 7.
        assertArrayEquals(new byte[]{7, 0x12, 0x78, 0x56, 9}, buf);

        byte[] bits = new byte[2];
        Packparser b = new Packparser(bits);
        // Bit 10 is bit 2 of the second byte (0x04). Bits 3 and 0 fall in the first byte, 0x08 |
        // 0x01 = 0x09, so the false flag left the position on these bytes.
        b.writeBits16((byte) 1, 10, false);
        b.writeBits16((byte) 1, 3, false);
        b.writeBits((byte) 1, 0, true);
        assertArrayEquals(new byte[]{0x09, 0x04}, bits);
    }
}
