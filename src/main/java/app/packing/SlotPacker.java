/*
 * Writes eight int arguments into fixed slots 0 to 7 of a SlotBuffer and returns out.end(). pack
 * opens the buffer with begin(8), calls one private helper per slot, starting at slot 7, then
 * reads end() through count.
 */
package app.packing;

public final class SlotPacker extends PackerBase {

    private static int count(final SlotBuffer out) {
        return out.end();
    }

    public static int pack(
            final SlotBuffer out,
            final int s0,
            final int s1,
            final int s2,
            final int s3,
            final int s4,
            final int s5,
            final int s6,
            final int s7
    ) {
        // begin is called before any setSlot, and its argument matches the eight slots written
        // below.
        out.begin(8);
        // Slots are written from the last one to the first one.
        putSlot7(out, s7);
        putSlot6(out, s6);
        putSlot5(out, s5);
        putSlot4(out, s4);
        putSlot3(out, s3);
        putSlot2(out, s2);
        putSlot1(out, s1);
        putSlot0(out, s0);
        // end() is queried only after all eight slots have been set.
        return count(out);
    }

    /**
     * Each helper hardcodes its index, so argument sN always lands in slot N whatever order the
     * helpers run in.
     */
    private static void putSlot0(final SlotBuffer out, final int v) {
        out.setSlot(0, v);
    }

    private static void putSlot1(final SlotBuffer out, final int v) {
        out.setSlot(1, v);
    }

    private static void putSlot2(final SlotBuffer out, final int v) {
        out.setSlot(2, v);
    }

    private static void putSlot3(final SlotBuffer out, final int v) {
        out.setSlot(3, v);
    }

    private static void putSlot4(final SlotBuffer out, final int v) {
        out.setSlot(4, v);
    }

    private static void putSlot5(final SlotBuffer out, final int v) {
        out.setSlot(5, v);
    }

    private static void putSlot6(final SlotBuffer out, final int v) {
        out.setSlot(6, v);
    }

    private static void putSlot7(final SlotBuffer out, final int v) {
        out.setSlot(7, v);
    }
}
