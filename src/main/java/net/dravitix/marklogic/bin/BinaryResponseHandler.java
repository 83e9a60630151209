package net.dravitix.marklogic.bin;

/**
 * Response type 2, which conformance mode passes: its answers are the same multipart item
 * results, so it reads them as ItemParser does.
 */
public class BinaryResponseHandler extends ItemParser {
    public BinaryResponseHandler(ConnectionSettings sink) {
        super(sink);
    }
}
