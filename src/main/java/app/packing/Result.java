package app.packing;

/**
 * What a Converter produces.
 */
public interface Result {
}
