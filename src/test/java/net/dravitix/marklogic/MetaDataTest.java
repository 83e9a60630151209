/*
 * Checks connection metadata and the static context against the test server. The user name and
 * product version come from the connection. A namespace and scrollability set on the static
 * context apply to expressions created after setStaticContext.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

import org.junit.jupiter.api.Test;

import net.dravitix.marklogic.bin.MarkLogicXQConnection;

/** Job 11: metadata and the static context. */
class MetaDataTest extends ServerTestBase {

    @Test
    void metaDataAndStaticContext() throws Exception {
        XQConnection conn = connect();
        XQMetaData md = conn.getMetaData();
        assertEquals(USER, md.getUserName());
        assertTrue(md.isTransactionSupported());
        assertEquals(((MarkLogicXQConnection) conn).getServerVersion(), md.getProductVersion());
        // A connection opened with explicit credentials reports that user, not the data source's
        // default user.
        assertEquals("alice", dataSource().getConnection("alice", "pw").getMetaData().getUserName());

        XQStaticContext sc = conn.getStaticContext();
        sc.declareNamespace("ex", "urn:example");
        sc.setScrollability(XQConstants.SCROLLTYPE_SCROLLABLE);
        // The context is set back on the connection before the expression is created, so that
        // expression sees the ex prefix and scrollability.
        conn.setStaticContext(sc);
        XQExpression expr = conn.createExpression();
        // The query uses ex without declaring it and relies on the namespace from the context.
        XQResultSequence rs = expr.executeQuery("(<ex:a/>, 2)");
        assertTrue(rs.isScrollable());
        // A scrollable result can jump to the last item, 2, and then back to the first, the ex:a
        // element.
        assertTrue(rs.last());
        assertEquals(2, rs.getInt());
        assertTrue(rs.first());
        assertEquals("urn:example", rs.getNode().getNamespaceURI());
        conn.close();
    }
}
