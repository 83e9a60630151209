/*
 * Drives the response-side classes directly, with no server. A ResponseHandler is given status
 * lines it does not accept. An HttpResponseParser is fed a response split into two chunks before
 * the connection closes. A ServerErrorHandler parses error XML whose stack frame has an operation
 * without parentheses. Each result is read the way a caller reads it: through getResult, the
 * collected body bytes, or the stack trace of the thrown XQQueryException.
 */
package net.dravitix.marklogic.bin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQStackTraceElement;

import org.junit.jupiter.api.Test;

/** Job 7: how responses reach the caller, below the connection. */
class ResponseHandlingTest {

    @Test
    void unsupportedStatusFailsTheRequest() {
        // A redirect and a forbidden status must both make getResult throw an XQException with
        // vendor code XQJML001.
        for (int status : new int[] {307, 403}) {
            ResponseHandler handler = new ResponseHandler(null, 1);
            handler.onStatusLine('1', status, CharBuffer.wrap("No"));
            XQException e = assertThrows(XQException.class, handler::getResult);
            assertEquals("XQJML001", e.getVendorCode());
        }
        // With 3 instead of 1 as the second constructor argument, the test expects even a 200
        // status to fail.
        ResponseHandler compressed = new ResponseHandler(null, 3);
        compressed.onStatusLine('1', 200, CharBuffer.wrap("OK"));
        assertThrows(XQException.class, compressed::getResult);
    }

    @Test
    void chunksQueuedWhenTheConnectionClosesAreAllParsed() throws Exception {
        HttpResponseParser parser = HttpResponseParser.create(new NioClient(), SocketChannel.open());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpResponseHandler handler = new HttpResponseHandler() {
            public void onStatusLine(int minor, int status, CharBuffer message) {}
            public void onHeader(CharBuffer name, CharBuffer value) {}
            public void onHeadersComplete() {}
            public void onBody(byte[] buf) { body.writeBytes(buf); }
            public void onComplete() {}
            public void onError(Throwable th) {}
            public void onAttach(ResponseParser p) {}
        };
        // The same anonymous handler is set on the request and on the parser, and only its onBody
        // records anything, so the assertion sees nothing but body bytes.
        parser.setHttpRequest(new SendRequest(null, null, handler));
        parser.setHttpResponseHandler(handler);
        // Content-Length announces 10 body bytes; 5 arrive with the headers and 5 in the second
        // chunk, so the whole body exists only once both queued chunks are parsed.
        for (String chunk : new String[] {"HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n01234", "56789"}) {
            byte[] bytes = chunk.getBytes(StandardCharsets.US_ASCII);
            parser.handleData(ByteBuffer.wrap(bytes), 0, bytes.length);
        }
        parser.onConnectionClosed();
        // run() ends once the queue is drained, as the connection is closed
        assertTimeoutPreemptively(Duration.ofSeconds(10), parser::run);
        assertEquals("0123456789", body.toString(StandardCharsets.US_ASCII));
    }

    @Test
    void stackFrameWithoutParenthesisInItsOperation() throws Exception {
        ServerErrorHandler reader = new ServerErrorHandler();
        reader.onBody(("<error:error xmlns:error='http://www.dravitix.net/xdmp/error'>"
                + "<error:code>XDMP-X</error:code><error:name>x</error:name><error:message>m</error:message>"
                + "<error:stack><error:frame><error:line>3</error:line><error:operation>main</error:operation>"
                + "</error:frame></error:stack></error:error>").getBytes(StandardCharsets.UTF_8));
        reader.onComplete();
        XQStackTraceElement[] frames = ((javax.xml.xquery.XQQueryException) reader.toException()).getQueryStackTrace();
        // The function name comes from the operation text as it stands, "main", even though no
        // "()" follows it.
        assertEquals("main", frames[0].getFunctionQName().getLocalPart());
    }
}
