package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.math.BigInteger;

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

/** Job 3: external variables bound to a prepared expression. */
class ExternalVariablesTest extends ServerTestBase {

    @Test
    void boundValuesReachTheQuery() throws Exception {
        XQConnection conn = connect();
        XQPreparedExpression pe = conn.prepareExpression(
                "declare variable $s as xs:string external;\n"
                + "declare variable $n as xs:integer external;\n"
                + "declare variable $b as xs:boolean external;\n"
                + "declare variable $e external;\n"
                + "declare variable $d as document-node() external;\n"
                + "concat($s, '|', $n * 2, '|', not($b), '|', name($e), '|', string($e/@k), '|', $d/doc/@v)");
        assertEquals(5, pe.getAllExternalVariables().length);
        pe.bindString(new QName("s"), "a\"b&c", null);
        pe.bindInt(new QName("n"), 21, null);
        pe.bindBoolean(new QName("b"), false, null);
        Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<el k='v1'/>")));
        pe.bindNode(new QName("e"), dom.getDocumentElement(), null);
        pe.bindDocument(new QName("d"), "<doc v='dv'/>", null, null);
        XQResultSequence rs = pe.executeQuery();
        assertTrue(rs.next());
        assertEquals("a\"b&c|42|true|el|v1|dv", rs.getAtomicValue());

        // Rebinding changes the value for the next execution.
        pe.bindAtomicValue(new QName("n"), "5",
                conn.createAtomicType(XQItemType.XQBASETYPE_INTEGER));
        rs = pe.executeQuery();
        rs.next();
        assertTrue(rs.getAtomicValue().contains("|10|"));

        // A prefix that XQuery predeclares names the variable.
        XQPreparedExpression local = conn.prepareExpression(
                "declare variable $local:tag as xs:string external; $local:tag");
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
        assertEquals(1, pe.getAllUnboundExternalVariables().length);
        assertThrows(XQException.class, pe::executeQuery);
        assertThrows(XQException.class, () -> pe.bindAtomicValue(new QName("x"), "one",
                conn.createAtomicType(XQItemType.XQBASETYPE_INTEGER)));
        pe.bindObject(new QName("x"), BigInteger.TEN, null);
        XQResultSequence rs = pe.executeQuery();
        rs.next();
        assertEquals(11, rs.getInt());
        conn.close();
    }
}
