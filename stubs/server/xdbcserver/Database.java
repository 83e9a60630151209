/*
 * Stand-in for the XDBC database server, which cannot be had here: the document store, the
 * sessions with their transactions, and the xdmp functions that queries call.
 */
package xdbcserver;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Documents by URI. Committed documents are one map that a commit replaces whole; an update
 * session keeps its uncommitted documents in its own map, and a statement's inserts take effect
 * when the statement ends (a statement does not see its own inserts).
 */
final class Database {
    static final String XDMP = "http://www.dravitix.net/xdmp";
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
    private static final ThreadLocal<Statement> CURRENT = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A stored document and the options it was inserted with. */
    static final class Doc {
        final String uri, locale, repair;
        final XdmNode root;
        final List<String> collections, permissions, forests;
        final long quality;

        Doc(String uri, XdmNode root, List<String> collections, List<String> permissions, long quality,
                List<String> forests, String locale, String repair) {
            this.uri = uri;
            this.root = root;
            this.collections = collections;
            this.permissions = permissions;
            this.quality = quality;
            this.forests = forests;
            this.locale = locale;
            this.repair = repair;
        }
    }

    /** What the server keeps for one SessionID between requests. */
    static final class Session {
        final String id;
        String mode = "auto", txnId;
        Map<String, Doc> txn;
        long timeLimit;

        Session(String id) {
            this.id = id;
        }
    }

    /** One request: it reads the session's transaction over the committed documents. */
    final class Statement {
        final Session session;
        final String dbname;
        final Map<String, Doc> changes = new LinkedHashMap<>();
        boolean commit, rollback, modeDeclared;

        Statement(Session session, String dbname) {
            this.session = session;
            this.dbname = dbname;
        }

        Doc get(String uri) {
            Doc d = session.txn == null ? null : session.txn.get(uri);
            return d != null ? d : committed.get(uri);
        }

        Collection<Doc> all() {
            Map<String, Doc> all = new TreeMap<>(committed);
            if (session.txn != null) all.putAll(session.txn);
            return all.values();
        }

        void put(Doc d) throws XPathException {
            if ("query".equals(session.mode))
                throw error("UPDATEFUNCTIONFROMQUERY", "Cannot apply an update function from a query");
            changes.put(d.uri, d);
        }
    }

    final Processor proc;
    private volatile Map<String, Doc> committed = Collections.emptyMap();

    Database(Processor proc) {
        this.proc = proc;
    }

    static String newId() {
        return String.format("%016x", RANDOM.nextLong());
    }

    /**
     * Saxon wants absolute system ids and base URIs: "/a.xml" is "xdbc:a.xml" to it, an opaque URI,
     * so the relative URIs of fn:doc, fn:collection and module imports reach us unresolved.
     */
    static String toSystemId(String uri) {
        try {
            return uri.startsWith("/") ? new URI("xdbc", uri.substring(1), null).toString() : uri;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A system id or URI from Saxon as a document URI, escapes undone. */
    static String fromSystemId(String id) {
        try {
            URI u = new URI(id);
            String part = u.getSchemeSpecificPart();
            return u.getScheme() == null ? part : u.getScheme().equals("xdbc") ? "/" + part : u.getScheme() + ":" + part;
        } catch (URISyntaxException | NullPointerException e) {
            return id;
        }
    }

    static XPathException error(String name, String message) {
        return new XPathException(message).withErrorCode(new StructuredQName("xdmp", XDMP, name));
    }

    Statement begin(Session s, String dbname) {
        Statement st = new Statement(s, dbname);
        CURRENT.set(st);
        return st;
    }

    static Statement current() {
        return CURRENT.get();
    }

    static void clear() {
        CURRENT.remove();
    }

    /** Ends a statement that ran without error: auto and query commit now, update joins the transaction. */
    void end(Statement st) {
        Session s = st.session;
        if (st.rollback) st.changes.clear();
        if ("update".equals(s.mode)) {
            if (s.txn == null) {
                s.txn = new LinkedHashMap<>();
                s.txnId = newId();
            }
            s.txn.putAll(st.changes);
        } else {
            commit(st.changes);
        }
        if (st.rollback || st.commit) closeTransaction(s, st.commit && !st.rollback);
    }

    /** Leaving update mode commits the open transaction. */
    void setMode(Session s, String mode) {
        if (!"update".equals(mode)) closeTransaction(s, true);
        s.mode = mode;
    }

    void closeTransaction(Session s, boolean commit) {
        if (s.txn != null && commit) commit(s.txn);
        s.txn = null;
        s.txnId = null;
    }

    /**
     * Commits take no locks between sessions, so when two transactions write the same URI the
     * later commit wins; the real server locks the documents a transaction updates.
     */
    private synchronized void commit(Map<String, Doc> changes) {
        if (changes.isEmpty()) return;
        Map<String, Doc> next = new HashMap<>(committed);
        next.putAll(changes);
        committed = next;
    }

    // ---- building documents

    /** Parses XML; ns becomes the namespace of unprefixed elements, lang the root's xml:lang. */
    XdmNode parseXml(String uri, Reader text, String ns, String lang) throws XPathException {
        XMLFilterImpl filter = new XMLFilterImpl() {
            int depth;
            boolean renaming;

            @Override
            public void startElement(String u, String l, String q, Attributes a) throws SAXException {
                if (depth++ == 0) {
                    renaming = ns != null && u.isEmpty() && q.indexOf(':') < 0;
                    if (renaming) super.startPrefixMapping("", ns);
                    if (lang != null && a.getIndex(XML_NS, "lang") < 0) {
                        AttributesImpl with = new AttributesImpl(a);
                        with.addAttribute(XML_NS, "lang", "xml:lang", "CDATA", lang);
                        a = with;
                    }
                }
                super.startElement(renaming && u.isEmpty() && q.indexOf(':') < 0 ? ns : u, l, q, a);
            }

            @Override
            public void endElement(String u, String l, String q) throws SAXException {
                super.endElement(renaming && u.isEmpty() && q.indexOf(':') < 0 ? ns : u, l, q);
                if (--depth == 0 && renaming) super.endPrefixMapping("");
            }
        };
        PipelineConfiguration pipe = proc.getUnderlyingConfiguration().makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder(pipe);
        builder.setSystemId(uri);
        ReceivingContentHandler handler = new ReceivingContentHandler();
        handler.setPipelineConfiguration(pipe);
        handler.setReceiver(builder);
        filter.setContentHandler(handler);
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            filter.setParent(f.newSAXParser().getXMLReader());
            filter.parse(new InputSource(text));
        } catch (Exception e) {
            throw error("NOTXML", "Document " + uri + " is not well-formed XML: " + e.getMessage());
        }
        return new XdmNode(builder.getCurrentRoot());
    }

    XdmNode textDocument(String uri, String text) throws XPathException {
        TinyBuilder b = new TinyBuilder(proc.getUnderlyingConfiguration().makePipelineConfiguration());
        b.setSystemId(uri);
        b.open();
        b.startDocument(ReceiverOption.NONE);
        b.characters(StringView.of(text), Loc.NONE, ReceiverOption.NONE);
        b.endDocument();
        b.close();
        return new XdmNode(b.getCurrentRoot());
    }

    /** A new document holding a copy of the node: text for text nodes and text documents. */
    XdmNode copy(String uri, XdmNode node) throws SaxonApiException, XPathException {
        boolean element = node.getNodeKind() == XdmNodeKind.ELEMENT;
        if (node.getNodeKind() == XdmNodeKind.DOCUMENT)
            for (XdmNode c : node.children())
                element |= c.getNodeKind() == XdmNodeKind.ELEMENT;
        if (!element) return textDocument(uri, node.getStringValue());
        StringWriter w = new StringWriter();
        Serializer s = proc.newSerializer(w);
        s.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
        s.serializeNode(node);
        return parseXml(uri, new StringReader(w.toString()), null, null);
    }

    /**
     * The /insert request: the options come as parts, the document between the part headers
     * "0" length CRLF and "1" length CRLF.
     */
    void insert(Statement st, Map<String, List<String>> p, byte[] body) throws Exception {
        String uri = XdbcServer.first(p, "uri");
        if (uri == null) throw error("ARGREQ", "Missing uri");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int i = 0; i < body.length; ) {
            int op = body[i++] - '0', length = 0;
            while (body[i] >= '0' && body[i] <= '9') length = length * 10 + body[i++] - '0';
            i += 2;
            if (op == 0) content.write(body, i, length);
            i += length;
        }
        String encoding = XdbcServer.first(p, "encoding");
        String text = new String(content.toByteArray(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
        String format = XdbcServer.first(p, "format");
        XdmNode root;
        if ("text".equals(format)) {
            root = textDocument(uri, text);
        } else {
            try {
                root = parseXml(uri, new StringReader(text), XdbcServer.first(p, "defaultns"), XdbcServer.first(p, "lang"));
            } catch (XPathException e) {
                if ("xml".equals(format)) throw e;
                root = textDocument(uri, text);
            }
        }
        List<String> perms = new ArrayList<>();
        for (String perm : p.getOrDefault("perm", List.of()))
            perms.add(capability(perm.charAt(0)) + ":" + perm.substring(1));
        String quality = XdbcServer.first(p, "quality"), locale = XdbcServer.first(p, "locale"), repair = XdbcServer.first(p, "repair");
        st.put(new Doc(uri, root, p.getOrDefault("coll", List.of()), perms, quality == null ? 0 : Long.parseLong(quality),
            p.getOrDefault("placeKey", List.of()), locale == null ? "" : locale, repair == null ? "default" : repair));
    }

    private static String capability(char symbol) {
        switch (symbol) {
            case 'R': return "read";
            case 'U': return "update";
            case 'I': return "insert";
            case 'E': return "execute";
            default: return String.valueOf(symbol);
        }
    }

    // ---- the xdmp functions

    /** Body of an xdmp function; args are the call's arguments, unconverted. */
    interface Body {
        Sequence call(Statement st, Sequence[] args) throws XPathException;
    }

    /** An xdmp function with min to max arguments of any type. */
    private static final class Fn extends ExtensionFunctionDefinition {
        private final String name;
        private final int min, max;
        private final Body body;

        Fn(String name, int min, int max, Body body) {
            this.name = name;
            this.min = min;
            this.max = max;
            this.body = body;
        }

        @Override
        public StructuredQName getFunctionQName() {
            return new StructuredQName("xdmp", XDMP, name);
        }

        @Override
        public int getMinimumNumberOfArguments() {
            return min;
        }

        @Override
        public int getMaximumNumberOfArguments() {
            return max;
        }

        @Override
        public SequenceType[] getArgumentTypes() {
            SequenceType[] types = new SequenceType[max];
            Arrays.fill(types, SequenceType.ANY_SEQUENCE);
            return types;
        }

        @Override
        public SequenceType getResultType(SequenceType[] args) {
            return SequenceType.ANY_SEQUENCE;
        }

        @Override
        public boolean hasSideEffects() {
            return true;
        }

        @Override
        public ExtensionFunctionCall makeCallExpression() {
            return new ExtensionFunctionCall() {
                @Override
                public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
                    return body.call(current(), args);
                }
            };
        }
    }

    static String string(Sequence s) throws XPathException {
        Item i = s.head();
        return i == null ? null : i.getStringValue();
    }

    static List<String> strings(Sequence s) throws XPathException {
        List<String> list = new ArrayList<>();
        SequenceIterator it = s.iterate();
        for (Item i; (i = it.next()) != null; ) list.add(i.getStringValue());
        return list;
    }

    private static Sequence toStrings(List<String> list) {
        List<StringValue> items = new ArrayList<>();
        for (String s : list) items.add(new StringValue(s));
        return SequenceExtent.makeSequenceExtent(items);
    }

    /** Reads a property of the document at the first argument, or nothing when there is none. */
    private static Body read(Function<Doc, Sequence> property) {
        return (st, a) -> {
            Doc d = st.get(string(a[0]));
            return d == null ? EmptySequence.getInstance() : property.apply(d);
        };
    }

    void register(Evaluator evaluator) {
        Sequence none = EmptySequence.getInstance();
        // Unlike the real server, xdmp:version gives the fixed "10.0-1" instead of the running
        // version. document-get-permissions gives "capability:role" strings instead of permission
        // elements. document-forest gives the first placeKey, or 1, instead of the ID of the
        // forest holding the document.
        List<Fn> fns = List.of(
            new Fn("version", 0, 0, (st, a) -> new StringValue("10.0-1")),
            new Fn("database-name", 0, 0, (st, a) -> new StringValue(st.dbname == null ? "Documents" : st.dbname)),
            new Fn("commit", 0, 0, (st, a) -> { st.commit = true; return none; }),
            new Fn("rollback", 0, 0, (st, a) -> { st.rollback = true; return none; }),
            new Fn("set-transaction-time-limit", 1, 1, (st, a) -> {
                // The limit is only stored and read back, and nothing here ends a transaction that
                // runs past it; the real server cancels such a transaction.
                st.session.timeLimit = Long.parseLong(string(a[0]));
                return none;
            }),
            new Fn("get-transaction-time-limit", 0, 0, (st, a) -> Int64Value.makeIntegerValue(st.session.timeLimit)),
            new Fn("document-insert", 2, 4, (st, a) -> {
                String uri = string(a[0]);
                Item node = a[1].head();
                if (!(node instanceof NodeInfo)) throw error("ARGTYPE", "xdmp:document-insert needs a node to insert");
                try {
                    st.put(new Doc(uri, copy(uri, new XdmNode((NodeInfo) node)),
                        a.length > 3 ? strings(a[3]) : List.of(), a.length > 2 ? strings(a[2]) : List.of(),
                        0, List.of(), "", "default"));
                } catch (SaxonApiException e) {
                    throw XPathException.makeXPathException(e);
                }
                return none;
            }),
            new Fn("eval", 1, 2, (st, a) -> evaluator.eval(string(a[0]), a.length > 1 ? a[1] : none)),
            new Fn("document-get-collections", 1, 1, read(d -> toStrings(d.collections))),
            new Fn("document-get-permissions", 1, 1, read(d -> toStrings(d.permissions))),
            new Fn("document-get-quality", 1, 1, read(d -> Int64Value.makeIntegerValue(d.quality))),
            new Fn("document-forest", 1, 1, read(d -> IntegerValue.makeIntegerValue(new BigInteger(d.forests.isEmpty() ? "1" : d.forests.get(0))))),
            new Fn("document-get-locale", 1, 1, read(d -> new StringValue(d.locale))),
            new Fn("document-get-repair", 1, 1, read(d -> new StringValue(d.repair))));
        for (Fn f : fns) proc.registerExtensionFunction(f);
    }
}
