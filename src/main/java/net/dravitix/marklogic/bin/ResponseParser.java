package net.dravitix.marklogic.bin;

/**
 * The response parser as a handler sees it: a handler uses it to pause and resume reading from
 * the connection while it cannot keep up (back-pressure).
 */
public interface ResponseParser {
    /**
     * Enables or disables reading on the parser's channel.
     */
    public void setReadEnabled(HttpResponseHandler responseHandler, boolean isOpRead);
}
