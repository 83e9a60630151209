/*
 * Collects the body of an error response and turns it into an XQException by parsing that body as
 * XML with ErrorXmlHandler. onBody appends each chunk to the shared buffer, and onComplete marks
 * the body as finished. toException, which may run on another thread, waits on the buffer's
 * monitor until then. Status line, headers, errors and attach are ignored.
 */
package net.dravitix.marklogic.bin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import javax.xml.parsers.SAXParser;
import javax.xml.xquery.XQException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerErrorHandler implements HttpResponseHandler, ErrorResponseHandler {
    private ResponseBuffer buffer = new ResponseBuffer();
    /**
     * This flag is read and written only while holding buffer's monitor, so toException sees it
     * once onComplete sets it.
     */
    private boolean finished = false;
    
    @Override
    public void onBody(byte[] bytes) {
        buffer.write(bytes);
    }

    @Override
    public void onComplete() {
        // The flush comes before finished is set, so a woken toException reads the flushed
        // contents.
        buffer.flush();
        synchronized (buffer) {
            finished = true;
            buffer.notify();
        }
    }

    @Override
    public void onStatusLine(int httpMinorNumber, int status, CharBuffer statusMessage) {}

    @Override
    public void onHeader(CharBuffer name, CharBuffer value) {}

    @Override
    public void onHeadersComplete() {}
    
    @Override
    public void onError(Throwable err) {}

    @Override
    public void onAttach(ResponseParser listener) {}

    /**
     * Blocks until onComplete has run, then parses the collected bytes as XML. An interrupt while
     * waiting becomes a RuntimeException, as do parse failures.
     */
    public XQException toException() {
        synchronized (buffer) {
            // The loop re-checks the flag after a spurious wakeup, and it skips waiting if
            // onComplete has already run.
            while (!finished) {
                try {
                    buffer.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        ByteBuffer nbb = buffer.toByteBuffer();
        byte[] errorBytes = new byte[nbb.limit()];
        nbb.get(errorBytes);
        try {
            SAXParser parser = XmlSupport.newSaxParser();
            InputSource source = XmlSupport.toInputSource(new SubByteArrayInputStream(errorBytes, 0, errorBytes.length));
            ErrorXmlHandler handler = new ErrorXmlHandler();
            parser.parse(source, handler);
            // The exception is returned, not thrown, so the caller decides whether to throw it.
            return handler.buildException();
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XQException e) {
            throw new RuntimeException(e);
        }
    }
}
