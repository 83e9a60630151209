/*
 * Holds one client connection's server, credentials and transaction settings, and turns queries,
 * conformance-suite calls and document inserts into form-encoded requests sent through one static
 * NIO client shared by all instances. Each send path builds a UrlEncodedForm from cached UTF-8
 * encodings of host, user, password and database. It adds client and session headers, resolves the
 * server address and hands the form to sendWithRetry. Transaction mode lives in SessionState:
 * setters, commit and rollback mark it changed, and prepareTransaction, run before each execute
 * and insert, sends a mode-declaring query only then. Setters clear the matching caches so
 * encodings are rebuilt lazily.
 */
package net.dravitix.marklogic.bin;

import com.xqj2.XQInsertOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;

import net.dravitix.marklogic.MarkLogicXQInsertOptions;
import net.dravitix.marklogic.Permission;
import net.dravitix.marklogic.exceptions.XQueryException;

public class                ConnectionSettings
    implements              BaseSettings, Cloneable
{
    /**
     * Shared by every instance; its selector loop runs on the daemon thread started in the static
     * block.
     */
    private static final NioClient nioClient;

    /**
     * Insert options used when the caller does not supply any.
     */
    private static final MarkLogicXQInsertOptions defaultInsertOptions =
        new MarkLogicXQInsertOptions();
    
    /**
     * Built once at class load from the JVM version and the driver version, and sent as the
     * user-agent header on every request.
     */
    private static final byte[] userAgent;
        
    /**
     * Serialization properties passed to writeItem when an item is inserted; only the method
     * property is set.
     */
    private static final Properties defaultProperties = new Properties();
    
    static
    {
        defaultProperties.setProperty(
            "method",
            "{http://www.dravitix.net/}no-xml-processing");
        
        try
        {
            // If opening the client fails the class cannot load at all: the IOException is
            // rethrown as ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            nioClient = new NioClient();
            nioClient.setHttpVersion(ProtocolBytes.xdbc);
            Thread selectorThread = new Thread(
                nioClient,
                "xqj-http-selector");
            // A daemon thread does not keep the JVM alive once the application's own threads have
            // ended.
            selectorThread.setDaemon(true);
            selectorThread.start();
        }
        catch (IOException ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
        
        userAgent = ("Java/" + System.getProperty("java.version") + 
            " MarkXDBC/XQJ-" +
            DriverInfo.getVersion()).getBytes();
    }

    /** 
    * mode integers:
    * 1 xdbc mode
    * 2 conformance test suite mode 
    * 3 compressed mode
    */
    private int mode;
    
    /**
     * Local UTC offset in whole seconds as ASCII digits, sent as the timezone part of every
     * request.
     */
    private byte[] timezoneOffset;
    private String serverName;
    private int port;
    private String user;
    private String password;
    
    /**
     * Null means no database part is sent, and in equals and hashCode a null name only matches
     * another null name.
     */
    private String databaseName = null;
    
    private boolean forceXdbc4;
    
    /////////////////////
    //
    // The following are byte arrays for caching encodings -- only generate
    // once instead of before each request. 
    // They should have their cache cleared whenever underlying data is changed
    // using a setter.
    // 
    
    /**
     * Array of bytes representing the host and port to connect to.
     */
    private byte[] hostHeaderCache;

    /**
     * Array of bytes representing a UTF-8 encoding of the username.
     */
    private byte[] userBytesCache;
    
    /**
     * Array of bytes representing a UTF-8 encoding of the password.
     */
    private byte[] passwordBytesCache;
    
    /** 
     * Array of bytes representing a UTF-8 encoding of the database name.
     */
    private byte[] databaseBytesCache = null;
    
    /**
     * Number of extra sends after the first retryable failure, so the default of 5 allows up to
     * six sends.
     */
    private int maxAutoRetry = 5; // default;
    
    private long autoRetryDelayMillis = 100;
    
    private DriverLog errorLog = null;
    
    /**
     * Holds the session id, the transaction id and the transaction-mode-changed flag; clone gives
     * each copy its own instance.
     */
    private SessionState sessionState;
    
    /** 
    * sent by the driver to the server to define automatic transaction
    * timeout.
    */
    private int transactionTimeLimit;
    
    /**
     * Together with readOnly, picks the transaction mode in prepareTransaction; auto is used only
     * when this is true and readOnly is false.
     */
    private boolean autoCommit;
    
    private boolean readOnly;

    /**
     * Cached lookup of serverName, cleared only by setServerName because the port plays no part in
     * it.
     */
    InetAddress resolvedAddress = null;
    
    /**
     * Restores defaults, but leaves databaseName, its cache and the retry settings as they are,
     * and keeps an existing SessionState rather than replacing it.
     */
    public void reset()
    {
        mode = 1;
        // getOffset gives milliseconds, so a +01:00 zone yields 3600000 / 1000 = 3600 and is sent
        // as the digits "3600".
        timezoneOffset = String.valueOf(
            TimeZone.getDefault().getOffset(System.currentTimeMillis()) /
            1000).getBytes();
        serverName = null;
        port = 0;
        user = null;
        password = null;
        forceXdbc4 = false;
        hostHeaderCache = null;
        userBytesCache = null;
        passwordBytesCache = null;
        if (sessionState == null) sessionState = new SessionState();
        transactionTimeLimit = 0;
        autoCommit = true;
        readOnly = false;
        errorLog = ProcessingMethods.defaultInstance;
    }
    
    /**
     * Lazily encodes serverName, a colon and port, for example "db1:8000", and keeps the bytes
     * until setServerName or setPort clears them.
     */
    private final byte[] hostHeaderBytes()
    {
        if (hostHeaderCache == null)
        {
            try
            {
                hostHeaderCache =
                    (serverName + ':' + port).getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                // UTF-8 is always available
            }
        }
        return hostHeaderCache;
    }
    
    /**
     * Encodes user once and reuses it; a null user makes getBytes throw NullPointerException, so a
     * user must be set before any send path runs.
     */
    private byte[] userBytes()
    {
        if (userBytesCache == null)
        {
            try
            {
                userBytesCache = user.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                // UTF-8 is always available
            }
        }
        return userBytesCache;
    }

    /**
     * Same lazy pattern as userBytes; password must be non-null when a request is built.
     */
    private byte[] passwordBytes()
    {
        if (passwordBytesCache == null)
        {
            try
            {
                passwordBytesCache = password.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                // UTF-8 is always available
            }
        }
        return passwordBytesCache;
    }

    /**
     * Only called when databaseName is non-null, because addSessionHeaders checks that first.
     */
    private byte[] databaseBytes()
    {
        if (databaseBytesCache == null)
        {
            try
            {
                databaseBytesCache = databaseName.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                // UTF-8 is always available
            }
        }
        return databaseBytesCache;
    }

    /**
     * Clears both the host header and the resolved address, so the next request re-encodes the
     * host and does a fresh lookup.
     */
    public void setServerName(String serverName)
    {
        this.serverName = serverName;
        hostHeaderCache = null;
        resolvedAddress = null;
    }

    public void setPort(int port)
    {
        this.port = port;
        hostHeaderCache = null;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
        userBytesCache = null;    
    }
    
    public void setPassword(String password)
    {
        this.password = password;
        passwordBytesCache = null;    
    }

    public void setDatabaseName (String databaseName)
    {
        this.databaseName = databaseName;
        this.databaseBytesCache = null;    
    }

    public void setForceXdbc4(boolean b)
    {
        this.forceXdbc4 = b;
    }
    
    /**
     * Every field default comes from reset, which also creates the SessionState.
     */
    public ConnectionSettings()
    {
        reset();
    }
    
    public  void setErrorLog(DriverLog errorLog)
    {
        this.errorLog = errorLog;
    }
    
    public  void release()
    {
    }
    
    /**
     * Modes 1 and 2 use the same body type; mode 3 and any other value fail here, before anything
     * is sent.
     */
    public RequestBody createRequestBody()
    {
        switch (mode)
        {
            case 1: return new DirectRequestBody();
            case 2: return new DirectRequestBody();
            case 3: throw new UnsupportedOperationException("Compressed Mode is not yet supported.");
            default: throw new IllegalStateException("Mode Integer '" + mode + "' is unrecognised.");
        }
    }

    /**
     * Order matters: under auto-commit a leftover transaction is committed, then
     * prepareTransaction may send a mode change, and only then is the request itself sent.
     */
    public ItemIterator execute(RequestBody requestBody) throws XQException
    {
        // in auto-commit mode, commit a transaction that is still open
        // before running the next request
        
        if (autoCommit && ! sessionState.isTransactionModeChanged() && sessionState.hasTransactionId())
        { commit(); }

        prepareTransaction();
        
        
        switch (mode)
        {
            case 1: return executeXdbc(requestBody);
            case 2: return executeConformance(requestBody);
            // Mode 3 and unknown modes end here with XQJML003, after prepareTransaction has
            // already run.
            default: throw new DriverException(
                "Unsupported mode '" + mode + "'."
                , "XQJML003");
        }
    }
    
    private void addClientHeaders(UrlEncodedForm builder)
    {
        builder.putHeader(ProtocolBytes.userAgent, userAgent);
        builder.putHeader(ProtocolBytes.connectionHeader, ProtocolBytes.keepAlive);
        // The session cookie goes out only once SessionState holds an id, and parseHeader is what
        // feeds response headers into that state.
        if (sessionState.hasSessionId())
        { builder.putCookie(ProtocolBytes.sessionIdHeader, sessionState.getSessionId()); }
    }
    
    public void addSessionHeaders(UrlEncodedForm builder)
    {
        // Every request carries the timezone offset; the database part is added only when a name
        // is set.
        builder.addPart(ProtocolBytes.tzOffset, timezoneOffset);
        
        if (databaseName != null)
        { builder.addPart(ProtocolBytes.dbName, databaseBytes()); }
        
    }

    /**
     * Sends the body as the query part of a form to the eval path, with user and password bytes,
     * client and session headers and any bound variables, and returns the handler's result
     * iterator.
     */
    public ItemIterator executeXdbc(RequestBody body) throws XQException
    {
        UrlEncodedForm request = new UrlEncodedForm(
            ProtocolBytes.evalPath, hostHeaderBytes());
            
        request.setMode(1);
        request.setUser(userBytes());
        request.setPassword(passwordBytes());
        
        addClientHeaders(request);
        addSessionHeaders(request);

        request.putHeader(ProtocolBytes.contentType, ProtocolBytes.formEncoded);
        
        // forceXdbc4 switches the Accept header from the sequence form to the basic one; the
        // conformance path makes the same choice.
        if (! forceXdbc4)
        { request.putHeader(ProtocolBytes.accept, ProtocolBytes.acceptSequence); }
        else
        { request.putHeader(ProtocolBytes.accept, ProtocolBytes.acceptBasic);}
        
        request.addPart(ProtocolBytes.xquery, body.toByteBuffer());
        // Only QueryWriter bodies carry bound external variables; plain bodies, such as those from
        // executeQuery, send the query text alone.
        if (body instanceof QueryWriter) ((QueryWriter) body).addVariables(request);
        
        ResponseHandler handler = new ResponseHandler(this, mode);
        
        InetSocketAddress addr = null;
        // resolveAddress may do a DNS lookup on first use; an unknown host becomes DriverException
        // XQJML002 here, while the conformance and insert paths use XQJML001.
        try
        { addr = new InetSocketAddress(resolveAddress(), port); }
        catch (UnknownHostException ex)
        { throw new DriverException("Unknown Host", "XQJML002", ex); }
        
        return sendWithRetry(request, addr, handler, maxAutoRetry);
    }

    /**
     * Only RetryableXQueryException leads to another send; anything else propagates at once. Each
     * retry waits autoRetryDelayMillis and recurses with one fewer retry, so the recursion depth
     * is bounded by retries. When retries reaches 0, or the wait is interrupted, the last failure
     * is rethrown.
     */
    private ItemIterator sendWithRetry(UrlEncodedForm request,
        InetSocketAddress addr, ResponseHandler handler, int retries) throws XQException
    {
        nioClient.sendRequest(request, addr, handler);
        try
        {
            return handler.getResult();
        }
        catch (RetryableXQueryException w)
        {
            // With maxAutoRetry 5 and a 100 ms delay, a query that fails retryably every time is
            // sent six times, with about 500 ms of waiting, before the last failure is thrown.
            if (retries == 0 ) throw w;
            try {Thread.sleep(autoRetryDelayMillis); }
            catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw w; }
            return sendWithRetry(request, addr, handler, (retries - 1));
        }
    }
    
    /**
     * Calls hasMore until it reports false; used after commit, rollback and mode queries, whose
     * results are not needed.
     */
    private void drain(ItemIterator items) throws XQException
    {
        // consume all remaining items
        while (items.hasMore()) { }
    }

    /**
     * Reads the conformance module from the classpath and sends its text as an eval query through
     * executeXdbc, bypassing execute so no transaction handling runs; a write failure becomes
     * XQJML004.
     */
    public void uploadConformanceModule() throws XQException
    {
        char[] module = Messages.readChars(
            Messages.openResource("/resources/marklogic/insert-xqj-conformance.xqy"));
            
        try
        {
            RequestBody body = createRequestBody();
            body.write(module);
            body.flush();
            executeXdbc(body);
        }
        catch (IOException ex)
        {
            throw new DriverException(
                "Internal IOException occurred whilst trying to upload xqj-conformance.xqy",
                "XQJML004",
                ex);
        }
    }

    /**
     * Invokes the conformance module rather than evaluating directly: the query text travels as
     * the evv0 part, next to fixed evn0, evl0 and evt0 parts, instead of as the xquery part.
     */
    public ItemIterator executeConformance(RequestBody body) throws XQException
    {
        UrlEncodedForm request = new UrlEncodedForm(
            /* url */ ProtocolBytes.invokePath,
            /* dest */ hostHeaderBytes());
            
        request.setMode(1);
        request.setUser(userBytes());
        request.setPassword(passwordBytes());
        
        addClientHeaders(request);
        addSessionHeaders(request);

        request.putHeader(ProtocolBytes.contentType, ProtocolBytes.formEncoded);
        
        if (! forceXdbc4)
        { request.putHeader(ProtocolBytes.accept, ProtocolBytes.acceptSequence); }
        else
        { request.putHeader(ProtocolBytes.accept, ProtocolBytes.acceptBasic);}
        
        request.addPart(ProtocolBytes.module, ProtocolBytes.conformancePath);
        request.addPart(ProtocolBytes.evn0, ProtocolBytes.empty);
        request.addPart(ProtocolBytes.evl0, ProtocolBytes.xquery);
        request.addPart(ProtocolBytes.evt0, ProtocolBytes.xsString);
        request.addPart(ProtocolBytes.evv0, body.toByteBuffer());
        
        ResponseHandler handler = new ResponseHandler(this, mode);
        
        InetSocketAddress addr = null;
        try
        { addr = new InetSocketAddress(resolveAddress(), port); }
        catch (UnknownHostException ex)
        { throw new DriverException("Unknown Host", "XQJML001", ex); }
        
        try
        {
            return sendWithRetry(request, addr, handler, maxAutoRetry);
        }
        catch (XQueryException ex)
        {
            // this next line is a heuristic
            if ((("XDMP-MODNOTFOUND".equals(ex.getVendorCode())
                || "SVC-FILOPN".equals(ex.getVendorCode())) &&
                ex.getFormatString().contains("xqj-conformance.xqy")))
                {
                    // When either vendor code's message names the module file, the module is
                    // uploaded and the same body is sent again through a recursive call, so each
                    // such failure uploads once more before retrying.
                    uploadConformanceModule();
                    return executeConformance (body);
                }
            else { throw ex; }
        }
    }
    
    /**
     * Chooses the mode by comparing string hash codes; a name matching none of the three leaves
     * the current mode unchanged, and a null name throws NullPointerException.
     */
    public void                 setMode (String modeName)
    {
        if ("xdbc".hashCode() == modeName.hashCode())
        {mode = 1; }
        else if ("conformance".hashCode() == modeName.hashCode())
        { mode = 2; }
        else if ("compressed".hashCode() == modeName.hashCode())
        { mode = 3; }
    }
    
    /**
     * Parsed with Integer.parseInt, so non-numeric text throws NumberFormatException and the old
     * value stays.
     */
    public void                 setMaxAutoRetry (String maxRetries)
    {
        this.maxAutoRetry = Integer.parseInt(maxRetries);
    }
    
    public void                 setAutoRetryDelayMillis (String delayMillis)
    {
        this.autoRetryDelayMillis = Long.parseLong(delayMillis);
    }
    
    /**
     * Unknown names are ignored and malformed numbers throw NumberFormatException. tzoffset
     * replaces the computed offset with the value's raw bytes as given, and transactionTimeout
     * also marks the mode changed so the next prepareTransaction sends the limit.
     */
    public void                 setProperty(String name, String value)
    {

        if (name.equals("tzoffset"))
        { timezoneOffset = value.getBytes(); }
        else if (name.equals("serverName"))
        {setServerName(value);}
        else if (name.equals("user"))
        {setUser (value);}
        else if (name.equals ("password"))
        {setPassword(value);}
        else if (name.equals ("port"))
        {setPort(Integer.parseInt(value));}
        else if (name.equals ("forceXDBC4"))
        {setForceXdbc4(Boolean.parseBoolean(value));}
        else if (name.equals ("mode"))
        {setMode(value);} // see above
        else if (name.equals ("maxAutoRetry"))
        {setMaxAutoRetry(value);} // see above
        else if (name.equals ("autoRetryDelayMillis"))
        {setAutoRetryDelayMillis(value);} // see above
        else if (name.equals ("databaseName"))
        { setDatabaseName(value); }
        else if (name.equals ("transactionTimeout"))
        { transactionTimeLimit = Integer.parseInt(value); sessionState.setTransactionModeChanged(true); }
    }
    
    /**
     * Sends one item as a document to the insert path: options become form parts, the serialized
     * item becomes the body between two part headers, and the handler's status is awaited
     * afterwards.
     */
    public void insertDocument(String name, XQItem xqItem, XQInsertOptions options) throws XQException
    {
        prepareTransaction();
        
        // fall back to the default insert options when none are given
        MarkLogicXQInsertOptions insertOptions = (MarkLogicXQInsertOptions)options;
        // A null options argument uses the shared static defaults; because of the cast, any
        // non-null options must be MarkLogicXQInsertOptions.
        if (insertOptions == null) insertOptions = defaultInsertOptions;
        
        UrlEncodedForm request = new UrlEncodedForm(
            /* url */ ProtocolBytes.insertPath,
            /* dest */ hostHeaderBytes());
            
        // Insert forms are built with mode 2, where the query and conformance forms use mode 1.
        request.setMode(2);
        request.setUser(userBytes());
        request.setPassword(passwordBytes());
        
        addClientHeaders(request);
        addSessionHeaders(request);

        // The document URI is URL-encoded, so "a b/c.xml" is sent as "a+b%2Fc.xml".
        request.addPart(ProtocolBytes.uri, UrlEncodingWriter.encode(name));

        if (insertOptions.getLocale() != null
            && ! request.hasPart(ProtocolBytes.locale))
        {
            request.addPart(ProtocolBytes.locale, 
                UrlEncodingWriter.encode(insertOptions.getLocale().toString()));
        }
        
        if (insertOptions.getLanguage() != null)
        {
            request.addPart(ProtocolBytes.lang, UrlEncodingWriter.encode(insertOptions.getLanguage()));
        }
        
        if (insertOptions.getNamespace() != null)
        {
            request.addPart(ProtocolBytes.defaultNs, UrlEncodingWriter.encode(insertOptions.getNamespace()));
        }
        
        // a quality of 0 is not sent
        
        if (insertOptions.getQuality() != 0) 
        {
            request.addPart(ProtocolBytes.quality, String.valueOf(insertOptions.getQuality()).getBytes());
        }
        
        
        // techical parameters for controlling the document repair
        
        if (insertOptions.getDocumentRepairLevel() == MarkLogicXQInsertOptions.DOCUMENT_REPAIR_FULL)
        {
            // Repair is sent only for the full and none levels; any other level adds no repair
            // part.
            request.addPart(ProtocolBytes.repair, ProtocolBytes.full);
        }
        else if (insertOptions.getDocumentRepairLevel() == MarkLogicXQInsertOptions.DOCUMENT_REPAIR_NONE)
        {
            request.addPart(ProtocolBytes.repair, ProtocolBytes.none);
        }
        
        // Encoding is sent only when it is not UTF-8, compared ignoring case, so "utf-8" adds
        // nothing while "ISO-8859-1" is sent as its bytes.
        if (! (insertOptions.getEncoding().equalsIgnoreCase("UTF-8")))
        { request.addPart(ProtocolBytes.encoding, insertOptions.getEncoding().getBytes()); }

        // Only the three document kinds get a format part, and only the two with an element also
        // set the content type. Other kinds send neither.
        switch (xqItem.getItemType().getItemKind())
        {
            case XQItemType.XQITEMKIND_DOCUMENT:
            {
                // document
                request.addPart(ProtocolBytes.format, ProtocolBytes.text);
                break;
            }
            
            case XQItemType.XQITEMKIND_DOCUMENT_ELEMENT: // fall through
                
            case XQItemType.XQITEMKIND_DOCUMENT_SCHEMA_ELEMENT:
            {
                // document-element, document-schema-element
                request.addPart(ProtocolBytes.format, ProtocolBytes.xml);
                request.putHeader(ProtocolBytes.contentType, ProtocolBytes.textXml);
                break;
            }

        }
        
        if (insertOptions.getForestIds() != null)
        {
            BigInteger[] forests = insertOptions.getForestIds();
            for (int i = 0; i < forests.length; i++)
            {
                // Each forest id becomes its own placeKey part in decimal form, in array order.
                request.addPart(ProtocolBytes.placeKey, forests[i].toString().getBytes());
            }
        }
        
        if (insertOptions.getCollections() != null)
        {
            String[] cols = insertOptions.getCollections();
            if (cols.length == 0)
            {
                // Null collections add nothing, while an empty array adds the noColls marker, so
                // the two cases are kept apart.
                request.addPart(ProtocolBytes.noColls);
            }
            else for (int i = 0; i < cols.length; i++)
            {
                request.addPart(ProtocolBytes.coll, UrlEncodingWriter.encode(cols[i]));
            }
        }
        
        if (insertOptions.getPermissions() != null)
        {
            Permission[] perms = insertOptions.getPermissions();
            
            if (perms.length == 0)
            {
                // As with collections, null adds nothing and an empty array adds the noPerms
                // marker.
                request.addPart(ProtocolBytes.noPerms);
            }
            else
            {
                for (int i = 0; i < perms.length; i++)
                {
                    byte[] role = UrlEncodingWriter.encode(perms[i].getRole());
                    byte[] perm = new byte[1+role.length];
                    // Each perm part is the capability symbol byte followed by the URL-encoded
                    // role, so role "app user" becomes that byte, then "app+user".
                    perm[0] = perms[i].getCapabilitySymbol();
                    System.arraycopy(role, 0, perm, 1, role.length);
                    request.addPart(ProtocolBytes.perm, perm);
                }
            }
        }
        
        // the document is sent between a part header with opcode 0
        // and a closing part header with opcode 1
        
        ItemOutputBuffer contents = new ItemOutputBuffer(true, 10240);
        
        // Serializes the item with defaultProperties; the resulting size goes into the opening
        // part header.
        xqItem.writeItem(contents, defaultProperties);
        
        // For a 512-byte document the preamble is "0512" followed by the two crlf bytes, and the
        // epilogue is "10" followed by the crlf bytes.
        request.setPreamble(encodePartHeader((byte)0,contents.size()));
        request.setEpilogue(encodePartHeader((byte)1,0));
        
        request.setBody(contents.toByteBuffer());
        
        ResponseHandler handler = new ResponseHandler(this, mode);
        
        InetSocketAddress addr = null;
        
        try
        { addr = new InetSocketAddress(resolveAddress(), port); }
        catch (UnknownHostException ex)
        { throw new DriverException("Unknown Host", "XQJML001", ex); }
        
        // The iterator returned by sendWithRetry is not used; only the handler's status is read
        // afterwards.
        sendWithRetry(request, addr, handler, maxAutoRetry);
        
        switch (handler.awaitStatus())
        {
            case 200: // insert worked
            {
                return;
            }
            default:
            {
                return;
            }
        }
    }
    
    /**
     * Writes the opcode as one ASCII digit, then the decimal length, then the crlf bytes; opcode 0
     * and length 1234 give '0','1','2','3','4' plus crlf, 7 bytes in all. Only opcodes 0 to 9 map
     * to a single digit.
     */
    public static final byte[] encodePartHeader (byte opcode, int length)
    {
        byte[] lenBytes = Integer.toString(length).getBytes();
        byte[] partHeader = new byte[lenBytes.length + 3];
        partHeader[0] = (byte)(48 + opcode); // ASCII digit of the opcode
        
        System.arraycopy(lenBytes, 0, partHeader, 1, lenBytes.length);
        System.arraycopy(ProtocolBytes.crlf, 0, partHeader, lenBytes.length + 1, 2);
        
        return partHeader;
    }
    
    //////////////////////////////////////////////////////////////////////
    // Session State

    
    public void finishBody(RequestBody requestBody)
    {
    }

    /**
     * Goes through executeQuery, which calls executeXdbc directly, so commit does not re-enter
     * execute or prepareTransaction. Marking the mode changed makes the next request send the
     * transaction mode again.
     */
    public void commit() throws XQException
    {
        if (! sessionState.hasTransactionId())
        { throw new DriverException("Cannot commit without an active transaction", "XQJML005"); }

        
        ItemIterator iter = executeQuery("xquery version '1.0-ml'; xdmp:commit()");
        
        drain(iter);
        sessionState.setTransactionModeChanged(true);
    }

    /**
     * Without a transaction id this returns silently, where commit would throw XQJML005.
     */
    public void rollback() throws XQException
    {
        if (sessionState.hasTransactionId())
        {
            ItemIterator iter = executeQuery("xquery version '1.0-ml'; xdmp:rollback()");
            drain(iter);
            sessionState.setTransactionModeChanged(true);
        }
    }

    /**
     * The flag is set only when the value really changes, so setting the same value again costs no
     * extra round trip.
     */
    public void setAutoCommit(boolean autoCommit)
    {
        if (autoCommit != this.autoCommit)
        sessionState.setTransactionModeChanged(true);
        this.autoCommit = autoCommit;
    }

    public void setReadOnly(boolean readOnly)
    {
        if (readOnly != this.readOnly)
        sessionState.setTransactionModeChanged(true);
        this.readOnly = readOnly;
    }

    /**
     * The rollback decision is read under the lock, but rollback itself runs outside it.
     * XDMP-NOTXN is dropped silently, other XQException failures are logged at level 2 when the
     * log is enabled, and none of them escape close.
     */
    public void close() throws XQException
    {
        boolean rollback;
        
        synchronized (this)
        {
            rollback = (
                (! sessionState.isTrackingEnabled())
                && sessionState.hasTransactionId());
        }
        if (rollback)
        {
            try { rollback(); }
            catch (XQueryException ex)
            {
                if (! ex.getVendorCode().equals("XDMP-NOTXN"))
                {
                    if (errorLog.isEnabled())
                    errorLog.log(2,
                        "Exception rolling back during XQConnection.close(), " + ex.getMessage());
                }
            }
            catch (XQException ex)
            {
                if (errorLog.isEnabled())
                errorLog.log(2,
                    "Exception rolling back during XQConnection.close(), " + ex.getMessage());
            }
        }
        
        // Going back to auto-commit and read-write marks the mode changed if either one differed,
        // so the next use of these settings sends the mode again.
        setAutoCommit(true);
        setReadOnly(false);
    }
    
    /**
     * readOnly gives query, otherwise disabled autoCommit gives update, and only autoCommit
     * without readOnly gives auto.
     */
    private void prepareTransaction() throws XQException
    {                 
        // The user can specify txnmode by either using connection settings AUTOCOMMIT and READONLY
        
        if (autoCommit && ! readOnly)
        sessionState.setTransactionMode(ProtocolBytes.auto); // auto
        else
        sessionState.setTransactionMode(readOnly? ProtocolBytes.query : ProtocolBytes.update); // query/update

        
        // the transaction mode is only sent to the server when it has changed
        
        if (sessionState.isTransactionModeChanged())
        {
            // The declaration query goes through executeXdbc, not execute, so it does not recurse.
            // The time limit is included only when one is set and no transaction id exists yet;
            // otherwise the query ends in the empty sequence "()".
            drain(executeQuery("xquery version '1.0-ml';\n" +
                "declare option xdmp:transaction-mode '" + transactionModeName() +
                "'; " +
                ((transactionTimeLimit != 0
                    && sessionState.getTransactionId() == null) ?
                    "xdmp:set-transaction-time-limit(" +
                        transactionTimeLimit + ")" : "()")
            ));
                    
            // Cleared only after the query has completed, so if it throws the flag stays set and
            // the next request tries again.
            sessionState.setTransactionModeChanged(false);
        }
    }
    
    /**
     * Hands the bytes of buffer from position, length bytes long, to SessionState to parse.
     */
    public void parseHeader(byte[] buffer, int position, int length)
    {
        sessionState.parseHeader(
            buffer, position, length);
    }
    
    /**
     * Writes the query text through a fresh request body and sends it directly with executeXdbc;
     * an IOException while writing is ignored and the body is sent as it stands.
     */
    private ItemIterator executeQuery(String queryStr) throws XQException
    {
        RequestBody body = createRequestBody();
        try
        { body.write(queryStr); body.flush(); }
        catch (IOException ex) {/* should not happen, continue */  }
        
        return executeXdbc(body);
    }
    
    /**
     * Compares by reference against the ProtocolBytes arrays that prepareTransaction stores; any
     * other array throws IllegalArgumentException.
     */
    private String transactionModeName()
    {
        if (sessionState.getTransactionMode() == ProtocolBytes.auto)
        return "auto";
        else if (sessionState.getTransactionMode() == ProtocolBytes.query)
        return "query";
        else if (sessionState.getTransactionMode() == ProtocolBytes.update)
        return "update";
        else throw new IllegalArgumentException("Transaction state not as expected.");
    }
    
    public SessionState getSessionState ()
    { return sessionState; }
    
    /**
     * super.clone copies fields shallowly, including cache arrays and the resolved address; only
     * SessionState gets its own copy, so transaction state is not shared between clones.
     */
    @Override
    public Object clone()
    {
        ConnectionSettings connectionSettings;
        try
        {
            connectionSettings = (ConnectionSettings)super.clone();
            connectionSettings.sessionState = (SessionState)sessionState.clone();
            return connectionSettings;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex); // should not get here
        }
    }

    /**
     * Looks up once and reuses the address until setServerName clears it; a failed lookup stores
     * nothing, so the next call tries again.
     */
    public InetAddress resolveAddress() throws UnknownHostException
    {
        if (resolvedAddress == null)
        resolvedAddress = InetAddress.getByName(serverName);
        
        return resolvedAddress;
    }
    
    /**
     * databaseName contributes only when set, matching how equals treats a null name. The host
     * contributes its resolved address, as equals compares it.
     */
    @Override
    public int hashCode()
    {
        int hashCode = 7;
        // Resolving the host may do a DNS lookup, and an unknown host surfaces as an unchecked
        // RuntimeException from hashCode.
        try
        { hashCode = 31 * hashCode + resolveAddress().hashCode(); }
        catch (UnknownHostException ex)
        { throw new RuntimeException(ex); }
        hashCode = 31 * hashCode + port;
        // Uses the cached byte arrays rather than the strings, the same fields that equals
        // compares.
        hashCode = 31 * hashCode + Arrays.hashCode(userBytesCache);
        hashCode = 31 * hashCode + Arrays.hashCode(passwordBytesCache);
        
        if (databaseName != null)
        { hashCode = 31 * hashCode + databaseName.hashCode(); }
        
        return hashCode;
    }
     
    @Override
    public boolean equals(Object obj)
    {
        
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (!(obj instanceof ConnectionSettings)) { return false; }
        ConnectionSettings other = (ConnectionSettings) obj;
        
        try
        {
            // Database names must both be null, or both be set and equal, before host, port and
            // cached credentials are compared.
            if ((databaseName == null && other.databaseName != null) ||
                (databaseName != null && other.databaseName == null))
            { return false; }
            
            if (databaseName != null && (! databaseName.equals(other.databaseName)))
            { return false; }
            
            return (
                resolveAddress().equals(other.resolveAddress())
                && port == other.port
                && Arrays.equals(userBytesCache, other.userBytesCache)
                && Arrays.equals(passwordBytesCache, other.passwordBytesCache));
        }
        catch (UnknownHostException ex)
        {
            // If the host cannot be resolved in either object, equals throws a RuntimeException
            // instead of returning false.
            throw new RuntimeException(ex);
        }
    }
}
