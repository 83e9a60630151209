package net.dravitix.marklogic.bin;

import javax.xml.xquery.XQException;

/**
 * A response handler for a failed request; toException gives the error to throw.
 */
public interface ErrorResponseHandler {
    public XQException toException();
}
