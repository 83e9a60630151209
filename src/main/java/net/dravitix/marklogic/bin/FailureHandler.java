package net.dravitix.marklogic.bin;

import java.nio.CharBuffer;

import javax.xml.xquery.XQException;

/**
 * Stands for an exchange that failed before a response arrived (connect or I/O error); onError
 * keeps the cause for the exception.
 */
public class FailureHandler implements HttpResponseHandler, ErrorResponseHandler {
    private Throwable cause;

    public XQException toException() {
        return new DriverException("The request to the server failed: " + cause, "XQJML001", cause);
    }

    public void onError(Throwable th) {
        cause = th;
    }

    public void onStatusLine(int httpMinorNumber, int status, CharBuffer statusMessage) {}

    public void onHeader(CharBuffer name, CharBuffer value) {}

    public void onHeadersComplete() {}

    public void onBody(byte[] buf) {}

    public void onComplete() {}

    public void onAttach(ResponseParser parser) {}
}
