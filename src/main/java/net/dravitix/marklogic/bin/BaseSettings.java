package net.dravitix.marklogic.bin;

import javax.xml.xquery.XQException;

/**
 * The connection settings as a connection sees them: its properties, its queries and its
 * transaction. ConnectionSettings implements it.
 */
public interface BaseSettings {
    void setProperty(String name, String value);

    String getUser();

    /**
     * A body for a query and the values of its external variables.
     */
    default QueryWriter newQueryWriter() {
        return new QueryWriter();
    }

    ItemIterator execute(RequestBody requestBody) throws XQException;

    SessionState getSessionState();

    void setAutoCommit(boolean autoCommit);

    void commit() throws XQException;

    void rollback() throws XQException;

    void close() throws XQException;
}
