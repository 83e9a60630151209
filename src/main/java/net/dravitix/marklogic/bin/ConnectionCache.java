package net.dravitix.marklogic.bin;

/**
 * The type of MarkLogicXQConnection's unused cache field; it holds nothing.
 */
public class ConnectionCache {
}
