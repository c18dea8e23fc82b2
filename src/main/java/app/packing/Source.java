package app.packing;

/**
 * What a Converter reads.
 */
public interface Source {
}
