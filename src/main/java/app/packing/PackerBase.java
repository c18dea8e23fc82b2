package app.packing;

/**
 * Common base of the packers, which write values into a SlotBuffer through static methods.
 */
public abstract class PackerBase {
}
