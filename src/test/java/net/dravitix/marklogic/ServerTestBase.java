/*
 * Shared setup for the server tests. Each subclass gets its own XdbcServer, started before its
 * tests with a fixed user and password and closed after them. The helpers build a data source
 * aimed at that server, open a connection, and run a query down to one string.
 */
package net.dravitix.marklogic;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultSequence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import xdbcserver.XdbcServer;

/**
 * Starts the XDBC stand-in server on 127.0.0.1 with a free port for the tests of one class.
 */
abstract class ServerTestBase {
    static final String USER = "tester";
    static final String PASSWORD = "s3cret";
    static XdbcServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through getPort.
        server = XdbcServer.start(0, USER, PASSWORD);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * Returns a new data source on each call, so a test that changes the host, port or retries
     * does not affect the others.
     */
    static MarkLogicXQDataSource dataSource() {
        MarkLogicXQDataSource ds = new MarkLogicXQDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPort(server.getPort());
        ds.setUser(USER);
        ds.setPassword(PASSWORD);
        return ds;
    }

    static XQConnection connect() throws XQException {
        return dataSource().getConnection();
    }

    /** The items of a query, each as getItemAsString(null), joined by "|". */
    static String run(XQConnection conn, String query) throws XQException {
        // Reads each item once, in order, and an empty result gives the empty string.
        XQResultSequence rs = conn.createExpression().executeQuery(query);
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            if (sb.length() > 0) sb.append('|');
            sb.append(rs.getItemAsString(null));
        }
        return sb.toString();
    }
}
