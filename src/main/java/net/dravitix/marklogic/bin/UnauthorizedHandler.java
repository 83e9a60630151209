/*
 * Serves as both response listener and error source for an unauthorized reply; no state is kept
 * between callbacks, so they may come in any order.
 */
package net.dravitix.marklogic.bin;

import java.nio.CharBuffer;

import javax.xml.xquery.XQException;

/**
 * Every callback ignores its input; toException always returns the same fixed unauthorized error,
 * whatever the response held.
 */
public class UnauthorizedHandler implements HttpResponseHandler, ErrorResponseHandler {

    /**
     * Builds a new ServerException on each call, without waiting for onComplete.
     */
    public XQException toException() {
        return new ServerException("User unauthorized. Probably due to an incorrect user/password.", "XQJNC001");
    }

    @Override
    public void onStatusLine(int httpMinorNumber, int status, CharBuffer statusMessage) {}

    @Override
    public void onHeader(CharBuffer name, CharBuffer value) {}

    @Override
    public void onHeadersComplete() {}

    @Override
    public void onBody(byte[] bytes) {}

    @Override
    public void onComplete() {}

    @Override
    public void onError(Throwable err) {}

    @Override
    public void onAttach(ResponseParser listener) {}

}
