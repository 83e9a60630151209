/*
 * Checks that the conformance module is not yet stored on the shared test server. It then opens a
 * connection in conformance mode, confirms that queries answer through it, and confirms that the
 * module document now exists.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import javax.xml.xquery.XQConnection;

import org.junit.jupiter.api.Test;

/** Job 9: conformance mode installs its module on a fresh server and then uses it. */
class ConformanceModeTest extends ServerTestBase {

    @Test
    void queriesRunThroughInstalledModule() throws Exception {
        XQConnection plain = connect();
        // A plain connection acts as the witness, so the later true result shows that opening the
        // conformance connection stored the module.
        assertEquals("false", run(plain, "fn:doc-available('/xqj-conformance.xqy')"));

        MarkLogicXQDataSource ds = dataSource();
        ds.setMode("conformance");
        XQConnection conn = ds.getConnection();
        assertEquals("6|x", run(conn, "(2 * 3, 'x')"));
        assertEquals("true", run(plain, "fn:doc-available('/xqj-conformance.xqy')"));
        assertEquals("<a>1</a>", run(conn, "<a>{1}</a>"));
        conn.close();
        plain.close();
    }
}
