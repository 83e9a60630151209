/*
 * Runs queries against the test server and checks how results are read. This covers item kinds,
 * conversion of atomic values to Java objects, nodes read as DOM, text, StAX events and bytes, a
 * large item, and scrollable sequences. Two tests replace the server with chunkedServer, a raw
 * socket that replays a fixed multipart body in delayed pieces. They check that values and item
 * headers split across reads are joined, and that a body cut short fails. Each test opens its own
 * connection before it runs and closes it afterward.
 */
package net.dravitix.marklogic;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Job 2: queries and their results. */
class QueryResultsTest extends ServerTestBase {
    XQConnection conn;

    @BeforeEach
    void open() throws XQException { conn = connect(); }

    @AfterEach
    void close() throws XQException { conn.close(); }

    /**
     * Runs q on a new expression of this test's connection.
     */
    XQResultSequence query(String q) throws XQException {
        return conn.createExpression().executeQuery(q);
    }

    /**
     * Returns the only item of q as a Java object, and fails the test if the result is empty or
     * has a second item.
     */
    Object single(String q) throws XQException {
        XQResultSequence rs = query(q);
        assertTrue(rs.next(), q);
        Object o = rs.getObject();
        assertFalse(rs.next(), q);
        return o;
    }

    @Test
    void iteratesMixedResult() throws Exception {
        XQResultSequence rs = query("(1, \"two\", <three a='x'>3</three>)");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt());
        assertEquals(XQItemType.XQBASETYPE_INTEGER, rs.getItemType().getBaseType());
        assertTrue(rs.next());
        assertEquals("two", rs.getAtomicValue());
        assertTrue(rs.next());
        assertEquals(XQItemType.XQITEMKIND_ELEMENT, rs.getItemType().getItemKind());
        Element e = (Element) rs.getNode();
        assertEquals("three", e.getLocalName());
        assertEquals("x", e.getAttribute("a"));
        assertFalse(rs.next());
        // An empty sequence has no first item.
        assertFalse(query("()").next());
    }

    @Test
    void atomicValuesConvertByType() throws Exception {
        // The value exceeds the range of long, so an xs:integer arrives as a BigInteger instead of
        // being truncated.
        assertEquals(new BigInteger("12345678901234567890"), single("12345678901234567890"));
        assertEquals(new BigDecimal("1.5"), single("1.5"));
        assertEquals(Double.valueOf(2.5), single("xs:double(2.5)"));
        assertEquals(Boolean.TRUE, single("fn:true()"));
        assertArrayEquals(new byte[] {1, (byte) 0xAB}, (byte[]) single("xs:hexBinary('01AB')"));
        assertArrayEquals("hi".getBytes(), (byte[]) single("xs:base64Binary('aGk=')"));
        XMLGregorianCalendar dt = (XMLGregorianCalendar) single("xs:dateTime('2024-02-29T10:20:30Z')");
        assertEquals(2024, dt.getYear());
        assertEquals(29, dt.getDay());
        assertEquals(20, dt.getMinute());
        // PT90M is read with hours 1 and minutes 30, the normalized form, not as 90 minutes.
        Duration d = (Duration) single("xs:dayTimeDuration('PT90M')");
        assertEquals(1, d.getHours());
        assertEquals(30, d.getMinutes());
        // The prefix in 'p:local' does not change the namespace or the local part that are
        // checked.
        QName qn = (QName) single("fn:QName('urn:x', 'p:local')");
        assertEquals("urn:x", qn.getNamespaceURI());
        assertEquals("local", qn.getLocalPart());

        XQResultSequence rs = query("'notanumber'");
        rs.next();
        // A string that is not numeric cannot be read with getInt.
        assertThrows(XQException.class, rs::getInt);
        // Year zero is valid XQuery but no Java calendar value: the conversion error is XQJCO006.
        XQResultSequence year0 = query("xs:dateTime('0000-01-01T00:00:00')");
        year0.next();
        assertEquals("XQJCO006", assertThrows(XQException.class, year0::getObject).getVendorCode());
    }

    @Test
    void nodesReadAsStringDomStreamAndBytes() throws Exception {
        XQResultSequence rs = query("document { <r><c>t</c><!--note--></r> }");
        assertTrue(rs.next());
        // getItem consumes the current item of this forward-only result. The copy keeps answering,
        // but reading the same item again from rs fails.
        XQItem item = rs.getItem();
        assertEquals(XQItemType.XQITEMKIND_DOCUMENT_ELEMENT, item.getItemType().getItemKind());
        Document doc = (Document) item.getNode();
        assertEquals("r", doc.getDocumentElement().getLocalName());
        assertTrue(item.getItemAsString(null).contains("<c>t</c>"));
        assertThrows(XQException.class, () -> rs.getItemAsString(null));

        // getSequenceAsStream exposes the result as StAX events, and collecting the START_ELEMENT
        // local names in order gives r then c.
        XMLStreamReader r = query("<r><c>t</c></r>").getSequenceAsStream();
        StringBuilder names = new StringBuilder();
        while (r.hasNext()) {
            if (r.next() == XMLStreamConstants.START_ELEMENT) names.append(r.getLocalName());
        }
        assertEquals("rc", names.toString());

        XQResultSequence ws = query("<w>x</w>");
        ws.next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeItem serializes the current item, and its bytes are decoded as UTF-8 to find the
        // element text.
        ws.writeItem(out, null);
        assertTrue(out.toString("UTF-8").contains("<w>x</w>"));

        // One item of each remaining node kind, checked by item kind in order: comment, text and
        // processing instruction.
        XQResultSequence ks = query("(comment { 'c' }, text { 't' }, processing-instruction p { 'd' })");
        ks.next();
        assertEquals(XQItemType.XQITEMKIND_COMMENT, ks.getItemType().getItemKind());
        ks.next();
        assertEquals(XQItemType.XQITEMKIND_TEXT, ks.getItemType().getItemKind());
        assertEquals("t", ks.getItemAsString(null));
        ks.next();
        assertEquals(XQItemType.XQITEMKIND_PI, ks.getItemType().getItemKind());
    }

    @Test
    void largeItemIsStreamed() throws Exception {
        // The first item is 50000 copies of 8 characters, 400000 in all, and the small item after
        // it must still be readable.
        XQResultSequence rs = query("(string-join(for $i in 1 to 50000 return 'abcdefgh', ''), 'after')");
        assertTrue(rs.next());
        String big = rs.getItemAsString(null);
        assertEquals(400000, big.length());
        assertTrue(big.startsWith("abcdefghabcdefgh"));
        assertTrue(rs.next());
        assertEquals("after", rs.getItemAsString(null));
    }

    @Test
    void sequenceFromResultScrolls() throws Exception {
        // createSequence copies the forward-only result into a scrollable sequence, so count and
        // moves in both directions work.
        XQSequence s = conn.createSequence(query("(10, 20, 30)"));
        assertTrue(s.isScrollable());
        assertEquals(3, s.count());
        // absolute is 1-based: position 3 holds 30, previous moves to 20, and first moves to 10.
        assertTrue(s.absolute(3));
        assertEquals(30, s.getInt());
        assertTrue(s.previous());
        assertEquals(20, s.getInt());
        assertTrue(s.first());
        assertEquals(10, s.getInt());
    }

    /**
     * Answers each request on 127.0.0.1 with a 200 multipart result sent in the given pieces, 300 ms
     * apart, so they reach the client as separate chunks; with cut the connection is closed after
     * them, before the announced length.
     */
    static ServerSocket chunkedServer(boolean cut, String... pieces) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The announced length is computed from all pieces together, as UTF-8 bytes.
        byte[] body = String.join("", pieces).getBytes(StandardCharsets.UTF_8);
        Thread t = new Thread(() -> {
            // Keeps accepting until the test closes the socket. Closing it also ends a pending
            // accept with an exception, which the catch below swallows.
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    // Answers request after request on one connection, until the client goes away
                    // or, with cut, after the first answer.
                    while (true) {
                        String head = "";
                        // Reads the request head one byte at a time up to the blank line, and end
                        // of stream ends this connection.
                        for (int c; !head.endsWith("\r\n\r\n"); head += (char) c)
                            if ((c = in.read()) < 0) throw new java.io.EOFException();
                        // Pulls the Content-Length value out of the lowercased head. If the header
                        // is missing, the regex leaves the head unchanged, which is why the next
                        // line parses it only when the header is there.
                        String len = head.toLowerCase().replaceAll("(?s).*content-length: *(\\d+).*", "$1");
                        // Discards the request body, so the next request head starts at the right
                        // byte.
                        in.readNBytes(head.toLowerCase().contains("content-length") ? Integer.parseInt(len) : 0);
                        // With cut, the announced length is 100 bytes more than is ever sent, so
                        // the client still expects data when the socket closes.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/mixed; boundary=0123456789abcdef\r\n"
                                + "Content-Length: " + (body.length + (cut ? 100 : 0)) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        for (String piece : pieces) {
                            out.write(piece.getBytes(StandardCharsets.UTF_8));
                            out.flush();
                            Thread.sleep(300);
                        }
                        // Leaving the loop closes the socket through try-with-resources, which
                        // cuts the response short.
                        if (cut) break;
                    }
                } catch (Exception e) {
                    // the client went away
                }
            }
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /**
     * Start of one multipart part: the boundary line and the content type. Each use is followed by
     * a blank line and a type:value line.
     */
    static final String SEQ = "--0123456789abcdef\nContent-Type: application/vnd.xdbc.sequence\n";

    @Test
    void itemsSplitAcrossChunks() throws Exception {
        // A chunk ending right after a value line.
        try (ServerSocket ss = chunkedServer(false, SEQ + "\ninteger:1000000000001\n", SEQ + "\ninteger:2\n--0123456789abcdef--\n")) {
            MarkLogicXQDataSource ds = dataSource();
            ds.setPort(ss.getLocalPort());
            // The first piece ends right after its value line, and the second piece starts a new
            // part. The timeout turns a client that waits forever for more data into a failure.
            assertEquals("1000000000001|2", assertTimeoutPreemptively(ofSeconds(10), () -> run(ds.getConnection(), "1000000000001, 2")));
        }
        // Item headers split across chunks keep what the earlier lines said.
        try (ServerSocket ss = chunkedServer(false, "--0123456789abcdef\nX-URI: urn:x\n",
                "Content-Type: application/vnd.xdbc.sequence\n", "\nQName:local\n--0123456789abcdef--\n")) {
            // The first piece holds the boundary and X-URI, the second the content type, and the
            // third the blank line and the value. The QName must still carry urn:x from the first
            // piece.
            MarkLogicXQDataSource ds = dataSource();
            ds.setPort(ss.getLocalPort());
            // The query text does not matter here, because the socket sends the same body for any
            // request.
            XQResultSequence rs = ds.getConnection().createExpression().executeQuery("fn:QName('urn:x', 'local')");
            // next is the call that waits on the delayed pieces, so it runs under the timeout.
            assertTimeoutPreemptively(ofSeconds(10), () -> assertTrue(rs.next()));
            assertEquals(new QName("urn:x", "local"), rs.getObject());
        }
    }

    @Test
    void connectionLostMidResultFails() throws Exception {
        // The second piece opens a part whose blank line and value never arrive before the
        // connection is closed.
        try (ServerSocket ss = chunkedServer(true, SEQ + "\ninteger:1\n", SEQ)) {
            MarkLogicXQDataSource ds = dataSource();
            ds.setPort(ss.getLocalPort());
            // The test expects an unchecked exception from run, raised within the timeout instead
            // of a hang.
            assertTimeoutPreemptively(ofSeconds(10), () -> assertThrows(RuntimeException.class, () -> run(ds.getConnection(), "1, 2")));
        }
    }
}
