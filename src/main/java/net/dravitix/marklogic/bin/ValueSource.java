package net.dravitix.marklogic.bin;

/**
 * Something a TypedValue can be made from.
 */
public interface ValueSource {
}
