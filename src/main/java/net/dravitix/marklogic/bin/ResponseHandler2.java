package net.dravitix.marklogic.bin;

import java.nio.CharBuffer;

import javax.xml.xquery.XQException;

/**
 * HttpResponseHandler under its older callback names; the default methods forward each new name
 * to its old one.
 */
public interface ResponseHandler2 extends HttpResponseHandler {
    public void onText(int httpMinorNumber, int status, CharBuffer statusMessage);

    public void onAttribute(CharBuffer name, CharBuffer value);

    public void onEnd();

    public void onData(byte[] buf);

    public void onClose();

    public void onListener(ResponseParser parser);

    public XQException toException();

    default void onStatusLine(int httpMinorNumber, int status, CharBuffer statusMessage) {
        onText(httpMinorNumber, status, statusMessage);
    }

    default void onHeader(CharBuffer name, CharBuffer value) {
        onAttribute(name, value);
    }

    default void onHeadersComplete() {
        onEnd();
    }

    default void onBody(byte[] buf) {
        onData(buf);
    }

    default void onComplete() {
        onClose();
    }

    default void onAttach(ResponseParser parser) {
        onListener(parser);
    }
}
