package app.packing;

/**
 * A table of int slots: begin sizes it, setSlot writes one slot by index, and end closes it and
 * reports how many of its slots were written.
 */
public class SlotBuffer {

    int[] slots = new int[0];
    private boolean[] written = new boolean[0];

    public void begin(final int slotCount) {
        slots = new int[slotCount];
        written = new boolean[slotCount];
    }

    public void setSlot(final int index, final int value) {
        slots[index] = value;
        written[index] = true;
    }

    public int end() {
        int count = 0;
        for (final boolean w : written) {
            if (w) {
                count++;
            }
        }
        return count;
    }
}
