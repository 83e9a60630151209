/*
 * Stand-in for the XDBC database server, which cannot be had here: runs the queries with Saxon-HE
 * and writes their results and errors the way the client library reads them.
 */
package xdbcserver;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trace.ContextStackFrame;
import net.sf.saxon.trace.ContextStackIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.YearMonthDurationValue;

/**
 * Compiles and runs queries for a statement of the Database, with fn:doc, fn:collection and
 * module imports reading the stored documents.
 */
final class Evaluator {
    private static final Pattern VERSION =
        Pattern.compile("^(\\s*(?:\\(:.*?:\\)\\s*)*xquery\\s+version\\s+)([\"'])1\\.0-ml\\2", Pattern.DOTALL);
    private static final Pattern MODE =
        Pattern.compile("declare\\s+option\\s+xdmp:transaction-mode\\s+([\"'])(auto|query|update)\\1");
    private static final Set<String> RETRYABLE = Set.of("XDMP-DEADLOCK");
    private static final String ERR_NS = NamespaceConstant.ERR;

    private final Processor proc = new Processor(false);
    final Database db = new Database(proc);

    Evaluator() {
        Configuration config = proc.getUnderlyingConfiguration();
        config.setResourceResolver(this::resolveDocument);
        config.setCollectionFinder((context, uri) -> collection(uri));
        config.setErrorReporterFactory(c -> error -> { }); // errors go to the client, not the console
        db.register(this);
    }

    private Source resolveDocument(ResourceRequest request) throws XPathException {
        if (!ResourceRequest.XML_NATURE.equals(request.nature)) return null;
        Database.Doc d = Database.current().get(Database.fromSystemId(request.uri));
        // A missing document raises FODC0002 here, whereas fn:doc on the real server returns the
        // empty sequence for a URI with no document.
        if (d == null) throw new XPathException("Document not found: " + Database.fromSystemId(request.uri), "FODC0002");
        return d.root.getUnderlyingNode();
    }

    private ResourceCollection collection(String uri) {
        List<Resource> docs = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        for (Database.Doc d : Database.current().all()) {
            if (uri == null || d.collections.contains(Database.fromSystemId(uri))) {
                docs.add(new XmlResource(d.root.getUnderlyingNode()));
                uris.add(d.uri);
            }
        }
        return new ResourceCollection() {
            public String getCollectionURI() {
                return uri;
            }

            public Iterator<String> getResourceURIs(XPathContext c) {
                return uris.iterator();
            }

            public Iterator<? extends Resource> getResources(XPathContext c) {
                return docs.iterator();
            }

            public boolean isStable(XPathContext c) {
                return true;
            }
        };
    }

    private XQueryEvaluator compile(String query, String uri) throws SaxonApiException {
        XQueryCompiler c = proc.newXQueryCompiler();
        c.setBaseURI(URI.create(Database.toSystemId(uri)));
        c.declareNamespace("xdmp", Database.XDMP);
        c.setModuleURIResolver((module, base, locations) -> {
            StreamSource[] sources = new StreamSource[locations.length];
            for (int i = 0; i < locations.length; i++) {
                String path = Database.fromSystemId(locations[i]);
                Database.Doc d = Database.current().get(path);
                // Modules are read from the stored documents, including the session's uncommitted
                // ones; the real server loads them from the modules location configured for its
                // app server.
                if (d == null) throw Database.error("MODNOTFOUND", "Module " + path + " not found");
                sources[i] = new StreamSource(new StringReader(d.root.getStringValue()), Database.toSystemId(path));
            }
            return sources;
        });
        // A query declaring "1.0-ml" is compiled by Saxon-HE as XQuery 3.1, so the real server's
        // extensions to the language are not available here.
        return c.compile(VERSION.matcher(query).replaceFirst("$1\"3.1\"")).load();
    }

    /** Runs a request's query (uri: /eval or the invoked module) with its external variables. */
    XdmValue run(Database.Statement st, String query, String uri, Map<String, List<String>> parts) throws Exception {
        Matcher m = MODE.matcher(query);
        if (m.find()) {
            db.setMode(st.session, m.group(2));
            st.modeDeclared = true;
        }
        XQueryEvaluator e = compile(query, uri);
        for (int i = 0; parts.containsKey("evl" + i); i++) {
            String ns = XdbcServer.first(parts, "evn" + i);
            e.setExternalVariable(new QName(ns == null ? "" : ns, XdbcServer.first(parts, "evl" + i)),
                value(XdbcServer.first(parts, "evt" + i), XdbcServer.first(parts, "evv" + i)));
        }
        String tz = XdbcServer.first(parts, "tzoffset");
        if (tz != null)
            e.getUnderlyingQueryContext().setCurrentDateTime(DateTimeValue.fromOffsetDateTime(
                OffsetDateTime.now(ZoneOffset.ofTotalSeconds(Integer.parseInt(tz.trim())))));
        return e.evaluate();
    }

    /** An external variable's value: xs: types from their lexical form, nodes parsed from XML. */
    private XdmValue value(String type, String v) throws SaxonApiException {
        if (type.startsWith("xs:")) {
            if (type.equals("xs:QName"))
                return new XdmAtomicValue(v.startsWith("{") || v.startsWith("Q{")
                    ? QName.fromClarkName(v.substring(v.indexOf('{'))) : new QName("", v));
            return new XdmAtomicValue(v, new ItemTypeFactory(proc).getAtomicType(new QName(NamespaceConstant.SCHEMA, type.substring(3))));
        }
        String select = type.equals("document-node()") ? "parse-xml($v)"
            : type.equals("attribute()") ? "parse-xml-fragment('<_ ' || $v || '/>')/*/@*"
            : type.equals("element()") ? "parse-xml-fragment($v)/*" : "parse-xml-fragment($v)/node()";
        XQueryEvaluator e = proc.newXQueryCompiler().compile("declare variable $v external; " + select).load();
        e.setExternalVariable(new QName("v"), new XdmAtomicValue(v));
        return e.evaluate();
    }

    /** xdmp:eval: runs the query in the calling statement; vars alternate QName and value. */
    Sequence eval(String query, Sequence vars) throws XPathException {
        try {
            // xdmp:eval runs inside the calling statement, sees its transaction and takes no
            // options argument. The real function by default runs the query as a separate request
            // in a different transaction.
            XQueryEvaluator e = compile(query, "/eval");
            SequenceIterator it = vars.iterate();
            for (Item name; (name = it.next()) != null; ) {
                Item value = it.next();
                e.setExternalVariable(name instanceof QNameValue ? new QName(((QNameValue) name).getStructuredQName())
                    : new QName("", name.getStringValue()), XdmValue.wrap(value == null ? EmptySequence.getInstance() : value));
            }
            return e.evaluate().getUnderlyingValue();
        } catch (SaxonApiException e) {
            throw e.getCause() instanceof XPathException ? (XPathException) e.getCause() : XPathException.makeXPathException(e);
        }
    }

    // ---- results

    /** The multipart body of a result; seq puts atomic values in ".sequence" parts. */
    byte[] multipart(XdmValue result, String boundary, boolean seq) throws SaxonApiException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (XdmItem item : result) {
            StringBuilder head = new StringBuilder("--").append(boundary).append('\n');
            String type, body;
            if (item instanceof XdmNode) {
                XdmNode n = (XdmNode) item;
                XdmNodeKind kind = n.getNodeKind();
                boolean textDocument = kind == XdmNodeKind.DOCUMENT;
                for (XdmNode c : textDocument ? n.children() : List.<XdmNode>of())
                    textDocument &= c.getNodeKind() != XdmNodeKind.ELEMENT;
                boolean xml = !textDocument && (kind == XdmNodeKind.DOCUMENT || kind == XdmNodeKind.ELEMENT
                    || kind == XdmNodeKind.PROCESSING_INSTRUCTION);
                type = kind == XdmNodeKind.COMMENT ? "comment()" : kind == XdmNodeKind.ATTRIBUTE ? "attribute()"
                    : !xml ? "text()" : kind == XdmNodeKind.DOCUMENT ? "document-node()"
                    : kind == XdmNodeKind.ELEMENT ? "element()" : "processing-instruction()";
                body = xml ? serialize(n, "xml") : n.getStringValue();
                if (kind == XdmNodeKind.ATTRIBUTE) head.append("X-Attr: ").append(n.getNodeName()).append('\n');
                Database.Doc d = Database.current().get(n.getUnderlyingNode().getRoot().getSystemId());
                if (d != null && d.root.getUnderlyingNode() == n.getUnderlyingNode().getRoot())
                    head.append("X-URI: ").append(d.uri).append("\nX-Path: ").append(Navigator.getPath(n.getUnderlyingNode())).append('\n');
                if (seq && kind == XdmNodeKind.PROCESSING_INSTRUCTION) {
                    head.append("Content-Type: application/vnd.xdbc.sequence\n\n").append(type).append(':').append(body).append('\n');
                    out.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                head.append(xml ? "Content-Type: text/xml\n" : "Content-Type: text/plain\n");
            } else if (item.isAtomicValue()) {
                XdmAtomicValue a = (XdmAtomicValue) item;
                type = a.getPrimitiveTypeName().getLocalName();
                if (a.getUnderlyingValue() instanceof IntegerValue) type = "integer";
                if (a.getUnderlyingValue() instanceof DayTimeDurationValue) type = "dayTimeDuration";
                if (a.getUnderlyingValue() instanceof YearMonthDurationValue) type = "yearMonthDuration";
                if (type.equals("NOTATION")) type = "string";
                body = a.getStringValue();
                if (type.equals("QName")) head.append("X-URI: ").append(a.getQNameValue().getNamespaceUri()).append('\n');
                if (seq) {
                    boolean counted = type.equals("string") || type.equals("untypedAtomic");
                    head.append("Content-Type: application/vnd.xdbc.sequence\n\n").append(type).append(':')
                        .append(counted ? body.codePointCount(0, body.length()) + ":" : "").append(body).append('\n');
                    out.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                head.append("Content-Type: text/plain\n");
            } else {
                type = item instanceof XdmArray ? "array" : "map";
                body = serialize(item, "json");
                head.append("Content-Type: application/json\n");
            }
            head.append("X-Primitive: ").append(type).append("\n\n").append(body).append('\n');
            out.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (out.size() > 0) out.writeBytes(("--" + boundary + "--\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private String serialize(XdmValue v, String method) throws SaxonApiException {
        StringWriter w = new StringWriter();
        Serializer s = proc.newSerializer(w);
        s.setOutputProperty(Serializer.Property.METHOD, method);
        s.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
        s.serializeXdmValue(v);
        return w.toString();
    }

    // ---- errors

    /** The error XML of a failed request, from the Saxon error; uri names the query run. */
    static byte[] errorXml(Throwable t, String query, String uri) {
        XPathException x = null;
        for (Throwable c = t; c != null && x == null; c = c.getCause())
            x = c instanceof XPathException ? (XPathException) c
                : c instanceof UncheckedXPathException ? ((UncheckedXPathException) c).getXPathException() : null;
        StructuredQName q = x == null ? null : x.getErrorCodeQName();
        String ns = q == null ? Database.XDMP : q.getURI(), local = q == null ? "UNEXPECTED" : q.getLocalPart();
        String code = Database.XDMP.equals(ns) ? "XDMP-" + local : local;
        String name = (Database.XDMP.equals(ns) ? "xdmp:" : ERR_NS.equals(ns) ? "err:" : q.getPrefix().isEmpty() ? "" : q.getPrefix() + ":") + local;
        String message = x == null ? String.valueOf(t) : x.getMessage();
        StringBuilder b = new StringBuilder("<error:error xmlns:error=\"http://www.dravitix.net/xdmp/error\">");
        element(b, "code", code);
        element(b, "name", name);
        // The error XML always names 1.0-ml here, whatever version the failing query declared.
        element(b, "xquery-version", "1.0-ml");
        element(b, "message", message);
        element(b, "format-string", code + ": (" + name + ") " + message);
        element(b, "retryable", String.valueOf(RETRYABLE.contains(code)));
        String where = x == null || x.getLocator() == null ? uri : Database.fromSystemId(x.getLocator().getSystemId());
        int line = x == null || x.getLocator() == null ? -1 : x.getLocator().getLineNumber();
        String[] lines = query == null ? new String[0] : query.split("\n", -1);
        if (uri.equals(where) && line > 0 && line <= lines.length) element(b, "expr", lines[line - 1].trim());
        b.append("<error:data>");
        try {
            if (x != null && x.getErrorObject() != null)
                for (String datum : Database.strings(x.getErrorObject())) element(b, "datum", datum);
        } catch (XPathException e) {
            // no data then
        }
        b.append("</error:data><error:stack>");
        List<ContextStackFrame.FunctionCall> calls = new ArrayList<>();
        if (x != null && x.getXPathContext() != null)
            for (ContextStackIterator it = new ContextStackIterator(x.getXPathContext()); it.hasNext(); ) {
                ContextStackFrame f = it.next();
                if (f instanceof ContextStackFrame.FunctionCall) calls.add((ContextStackFrame.FunctionCall) f);
            }
        // Frame k runs inside the function of call k, which was called at the place of frame k + 1.
        for (int k = 0; k <= calls.size(); k++) {
            ContextStackFrame.FunctionCall call = k < calls.size() ? calls.get(k) : null;
            b.append("<error:frame>");
            element(b, "uri", k == 0 ? where : Database.fromSystemId(calls.get(k - 1).getSystemId()));
            element(b, "line", String.valueOf(k == 0 ? line : calls.get(k - 1).getLineNumber()));
            if (call != null) {
                element(b, "operation", call.getFunctionName().getDisplayName() + "()");
                b.append("<error:variables>");
                StackFrame sf = call.getContext().getStackFrame();
                List<StructuredQName> names = sf.getStackFrameMap().getVariableMap();
                Sequence[] values = sf.getStackFrameValues();
                for (int i = 0; i < names.size() && i < values.length; i++) {
                    if (names.get(i) == null || values[i] == null) continue;
                    b.append("<error:variable>");
                    element(b, "name", names.get(i).getDisplayName());
                    element(b, "value", show(values[i]));
                    b.append("</error:variable>");
                }
                b.append("</error:variables>");
            }
            element(b, "xquery-version", "1.0-ml");
            b.append("</error:frame>");
        }
        return b.append("</error:stack></error:error>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A variable's value as XQuery-like text: strings quoted, sequences in parentheses. */
    private static String show(Sequence value) {
        try {
            GroundedValue g = value.materialize();
            List<String> items = new ArrayList<>();
            for (Item i : g.asIterable())
                items.add(i instanceof StringValue ? '"' + i.getStringValue() + '"' : i.getStringValue());
            return items.size() == 1 ? items.get(0) : "(" + String.join(", ", items) + ")";
        } catch (XPathException | RuntimeException e) {
            return "?";
        }
    }

    private static void element(StringBuilder b, String name, String text) {
        b.append("<error:").append(name).append('>');
        for (char c : text.toCharArray())
            b.append(c == '<' ? "&lt;" : c == '&' ? "&amp;" : c == '>' ? "&gt;" : String.valueOf(c));
        b.append("</error:").append(name).append('>');
    }
}
