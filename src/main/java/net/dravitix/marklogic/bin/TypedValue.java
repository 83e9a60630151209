/*
 * Holds a ValueSource reference; the private constructor leaves fromSource as the only way to
 * create one.
 */
package net.dravitix.marklogic.bin;

/**
 * A value taken from a ValueSource.
 */
public final class TypedValue {
    private final ValueSource source;

    private TypedValue(ValueSource source) {
        this.source = source;
    }

    public static TypedValue fromSource(ValueSource source) {
        return new TypedValue(source);
    }
}
