/*
 * Turns an HTTP 404 reply into one fixed client error. Every response callback below, including
 * onAttach, ignores its input, so the handler keeps no state and calls nothing on the parser.
 */
package net.dravitix.marklogic.bin;

import java.nio.CharBuffer;

import javax.xml.xquery.XQException;

/**
 * Used for an HTTP 404 reply; the body is ignored and toException always returns the same fixed
 * client error.
 */
public class NotFoundHandler implements HttpResponseHandler, ErrorResponseHandler {

    /**
     * Returns a new exception with code XQJNF001 on each call, whatever the status line or body
     * held.
     */
    public XQException toException() {
        return new ClientRequestException("HTTP 404 Exception. Are you trying to connect to a HTTP Server instead of an XDBC Server?", "XQJNF001");
    }

    @Override
    public void onStatusLine(int httpMinorNumber, int status, CharBuffer statusMessage) {
    }

    @Override
    public void onHeader(CharBuffer name, CharBuffer value) {
    }

    @Override
    public void onHeadersComplete() {
    }

    @Override
    public void onBody(byte[] bytes) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable err) {
    }
    
    @Override
    public void onAttach(ResponseParser listener) {
    }
}
