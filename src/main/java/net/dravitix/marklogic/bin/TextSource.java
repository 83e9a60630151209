/*
 * Gives an item's text with its kind and base type codes and optional URI, readable as a stream,
 * reader or character buffer.
 */
package net.dravitix.marklogic.bin;

import java.io.InputStream;
import java.io.Reader;
import java.nio.CharBuffer;

import javax.xml.xquery.XQException;

public interface TextSource {
    public int itemKind();

    public int baseType();

    public boolean hasUri();

    public String getUri();

    public InputStream asInputStream();

    public Reader asReader();

    public CharBuffer asCharBuffer() throws XQException;

    public boolean isStreaming();
}
