package net.dravitix.marklogic.bin;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQMetaData;

/**
 * What a connection tells about the driver and the server. The product version is the server's
 * own (xdmp:version), asked once per connection; every answer needs the connection open.
 */
public class MetaDataImpl implements XQMetaData {
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

    private final ConnectionImpl connection;

    MetaDataImpl(ConnectionImpl connection) {
        this.connection = connection;
    }

    private <T> T open(T answer) throws XQException {
        connection.verifyOpenOnClient();
        return answer;
    }

    /** Group 1 is the major version, group 2 the minor; 0 when the version does not say. */
    private int version(int group) throws XQException {
        Matcher m = VERSION.matcher(getProductVersion());
        return m.lookingAt() && m.group(group) != null ? Integer.parseInt(m.group(group)) : 0;
    }

    public int getProductMajorVersion() throws XQException { return version(1); }
    public int getProductMinorVersion() throws XQException { return version(2); }
    public String getProductName() throws XQException { return open("XDBC server"); }
    public String getProductVersion() throws XQException { return open(connection).getServerVersion(); }
    public int getXQJMajorVersion() throws XQException { return open(1); }
    public int getXQJMinorVersion() throws XQException { return open(0); }
    public String getXQJVersion() throws XQException { return open("1.0"); }
    public boolean isReadOnly() throws XQException { return open(false); }
    public boolean isXQueryXSupported() throws XQException { return open(false); }
    public boolean isTransactionSupported() throws XQException { return connection.isTransactionSupported(); }
    public boolean isStaticTypingFeatureSupported() throws XQException { return open(false); }
    public boolean isSchemaImportFeatureSupported() throws XQException { return open(false); }
    public boolean isSchemaValidationFeatureSupported() throws XQException { return open(false); }
    public boolean isFullAxisFeatureSupported() throws XQException { return open(true); }
    public boolean isModuleFeatureSupported() throws XQException { return open(true); }
    public boolean isSerializationFeatureSupported() throws XQException { return open(false); }
    public boolean isStaticTypingExtensionsSupported() throws XQException { return open(false); }

    /** The user the connection was opened with. */
    public String getUserName() throws XQException { return open(connection.settings).getUser(); }

    /** 0: no limit is known. */
    public int getMaxExpressionLength() throws XQException { return open(0); }
    public int getMaxUserNameLength() throws XQException { return open(0); }
    public boolean wasCreatedFromJDBCConnection() throws XQException { return open(false); }

    /** Query text from a stream is read as UTF-8, whatever its encoding declaration says. */
    public boolean isXQueryEncodingDeclSupported() throws XQException { return open(false); }
    public Set getSupportedXQueryEncodings() throws XQException { return open(Collections.singleton("UTF-8")); }
    public boolean isXQueryEncodingSupported(String encoding) throws XQException { return open("UTF-8").equalsIgnoreCase(encoding); }
    public boolean isUserDefinedXMLSchemaTypeSupported() throws XQException { return open(false); }
}
