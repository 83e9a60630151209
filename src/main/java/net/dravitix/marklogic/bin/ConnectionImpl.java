/*
 * Implements an XQJ connection on top of a BaseSettings. Transactions and query execution are
 * delegated to the settings, while items, sequences and types are built locally. The client-side
 * state is the closed flag, the auto-commit flag, a lazily made static context that callers only
 * ever receive copies of, and the list of expressions whose results commit must close. A query
 * flows from an ExpressionImpl into execute, which turns the settings' item iterator into a
 * SequenceValue through a ResultReader. Factory methods convert values through
 * XdmSerializer.toItem and wrap them in ResultItemBase. Type methods validate base types before
 * calling ItemTypes.create.
 */
package net.dravitix.marklogic.bin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The XQConnection and XQDataFactory behind MarkLogicXQConnection. Queries, commits and
 * rollbacks go through the settings; items and types are made on the client. The expressions
 * and results of a connection count as closed once it is closed.
 */
public abstract class ConnectionImpl implements XQConnection, Cloneable {
    /**
     * clone copies this reference, so clones share the settings and closing any of them closes the
     * shared settings.
     */
    protected BaseSettings settings;
    protected QNameCache qnameCache = new QNameCache();

    /** The open expressions whose results close at commit, made when the first one is. */
    protected List<ExpressionImpl> cachedExpression;
    /** The metadata and the default static context, made when first asked for. */
    protected XQMetaData cachedMetaData;
    /**
     * Made on first use by context() and replaced only by setStaticContext; getStaticContext hands
     * out copies.
     */
    protected StaticContextImpl cachedStaticContext;
    /** Not used here; MarkLogicXQConnection.copyWithoutState clears them with the others. */
    protected Object cachedStatement, cachedPreparedExpression, cachedSequence;

    /**
     * Kept for the data source that made the connection; it is set once in the constructor.
     */
    final XQDataSource dataSource;
    /**
     * Starts true. The constructor does not pass this value to the settings; the first
     * setAutoCommit call does.
     */
    private boolean autoCommit = true;
    /**
     * Only ever goes from false to true.
     */
    private boolean closed;

    /**
     * Neither argument is checked here.
     */
    public ConnectionImpl(BaseSettings settings, XQDataSource dataSource) {
        this.settings = settings;
        this.dataSource = dataSource;
    }

    public abstract boolean isTransactionSupported() throws XQException;

    public abstract void setTransactionTimeout(int timeout);

    public abstract boolean isSessionTrackingEnabled();

    public abstract BaseSettings getSettings();

    public abstract String getServerVersion() throws XQException;

    /**
     * Every connection returns the same shared logger.
     */
    public DriverLog getLogger() throws XQException {
        return ProcessingMethods.defaultInstance;
    }

    /**
     * A shallow copy: the copy shares the settings, and so the session, with this connection.
     */
    @Override
    public Object clone() {
        // Because the class implements Cloneable, super.clone succeeds, and the catch is only
        // there to satisfy the checked exception.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void verifyOpenOnClient() throws XQException {
        // The check is purely local and never contacts the server.
        if (closed)
            throw new XQException("The connection is closed.");
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() throws XQException {
        // A second close returns at once, so the settings are closed only once.
        if (closed)
            return;
        // The flag is set before settings.close, so the connection counts as closed even if that
        // call throws.
        closed = true;
        settings.close();
    }

    /**
     * Turning auto-commit on commits an open transaction.
     */
    public void setAutoCommit(boolean autoCommit) throws XQException {
        verifyOpenOnClient();
        // A commit happens only when switching from manual to auto-commit with a server
        // transaction open; setting true when already true commits nothing.
        if (autoCommit && !this.autoCommit && settings.getSessionState().hasTransactionId())
            settings.commit();
        // The field is updated first and then the settings are told, even when the value has not
        // changed.
        settings.setAutoCommit(this.autoCommit = autoCommit);
    }

    public boolean getAutoCommit() throws XQException {
        verifyOpenOnClient();
        return autoCommit;
    }

    /**
     * Also closes the results of the expressions whose holdability is
     * XQConstants.HOLDTYPE_CLOSE_CURSORS_AT_COMMIT.
     */
    public void commit() throws XQException {
        // Rejected when the connection is closed or in auto-commit mode.
        verifyTransaction();
        // The server commit runs first; if it throws, the cached results stay open.
        settings.commit();
        // The list is null until the first close-at-commit expression is made.
        if (cachedExpression != null)
            for (ExpressionImpl e : cachedExpression)
                e.closeResult();
    }

    public void rollback() throws XQException {
        verifyTransaction();
        settings.rollback();
    }

    private void verifyTransaction() throws XQException {
        verifyOpenOnClient();
        // In auto-commit mode the server commits each query itself, so explicit commit and
        // rollback are errors.
        if (autoCommit)
            throw new XQException("The connection is in auto-commit mode.");
    }

    public XQMetaData getMetaData() throws XQException {
        verifyOpenOnClient();
        // Made once and reused until the connection is dropped.
        if (cachedMetaData == null)
            cachedMetaData = new MetaDataImpl(this);
        return cachedMetaData;
    }

    private StaticContextImpl context() {
        // Uses a default StaticContextImpl on first call; any later setStaticContext result
        // replaces it.
        if (cachedStaticContext == null)
            cachedStaticContext = new StaticContextImpl();
        return cachedStaticContext;
    }

    /**
     * A copy: changing it changes nothing until it is given to setStaticContext.
     */
    public XQStaticContext getStaticContext() throws XQException {
        verifyOpenOnClient();
        return context().copy();
    }

    /**
     * Expressions made later get a copy; those made before keep theirs.
     */
    public void setStaticContext(XQStaticContext context) throws XQException {
        verifyOpenOnClient();
        // The null check runs before the cast, and the stored value is a copy, so later edits by
        // the caller have no effect.
        cachedStaticContext = ((StaticContextImpl) notNull(context, "static context")).copy();
    }

    private ExpressionImpl expression(XQStaticContext context, String query) throws XQException {
        verifyOpenOnClient();
        // Each expression gets its own copy, so later changes to the connection's context do not
        // reach it.
        StaticContextImpl copy = ((StaticContextImpl) notNull(context, "static context")).copy();
        ExpressionImpl e = new ExpressionImpl(this, copy, query);
        // Only expressions with close-at-commit holdability are registered for commit to close.
        if (copy.getHoldability() == XQConstants.HOLDTYPE_CLOSE_CURSORS_AT_COMMIT) {
            if (cachedExpression == null)
                cachedExpression = new ArrayList<ExpressionImpl>();
            cachedExpression.add(e);
        }
        return e;
    }

    /**
     * createExpression passes a null query, while every prepareExpression form passes a checked
     * non-null text.
     */
    public XQExpression createExpression() throws XQException { return expression(context(), null); }
    public XQExpression createExpression(XQStaticContext context) throws XQException { return expression(context, null); }
    public XQPreparedExpression prepareExpression(String query) throws XQException { return prepareExpression(query, context()); }
    /**
     * The Reader is read fully into a String before the expression is made.
     */
    public XQPreparedExpression prepareExpression(Reader query) throws XQException { return prepareExpression(text(query), context()); }
    /**
     * The stream is decoded as UTF-8, whatever the platform default is.
     */
    public XQPreparedExpression prepareExpression(InputStream query) throws XQException { return prepareExpression(text(reader(query)), context()); }
    public XQPreparedExpression prepareExpression(Reader query, XQStaticContext context) throws XQException { return prepareExpression(text(query), context); }
    public XQPreparedExpression prepareExpression(InputStream query, XQStaticContext context) throws XQException { return prepareExpression(text(reader(query)), context); }

    public XQPreparedExpression prepareExpression(String query, XQStaticContext context) throws XQException {
        return expression(context, notNull(query, "query"));
    }

    /**
     * Runs a query; the result reads its items from the response as it is iterated, or, when the
     * static context asks for a scrollable sequence, is read whole first.
     */
    XQResultSequence execute(QueryWriter query, int scrollability) throws XQException {
        // The reader is bound to this connection and reads from the settings' response iterator.
        ResultReader reader = new ResultReader(this);
        reader.setSource(settings.execute(query));
        SequenceValue result = SequenceValue.fromItems(reader);
        // Any other scrollability keeps the forward-only sequence that streams from the response.
        if (scrollability == XQConstants.SCROLLTYPE_SCROLLABLE)
            result = SequenceValue.fromSequence(result);
        // Whichever form was chosen, the result is attached to this connection.
        result.attach(this);
        return result;
    }

    static <T> T notNull(T value, String what) throws XQException {
        // For example, notNull(null, "query") throws "The query is null.".
        if (value == null)
            throw new XQException("The " + what + " is null.");
        return value;
    }

    static String text(Reader reader) throws XQException {
        // A null reader fails with the "query" message, because this method only reads queries.
        return new String(Messages.readChars(notNull(reader, "query")));
    }

    static Reader reader(InputStream in) throws XQException {
        return new InputStreamReader(notNull(in, "query"), StandardCharsets.UTF_8);
    }

    static XQItemType atomic(XQItemType type) throws XQException {
        // A null type is rejected first, and then any type whose kind is not atomic.
        if (notNull(type, "type").getItemKind() != XQItemType.XQITEMKIND_ATOMIC)
            throw new XQException("The type " + type + " is not atomic.");
        return type;
    }

    /**
     * Parses a String, Reader, InputStream, XMLStreamReader or Source into a DOM document; null
     * stays null.
     */
    static Document document(Object value, String baseURI) throws XQException {
        // A null input yields null here, and item() then fails in toItem with "The value is
        // null.".
        if (value == null)
            return null;
        try {
            // Tested in this order; a value of any other class is cast to Source. The base URI
            // applies only to the three stream forms.
            Source source = value instanceof String ? new StreamSource(new StringReader((String) value), baseURI)
                : value instanceof Reader ? new StreamSource((Reader) value, baseURI)
                : value instanceof InputStream ? new StreamSource((InputStream) value, baseURI)
                : value instanceof XMLStreamReader ? new StAXSource((XMLStreamReader) value) : (Source) value;
            DOMResult result = new DOMResult();
            // An identity transform from a new default factory parses the source into the
            // DOMResult.
            TransformerFactory.newDefaultInstance().newTransformer().transform(source, result);
            // A DOMResult created without a node makes a new Document to hold the output.
            return (Document) result.getNode();
        } catch (TransformerException | IllegalStateException e) {
            XQException x = new XQException("The document could not be read: " + e.getMessage());
            // The original exception stays reachable as the cause.
            x.initCause(e);
            throw x;
        }
    }

    /**
     * The value as an item of the type, or of the default type for its Java class (the
     * createItemFromObject mapping) when the type is null.
     */
    ItemWrapper toItem(Object value, XQItemType type) throws XQException {
        verifyOpenOnClient();
        // With a null type, the Java class of the value picks the item type.
        return XdmSerializer.toItem(notNull(value, "value"), type);
    }

    private XQItem item(Object value, XQItemType type) throws XQException {
        // Each call makes a new item that wraps the converted value.
        return new ResultItemBase(toItem(value, type));
    }

    /**
     * Unlike createItemFromString, the atomic form requires a type, and it must be atomic.
     */
    public XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException { return item(value, atomic(type)); }
    public XQItem createItemFromString(String value, XQItemType type) throws XQException { return item(value, type); }
    /**
     * The document forms parse the input into DOM before converting, so malformed XML fails in
     * document().
     */
    public XQItem createItemFromDocument(String value, String baseURI, XQItemType type) throws XQException { return item(document(value, baseURI), type); }
    public XQItem createItemFromDocument(Reader value, String baseURI, XQItemType type) throws XQException { return item(document(value, baseURI), type); }
    public XQItem createItemFromDocument(InputStream value, String baseURI, XQItemType type) throws XQException { return item(document(value, baseURI), type); }
    public XQItem createItemFromDocument(XMLStreamReader value, XQItemType type) throws XQException { return item(document(value, null), type); }
    public XQItem createItemFromDocument(Source value, XQItemType type) throws XQException { return item(document(value, null), type); }
    public XQItem createItemFromObject(Object value, XQItemType type) throws XQException { return item(value, type); }
    public XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException { return item(value, type); }
    public XQItem createItemFromByte(byte value, XQItemType type) throws XQException { return item(value, type); }
    public XQItem createItemFromDouble(double value, XQItemType type) throws XQException { return item(value, type); }
    public XQItem createItemFromFloat(float value, XQItemType type) throws XQException { return item(value, type); }
    public XQItem createItemFromInt(int value, XQItemType type) throws XQException { return item(value, type); }
    public XQItem createItemFromLong(long value, XQItemType type) throws XQException { return item(value, type); }
    public XQItem createItemFromNode(Node value, XQItemType type) throws XQException { return item(value, type); }
    public XQItem createItemFromShort(short value, XQItemType type) throws XQException { return item(value, type); }
    /**
     * The XQItem itself is given to toItem with no type.
     */
    public XQItem createItem(XQItem item) throws XQException { return item(item, null); }

    /**
     * A scrollable copy of the items from the sequence's current position on.
     */
    public XQSequence createSequence(XQSequence sequence) throws XQException {
        verifyOpenOnClient();
        // The sequence is checked for null, but the connection is checked for closed before that.
        return SequenceValue.fromSequence(notNull(sequence, "sequence"));
    }

    /**
     * Each element is copied, an XQItem as it is, any other object as createItemFromObject makes it.
     */
    public XQSequence createSequence(Iterator iterator) throws XQException {
        List<ItemWrapper> items = new ArrayList<ItemWrapper>();
        // Each element passes through toItem, so a null element or a closed connection stops the
        // copy with an XQException.
        for (Iterator<?> i = notNull(iterator, "iterator"); i.hasNext(); )
            items.add(toItem(i.next(), null));
        // The collected list becomes the sequence's items.
        return SequenceValue.fromList(items);
    }

    private XQItemType type(int kind, int baseType, QName nodeName, QName typeName, boolean nillable,
            URI schemaURI, String piTarget) throws XQException {
        // Every type factory checks for closed here, after its base-type checks have run.
        verifyOpenOnClient();
        return ItemTypes.create(kind, baseType, nodeName, typeName, nillable, schemaURI, piTarget);
    }

    /**
     * Returning the base type lets the checks be nested directly in the argument lists below.
     */
    private static int check(boolean valid, int baseType) throws XQException {
        if (!valid)
            throw new XQException("Invalid base type " + baseType + ".");
        return baseType;
    }

    /** The atomic base types are xs:anyAtomicType to xs:ENTITY, without the list types. */
    private static int atomicBase(int baseType) throws XQException {
        return check(baseType >= XQItemType.XQBASETYPE_ANYATOMICTYPE && baseType <= XQItemType.XQBASETYPE_ENTITY, baseType);
    }

    /** An attribute's type is simple: neither xs:untyped nor xs:anyType. */
    private static int simpleBase(int baseType) throws XQException {
        // Only the two complex types are refused; any other number passes on to ItemTypes.create.
        return check(baseType != XQItemType.XQBASETYPE_UNTYPED && baseType != XQItemType.XQBASETYPE_ANYTYPE, baseType);
    }

    /** The element type of a document type, of the given kind. */
    private XQItemType documentType(int kind, XQItemType element, int elementKind) throws XQException {
        // Both document kinds use the "not an element type" message, including the schema-element
        // kind.
        if (notNull(element, "element type").getItemKind() != elementKind)
            throw new XQException("The type " + element + " is not an element type.");
        // The document type takes its base type, names, nillability and schema URI from the
        // element type, and it has no PI target.
        return type(kind, element.getBaseType(), element.getNodeName(), element.getTypeName(),
            element.isElementNillable(), element.getSchemaURI(), null);
    }

    public XQItemType createAtomicType(int baseType) throws XQException { return type(XQItemType.XQITEMKIND_ATOMIC, atomicBase(baseType), null, null, false, null, null); }
    public XQItemType createAtomicType(int baseType, QName typeName, URI schemaURI) throws XQException { return type(XQItemType.XQITEMKIND_ATOMIC, atomicBase(baseType), null, typeName, false, schemaURI, null); }
    public XQItemType createAttributeType(QName nodeName, int baseType) throws XQException { return type(XQItemType.XQITEMKIND_ATTRIBUTE, simpleBase(baseType), nodeName, null, false, null, null); }
    public XQItemType createAttributeType(QName nodeName, int baseType, QName typeName, URI schemaURI) throws XQException { return type(XQItemType.XQITEMKIND_ATTRIBUTE, simpleBase(baseType), nodeName, typeName, false, schemaURI, null); }
    public XQItemType createSchemaAttributeType(QName nodeName, int baseType, URI schemaURI) throws XQException { return type(XQItemType.XQITEMKIND_SCHEMA_ATTRIBUTE, simpleBase(baseType), nodeName, null, false, schemaURI, null); }
    /**
     * Kinds without an atomic base type pass 0 as the base type.
     */
    public XQItemType createCommentType() throws XQException { return type(XQItemType.XQITEMKIND_COMMENT, 0, null, null, false, null, null); }
    public XQItemType createDocumentElementType(XQItemType element) throws XQException { return documentType(XQItemType.XQITEMKIND_DOCUMENT_ELEMENT, element, XQItemType.XQITEMKIND_ELEMENT); }
    public XQItemType createDocumentSchemaElementType(XQItemType element) throws XQException { return documentType(XQItemType.XQITEMKIND_DOCUMENT_SCHEMA_ELEMENT, element, XQItemType.XQITEMKIND_SCHEMA_ELEMENT); }
    public XQItemType createDocumentType() throws XQException { return type(XQItemType.XQITEMKIND_DOCUMENT, 0, null, null, false, null, null); }
    /**
     * Element base types are not range-checked here, unlike atomic and attribute types.
     */
    public XQItemType createElementType(QName nodeName, int baseType) throws XQException { return type(XQItemType.XQITEMKIND_ELEMENT, baseType, nodeName, null, false, null, null); }
    public XQItemType createElementType(QName nodeName, int baseType, QName typeName, URI schemaURI, boolean nillable) throws XQException { return type(XQItemType.XQITEMKIND_ELEMENT, baseType, nodeName, typeName, nillable, schemaURI, null); }
    public XQItemType createSchemaElementType(QName nodeName, int baseType, URI schemaURI) throws XQException { return type(XQItemType.XQITEMKIND_SCHEMA_ELEMENT, baseType, nodeName, null, false, schemaURI, null); }
    public XQItemType createItemType() throws XQException { return type(XQItemType.XQITEMKIND_ITEM, 0, null, null, false, null, null); }
    public XQItemType createNodeType() throws XQException { return type(XQItemType.XQITEMKIND_NODE, 0, null, null, false, null, null); }
    public XQItemType createProcessingInstructionType(String piTarget) throws XQException { return type(XQItemType.XQITEMKIND_PI, 0, null, null, false, null, piTarget); }
    public XQItemType createTextType() throws XQException { return type(XQItemType.XQITEMKIND_TEXT, 0, null, null, false, null, null); }

    /**
     * The item type is null for XQSequenceType.OCC_EMPTY and only then.
     */
    public XQSequenceType createSequenceType(XQItemType itemType, int occurrence) throws XQException {
        verifyOpenOnClient();
        // The range test relies on OCC_ZERO_OR_ONE to OCC_EMPTY being the ends of the constant
        // range. For example, OCC_EMPTY with a non-null type fails, and so does OCC_EXACTLY_ONE
        // with a null type.
        if (occurrence < XQSequenceType.OCC_ZERO_OR_ONE || occurrence > XQSequenceType.OCC_EMPTY
                || (occurrence == XQSequenceType.OCC_EMPTY) != (itemType == null))
            throw new XQException("Invalid sequence type: " + itemType + ", occurrence " + occurrence + ".");
        // The checked pair is handed on unchanged.
        return ItemTypes.sequence(itemType, occurrence);
    }
}
