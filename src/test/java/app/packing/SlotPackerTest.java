/*
 * Checks that SlotPacker.pack writes its eight values into the buffer's slots in order and returns
 * 8.
 */
package app.packing;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SlotPackerTest {

    @Test
    public void packPutsEachValueInItsSlotAndReturnsWhatEndGives() {
        SlotBuffer out = new SlotBuffer();
        assertEquals(8, SlotPacker.pack(out, 10, 11, 12, 13, 14, 15, 16, 17));
        assertArrayEquals(new int[] {10, 11, 12, 13, 14, 15, 16, 17}, out.slots);
    }
}
