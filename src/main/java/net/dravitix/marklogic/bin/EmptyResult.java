/*
 * One instance, made at class load; the private constructor leaves getInstance as the only access.
 */
package net.dravitix.marklogic.bin;

/**
 * The single "empty atomic" value.
 */
public final class EmptyResult {
    private static final EmptyResult instance = new EmptyResult();

    private EmptyResult() {
    }

    public static EmptyResult getInstance() {
        return instance;
    }
}
