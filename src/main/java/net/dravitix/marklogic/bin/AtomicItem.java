/*
 * Holds an atomic value whose lexical form a subclass supplies through lexical(), such as
 * BinaryItem, which reads a stream once and keeps the text. Each typed getter first checks that
 * the item's base type derives from the one it needs, then parses the lexical form. A failed check
 * or a lossy conversion becomes a DriverException with code "XQJCO020". The serializing methods
 * hand the lexical form, or an XQuery literal of it, to XdmSerializer.
 */
package net.dravitix.marklogic.bin;

import static javax.xml.xquery.XQItemType.*;

import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * An atomic value: its lexical form, its type, and the X-URI text (the namespace URI of a
 * QName). The subclasses say where the lexical form comes from.
 */
public abstract class AtomicItem implements ItemWrapper {
    /**
     * Starts as the type for XQBASETYPE_STRING until setType replaces it, and require checks
     * against this type's base type.
     */
    protected XQItemType type = ItemTypes.fromCode(XQBASETYPE_STRING);
    /**
     * Stays null until setUri is called; getNodeUri and the xquery-method literal both read it.
     */
    protected String uri;

    /**
     * The lexical form of the value.
     */
    abstract String lexical();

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

    /**
     * The X-URI text; for an xs:QName it is the namespace URI.
     */
    public URI getNodeUri() {
        return XdmSerializer.uri(uri);
    }

    public String getAtomicValue() {
        return lexical();
    }

    /**
     * Checks that the base type is the given one or derived from it.
     */
    private void require(int baseType, String javaType) throws XQException {
        // The check fails before any parsing, so the cause passed to cannot is null.
        if (!ItemTypes.derives(type.getBaseType(), baseType))
            throw cannot(javaType, null);
    }

    private XQException cannot(String javaType, Exception cause) {
        // Builds the message from the current type and lexical(), for example "Cannot read a
        // <type> value '1.5' as a int.".
        return new DriverException("Cannot read a " + type + " value '" + lexical() + "' as a " + javaType + ".",
                "XQJCO020", cause);
    }

    private BigDecimal decimal(String javaType) throws XQException {
        // The integer getters all pass through here, so xs:decimal and every type derived from it
        // are accepted before the range test.
        require(XQBASETYPE_DECIMAL, javaType);
        // Surrounding whitespace is trimmed, so " 42 " parses as 42.
        return new BigDecimal(lexical().trim());
    }

    public boolean getBoolean() throws XQException {
        require(XQBASETYPE_BOOLEAN, "boolean");
        return (Boolean) Messages.parseBoolean(lexical());
    }

    public byte getByte() throws XQException {
        try {
            // byteValueExact throws ArithmeticException for a nonzero fraction or a value outside
            // -128..127. For example, "12.0" gives 12, while "12.5" and "300" both fail.
            return decimal("byte").byteValueExact();
        } catch (ArithmeticException e) {
            // The ArithmeticException is kept as the cause of the XQJCO020 error.
            throw cannot("byte", e);
        }
    }

    public short getShort() throws XQException {
        try {
            // Fails for a nonzero fraction or a value outside -32768..32767.
            return decimal("short").shortValueExact();
        } catch (ArithmeticException e) {
            throw cannot("short", e);
        }
    }

    public int getInt() throws XQException {
        try {
            // For example, "2147483648" fails, because it is one above Integer.MAX_VALUE.
            return decimal("int").intValueExact();
        } catch (ArithmeticException e) {
            throw cannot("int", e);
        }
    }

    public long getLong() throws XQException {
        try {
            return decimal("long").longValueExact();
        } catch (ArithmeticException e) {
            throw cannot("long", e);
        }
    }

    public double getDouble() throws XQException {
        require(XQBASETYPE_DOUBLE, "double");
        // Only xs:double and types derived from it pass; a decimal value is rejected here even
        // though it could be parsed.
        return XdmSerializer.parseDouble(lexical());
    }

    public float getFloat() throws XQException {
        require(XQBASETYPE_FLOAT, "float");
        // The lexical form is parsed as a double and then narrowed, so a value beyond float range
        // becomes infinity and extra digits are rounded.
        return (float) XdmSerializer.parseDouble(lexical());
    }

    public Object getObject() throws XQException {
        return ItemValues.getValue(this);
    }

    public Node getNode() {
        // getNode declares no checked exception, so the DriverException goes through
        // XdmSerializer.rethrow, and the thrown result must be unchecked.
        throw XdmSerializer.rethrow(new DriverException("The item is an atomic value, not a node.", "XQJCO020"));
    }

    /**
     * The lexical form, or XQuery source with the xquery method.
     */
    public String getItemAsString(Properties props) {
        try {
            // Only when the properties select the xquery method does the literal include the type
            // and the uri; otherwise the bare lexical form is returned.
            return XdmSerializer.isMethod(props, ProcessingMethods.xqueryProperties) ? XdmSerializer.literal(lexical(), type, uri) : lexical();
        } catch (XQException e) {
            throw XdmSerializer.rethrow(e);
        }
    }

    /**
     * A document holding the value as text.
     */
    public XMLStreamReader getItemAsStream() {
        try {
            // The lexical form is escaped before it is wrapped, so characters such as '<' arrive
            // as text and not as markup.
            return XdmSerializer.reader(XdmSerializer.escape(lexical(), false, false), false);
        } catch (XQException e) {
            throw XdmSerializer.rethrow(e);
        }
    }

    public void writeItem(OutputStream os, Properties props) {
        // The whole item goes to XdmSerializer here, whereas the Writer form below writes the
        // string that getItemAsString picks for the properties.
        XdmSerializer.write(this, os, props);
    }

    public void writeItem(Writer w, Properties props) {
        XdmSerializer.write(getItemAsString(props), w);
    }

    public void writeItemToSAX(ContentHandler handler) throws XQException {
        writeItemToResult(new SAXResult(handler));
    }

    public void writeItemToResult(Result result) throws XQException {
        // The value is emitted as a single text node, the same as getItemAsStream.
        XdmSerializer.transform(XdmSerializer.textNode(lexical()), null, result);
    }

    public boolean instanceOf(XQItemType type) throws XQException {
        return ItemTypes.matches(this, type);
    }
}
