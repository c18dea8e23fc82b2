/*
 * Mutable holder of two doubles, read and written through public fields.
 */
package app.packing;

final class DoublePair { public double first; public double second; public DoublePair() {} }
