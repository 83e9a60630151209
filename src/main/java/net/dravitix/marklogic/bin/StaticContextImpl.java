/*
 * Keeps the XQJ static context as plain fields, checks each setter's argument, and turns the
 * settings that differ from their defaults into prolog declarations. copy() gives the new object
 * its own namespace map, so declaring on a copy leaves the original alone. prolog reads the fields
 * at the moment it is called, so a setter only affects queries prefixed after it.
 */
package net.dravitix.marklogic.bin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQStaticContext;

/**
 * The static context of a connection or an expression; every expression gets its own copy. The
 * prolog settings that differ from their defaults reach the server as declarations put in front
 * of the query text (see prolog). Scrollability and holdability are applied by the expression
 * and the connection; binding mode, query language, query timeout and context item type are
 * kept and reported only.
 */
public class StaticContextImpl implements XQStaticContext, Cloneable {
    /**
     * prolog declares a default function namespace only when functionNamespace differs from this.
     */
    private static final String FUNCTIONS = "http://www.w3.org/2005/xpath-functions";
    /**
     * A collation equal to this adds no declaration.
     */
    private static final String CODEPOINT = FUNCTIONS + "/collation/codepoint";
    /**
     * Used with lookingAt, so it matches only at the very start of the query, after optional
     * whitespace, up to the first semicolon; a query that begins with a comment gets its
     * declarations at offset 0.
     */
    private static final Pattern VERSION = Pattern.compile("\\s*xquery\\s+version\\s[^;]*;");

    /**
     * Insertion order fixes the order of getNamespacePrefixes and of the namespace declarations;
     * putting an existing prefix again changes its URI without moving it.
     */
    private LinkedHashMap<String, String> namespaces = new LinkedHashMap<String, String>();
    private String elementNamespace = "", functionNamespace = FUNCTIONS, collation = CODEPOINT, baseURI = "";
    private XQItemType contextItemType;
    /**
     * Each mode starts at the value prolog treats as the default; timeout starts at 0.
     */
    private int construction = XQConstants.CONSTRUCTION_MODE_PRESERVE,
        ordering = XQConstants.ORDERING_MODE_ORDERED,
        emptyOrder = XQConstants.DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_LEAST,
        boundarySpace = XQConstants.BOUNDARY_SPACE_STRIP,
        copyPreserve = XQConstants.COPY_NAMESPACES_MODE_PRESERVE,
        copyInherit = XQConstants.COPY_NAMESPACES_MODE_INHERIT,
        bindingMode = XQConstants.BINDING_MODE_IMMEDIATE,
        holdability = XQConstants.HOLDTYPE_HOLD_CURSORS_OVER_COMMIT,
        language = XQConstants.LANGTYPE_XQUERY,
        scrollability = XQConstants.SCROLLTYPE_FORWARD_ONLY,
        timeout;

    /** The XQConstants pairs are first and first + 1. */
    private static int check(int value, int first) throws XQException {
        // For example check(3, 1) throws, since 3 is neither 1 nor 2; binding mode passes first 0,
        // so it accepts 0 and 1.
        if (value != first && value != first + 1)
            throw new XQException("Invalid value " + value + ".");
        return value;
    }

    public String[] getNamespacePrefixes() {
        // A new array in declaration order; an empty map gives a zero-length array.
        return namespaces.keySet().toArray(new String[0]);
    }

    public String getNamespaceURI(String prefix) throws XQException {
        // A prefix removed by an empty URI is reported like one never declared.
        String uri = namespaces.get(ConnectionImpl.notNull(prefix, "prefix"));
        if (uri == null)
            throw new XQException("The prefix '" + prefix + "' is not declared.");
        return uri;
    }

    /**
     * An empty URI removes the prefix.
     */
    public void declareNamespace(String prefix, String uri) throws XQException {
        ConnectionImpl.notNull(prefix, "prefix");
        // Removing a prefix that was never declared does nothing.
        if (ConnectionImpl.notNull(uri, "uri").isEmpty())
            namespaces.remove(prefix);
        else
            namespaces.put(prefix, uri);
    }

    public String getDefaultElementTypeNamespace() { return elementNamespace; }
    public void setDefaultElementTypeNamespace(String uri) throws XQException { elementNamespace = ConnectionImpl.notNull(uri, "uri"); }
    public String getDefaultFunctionNamespace() { return functionNamespace; }
    public void setDefaultFunctionNamespace(String uri) throws XQException { functionNamespace = ConnectionImpl.notNull(uri, "uri"); }
    public XQItemType getContextItemStaticType() { return contextItemType; }
    public void setContextItemStaticType(XQItemType type) { contextItemType = type; }
    public String getDefaultCollation() { return collation; }
    public void setDefaultCollation(String uri) throws XQException { collation = ConnectionImpl.notNull(uri, "uri"); }
    public int getConstructionMode() { return construction; }
    public void setConstructionMode(int mode) throws XQException { construction = check(mode, 1); }
    public int getOrderingMode() { return ordering; }
    public void setOrderingMode(int mode) throws XQException { ordering = check(mode, 1); }
    public int getDefaultOrderForEmptySequences() { return emptyOrder; }
    public void setDefaultOrderForEmptySequences(int order) throws XQException { emptyOrder = check(order, 1); }
    public int getBoundarySpacePolicy() { return boundarySpace; }
    public void setBoundarySpacePolicy(int policy) throws XQException { boundarySpace = check(policy, 1); }
    public int getCopyNamespacesModePreserve() { return copyPreserve; }
    public void setCopyNamespacesModePreserve(int mode) throws XQException { copyPreserve = check(mode, 1); }
    public int getCopyNamespacesModeInherit() { return copyInherit; }
    public void setCopyNamespacesModeInherit(int mode) throws XQException { copyInherit = check(mode, 1); }
    public String getBaseURI() { return baseURI; }
    public void setBaseURI(String uri) throws XQException { baseURI = ConnectionImpl.notNull(uri, "uri"); }
    public int getBindingMode() { return bindingMode; }
    public void setBindingMode(int mode) throws XQException { bindingMode = check(mode, 0); }
    public int getHoldability() { return holdability; }
    public void setHoldability(int holdability) throws XQException { this.holdability = check(holdability, 1); }
    public int getQueryLanguageTypeAndVersion() { return language; }
    public void setQueryLanguageTypeAndVersion(int language) throws XQException { this.language = check(language, 1); }
    public int getScrollability() { return scrollability; }
    public void setScrollability(int scrollability) throws XQException { this.scrollability = check(scrollability, 1); }
    public int getQueryTimeout() { return timeout; }

    public void setQueryTimeout(int seconds) throws XQException {
        // Zero, the starting value, is accepted.
        if (seconds < 0)
            throw new XQException("The query timeout is negative.");
        timeout = seconds;
    }

    public StaticContextImpl copy() {
        try {
            // super.clone copies each field as is, so the String fields and contextItemType are
            // shared with the original.
            StaticContextImpl copy = (StaticContextImpl) super.clone();
            // The map is the mutable field, so it gets its own copy; without this,
            // declareNamespace on a copy would change the original.
            copy.namespaces = new LinkedHashMap<String, String>(namespaces);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    private static void declare(StringBuilder prolog, boolean needed, String declaration) {
        // Each declaration ends with a semicolon and a space and no newline, so the inserted text
        // never adds a line.
        if (needed)
            prolog.append("declare ").append(declaration).append("; ");
    }

    /**
     * The query with a declaration for each namespace and for each setting that differs from its
     * default, put after the version declaration if there is one, on the same line, so the line
     * numbers of the query stay as they are. A query that declares the same itself gets the
     * server's error for a duplicate declaration.
     */
    String prolog(String query) {
        // Namespaces come first, in map order, then the default namespaces, collation and base
        // URI, then the modes.
        StringBuilder p = new StringBuilder();
        for (Map.Entry<String, String> ns : namespaces.entrySet())
            declare(p, true, "namespace " + ns.getKey() + " = " + Messages.quote(ns.getValue()));
        declare(p, !elementNamespace.isEmpty(), "default element namespace " + Messages.quote(elementNamespace));
        declare(p, !functionNamespace.equals(FUNCTIONS), "default function namespace " + Messages.quote(functionNamespace));
        declare(p, !collation.equals(CODEPOINT), "default collation " + Messages.quote(collation));
        declare(p, !baseURI.isEmpty(), "base-uri " + Messages.quote(baseURI));
        declare(p, boundarySpace == XQConstants.BOUNDARY_SPACE_PRESERVE, "boundary-space preserve");
        declare(p, construction == XQConstants.CONSTRUCTION_MODE_STRIP, "construction strip");
        declare(p, ordering == XQConstants.ORDERING_MODE_UNORDERED, "ordering unordered");
        declare(p, emptyOrder == XQConstants.DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_GREATEST, "default order empty greatest");
        // Both copy-namespaces modes share one declaration, written when either differs;
        // no-preserve with inherit kept gives copy-namespaces no-preserve, inherit.
        declare(p, copyPreserve != XQConstants.COPY_NAMESPACES_MODE_PRESERVE
            || copyInherit != XQConstants.COPY_NAMESPACES_MODE_INHERIT, "copy-namespaces "
            + (copyPreserve == XQConstants.COPY_NAMESPACES_MODE_PRESERVE ? "preserve, " : "no-preserve, ")
            + (copyInherit == XQConstants.COPY_NAMESPACES_MODE_INHERIT ? "inherit" : "no-inherit"));
        // With nothing to declare, the same query String is returned.
        if (p.length() == 0)
            return query;
        Matcher m = VERSION.matcher(query);
        // at is the index just past the version declaration's semicolon, or 0; for a version
        // declaration followed by 1, the declarations land between that semicolon and the 1.
        int at = m.lookingAt() ? m.end() : 0;
        return query.substring(0, at) + p + query.substring(at);
    }
}
