package net.dravitix.marklogic.bin;

import java.nio.CharBuffer;

import javax.xml.xquery.XQException;

/**
 * Every callback ignores its input; toException always returns the same fixed unauthorized error,
 * whatever the response held.
 */
public class AuthErrorHandler implements ResponseHandler2 {

    public XQException toException() {
        return new ServerException("User unauthorized. Probably due to an incorrect user/password.", "XQJNC001");
    }

    @Override
    public void onText(int length, int values, CharBuffer text) {}

    @Override
    public void onAttribute(CharBuffer name, CharBuffer values) {}

    @Override
    public void onEnd() {}

    @Override
    public void onData(byte[] bytes) {}

    @Override
    public void onClose() {}

    @Override
    public void onError(Throwable err) {}

    @Override
    public void onListener(ResponseParser listener) {}

}
