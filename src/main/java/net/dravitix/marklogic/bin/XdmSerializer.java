/*
 * toItem takes a Java value to an item: item accessors are copied through their node or atomic
 * value, DOM nodes go to fromNode, Strings under a node type are parsed, and other values get a
 * base type from baseOf, text from lexicalOf and a check by validate before becoming a TextItem.
 * The rest serves the item classes: escape, literal and xquery write XML and XQuery source; parse,
 * reader, serialize and transform move between text and DOM or StAX; rethrow lets XQExceptions
 * leave methods that declare none. No state is kept; each call builds its own factories.
 */
package net.dravitix.marklogic.bin;

import static javax.xml.xquery.XQItemType.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemAccessor;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns Java values into items (the XQJ createItemFromObject mapping), and holds the XML and
 * XQuery writing the item classes share.
 */
public class XdmSerializer {
    /**
     * A new item holding the value. With a type, the value is taken as that type: a String is
     * the lexical form of an atomic type, or the XML text of a node kind. An item value gives a
     * copy; a Java object of no XDM type goes through XStream as an element.
     */
    public static ItemWrapper toItem(Object value, XQItemType type) throws XQException {
        // An item from elsewhere is copied, not shared: an atomic one is rebuilt from its Java
        // value, a node one from its DOM node.
        if (value instanceof XQItemAccessor) {
            XQItemAccessor item = (XQItemAccessor) value;
            XQItemType own = item.getItemType();
            // getAtomicValue would give only the prefix:local text, so a QName goes through
            // getObject to keep its namespace URI for setUri below.
            if (own.getItemKind() == XQITEMKIND_ATOMIC)
                return toItem(own.getBaseType() == XQBASETYPE_QNAME ? item.getObject() : item.getAtomicValue(),
                        type != null ? type : own);
            ItemWrapper copy = toItem(item.getNode(), type);
            // With no requested type, the copy takes the source item's own type rather than the
            // one fromNode built.
            if (type == null) copy.setType(own);
            URI uri = item.getNodeUri();
            copy.setUri(uri == null ? null : uri.toString());
            return copy;
        }
        // No type counts as item(), which keeps every default mapping open.
        int kind = type == null ? XQITEMKIND_ITEM : type.getItemKind();
        if (value instanceof Node)
            return checked(fromNode((Node) value), type);
        if (value instanceof String && kind != XQITEMKIND_ATOMIC && kind != XQITEMKIND_ITEM) {
            String s = (String) value;
            // Text and comment kinds hold the String as content; element kind parses it and takes
            // the document element; any other node kind parses it as a whole document, which
            // checked refuses if it does not match.
            return checked(kind == XQITEMKIND_TEXT ? new StringItem(s, ItemTypes.textType())
                    : kind == XQITEMKIND_COMMENT ? new StringItem(s, ItemTypes.commentType())
                    : fromNode(kind == XQITEMKIND_ELEMENT ? parse(s, null).getDocumentElement() : parse(s, null)), type);
        }
        int base = baseOf(value);
        // 0 means baseOf found no XDM type, which includes null.
        if (base == 0) {
            // Only with no type or item() and XStream present does an arbitrary object become an
            // element of its XStream XML; null always fails.
            if (value != null && kind == XQITEMKIND_ITEM && XQueryProxyHandler.isXStreamAvailable())
                return new TypedItem(XmlMarshaller.toXml(value), null, false);
            throw new DriverException("No XDM type for a value of "
                    + (value == null ? "null" : value.getClass().getName()) + ".", "XQJCO024");
        }
        // An atomic type replaces the default base, so the text is checked against the requested
        // type rather than the Java type.
        if (kind == XQITEMKIND_ATOMIC)
            base = type.getBaseType();
        String lexical = lexicalOf(value, base);
        validate(lexical, base);
        TextItem item = new TextItem(lexical);
        // With an atomic type the item keeps that type object; otherwise it gets the type for the
        // Java value's base code.
        item.setType(kind == XQITEMKIND_ATOMIC ? type : ItemTypes.fromCode(base));
        // The text holds only prefix and local part, so the namespace URI is kept as the item's
        // URI; literal later passes it to fn:QName.
        if (value instanceof QName) item.setUri(((QName) value).getNamespaceURI());
        return item;
    }

    /**
     * The item, typed as the given node type, or an XQException when it does not match it.
     */
    private static ItemWrapper checked(ItemWrapper item, XQItemType type) throws XQException {
        // item() and node() accept whatever fromNode built, with its own type.
        if (type == null || type.getItemKind() == XQITEMKIND_ITEM || type.getItemKind() == XQITEMKIND_NODE)
            return item;
        // For example, a text node requested as element() is refused with XQJCO024.
        if (!item.instanceOf(type))
            throw new DriverException("A " + item.getTypeName() + " does not match the type " + type + ".", "XQJCO024");
        if (type.getItemKind() != XQITEMKIND_DOCUMENT) // document-node() would lose the document's element
            item.setType(type);
        return item;
    }

    private static ItemWrapper fromNode(Node n) throws XQException {
        switch (n.getNodeType()) {
            case Node.DOCUMENT_NODE:
                // A document becomes a sequence around one element item of the whole serialized
                // document; the flag is true only when the document has a root element.
                ItemWrapper doc = ValueFactory.createSequence(new TypedItem(serialize(n, null), null, false),
                        ((Document) n).getDocumentElement() != null);
                doc.setUri(((Document) n).getDocumentURI());
                return doc;
            case Node.DOCUMENT_FRAGMENT_NODE:
                // A fragment is wrapped the same way, always with false.
                return ValueFactory.createSequence(new TypedItem(serialize(n, null), null, false), false);
            case Node.ELEMENT_NODE:
                return new TypedItem(serialize(n, null), null, false);
            case Node.ATTRIBUTE_NODE:
                // A value a"b is stored as x="a&quot;b", so the closing quote stays the last
                // character; attributeValue turns &quot; back.
                return new StringItem(n.getNodeName() + "=\"" + n.getNodeValue().replace("\"", "&quot;") + '"', StringItem.ATTRIBUTE);
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                // CDATA sections lose their markers and become ordinary text nodes.
                return new StringItem(n.getNodeValue(), ItemTypes.textType());
            case Node.COMMENT_NODE:
                return new StringItem(n.getNodeValue(), ItemTypes.commentType());
            case Node.PROCESSING_INSTRUCTION_NODE:
                return new StringItem(pi((ProcessingInstruction) n), StringItem.PI);
            default:
                // Entity, entity reference, document type and notation nodes end here.
                throw new DriverException("Cannot make an item of a " + n.getClass().getName() + ".", "XQJCO024");
        }
    }

    private static String pi(ProcessingInstruction n) {
        // Empty data gives no space: target x with no data yields <?x?>, with data y yields <?x
        // y?>.
        return "<?" + n.getTarget() + (n.getData().isEmpty() ? "" : " " + n.getData()) + "?>";
    }

    /**
     * The XQBASETYPE code of a Java value's default XDM type, 0 for none.
     */
    private static int baseOf(Object v) throws XQException {
        if (v instanceof String) return XQBASETYPE_STRING;
        if (v instanceof Boolean) return XQBASETYPE_BOOLEAN;
        // Integer maps to xs:int; xs:integer is kept for BigInteger.
        if (v instanceof Integer) return XQBASETYPE_INT;
        if (v instanceof Long) return XQBASETYPE_LONG;
        if (v instanceof Short) return XQBASETYPE_SHORT;
        if (v instanceof Byte) return XQBASETYPE_BYTE;
        if (v instanceof Float) return XQBASETYPE_FLOAT;
        if (v instanceof Double) return XQBASETYPE_DOUBLE;
        if (v instanceof BigInteger) return XQBASETYPE_INTEGER;
        if (v instanceof BigDecimal) return XQBASETYPE_DECIMAL;
        if (v instanceof Duration) return XQBASETYPE_DURATION;
        if (v instanceof QName) return XQBASETYPE_QNAME;
        // A byte array defaults to xs:hexBinary; an xs:base64Binary type passed to toItem switches
        // the encoding in lexicalOf.
        if (v instanceof byte[]) return XQBASETYPE_HEXBINARY;
        if (v instanceof XMLGregorianCalendar) {
            try {
                // The schema type's local part, such as gYearMonth, is looked up as a code; a
                // calendar whose set fields fit no schema type throws IllegalStateException.
                return ItemTypes.codeOf(((XMLGregorianCalendar) v).getXMLSchemaType().getLocalPart());
            } catch (IllegalStateException e) {
                throw new DriverException("Incomplete XMLGregorianCalendar: " + e.getMessage(), "XQJCO024", e);
            }
        }
        return 0;
    }

    private static String lexicalOf(Object v, int base) {
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // Java writes the infinities as Infinity and -Infinity, which xs:double does not
            // accept; finite values keep Java's text, such as 1.0E10.
            return Double.isNaN(d) ? "NaN" : Double.isInfinite(d) ? (d > 0 ? "INF" : "-INF") : v.toString();
        }
        // toPlainString avoids exponent notation, which xs:decimal lacks: 1E+3 becomes 1000.
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof XMLGregorianCalendar) return ((XMLGregorianCalendar) v).toXMLFormat();
        if (v instanceof QName) {
            QName q = (QName) v;
            return q.getPrefix().isEmpty() ? q.getLocalPart() : q.getPrefix() + ':' + q.getLocalPart();
        }
        if (v instanceof byte[])
            return base == XQBASETYPE_BASE64BINARY ? Base64.getEncoder().encodeToString((byte[]) v)
                    : HexFormat.of().withUpperCase().formatHex((byte[]) v);
        return String.valueOf(v);
    }

    /**
     * Throws an XQException unless the text is a lexical form of the base type.
     */
    static void validate(String lexical, int base) throws XQException {
        // Surrounding whitespace is ignored for the check, though the error message shows the text
        // as given.
        String t = lexical.trim();
        boolean ok = true;
        try {
            // Every decimal-derived type is parsed as a BigDecimal first; the integer types must
            // then be whole and in range, so 1.5 as xs:int fails when toBigIntegerExact throws.
            if (ItemTypes.derives(base, XQBASETYPE_DECIMAL)) {
                BigDecimal d = new BigDecimal(t);
                if (base != XQBASETYPE_DECIMAL) ok = inRange(d.toBigIntegerExact(), base);
            } else switch (base) {
                case XQBASETYPE_DOUBLE:
                case XQBASETYPE_FLOAT:
                    parseDouble(t);
                    break;
                case XQBASETYPE_BOOLEAN:
                    // Only the four XML Schema forms pass; TRUE or yes fail.
                    ok = t.matches("true|false|1|0");
                    break;
                case XQBASETYPE_DATE: case XQBASETYPE_DATETIME: case XQBASETYPE_TIME: case XQBASETYPE_GDAY:
                case XQBASETYPE_GMONTH: case XQBASETYPE_GMONTHDAY: case XQBASETYPE_GYEAR: case XQBASETYPE_GYEARMONTH:
                    // The text must parse and its set fields must give the same type name as base,
                    // so date-and-time text checked as xs:date fails.
                    ok = ItemTypes.nameOf(base).equals(DateParser.parse(t).getXMLSchemaType().getLocalPart());
                    break;
                case XQBASETYPE_DURATION:
                case XQBASETYPE_DAYTIMEDURATION:
                case XQBASETYPE_YEARMONTHDURATION:
                    DurationParser.parse(t);
                    // For dayTimeDuration, Y is refused and M counts only after T: PT5M has T at 1
                    // and M at 3 and passes, P1M has no T and fails; for yearMonthDuration any T
                    // or D fails.
                    int time = t.indexOf('T'), month = t.indexOf('M');
                    ok = base == XQBASETYPE_DURATION
                            || base == XQBASETYPE_YEARMONTHDURATION && time < 0 && t.indexOf('D') < 0
                            || base == XQBASETYPE_DAYTIMEDURATION && t.indexOf('Y') < 0 && (month < 0 || month > time && time > 0);
                    break;
                case XQBASETYPE_BASE64BINARY:
                    // Decoded only to see whether it throws; the bytes are dropped.
                    Messages.decodeBase64Binary(t);
                    break;
                case XQBASETYPE_HEXBINARY:
                    Messages.decodeHexBinary(t);
                    break;
                case XQBASETYPE_QNAME:
                    // At most one colon and no whitespace, so a:b:c fails.
                    ok = t.matches("[^:\\s]+(:[^:\\s]+)?");
                    break;
                default:
            }
        } catch (RuntimeException e) {
            // Any runtime failure of a parser, such as NumberFormatException or
            // ArithmeticException, counts as invalid.
            ok = false;
        }
        if (!ok)
            throw new DriverException("'" + lexical + "' is not a valid xs:" + ItemTypes.nameOf(base) + ".", "XQJCO024");
    }

    private static boolean inRange(BigInteger v, int base) {
        switch (base) {
            // bitLength leaves out the sign, so 127 has 7 bits and passes, 128 has 8 and fails,
            // and -128 has 7 and passes.
            case XQBASETYPE_BYTE: return v.bitLength() < 8;
            case XQBASETYPE_SHORT: return v.bitLength() < 16;
            case XQBASETYPE_INT: return v.bitLength() < 32;
            case XQBASETYPE_LONG: return v.bitLength() < 64;
            case XQBASETYPE_NONPOSITIVE_INTEGER: return v.signum() <= 0;
            case XQBASETYPE_NEGATIVE_INTEGER: return v.signum() < 0;
            case XQBASETYPE_NONNEGATIVE_INTEGER: return v.signum() >= 0;
            case XQBASETYPE_POSITIVE_INTEGER: return v.signum() > 0;
            // Unsigned types allow the full width: 255 has 8 bits and passes as unsignedByte, 256
            // has 9 and fails.
            case XQBASETYPE_UNSIGNED_LONG: return v.signum() >= 0 && v.bitLength() <= 64;
            case XQBASETYPE_UNSIGNED_INT: return v.signum() >= 0 && v.bitLength() <= 32;
            case XQBASETYPE_UNSIGNED_SHORT: return v.signum() >= 0 && v.bitLength() <= 16;
            case XQBASETYPE_UNSIGNED_BYTE: return v.signum() >= 0 && v.bitLength() <= 8;
            // xs:integer and other unlisted decimal-derived types have no bound here.
            default: return true;
        }
    }

    /**
     * An xs:double or xs:float lexical form, with INF, -INF and NaN.
     */
    static double parseDouble(String lexical) {
        String t = lexical.trim();
        // INF and -INF are XML Schema spellings that Double.parseDouble does not know; NaN is
        // spelled the same in both.
        return t.equals("INF") ? Double.POSITIVE_INFINITY : t.equals("-INF") ? Double.NEGATIVE_INFINITY : Double.parseDouble(t);
    }

    /**
     * An atomic value as XQuery source: a string literal, fn:true(), or a constructor function
     * call such as xs:integer("5").
     */
    static String literal(String lexical, XQItemType type, String uri) throws XQException {
        int base = type.getBaseType();
        switch (base) {
            case XQBASETYPE_STRING: return Messages.quote(lexical);
            // Any text parseBoolean does not map to TRUE becomes fn:false().
            case XQBASETYPE_BOOLEAN: return Boolean.TRUE.equals(Messages.parseBoolean(lexical)) ? "fn:true()" : "fn:false()";
            // A null URI becomes the empty namespace; the prefix:local text is trimmed.
            case XQBASETYPE_QNAME: return "fn:QName(" + Messages.quote(uri == null ? "" : uri) + ", " + Messages.quote(lexical.trim()) + ")";
            case XQBASETYPE_ANYATOMICTYPE:
            // xs:anyAtomicType is abstract and has no constructor function, so it is sent as
            // untypedAtomic as well.
            case XQBASETYPE_UNTYPEDATOMIC: return "xs:untypedAtomic(" + Messages.quote(lexical) + ")";
            default: return "xs:" + ItemTypes.nameOf(base) + "(" + Messages.quote(lexical) + ")";
        }
    }

    /**
     * A node as XQuery source: direct constructors for elements, comments and processing
     * instructions, computed ones for documents, text and attributes.
     */
    static String xquery(Node n) {
        StringBuilder b = new StringBuilder();
        expression(n, b);
        return b.toString();
    }

    private static void expression(Node n, StringBuilder b) {
        switch (n.getNodeType()) {
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                // Children are joined with commas, and a document type node is skipped, as XQuery
                // has no such node.
                b.append("document { ");
                String separator = "";
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.DOCUMENT_TYPE_NODE) continue;
                    b.append(separator);
                    expression(c, b);
                    separator = ", ";
                }
                // A document with no other children gives document { () }.
                b.append(separator.isEmpty() ? "() }" : " }");
                break;
            case Node.ELEMENT_NODE:
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                direct(n, b);
                break;
            case Node.ATTRIBUTE_NODE:
                String ns = n.getNamespaceURI();
                // The namespace URI, or the empty one, and the qualified name go into fn:QName.
                b.append("attribute { fn:QName(").append(Messages.quote(ns == null ? "" : ns)).append(", ")
                        .append(Messages.quote(n.getNodeName())).append(") } { ")
                        .append(Messages.quote(n.getNodeValue())).append(" }");
                break;
            default:
                // Text, CDATA and any other kind become a text constructor of the node's text
                // content.
                b.append("text { ").append(Messages.quote(n.getTextContent())).append(" }");
        }
    }

    /**
     * A node inside a direct element constructor.
     */
    private static void direct(Node n, StringBuilder b) {
        switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                b.append('<').append(n.getNodeName());
                NamedNodeMap attributes = n.getAttributes();
                // In a namespace-aware DOM, namespace declarations are attributes too, so they are
                // written here like any other.
                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr a = (Attr) attributes.item(i);
                    // Quotes become &quot; and braces double, so {x} in a value stays literal
                    // text.
                    b.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue(), true, true)).append('"');
                }
                if (!n.hasChildNodes()) {
                    b.append("/>");
                    break;
                }
                b.append('>');
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                    direct(c, b);
                b.append("</").append(n.getNodeName()).append('>');
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                // Whitespace-only text, such as two spaces, is written as &#32;&#32;, one
                // reference per character.
                String text = n.getNodeValue();
                if (!text.trim().isEmpty()) {
                    b.append(escape(text, false, true));
                    break;
                }
                // boundary whitespace would be dropped; character references keep it
                for (int i = 0; i < text.length(); i++)
                    b.append("&#").append((int) text.charAt(i)).append(';');
                break;
            case Node.COMMENT_NODE:
                // Comment and processing-instruction content is copied without escaping.
                b.append("<!--").append(n.getNodeValue()).append("-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                b.append(pi((ProcessingInstruction) n));
                break;
            default:
                // Other kinds, such as an entity reference, contribute their children in place.
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                    direct(c, b);
        }
    }

    /**
     * Escapes text or an attribute value for XML, or for an XQuery direct constructor, where
     * braces are doubled.
     */
    static String escape(String s, boolean attribute, boolean xquery) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                // \r is always a character reference, so XML line-end handling does not turn it
                // into \n.
                case '\r': b.append("&#13;"); break;
                case '"': b.append(attribute ? "&quot;" : "\""); break;
                // Attribute-value normalization would turn a raw newline or tab into a space, so
                // in attributes they become references; in text they stay.
                case '\n': b.append(attribute ? "&#10;" : "\n"); break;
                case '\t': b.append(attribute ? "&#9;" : "\t"); break;
                // a{b becomes a{{b, so the brace is not read as an enclosed expression.
                case '{': case '}': b.append(c); if (xquery) b.append(c); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * The text without a leading XML declaration.
     */
    static String stripDeclaration(String xml) {
        // Whitespace must follow <?xml, so a leading <?xml-stylesheet?> is kept; the length test
        // guards charAt(5).
        if (!xml.startsWith("<?xml") || xml.length() < 6 || !Character.isWhitespace(xml.charAt(5)))
            return xml;
        // Drops everything up to the first ?> and the whitespace after it.
        return xml.substring(xml.indexOf("?>") + 2).stripLeading();
    }

    /**
     * A namespace-aware DOM of the text, with the document URI set when uri is not empty.
     */
    static Document parse(String xml, String uri) throws XQException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and errors, while its fatalError throws, which
            // reaches the catch below.
            builder.setErrorHandler(new DefaultHandler());
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            // Null and empty both leave the document URI unset.
            if (uri != null && !uri.isEmpty()) doc.setDocumentURI(uri);
            return doc;
        } catch (Exception e) {
            throw new DriverException("Cannot parse the item as XML: " + e.getMessage(), "XQJCO021", e);
        }
    }

    /**
     * An element whose children are the nodes of the XML fragment.
     */
    static Element parseContent(String xml) throws XQException {
        // The wrapper lets several top-level nodes or bare text parse as one document; an XML
        // declaration is illegal inside it, so it is stripped first.
        return parse("<w>" + stripDeclaration(xml) + "</w>", null).getDocumentElement();
    }

    /**
     * A StAX reader over XML text: a whole document, or a fragment (its nodes between
     * START_DOCUMENT and END_DOCUMENT).
     */
    static XMLStreamReader reader(String xml, boolean document) throws XQException {
        // An empty document has no root element and would fail to parse, so it never reaches the
        // parser.
        if (xml.isEmpty())
            return new EmptyXmlStreamReader();
        XMLInputFactory factory = XmlSupport.newInputFactory();
        try {
            if (document)
                return factory.createXMLStreamReader(new StringReader(xml));
            return new StreamReaderDelegate(factory.createXMLStreamReader(new StringReader("<w>" + stripDeclaration(xml) + "</w>"))) {
                // Element depth with the wrapper counting as 1; it is 0 before the wrapper opens
                // and after it closes.
                private int depth;

                @Override
                public int next() throws XMLStreamException {
                    // For <w><a/></w>: the wrapper's start takes depth from 0 to 1 and is skipped,
                    // a goes to 2 and back to 1 and is returned, and the wrapper's end brings it
                    // to 0 and is skipped.
                    int event = super.next();
                    // the wrapper element's own events are left out
                    if (event == START_ELEMENT && depth++ == 0 || event == END_ELEMENT && --depth == 0)
                        return next();
                    return event;
                }

                @Override
                public int nextTag() throws XMLStreamException {
                    // Goes through the overridden next, so the wrapper's tags are skipped here
                    // too.
                    int event = next();
                    while (event == CHARACTERS && isWhiteSpace() || event == SPACE || event == COMMENT
                            || event == PROCESSING_INSTRUCTION)
                        event = next();
                    if (event != START_ELEMENT && event != END_ELEMENT)
                        throw new XMLStreamException("expected start or end tag", getLocation());
                    return event;
                }
            };
        } catch (XMLStreamException e) {
            throw new DriverException("Cannot read the item as XML: " + e.getMessage(), "XQJCO021", e);
        }
    }

    /**
     * Serializes a DOM node with the XQJ serialization parameters (the XML declaration is left
     * out unless asked for).
     */
    static String serialize(Node node, Properties props) throws XQException {
        StringWriter w = new StringWriter();
        transform(node, props, new StreamResult(w));
        return w.toString();
    }

    static void transform(Node node, Properties props, Result result) throws XQException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Set before props are applied, so an omit-xml-declaration entry in props overrides
            // it.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            if (props != null)
                for (String key : props.stringPropertyNames())
                    t.setOutputProperty(key, props.getProperty(key));
            t.transform(new DOMSource(node), result);
        } catch (Exception e) {
            throw new DriverException("Cannot serialize the item: " + e.getMessage(), "XQJCO021", e);
        }
    }

    /**
     * A text node holding an atomic value, for SAX and Result output.
     */
    static Node textNode(String lexical) throws XQException {
        return newDocument().createTextNode(lexical);
    }

    static Document newDocument() throws XQException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new DriverException("Cannot create a DOM document: " + e.getMessage(), "XQJCO021", e);
        }
    }

    static boolean isMethod(Properties props, Properties method) {
        // Compares only the method property; method must have one, or equals fails, while props
        // without it gives false.
        return props != null && method.getProperty("method").equals(props.getProperty("method"));
    }

    /**
     * Reads a streamed item's content, as UTF-8.
     */
    static String read(InputStream in) {
        try {
            // The whole stream is read into memory first; invalid UTF-8 bytes become replacement
            // characters.
            return new String(Messages.readBytes(in), StandardCharsets.UTF_8);
        } catch (UncheckedIOException e) {
            // The IOException inside becomes both the cause and the message.
            throw rethrow(new DriverException("Cannot read the item: " + e.getCause().getMessage(), "XQJML006", e.getCause()));
        }
    }

    static URI uri(String uri) {
        try {
            // Null becomes the empty relative URI instead of failing.
            return new URI(uri == null ? "" : uri);
        } catch (Exception e) {
            throw rethrow(new DriverException("Not a URI: " + uri, "XQJCO021", e));
        }
    }

    /**
     * Writes the item to the stream in the "encoding" of props, UTF-8 by default.
     */
    static void write(ItemWrapper item, OutputStream os, Properties props) {
        String encoding = props == null ? null : props.getProperty("encoding");
        Charset charset;
        try {
            // Illegal and unsupported charset names both throw IllegalArgumentException
            // subclasses, caught here.
            charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw rethrow(new DriverException("Unsupported encoding " + encoding, "XQJCO021", e));
        }
        item.writeItem(new OutputStreamWriter(os, charset), props);
    }

    static void write(String text, Writer w) {
        try {
            w.write(text);
            // The flush pushes the text through a wrapping writer to its stream before return; the
            // writer is not closed.
            w.flush();
        } catch (IOException e) {
            throw rethrow(new DriverException("Cannot write the item: " + e.getMessage(), "XQJCO021", e));
        }
    }

    /**
     * Throws an XQException out of the ItemWrapper accessors that declare none, so that the
     * XQJ methods delegating to them throw it as they declare.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // Erasure makes the cast do nothing at run time, so any Throwable, checked or not, leaves
        // unchanged; callers write throw rethrow(...) so the statement ends the flow.
        throw (T) e;
    }
}
