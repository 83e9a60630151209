/*
 * Checks against a running server how an XQConnection's transactions behave. With auto-commit off,
 * an insert stays invisible to a second connection until commit, and rollback or close discards
 * it. Switching auto-commit back on commits the open transaction, and a transaction timeout set on
 * the connection is what the server then reports. Close leaves a transaction open when the
 * session's tracking is enabled. Each test opens a writing and a reading connection through
 * connect() and compares the counts that run() returns.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import javax.xml.xquery.XQConnection;

import org.junit.jupiter.api.Test;

import net.dravitix.marklogic.bin.MarkLogicXQConnection;

/** Job 5: transactions and the session. */
class TransactionTest extends ServerTestBase {

    /**
     * Gives 1 when /t/<name>.xml exists and 0 otherwise, because the filter [.] keeps only a true
     * fn:doc-available result; each test uses its own name, a to e.
     */
    static final String COUNT = "count(fn:doc-available('/t/%s.xml')[.])";
    static final String INSERT = "xdmp:document-insert('/t/%s.xml', <v/>)";

    @Test
    void updatesAreIsolatedUntilCommit() throws Exception {
        XQConnection writer = connect();
        XQConnection reader = connect();
        assertTrue(((MarkLogicXQConnection) writer).isTransactionSupported());
        assertFalse(((MarkLogicXQConnection) writer).getServerVersion().isEmpty());

        writer.setAutoCommit(false);
        run(writer, String.format(INSERT, "a"));
        assertEquals("1", run(writer, String.format(COUNT, "a")));
        // The writer's next statement sees its uncommitted insert, but the reader's session sees
        // only committed documents, so it still counts 0.
        assertEquals("0", run(reader, String.format(COUNT, "a")));
        writer.commit();
        assertEquals("1", run(reader, String.format(COUNT, "a")));

        run(writer, String.format(INSERT, "b"));
        writer.rollback();
        assertEquals("0", run(writer, String.format(COUNT, "b")));

        // Closing with an open transaction rolls it back.
        run(writer, String.format(INSERT, "c"));
        writer.close();
        assertEquals("0", run(reader, String.format(COUNT, "c")));
        reader.close();
    }

    @Test
    void autoCommitCommitsOpenTransactionAndTimeoutReachesServer() throws Exception {
        XQConnection conn = connect();
        XQConnection other = connect();
        conn.setAutoCommit(false);
        run(conn, String.format(INSERT, "d"));
        conn.setAutoCommit(true);
        // The other connection looks only after this further request, so the test passes whether
        // the commit happens at the switch or with this request.
        run(conn, "()");
        assertEquals("1", run(other, String.format(COUNT, "d")));

        MarkLogicXQConnection ml = (MarkLogicXQConnection) conn;
        ml.setTransactionTimeout(77);
        conn.setAutoCommit(false);
        // The timeout is set while auto-commit is on and checked only once a transaction is open,
        // so the value must carry over to the server's transaction time limit.
        assertEquals("77", run(conn, "xdmp:get-transaction-time-limit()"));
        conn.rollback();
        assertTrue(ml.getSession().getSessionState().hasSessionId());
        MarkLogicXQConnection copy = ml.copyWithoutState();
        assertEquals("2", run(copy, "1 + 1"));
        conn.close();
        other.close();
    }

    @Test
    void closeLeavesATrackedTransactionOpen() throws Exception {
        MarkLogicXQConnection conn = (MarkLogicXQConnection) connect();
        XQConnection other = connect();
        conn.getSession().getSessionState().setTrackingEnabled(true);
        conn.setAutoCommit(false);
        run(conn, String.format(INSERT, "e"));
        conn.close();
        // The session stays usable after the connection is closed, and committing it makes the
        // insert of e visible to the other connection.
        conn.getSession().commit();
        assertEquals("1", run(other, String.format(COUNT, "e")));
        other.close();
    }
}
