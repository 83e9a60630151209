package net.dravitix.marklogic.bin;

import java.nio.CharBuffer;

import javax.xml.xquery.XQException;

/**
 * Used for an HTTP 404 reply; the body is ignored and toException always returns the same fixed
 * client error.
 */
public class HttpErrorHandler implements ResponseHandler2 {

    public XQException toException() {
        return new ClientRequestException("HTTP 404 Exception. Are you trying to connect to a HTTP Server instead of an XDBC Server?", "XQJNF001");
    }

    @Override
    public void onText(int charsStart, int charsLength, CharBuffer eatenBuffer) {
    }

    @Override
    public void onAttribute(CharBuffer nameBuffer, CharBuffer valueBuffer) {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onData(byte[] bytes) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onError(Throwable err) {
    }
    
    @Override
    public void onListener(ResponseParser listener) {
    }
}
