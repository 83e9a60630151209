/*
 * Models XQJ item types as immutable values and converts between three forms: XQBASETYPE codes,
 * XQuery sequence-type text, and the XQItemType and XQSequenceType interfaces. NAMES and PARENT,
 * both indexed by code, drive naming (codeOf, nameOf and the default xs: type name) and subtyping
 * (derives). matches uses derives to test an item against a parsed type. Shared instances serve
 * the atomic types and comment(), text() and document-node(); other types are built per call. A
 * type with an occurrence of exactly one is its own XQSequenceType; other occurrences wrap it in
 * Sequence.
 */
package net.dravitix.marklogic.bin;

import java.net.URI;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequenceType;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * An XQItemType value, and the static helpers that make them. The int codes are the
 * XQItemType.XQITEMKIND_* and XQBASETYPE_* constants; a base type of 0 means "no type" (kinds
 * such as comment() or node()).
 */
public final class ItemTypes implements XQItemType {
    /**
     * The local names of the xs: types, indexed by XQBASETYPE code.
     */
    private static final String[] NAMES = { null, "untyped", "anyType", "anySimpleType",
            "anyAtomicType", "untypedAtomic", "dayTimeDuration", "yearMonthDuration", "anyURI",
            "base64Binary", "boolean", "date", "int", "integer", "short", "long", "dateTime",
            "decimal", "double", "duration", "float", "gDay", "gMonth", "gMonthDay", "gYear",
            "gYearMonth", "hexBinary", "NOTATION", "QName", "string", "time", "byte",
            "nonPositiveInteger", "nonNegativeInteger", "negativeInteger", "positiveInteger",
            "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "normalizedString",
            "token", "language", "Name", "NCName", "NMTOKEN", "ID", "IDREF", "ENTITY", "IDREFS",
            "ENTITIES", "NMTOKENS" };

    /**
     * The base type each type is derived from, indexed by code; anyType (2) is the root.
     */
    private static final int[] PARENT = { 0, 2, 0, 2, 3, 4, 19, 19, 4, 4, 4, 4, 15, 17, 12, 13,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 14, 13, 13, 32, 33, 33, 36, 37, 38, 29,
            40, 41, 41, 43, 41, 44, 44, 44, 3, 3, 3 };

    /**
     * Index 0 is left null because code 0 means no type. fromCode and itemTypeOf read only indexes
     * from 1 up, so each atomic type they return is one shared instance.
     */
    private static final ItemTypes[] ATOMIC = new ItemTypes[NAMES.length];
    static {
        for (int i = 1; i < NAMES.length; i++)
            ATOMIC[i] = new ItemTypes(XQITEMKIND_ATOMIC, i, null, null, false, null, null);
    }

    /**
     * These kinds carry no base type, name or target, so one instance of each is returned wherever
     * it is needed, including from itemTypeOf.
     */
    private static final ItemTypes COMMENT = new ItemTypes(XQITEMKIND_COMMENT, 0, null, null, false, null, null),
            TEXT = new ItemTypes(XQITEMKIND_TEXT, 0, null, null, false, null, null),
            DOCUMENT = new ItemTypes(XQITEMKIND_DOCUMENT, 0, null, null, false, null, null);

    private final int kind, baseType;
    private final QName nodeName, typeName;
    private final boolean nillable;
    private final URI schemaURI;
    private final String piTarget;

    private ItemTypes(int kind, int baseType, QName nodeName, QName typeName, boolean nillable,
            URI schemaURI, String piTarget) {
        this.kind = kind;
        this.baseType = baseType;
        this.nodeName = nodeName;
        // When no type name is given and baseType indexes NAMES, the name becomes the xs: QName of
        // that code, so code 13 gives xs:integer. Code 0, as for comment() or an untyped element
        // test, keeps the name null, and getTypeName then reports that as an error.
        this.typeName = typeName != null || baseType <= 0 || baseType >= NAMES.length ? typeName
                : new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, NAMES[baseType], "xs");
        this.nillable = nillable;
        this.schemaURI = schemaURI;
        this.piTarget = piTarget;
    }

    /**
     * Any item type; baseType is 0 for non-atomic kinds without a type name. A null typeName of
     * a typed kind is the xs: name of baseType.
     */
    public static XQItemType create(int itemKind, int baseType, QName nodeName, QName typeName,
            boolean nillable, URI schemaURI, String piTarget) {
        return new ItemTypes(itemKind, baseType, nodeName, typeName, nillable, schemaURI, piTarget);
    }

    /**
     * A sequence type; an occurrence of exactly one gives the item type itself, and the item
     * type of empty-sequence() is null.
     */
    public static XQSequenceType sequence(XQItemType itemType, int occurrence) {
        // ItemTypes is itself a sequence type whose occurrence is exactly one, so that case needs
        // no wrapper. For OCC_EMPTY the item type is dropped, so Sequence prints empty-sequence()
        // whatever type was passed.
        return occurrence == OCC_EXACTLY_ONE ? itemType : new Sequence(occurrence == OCC_EMPTY ? null : itemType, occurrence);
    }

    /**
     * The atomic type of an XQBASETYPE code (as TextSource.baseType() gives it), or null for an
     * unknown code.
     */
    public static XQItemType fromCode(int baseType) {
        // Returns the shared instance, so repeated calls for one code give the same object. Code
        // 0, negative codes and codes that are too large give null instead of throwing.
        return baseType > 0 && baseType < ATOMIC.length ? ATOMIC[baseType] : null;
    }

    /**
     * The type of a document node around an item of the given type: document-node(element(...))
     * for an element, document-node() otherwise.
     */
    public static XQItemType fromCode(XQItemType content) {
        if (content == null || content.getItemKind() != XQITEMKIND_ELEMENT)
            return DOCUMENT;
        // The cast expects an element type built by this class. Its base type, names and nillable
        // flag carry over unchanged, while the PI target is dropped.
        ItemTypes e = (ItemTypes) content;
        return new ItemTypes(XQITEMKIND_DOCUMENT_ELEMENT, e.baseType, e.nodeName, e.typeName, e.nillable, e.schemaURI, null);
    }

    public static XQItemType commentType() {
        return COMMENT;
    }

    public static XQItemType textType() {
        return TEXT;
    }

    /**
     * document-node() with no element test: the type of a document whose content is not an
     * element.
     */
    public static XQItemType emptyType() {
        return DOCUMENT;
    }

    /**
     * The XQBASETYPE code of an xs: local name, or 0.
     */
    static int codeOf(String localName) {
        // The loop starts at 1 because NAMES[0] is null. A local name not in the table, including
        // the empty string, gives 0, which callers treat as unknown.
        for (int i = 1; i < NAMES.length; i++)
            if (NAMES[i].equals(localName)) return i;
        return 0;
    }

    static String nameOf(int baseType) {
        // There is no range check: a code outside 0 to NAMES.length - 1 throws
        // ArrayIndexOutOfBoundsException, and code 0 gives null.
        return NAMES[baseType];
    }

    /**
     * Whether base type {@code type} is {@code ancestor} or derived from it.
     */
    static boolean derives(int type, int ancestor) {
        // Walks up PARENT until the root's parent, 0, ends the loop. For int (12) against decimal
        // (17) the walk is 12, 15, 13, 17, so the result is true. A type of 0 never enters the
        // loop, so it derives from nothing.
        for (int t = type; t > 0; t = PARENT[t])
            if (t == ancestor) return true;
        return false;
    }

    /**
     * Parses a sequence type as XQuery writes it: "xs:integer", "xs:string*", "element(a)?",
     * "document-node(element(*, xs:untyped))", "item()+", "empty-sequence()".
     */
    public static XQSequenceType sequenceTypeOf(String text) throws XQException {
        String s = text.trim();
        int occurrence = OCC_EXACTLY_ONE;
        // An empty input gets a blank last character, so no indicator is stripped and itemTypeOf
        // rejects the text. A trailing ?, * or + is the occurrence of the whole type; a ? inside
        // the parentheses, as in element(a, xs:string?), is left for the nillable check.
        char last = s.isEmpty() ? ' ' : s.charAt(s.length() - 1);
        if (last == '?' || last == '*' || last == '+') {
            occurrence = last == '?' ? OCC_ZERO_OR_ONE : last == '*' ? OCC_ZERO_OR_MORE : OCC_ONE_OR_MORE;
            s = s.substring(0, s.length() - 1).trim();
        }
        // Spaces are removed only for this comparison, so "empty-sequence ( )" is accepted. Any
        // occurrence indicator stripped before it is ignored.
        if (s.replace(" ", "").equals("empty-sequence()"))
            return sequence(null, OCC_EMPTY);
        return sequence(itemTypeOf(s, text), occurrence);
    }

    private static XQItemType itemTypeOf(String s, String text) throws XQException {
        // lastIndexOf finds the outermost closing parenthesis, so the argument of
        // document-node(element(a)) is the whole element(a) text, which the recursion then parses.
        int open = s.indexOf('('), close = s.lastIndexOf(')');
        if (open < 0) {
            // Without parentheses only an xs: atomic name is allowed. "xs:integer" gives code 13,
            // while "integer" or "foo:integer" finds that code but fails the prefix check.
            int code = codeOf(s.substring(s.indexOf(':') + 1));
            if (code == 0 || !s.startsWith("xs:")) throw unknown(text);
            return ATOMIC[code];
        }
        if (close < open) throw unknown(text);
        String keyword = s.substring(0, open).trim(), args = s.substring(open + 1, close).trim();
        String[] parts = args.split(",");
        // The first argument is the name test; empty or * means any name, so nodeName stays null.
        // Splitting on commas happens for every keyword, although only element and attribute use
        // the second part.
        QName name = parts[0].trim().isEmpty() || parts[0].trim().equals("*") ? null : qname(parts[0].trim());
        switch (keyword) {
            case "item": return new ItemTypes(XQITEMKIND_ITEM, 0, null, null, false, null, null);
            case "node": return new ItemTypes(XQITEMKIND_NODE, 0, null, null, false, null, null);
            case "text": return TEXT;
            case "comment": return COMMENT;
            case "processing-instruction":
                return new ItemTypes(XQITEMKIND_PI, 0, null, null, false, null,
                        args.isEmpty() ? null : args.replaceAll("^[\"']|[\"']$", ""));
            case "document-node":
                if (args.isEmpty()) return DOCUMENT;
                ItemTypes e = (ItemTypes) itemTypeOf(args, text);
                // Only an element test may sit inside document-node(...); document-node(text()),
                // for example, is rejected as unknown.
                if (e.kind != XQITEMKIND_ELEMENT) throw unknown(text);
                return new ItemTypes(XQITEMKIND_DOCUMENT_ELEMENT, e.baseType, e.nodeName, e.typeName, e.nillable, null, null);
            case "element":
            case "attribute":
                boolean element = keyword.equals("element");
                String type = parts.length > 1 ? parts[1].trim() : "";
                // Only an element type takes a trailing ? as nillable. For attribute(a,
                // xs:string?) the ? stays in the type text, "string?" is not found, and the text
                // is rejected.
                boolean nillable = element && type.endsWith("?");
                if (nillable) type = type.substring(0, type.length() - 1).trim();
                int code = type.isEmpty() ? 0 : codeOf(type.substring(type.indexOf(':') + 1));
                if (!type.isEmpty() && code == 0) throw unknown(text);
                // typeName is passed as null so the constructor sets the xs: name from the code.
                // element(a) with no type keeps code 0 and no type name.
                return new ItemTypes(element ? XQITEMKIND_ELEMENT : XQITEMKIND_ATTRIBUTE, code, name, null, nillable, null, null);
            default:
                throw unknown(text);
        }
    }

    private static QName qname(String lexical) {
        int colon = lexical.indexOf(':');
        // The prefix is stored, but no namespace is looked up, so the QName's namespace is empty
        // whatever the prefix is.
        return colon < 0 ? new QName(lexical) : new QName(XMLConstants.NULL_NS_URI, lexical.substring(colon + 1), lexical.substring(0, colon));
    }

    private static XQException unknown(String text) {
        return new DriverException("Unknown or unsupported sequence type '" + text + "'.", "XQJCO022");
    }

    /**
     * Whether the item matches the item type, by the rules of XQuery SequenceType matching.
     */
    static boolean matches(ItemWrapper item, XQItemType test) throws XQException {
        XQItemType type = item.getItemType();
        int k = type.getItemKind();
        switch (test.getItemKind()) {
            case XQITEMKIND_ITEM: return true;
            case XQITEMKIND_NODE: return k != XQITEMKIND_ATOMIC;
            // An atomic test passes when the item's base type derives from the test's, so an
            // xs:int item matches xs:decimal but not the other way round.
            case XQITEMKIND_ATOMIC: return k == XQITEMKIND_ATOMIC && derives(type.getBaseType(), test.getBaseType());
            case XQITEMKIND_DOCUMENT: return k == XQITEMKIND_DOCUMENT || k == XQITEMKIND_DOCUMENT_ELEMENT;
            case XQITEMKIND_PI:
                // With no target named, every processing instruction matches. Otherwise the item's
                // node is read as a DOM ProcessingInstruction so the two targets can be compared.
                return k == XQITEMKIND_PI && (test.getPIName() == null
                        || test.getPIName().equals(((ProcessingInstruction) item.getNode()).getTarget()));
            case XQITEMKIND_DOCUMENT_ELEMENT:
            case XQITEMKIND_ELEMENT:
            case XQITEMKIND_ATTRIBUTE:
                // The item must have exactly the test's kind, so an element item never matches a
                // document-node(element()) test.
                if (k != test.getItemKind()) return false;
                if (test.getNodeName() != null) {
                    Node n = item.getNode();
                    // For a document-node(element(...)) test, the name compared is that of the
                    // document element, not of the document node.
                    if (n instanceof Document) n = ((Document) n).getDocumentElement();
                    String ns = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
                    // Nodes made without namespace support have no local name, so the full node
                    // name is used in its place.
                    String local = n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
                    if (!test.getNodeName().equals(new QName(ns, local))) return false;
                }
                // A test without a base type gives 0 and accepts any type. An item without a base
                // type gives 0, which derives from nothing, so it fails a typed test.
                int want = baseOrZero(test);
                return want == 0 || derives(baseOrZero(type), want);
            default:
                return k == test.getItemKind();
        }
    }

    private static int baseOrZero(XQItemType t) {
        // getBaseType throws for kinds without a base type and for code 0. Both cases become 0
        // here, so matches can compare without handling the exception.
        try {
            return t.getBaseType();
        } catch (XQException e) {
            return 0;
        }
    }

    private static boolean typedKind(int kind) {
        // These kinds may carry a base type and a type name; getBaseType and getTypeName throw
        // XQJCO023 for every other kind.
        return kind == XQITEMKIND_ATOMIC || kind == XQITEMKIND_ELEMENT || kind == XQITEMKIND_ATTRIBUTE
                || kind == XQITEMKIND_DOCUMENT_ELEMENT || kind == XQITEMKIND_DOCUMENT_SCHEMA_ELEMENT
                || kind == XQITEMKIND_SCHEMA_ELEMENT || kind == XQITEMKIND_SCHEMA_ATTRIBUTE;
    }

    private static boolean namedKind(int kind) {
        // The named kinds are the typed ones minus atomic, and only these answer getNodeName.
        return typedKind(kind) && kind != XQITEMKIND_ATOMIC;
    }

    public int getBaseType() throws XQException {
        // A typed kind still throws when its code is 0, as for element(a) parsed without a type.
        if (!typedKind(kind) || baseType == 0)
            throw new DriverException("The item type " + this + " has no base type.", "XQJCO023");
        return baseType;
    }

    public int getItemKind() {
        return kind;
    }

    public int getItemOccurrence() {
        // Each ItemTypes value describes a single item; other occurrences are carried by Sequence.
        return OCC_EXACTLY_ONE;
    }

    public XQItemType getItemType() {
        return this;
    }

    public QName getNodeName() throws XQException {
        if (!namedKind(kind))
            throw new DriverException("The item type " + this + " has no node name.", "XQJCO023");
        return nodeName;
    }

    public URI getSchemaURI() {
        return schemaURI;
    }

    public QName getTypeName() throws XQException {
        if (!typedKind(kind) || typeName == null)
            throw new DriverException("The item type " + this + " has no type name.", "XQJCO023");
        return typeName;
    }

    public boolean isAnonymousType() {
        return false;
    }

    public boolean isElementNillable() {
        return nillable;
    }

    public String getPIName() throws XQException {
        if (kind != XQITEMKIND_PI)
            throw new DriverException("The item type " + this + " is not processing-instruction().", "XQJCO023");
        return piTarget;
    }

    private static String lexical(QName name) {
        // QName.getPrefix gives the empty string, not null, when no prefix was set, so no null
        // test is needed.
        return name.getPrefix().isEmpty() ? name.getLocalPart() : name.getPrefix() + ':' + name.getLocalPart();
    }

    /**
     * The name test and type of element(...) or attribute(...); the defaults xs:untyped,
     * xs:anyType, xs:untypedAtomic and xs:anySimpleType are left out.
     */
    private String nameAndType() {
        // An element with no name and code 13 prints as element(*, xs:integer). With code 1 and
        // name a it prints as element(a), because the default type is left out.
        boolean typed = typeName != null && !(baseType >= 1 && baseType <= 3 || baseType == 5);
        String name = nodeName == null ? (typed ? "*" : "") : lexical(nodeName);
        return name + (typed ? ", " + lexical(typeName) + (nillable ? "?" : "") : "");
    }

    /**
     * The type as XQuery writes it, e.g. "xs:integer", "element(a)", "document-node()".
     */
    @Override
    public String toString() {
        String name = nodeName == null ? "" : lexical(nodeName);
        switch (kind) {
            // A null type name, as from create with code 0, prints as xs:anyAtomicType.
            case XQITEMKIND_ATOMIC: return typeName == null ? "xs:anyAtomicType" : lexical(typeName);
            case XQITEMKIND_ATTRIBUTE: return "attribute(" + nameAndType() + ")";
            case XQITEMKIND_COMMENT: return "comment()";
            case XQITEMKIND_DOCUMENT: return "document-node()";
            case XQITEMKIND_DOCUMENT_ELEMENT: return "document-node(element(" + nameAndType() + "))";
            case XQITEMKIND_DOCUMENT_SCHEMA_ELEMENT: return "document-node(schema-element(" + name + "))";
            case XQITEMKIND_ELEMENT: return "element(" + nameAndType() + ")";
            case XQITEMKIND_PI: return "processing-instruction(" + (piTarget == null ? "" : piTarget) + ")";
            case XQITEMKIND_TEXT: return "text()";
            case XQITEMKIND_SCHEMA_ELEMENT: return "schema-element(" + name + ")";
            case XQITEMKIND_SCHEMA_ATTRIBUTE: return "schema-attribute(" + name + ")";
            case XQITEMKIND_NODE: return "node()";
            default: return "item()";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemTypes)) return false;
        ItemTypes t = (ItemTypes) o;
        // All seven fields are compared, so two node() types built separately are equal, while
        // types that differ only in the nillable flag or the PI target are not.
        return kind == t.kind && baseType == t.baseType && nillable == t.nillable && Objects.equals(nodeName, t.nodeName)
                && Objects.equals(typeName, t.typeName) && Objects.equals(schemaURI, t.schemaURI)
                && Objects.equals(piTarget, t.piTarget);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, baseType, nodeName, typeName, nillable, schemaURI, piTarget);
    }

    /**
     * A sequence type other than exactly one item.
     */
    private static final class Sequence implements XQSequenceType {
        /**
         * Null only for empty-sequence().
         */
        private final XQItemType itemType;
        private final int occurrence;

        Sequence(XQItemType itemType, int occurrence) {
            this.itemType = itemType;
            this.occurrence = occurrence;
        }

        public XQItemType getItemType() {
            return itemType;
        }

        public int getItemOccurrence() {
            return occurrence;
        }

        @Override
        public String toString() {
            // sequence() never builds this class for exactly one, so every occurrence other than ?
            // or * prints as +.
            return itemType == null ? "empty-sequence()"
                    : itemType + (occurrence == OCC_ZERO_OR_ONE ? "?" : occurrence == OCC_ZERO_OR_MORE ? "*" : "+");
        }

        @Override
        public boolean equals(Object o) {
            // An ItemTypes and a Sequence are never equal, because each equals method checks for
            // its own class.
            return o instanceof Sequence && occurrence == ((Sequence) o).occurrence
                    && Objects.equals(itemType, ((Sequence) o).itemType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(itemType, occurrence);
        }
    }
}
