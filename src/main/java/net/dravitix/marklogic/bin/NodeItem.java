package net.dravitix.marklogic.bin;

import static javax.xml.xquery.XQItemType.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * A node held as XML text (see XdmSerializer), of the kind its type gives; the base of the other
 * node items. Streamed content is read on first use and kept.
 */
public class NodeItem implements ItemWrapper {
    static final XQItemType NODE = ItemTypes.create(XQITEMKIND_NODE, 0, null, null, false, null, null);

    protected XQItemType type;
    /** The X-URI text: the document URI. */
    protected String uri;
    /** The XML text, null while it is still to be read from stream. */
    protected String text;
    protected InputStream stream;

    NodeItem(String text, XQItemType type) {
        this.text = text;
        this.type = type;
    }

    /**
     * Takes the current item of the source: its stream when it is streamed, else its text.
     */
    public void load(TextSource src) {
        stream = src.isStreaming() ? src.asInputStream() : null;
        text = stream != null ? null : new String(Messages.readAll(src.asReader()));
    }

    public void update(char[] chars, int offset, int length) {
        text = new String(chars, offset, length);
        stream = null;
    }

    /**
     * The text as received.
     */
    String content() {
        if (text == null) {
            text = XdmSerializer.read(stream);
            stream = null;
        }
        return text;
    }

    /**
     * The node as XML text, without an XML declaration.
     */
    String xml() {
        return XdmSerializer.stripDeclaration(content());
    }

    public XQItemType getItemType() {
        return type;
    }

    public void setType(XQItemType type) {
        this.type = type;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getTypeName() {
        return type.toString();
    }

    public URI getNodeUri() {
        return XdmSerializer.uri(uri);
    }

    /**
     * A DOM node parsed from the text: a Document for a document with an element, a
     * DocumentFragment for other documents, else the element, processing instruction, or other
     * nodes of the text.
     */
    public Node getNode() {
        try {
            switch (type.getItemKind()) {
                case XQITEMKIND_DOCUMENT_ELEMENT:
                    return XdmSerializer.parse(content(), uri);
                case XQITEMKIND_ELEMENT:
                    return XdmSerializer.parse(content(), uri).getDocumentElement();
                default:
                    Element w = XdmSerializer.parseContent(xml());
                    Node first = w.getFirstChild();
                    if (type.getItemKind() != XQITEMKIND_DOCUMENT && first != null && first.getNextSibling() == null)
                        return first;
                    if (type.getItemKind() == XQITEMKIND_TEXT && first == null)
                        return w.getOwnerDocument().createTextNode("");
                    DocumentFragment fragment = w.getOwnerDocument().createDocumentFragment();
                    while (w.hasChildNodes())
                        fragment.appendChild(w.getFirstChild());
                    return fragment;
            }
        } catch (XQException e) {
            throw XdmSerializer.rethrow(e);
        }
    }

    /**
     * The XML text without an XML declaration; the text as received with the no-xml-processing
     * method; XQuery source with the xquery method; else serialized with the XQJ parameters (an
     * attribute, which XML cannot serialize alone, as name="value").
     */
    public String getItemAsString(Properties props) {
        if (XdmSerializer.isMethod(props, ProcessingMethods.xqueryProperties))
            return XdmSerializer.xquery(getNode());
        if (XdmSerializer.isMethod(props, ProcessingMethods.noXmlProperties))
            return content();
        if (props == null || props.isEmpty() || type.getItemKind() == XQITEMKIND_ATTRIBUTE)
            return xml();
        try {
            return XdmSerializer.serialize(getNode(), props);
        } catch (XQException e) {
            throw XdmSerializer.rethrow(e);
        }
    }

    public XMLStreamReader getItemAsStream() {
        int kind = type.getItemKind();
        try {
            if (kind == XQITEMKIND_ATTRIBUTE)
                return XdmSerializer.reader(XdmSerializer.escape(((Attr) getNode()).getValue(), false, false), false);
            boolean document = kind == XQITEMKIND_ELEMENT || kind == XQITEMKIND_DOCUMENT_ELEMENT;
            return XdmSerializer.reader(document ? content() : xml(), document);
        } catch (XQException e) {
            throw XdmSerializer.rethrow(e);
        }
    }

    public void writeItem(OutputStream os, Properties props) {
        XdmSerializer.write(this, os, props);
    }

    public void writeItem(Writer w, Properties props) {
        XdmSerializer.write(getItemAsString(props), w);
    }

    public void writeItemToSAX(ContentHandler handler) throws XQException {
        writeItemToResult(new SAXResult(handler));
    }

    public void writeItemToResult(Result result) throws XQException {
        XdmSerializer.transform(getNode(), null, result);
    }

    public boolean instanceOf(XQItemType type) throws XQException {
        return ItemTypes.matches(this, type);
    }

    public Object getObject() throws XQException {
        return ItemValues.getValue(this);
    }

    private XQException notAtomic() {
        return new DriverException("The item is a node (" + type + "), not an atomic value.", "XQJCO020");
    }

    public String getAtomicValue() throws XQException {
        throw notAtomic();
    }

    public boolean getBoolean() throws XQException {
        throw notAtomic();
    }

    public byte getByte() throws XQException {
        throw notAtomic();
    }

    public double getDouble() throws XQException {
        throw notAtomic();
    }

    public float getFloat() throws XQException {
        throw notAtomic();
    }

    public int getInt() throws XQException {
        throw notAtomic();
    }

    public long getLong() throws XQException {
        throw notAtomic();
    }

    public short getShort() throws XQException {
        throw notAtomic();
    }
}
