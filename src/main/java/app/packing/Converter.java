/*
 * Declares a single conversion step that turns a Source into a Result.
 */
package app.packing;

public interface Converter { Result convert(Source in); }
