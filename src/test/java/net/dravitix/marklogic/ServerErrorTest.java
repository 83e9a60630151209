/*
 * Checks how the driver reports failures. The cases are an XQuery error raised on the server, a
 * retryable error that is resent before it is thrown, failed name lookup, failed authentication,
 * HTTP statuses the driver does not accept, and a connection closed partway through the status
 * line. The last cases point the data source at a small HttpServer or raw socket that answers in a
 * fixed way. Each failure is tied to its own vendor code.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.dravitix.marklogic.exceptions.XQueryException;

/** Job 7 and 8: server errors, retries, transport failures and authentication. */
class ServerErrorTest extends ServerTestBase {

    @Test
    void queryErrorCarriesServerDetails() throws Exception {
        XQConnection conn = connect();
        // fn:error raises xdmp:BOOM with the value 'payload' from inside a function, so the error
        // comes with a query stack.
        XQueryException e = assertThrows(XQueryException.class, () -> run(conn,
                "declare function local:f($v) { fn:error(xs:QName('xdmp:BOOM'), 'went wrong', $v) };\n"
                + "local:f('payload')"));
        // The vendor code is the error QName with the prefix in upper case and a hyphen in place
        // of the colon, so xdmp:BOOM gives XDMP-BOOM.
        assertEquals("XDMP-BOOM", e.getVendorCode());
        assertTrue(e.getMessage().contains("went wrong"), e.getMessage());
        // replaceFirst drops any prefix and colon, so the check accepts the local part with or
        // without them.
        assertEquals("BOOM", e.getErrorCode().getLocalPart().replaceFirst("^.*:", ""));
        assertTrue(e.getLineNumber() >= 1);
        assertFalse(e.isRetryable());
        assertNotNull(e.getQueryStackTrace());
        assertTrue(e.getQueryStackTrace().length > 0);

        StringWriter out = new StringWriter();
        // The printed report must hold the server's reason and a separate Java stack trace.
        e.printStackTrace(new PrintWriter(out));
        String report = out.toString();
        assertTrue(report.contains("Reason: "), report);
        assertTrue(report.contains("Java Stack Trace"), report);
        // Frames from the driver's bin package must be left out, while the caller's own frames
        // stay in.
        assertFalse(report.contains("net.dravitix.marklogic.bin."), report);
        assertTrue(report.contains(ServerErrorTest.class.getName()), report);

        // The connection still works after an error.
        assertEquals("1", run(conn, "1"));
        conn.close();
    }

    @Test
    void retryableErrorIsResentThenThrown() throws Exception {
        MarkLogicXQDataSource ds = dataSource();
        // Two automatic retries, each after a 150 ms delay, before the error reaches the caller.
        ds.setMaxAutoRetry(2);
        ds.setAutoRetryDelayMillis(150);
        XQConnection conn = ds.getConnection();
        long start = System.nanoTime();
        XQueryException e = assertThrows(XQueryException.class,
                () -> run(conn, "fn:error(xs:QName('xdmp:DEADLOCK'), 'deadlock')"));
        long millis = (System.nanoTime() - start) / 1_000_000;
        assertTrue(e.isRetryable());
        assertEquals("XDMP-DEADLOCK", e.getVendorCode());
        // Trace: two retries with a 150 ms delay each take at least 300 ms in total.
        assertTrue(millis >= 300, "two retries 150 ms apart, took " + millis);
        conn.close();
    }

    @Test
    void transportAndAuthenticationFailures() throws Exception {
        MarkLogicXQDataSource ds = dataSource();
        // Names in the .invalid domain never resolve, so the lookup fails before any request is
        // sent.
        ds.setServerName("no-such-host.invalid");
        XQException unknown = assertThrows(XQException.class, () -> run(ds.getConnection(), "1"));
        assertEquals("XQJML002", unknown.getVendorCode());

        XQException denied = assertThrows(XQException.class,
                () -> run(dataSource().getConnection(USER, "wrong"), "1"));
        assertEquals("XQJNC001", denied.getVendorCode());

        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda see status changes made later in the test.
        int[] status = {404};
        // Answers every path with the current status and no body, using length -1.
        web.createContext("/", x -> { x.sendResponseHeaders(status[0], -1); x.close(); });
        web.start();
        try {
            MarkLogicXQDataSource notXdbc = dataSource();
            notXdbc.setPort(web.getAddress().getPort());
            XQException notFound = assertThrows(XQException.class, () -> run(notXdbc.getConnection(), "1"));
            assertEquals("XQJNF001", notFound.getVendorCode());

            // A status the driver does not take fails the query rather than leaving it waiting.
            status[0] = 503;
            // Without the timeout, a driver left waiting on an unhandled status would hang the
            // test.
            XQException unavailable = assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(XQException.class, () -> run(notXdbc.getConnection(), "1")));
            assertEquals("XQJML001", unavailable.getVendorCode());
        } finally {
            web.stop(0);
        }

        // So does a connection closed before a whole status line came.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves a single connection, which is enough for one request.
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    // Sends only the start of a status line, then half-closes the socket so the
                    // client sees end of stream.
                    s.getOutputStream().write("HTTP/1.1 2".getBytes());
                    s.shutdownOutput();
                    // Keeps the socket open until the client closes its side.
                    s.getInputStream().readAllBytes();
                } catch (java.io.IOException e) {
                    // the client went away
                }
            }).start();
            MarkLogicXQDataSource closing = dataSource();
            closing.setPort(cut.getLocalPort());
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(XQException.class, () -> run(closing.getConnection(), "1")));
        }
    }
}
