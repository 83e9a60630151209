/*
 * Tests how external variables are bound on prepared expressions against the server that
 * ServerTestBase starts. Values of several Java types are bound by QName, and the query joins them
 * into one string so a single assertion checks them all. Other checks cover rebinding between
 * runs, a variable named through the predeclared local prefix, and unbound or ill-typed variables.
 * The last test also writes a UrlEncodedForm by hand and compares its bytes and computed length.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.channels.Channels;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import net.dravitix.marklogic.bin.UrlEncodedForm;

/** Job 3: external variables bound to a prepared expression. */
class ExternalVariablesTest extends ServerTestBase {

    @Test
    void boundValuesReachTheQuery() throws Exception {
        XQConnection conn = connect();
        // The query concatenates one value from each binding with "|" between them, so one string
        // comparison checks all five variables.
        XQPreparedExpression pe = conn.prepareExpression(
                "declare variable $s as xs:string external;\n"
                + "declare variable $n as xs:integer external;\n"
                + "declare variable $b as xs:boolean external;\n"
                + "declare variable $e external;\n"
                + "declare variable $d as document-node() external;\n"
                + "concat($s, '|', $n * 2, '|', not($b), '|', name($e), '|', string($e/@k), '|', $d/doc/@v)");
        // All five declarations are counted here, and none of them is bound yet.
        assertEquals(5, pe.getAllExternalVariables().length);
        // The quote and ampersand are special both in XML and in form encoding, and they must
        // reach the query unchanged.
        pe.bindString(new QName("s"), "a\"b&c", null);
        pe.bindInt(new QName("n"), 21, null);
        pe.bindBoolean(new QName("b"), false, null);
        Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<el k='v1'/>")));
        // An element from a separately parsed DOM document is bound as an element node, and
        // name($e) and $e/@k read it back.
        pe.bindNode(new QName("e"), dom.getDocumentElement(), null);
        // bindDocument is given the XML text itself and binds it as a document node, which matches
        // the document-node() declaration.
        pe.bindDocument(new QName("d"), "<doc v='dv'/>", null, null);
        XQResultSequence rs = pe.executeQuery();
        assertTrue(rs.next());
        // Trace: 21 * 2 gives 42, not(false) gives true, the element is named el with k='v1', and
        // the root doc of the bound document has v='dv'.
        assertEquals("a\"b&c|42|true|el|v1|dv", rs.getAtomicValue());

        // Rebinding changes the value for the next execution.
        pe.bindAtomicValue(new QName("n"), "5",
                conn.createAtomicType(XQItemType.XQBASETYPE_INTEGER));
        // The same prepared expression runs again with n now 5, so $n * 2 yields 10, and the other
        // bindings are reused.
        rs = pe.executeQuery();
        rs.next();
        assertTrue(rs.getAtomicValue().contains("|10|"));

        // A prefix that XQuery predeclares names the variable.
        XQPreparedExpression local = conn.prepareExpression(
                "declare variable $local:tag as xs:string external; $local:tag");
        // The QName carries the namespace URI that XQuery binds to the local prefix, not the
        // prefix itself, so it matches $local:tag.
        local.bindString(new QName("http://www.w3.org/2005/xquery-local-functions", "tag"), "t", null);
        rs = local.executeQuery();
        rs.next();
        assertEquals("t", rs.getAtomicValue());
        conn.close();
    }

    @Test
    void unboundOrMistypedVariableFails() throws Exception {
        XQConnection conn = connect();
        XQPreparedExpression pe = conn.prepareExpression(
                "declare variable $x as xs:integer external; $x + 1");
        // Before any bind, the single declared variable is reported as unbound.
        assertEquals(1, pe.getAllUnboundExternalVariables().length);
        // Running the query while a variable is still unbound fails instead of evaluating it.
        assertThrows(XQException.class, pe::executeQuery);
        // "one" is not a lexical xs:integer, so the bind itself fails and x stays unbound.
        assertThrows(XQException.class, () -> pe.bindAtomicValue(new QName("x"), "one",
                conn.createAtomicType(XQItemType.XQBASETYPE_INTEGER)));
        // With a null type, bindObject maps the Java object to an XQuery type, and BigInteger
        // becomes an integer. 10 + 1 then reads back as 11.
        pe.bindObject(new QName("x"), BigInteger.TEN, null);
        XQResultSequence rs = pe.executeQuery();
        rs.next();
        assertEquals(11, rs.getInt());
        conn.close();
    }

    @Test
    void percentSignsAndFormLengthSurviveEncoding() throws Exception {
        XQConnection conn = connect();
        // The query text and the bound value both hold percent sequences, and these must come back
        // literally, not percent-decoded.
        XQPreparedExpression pe = conn.prepareExpression(
                "declare variable $s as xs:string external; concat('50%41', '|', $s)");
        pe.bindString(new QName("s"), "a%2Bb", null);
        XQResultSequence rs = pe.executeQuery();
        rs.next();
        assertEquals("50%41|a%2Bb", rs.getAtomicValue());
        conn.close();

        // Equal names in separate arrays and a part without a value are counted as written.
        UrlEncodedForm form = new UrlEncodedForm("/eval".getBytes(), "h".getBytes());
        form.setMode(1);
        form.addPart("evv0".getBytes(), "1".getBytes());
        form.addPart("evv0".getBytes(), "2".getBytes());
        // A part added with only a name is written bare, with no equals sign.
        form.addPart("nocoll".getBytes());
        form.addPart("xquery".getBytes(), "x".getBytes());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        form.writeTo(Channels.newChannel(body));
        assertEquals("evv0=1&evv0=2&nocoll&xquery=x", body.toString());
        // computeLength must agree with the number of bytes that writeTo produced for the same
        // parts.
        assertEquals(body.size(), form.computeLength());
    }
}
