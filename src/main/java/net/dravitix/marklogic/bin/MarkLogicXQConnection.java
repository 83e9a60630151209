package net.dravitix.marklogic.bin;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

import net.dravitix.marklogic.MarkLogicXQDataSource;

/**
 * Concrete implementation of XQConnection interface.
 * The majority of the methods are implemented by ConnectionImpl.
 *
 * @see net.dravitix.marklogic.MarkLogicXQDataSource
 * @see net.dravitix.marklogic.bin.ConnectionImpl
 */

public class MarkLogicXQConnection extends ConnectionImpl implements Cloneable,
        XQConnection {
    /*
     * The server version and transaction support are cached to avoid
     * additional requests.
     */
    private String serverVersion = null;

    /**
     * -1 means not yet checked, 0 means unsupported and 1 means supported.
     */
    private int transactionSupportCache = -1;

    private ConnectionCache cache = null;

    /**
     * Creates a connection and stores the user and password in the
     * connection settings.
     *
     * @param connectionSettings The connection settings.
     * @param newuser            The user name associated with this connection.
     * @param newpass            The password associated with this connection.
     * @param parent             MarkLogicXQDataSource from which properties for
     *                           connection are inherited.
     * @see net.dravitix.marklogic.MarkLogicXQDataSource
     */
    public MarkLogicXQConnection(final BaseSettings connectionSettings,
                                 final String newuser,
                                 final String newpass,
                                 final MarkLogicXQDataSource parent) {
        // The user and password are written into the passed settings object, so anything else
        // holding that object sees them too.
        super(connectionSettings, parent);

        connectionSettings.setProperty("user", newuser);
        connectionSettings.setProperty("password", newpass);
    }

    /**
     * Transactions are supported unless the server version starts with
     * 1, 2, 3 or 4. The result is determined once and then cached.
     *
     * @return true if the connection is transaction-aware,
     *         else false.
     */
    @Override
    public boolean isTransactionSupported() throws XQException {
        // Runs before the cache lookup, so the check applies on every call.
        verifyOpenOnClient();

        // Should only need to determine this once.
        if (transactionSupportCache == -1) {
            // lookingAt matches only at the start of the string. "4.2-1" gives 0, while "5.0-3"
            // and "10.0" give 1, because in "10.0" the "1" is followed by "0" and not by ".".
            transactionSupportCache = (Pattern.compile("^[1234]\\.")
                    .matcher(getServerVersion()).lookingAt()) ? 0 : 1;
        }

        return transactionSupportCache == 1;
    }

    /**
     * Stores the passed timeout as the "transactionTimeout" connection
     * property.
     *
     * @param timeout The transaction timeout value.
     */
    @Override
    public void setTransactionTimeout(final int timeout) {
        // Stored as a decimal string, so 300 becomes "300".
        settings.setProperty("transactionTimeout", String
                .valueOf(timeout));
    }

    /**
     * An application can use this method to determine the version of the
     * MarkLogic server.
     *
     * @return The server version number.
     */
    public String getServerVersion() throws XQException {
        // Only the first call sends a query to the server. Later calls return the cached string.
        if (serverVersion != null) {
            return serverVersion;
        }

        final QueryWriter w = settings.newQueryWriter();
        try {
            w
                    .write("xquery version '1.0-ml'; xdmp:version()");
            w.flush();
        } catch (final IOException e) {
            // Cannot happen.
        }

        // The version is the value of the first result item. hasMore is called before next.
        final ItemIterator qr = settings.execute(w);
        qr.hasMore();
        serverVersion = new String(Messages.readAll(qr.next().asReader()));

        return serverVersion;
    }

    public ConnectionSettings getSession() {
        return (ConnectionSettings) settings;
    }


    /**
     * Return a clone of this instance but with an empty QName cache and
     * no cached state.
     *
     * @return The modified clone of this instance.
     */
    public MarkLogicXQConnection copyWithoutState() {

        // Only the fields listed below are reset. Every other field keeps the value copied by
        // clone().
        final MarkLogicXQConnection copy =
                (MarkLogicXQConnection) clone();

        // Clear out this state.
        copy.qnameCache = new QNameCache();
        copy.cachedStatement = null;
        copy.cachedExpression = null;
        copy.cachedPreparedExpression = null;
        copy.cachedSequence = null;
        copy.cachedMetaData = null;
        copy.cachedStaticContext = null;

        return copy;
    }

    /**
     * Shallow clone of this instance.
     */
    @Override
    public Object clone() {
        return super.clone();
    }

    /**
     * Protect against unclosed transactions.
     */
    @Override
    public void finalize() {
        // Closes only a connection that is still open and holds a transaction ID. Any failure is
        // logged at level 1 and not rethrown, and a failure while logging is dropped.
        try {
            if (!isClosed() && getSession().getSessionState()
                    .hasTransactionId()) {
                if (getLogger().isEnabled()) {
                    getLogger()
                            .log(1,
                                    this
                                            + " finalize(): Unclosed XQConnection object with open transaction!");
                }
                close();
            }
        } catch (final Throwable t) {
            try {
                if (getLogger().isEnabled()) {
                    getLogger()
                            .log(
                                    1,
                                    this
                                            + "Exception during "
                                            + this
                                            + ".finalize(), "
                                            + t.getMessage());
                }
            } catch (final XQException skipped) {
            }
        }
    }

    @Override
    public boolean isSessionTrackingEnabled() {
        return getSession().getSessionState().isTrackingEnabled();
    }

    @Override
    public BaseSettings getSettings() {
        return getSession();
    }
}
