/*
 * Exercises MarkLogicXQDataSource against the shared test server. String properties reach the
 * typed getters and the connections, closing one connection leaves another usable, and forceXDBC4
 * changes how answers are read. Bad values and a JDBC connection are refused, and sessions for one
 * server compare equal, while an unresolvable host fails with XQJML002.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

import org.junit.jupiter.api.Test;

import net.dravitix.marklogic.bin.ConnectionSettings;
import net.dravitix.marklogic.bin.MarkLogicXQConnection;

/** Job 1: the data source's settings and its connections. */
class DataSourceTest extends ServerTestBase {

    @Test
    void propertiesConfigureConnections() throws Exception {
        MarkLogicXQDataSource ds = new MarkLogicXQDataSource();
        ds.setProperty("serverName", "127.0.0.1");
        ds.setProperty("port", String.valueOf(server.getPort()));
        ds.setProperty("user", USER);
        ds.setProperty("password", PASSWORD);
        // The value is set as a string and read back both as that string and as an int, so the
        // setter must parse numeric properties.
        ds.setProperty("maxAutoRetry", "2");
        assertEquals("2", ds.getProperty("maxAutoRetry"));
        assertEquals(2, ds.getMaxAutoRetry());
        assertTrue(Arrays.asList(ds.getSupportedPropertyNames()).containsAll(
                Arrays.asList("serverName", "port", "user", "password", "mode", "databaseName")));

        XQConnection c1 = ds.getConnection();
        XQConnection c2 = ds.getConnection(USER, PASSWORD);
        assertEquals("3", run(c1, "1 + 2"));
        assertEquals("ab", run(c2, "concat('a', 'b')"));
        c1.close();
        assertTrue(c1.isClosed());
        // c2 still answers after c1 is closed, so closing one connection does not end the other.
        assertEquals("4", run(c2, "2 * 2"));
        c2.close();

        // XDBC 4 answers send every atomic value as a streamed part of its own.
        ds.setProperty("forceXDBC4", "true");
        XQConnection c3 = ds.getConnection();
        assertEquals("10.0-1", ((MarkLogicXQConnection) c3).getServerVersion());
        // The run helper joins results with "|", so this checks that an integer, a string and an
        // element, each sent as its own streamed part, are read back in order.
        assertEquals("1|a|<b/>", run(c3, "(1, 'a', <b/>)"));
        c3.close();
    }

    @Test
    void badSettingsAreRefused() {
        MarkLogicXQDataSource ds = new MarkLogicXQDataSource();
        // Rejected values throw when they are set. The last assertion shows that mode keeps its
        // default value, xdbc, afterwards.
        assertThrows(XQException.class, () -> ds.setProperty("mode", "fast"));
        assertThrows(XQException.class, () -> ds.setProperty("port", "eighty"));
        // Casting null selects the getConnection(java.sql.Connection) overload, which is refused
        // with vendor code XQJMD001.
        XQException e = assertThrows(XQException.class, () -> ds.getConnection((java.sql.Connection) null));
        assertEquals("XQJMD001", e.getVendorCode());
        assertEquals("xdbc", ds.getProperty("mode"));
    }

    @Test
    void settingsFollowTheServerAddress() throws Exception {
        MarkLogicXQDataSource byName = dataSource();
        // Naming the server localhost still gives settings equal to those of connect(), and their
        // hash codes must match to keep the equals/hashCode contract.
        byName.setServerName("localhost");
        ConnectionSettings a = ((MarkLogicXQConnection) connect()).getSession();
        ConnectionSettings b = ((MarkLogicXQConnection) byName.getConnection()).getSession();
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());

        MarkLogicXQConnection conn = (MarkLogicXQConnection) connect();
        assertEquals("1", run(conn, "1"));
        // Changing the name on a live connection's settings takes effect on the next query. The
        // reserved .invalid domain never resolves, so that query fails with XQJML002.
        conn.getSession().setServerName("no-such-host.invalid");
        XQException unknown = assertThrows(XQException.class, () -> run(conn, "1"));
        assertEquals("XQJML002", unknown.getVendorCode());
        conn.close();
    }
}
