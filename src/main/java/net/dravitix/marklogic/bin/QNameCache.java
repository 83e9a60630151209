package net.dravitix.marklogic.bin;

/**
 * The type of a connection's QName cache, which MarkLogicXQConnection.copyWithoutState replaces
 * with a fresh one. Nothing reads from it, so it holds nothing.
 */
public class QNameCache {
}
