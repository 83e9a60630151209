package net.dravitix.marklogic.bin;

/**
 * The single empty sequence, as a marker. A usable empty XQSequence is ValueFactory.empty().
 */
public final class EmptySequence {
    private static final EmptySequence instance = new EmptySequence();

    private EmptySequence() {
    }

    public static EmptySequence getInstance() {
        return instance;
    }
}
