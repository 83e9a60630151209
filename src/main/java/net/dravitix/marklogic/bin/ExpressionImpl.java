/*
 * Serves both expression kinds from one class. For a prepared query, the constructor scans the
 * text with regular expressions for external variable declarations and resolves their prefixes.
 * Bind calls store converted items keyed by QName, in call order. Each execution closes the last
 * result, writes the static context's prolog plus the query into a QueryWriter from the
 * connection's settings, attaches every binding, sets the time zone offset and hands the writer to
 * the connection. The expression counts as closed once it or its connection is, and most public
 * methods check that first.
 */
package net.dravitix.marklogic.bin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Node;

/**
 * An XQExpression (no query of its own; executeQuery takes one) or an XQPreparedExpression (the
 * query given when prepared). A bound value is copied into an item at once and sent as an
 * external variable with every execution. Executing closes the previous result. The query is
 * not checked on the client: an unbound external variable gets the server's error.
 */
public class ExpressionImpl implements XQExpression, XQPreparedExpression {
    /** "declare variable $prefix:name [as type] external" in the query text. */
    private static final Pattern EXTERNAL = Pattern.compile(
        "declare\\s+variable\\s+\\$(?:([\\w.-]+):)?([\\w.-]+)(?:\\s+as\\s[^;]*?)?\\s+external\\b");
    /** The prefixes the query binds: declare namespace, import module namespace, ... */
    private static final Pattern NAMESPACE = Pattern.compile(
        "namespace\\s+([\\w.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    /** The prefixes XQuery predeclares. */
    private static final Map<String, String> PREDECLARED = Map.of("xml", "http://www.w3.org/XML/1998/namespace",
        "xs", "http://www.w3.org/2001/XMLSchema", "xsi", "http://www.w3.org/2001/XMLSchema-instance",
        "fn", "http://www.w3.org/2005/xpath-functions", "local", "http://www.w3.org/2005/xquery-local-functions");

    private final ConnectionImpl connection;
    private final StaticContextImpl context;
    /** The prepared query, null for an XQExpression. */
    private final String query;
    /**
     * Declared external names, in the order the query declares them; a name declared twice is kept
     * once. Empty for an XQExpression.
     */
    private final Set<QName> external = new LinkedHashSet<QName>();
    /**
     * Bound values by name. Insertion order sets the order in which variables go to the writer.
     */
    private final Map<QName, ItemWrapper> bindings = new LinkedHashMap<QName, ItemWrapper>();
    /**
     * Starts as the JVM default zone and is read anew at each execution.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * The last execution's result, kept so that the next execution or close can close it.
     */
    private XQResultSequence result;
    /**
     * Set only by this expression's close; isClosed also asks the connection.
     */
    private boolean closed;

    ExpressionImpl(ConnectionImpl connection, StaticContextImpl context, String query) throws XQException {
        this.connection = connection;
        this.context = context;
        this.query = query;
        // An XQExpression has no text to scan, so its external set stays empty.
        if (query == null)
            return;
        // The prefix lookup is built in layers, with later puts winning: predeclared prefixes
        // first, then the static context's, then those the query declares. Copying into a HashMap
        // leaves PREDECLARED, which Map.of makes immutable, untouched.
        Map<String, String> prefixes = new HashMap<String, String>(PREDECLARED);
        for (String prefix : context.getNamespacePrefixes())
            prefixes.put(prefix, context.getNamespaceURI(prefix));
        // NAMESPACE matches prefix = URI with either quote style: group 2 holds a double-quoted
        // URI and group 3 a single-quoted one. For module namespace m = 'urn:m' the map gets m
        // mapped to urn:m.
        Matcher m = NAMESPACE.matcher(query);
        while (m.find())
            prefixes.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        // EXTERNAL gives the optional prefix in group 1 and the local name in group 2, skipping
        // any "as" type before the external keyword. With the map above, declare variable $m:x as
        // xs:int external; adds {urn:m}x. A bare $x gets the empty namespace URI, and so does a
        // prefix found nowhere in the map.
        for (m = EXTERNAL.matcher(query); m.find(); )
            external.add(new QName(m.group(1) == null ? "" : prefixes.getOrDefault(m.group(1), ""), m.group(2)));
    }

    /**
     * Guard for the public methods: it throws once this expression or its connection is closed.
     */
    private void open() throws XQException {
        if (isClosed())
            throw new XQException("The expression is closed.");
    }

    public boolean isClosed() {
        return closed || connection.isClosed();
    }

    public void close() throws XQException {
        // A second close does nothing.
        if (closed)
            return;
        closed = true;
        // The result is closed first. The connection's cachedExpression collection may be null,
        // and then nothing more is done.
        closeResult();
        if (connection.cachedExpression != null)
            connection.cachedExpression.remove(this);
    }

    /**
     * Closes and forgets the current result; with no result it only clears the field.
     */
    void closeResult() throws XQException {
        if (result != null)
            result.close();
        result = null;
    }

    /**
     * There is nothing to cancel: a query runs to its end on the server.
     */
    public void cancel() throws XQException {
        // Only the closed check runs, so a closed expression throws and an open one just returns.
        open();
    }

    public XQStaticContext getStaticContext() throws XQException {
        open();
        return context.copy();
    }

    public TimeZone getImplicitTimeZone() throws XQException {
        open();
        return timeZone;
    }

    /**
     * Sent as the tzoffset of each execution.
     */
    public void setImplicitTimeZone(TimeZone implicitTimeZone) throws XQException {
        open();
        // The value notNull hands back is stored. It applies from the next execution on, not to a
        // result already returned.
        timeZone = ConnectionImpl.notNull(implicitTimeZone, "time zone");
    }

    public XQResultSequence executeQuery(String text) throws XQException {
        // The Reader and InputStream forms turn their input into a String through ConnectionImpl
        // helpers, then share execute with this form.
        return execute(ConnectionImpl.notNull(text, "query"));
    }

    public XQResultSequence executeQuery(Reader text) throws XQException {
        return execute(ConnectionImpl.text(text));
    }

    public XQResultSequence executeQuery(InputStream text) throws XQException {
        return execute(ConnectionImpl.text(ConnectionImpl.reader(text)));
    }

    public XQResultSequence executeQuery() throws XQException {
        // The prepared text goes to execute as is; for an XQExpression it is null.
        return execute(query);
    }

    private XQResultSequence execute(String text) throws XQException {
        open();
        // The previous result is closed before a new request is built, so at most one result of
        // this expression is open.
        closeResult();
        QueryWriter w = connection.settings.newQueryWriter();
        try {
            // The static context's prolog goes in front of the query text, and the whole is
            // flushed before variables are added.
            w.write(context.prolog(text));
            w.flush();
        } catch (IOException e) {
            // A write failure surfaces as XQJML004 with the IOException as its cause.
            throw new DriverException(e.getMessage(), "XQJML004", e);
        }
        // Every binding goes out with every execution, in the order in which the names were first
        // bound.
        for (Map.Entry<QName, ItemWrapper> binding : bindings.entrySet())
            w.addVariable(binding.getKey(), binding.getValue());
        // tzoffset is in seconds east of UTC at the current instant, so daylight saving counts:
        // UTC+05:30 gives 19800000 ms / 1000 = 19800, and UTC-08:00 gives -28800. It is set on the
        // connection's settings, which its other expressions share, right before this request
        // runs.
        connection.settings.setProperty("tzoffset",
            String.valueOf(timeZone.getOffset(System.currentTimeMillis()) / 1000));
        // The context's scrollability goes with the request, and the result is kept for the next
        // closeResult.
        return result = connection.execute(w, context.getScrollability());
    }

    /**
     * Commands are not supported.
     */
    public void executeCommand(String command) throws XQException {
        // A closed expression reports that it is closed rather than that commands are unsupported.
        open();
        throw new XQException("executeCommand is not supported.");
    }

    public void executeCommand(Reader command) throws XQException {
        // The Reader is read to a String first, and then the call fails the same way.
        executeCommand(ConnectionImpl.text(command));
    }

    public QName[] getAllExternalVariables() throws XQException {
        open();
        // Declaration order; empty for an XQExpression.
        return external.toArray(new QName[0]);
    }

    public QName[] getAllUnboundExternalVariables() throws XQException {
        open();
        Set<QName> unbound = new LinkedHashSet<QName>(external);
        // Bound names that are not declared are not in the set, so removeAll ignores them. For an
        // XQExpression the result is always empty.
        unbound.removeAll(bindings.keySet());
        return unbound.toArray(new QName[0]);
    }

    /**
     * Nothing is typed statically, so every type is item()*.
     */
    public XQSequenceType getStaticResultType() throws XQException {
        open();
        // item()* built from the connection's generic item type; every variable gets the same
        // answer.
        return ItemTypes.sequence(connection.createItemType(), XQSequenceType.OCC_ZERO_OR_MORE);
    }

    public XQSequenceType getStaticVariableType(QName name) throws XQException {
        // This check runs before the closed check inside getStaticResultType. An XQExpression
        // declares nothing, so it always fails here, as does a null name.
        if (!external.contains(name))
            throw new XQException("$" + name + " is not an external variable of the expression.");
        return getStaticResultType();
    }

    /**
     * A prepared expression takes only the external variables its query declares.
     */
    private void bind(QName name, Object value, XQItemType type) throws XQException {
        open();
        // An XQExpression accepts any name, since it has no declared set to check against.
        if (query != null && !external.contains(ConnectionImpl.notNull(name, "variable name")))
            throw new XQException("$" + name + " is not an external variable of the expression.");
        // connection.toItem converts at bind time. A put on a name already bound replaces the
        // value but keeps its first position in the LinkedHashMap.
        bindings.put(ConnectionImpl.notNull(name, "variable name"), connection.toItem(value, type));
    }

    /**
     * bindAtomicValue passes its type through ConnectionImpl.atomic. The document forms first
     * build a document with ConnectionImpl.document, with no base URI for a stream reader or a
     * Source. bindItem passes no type, and the primitive forms are boxed before toItem.
     */
    public void bindAtomicValue(QName name, String value, XQItemType type) throws XQException { bind(name, value, ConnectionImpl.atomic(type)); }
    public void bindString(QName name, String value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindDocument(QName name, String value, String baseURI, XQItemType type) throws XQException { bind(name, ConnectionImpl.document(value, baseURI), type); }
    public void bindDocument(QName name, Reader value, String baseURI, XQItemType type) throws XQException { bind(name, ConnectionImpl.document(value, baseURI), type); }
    public void bindDocument(QName name, InputStream value, String baseURI, XQItemType type) throws XQException { bind(name, ConnectionImpl.document(value, baseURI), type); }
    public void bindDocument(QName name, XMLStreamReader value, XQItemType type) throws XQException { bind(name, ConnectionImpl.document(value, null), type); }
    public void bindDocument(QName name, Source value, XQItemType type) throws XQException { bind(name, ConnectionImpl.document(value, null), type); }
    public void bindItem(QName name, XQItem value) throws XQException { bind(name, value, null); }
    public void bindObject(QName name, Object value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindBoolean(QName name, boolean value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindByte(QName name, byte value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindDouble(QName name, double value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindFloat(QName name, float value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindInt(QName name, int value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindLong(QName name, long value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindNode(QName name, Node value, XQItemType type) throws XQException { bind(name, value, type); }
    public void bindShort(QName name, short value, XQItemType type) throws XQException { bind(name, value, type); }

    /**
     * An external variable takes one item on the wire, so the sequence must hold exactly one from
     * its current position on.
     */
    public void bindSequence(QName name, XQSequence value) throws XQException {
        // Accepts a sequence already on an item or one that can advance to its first. An empty
        // sequence goes straight to the exception.
        if (ConnectionImpl.notNull(value, "sequence").isOnItem() || value.next()) {
            bind(name, value.getItem(), null);
            // On success the sequence is left moved past its single item.
            if (!value.next())
                return;
            // A second item undoes the binding, which also drops any value bound to this name
            // before. For two items from the start: next() finds the first, which is bound; next()
            // finds the second; the binding is removed and the exception thrown, leaving the
            // sequence on that second item.
            bindings.remove(name);
        }
        throw new XQException("Only a sequence of one item can be bound to $" + name + ".");
    }
}
