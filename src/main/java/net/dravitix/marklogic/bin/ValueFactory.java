/*
 * Static entry points over the item, sequence and value constructors. The char-range overloads
 * copy the range into a new String at once, so the caller may reuse its buffer afterwards. The
 * sequence and empty-value methods pass straight through to SequenceValue, EmptyResult,
 * EmptySequence and TypedValue.
 */
package net.dravitix.marklogic.bin;

import java.io.InputStream;
import java.util.List;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequence;

/**
 * Makes the items that ResultReader reuses, the values of error data and sequences.
 */
public final class ValueFactory {
    private ValueFactory() {
    }

    public static BinaryItem create(InputStream stream) {
        return new BinaryItem(stream);
    }

    public static TextItem create(char[] chars, int offset, int length) {
        // Unlike parse, this does not call setType, so the item keeps whatever type AtomicItem
        // gives it.
        return new TextItem(new String(chars, offset, length));
    }

    public static TypedBinaryItem createWrapped(InputStream stream, String uri) {
        return new TypedBinaryItem(stream, uri);
    }

    /**
     * An element, or with document true a document node, from its XML text.
     */
    public static TypedItem create(char[] chars, int offset, int length, String uri, boolean document) {
        return new TypedItem(new String(chars, offset, length), uri, document);
    }

    /**
     * A node of kind node() from the source's current item.
     */
    public static NodeItem createNode(TextSource src) {
        // The text starts null; load fills it from the source's current item, and only then is the
        // URI copied from the same source.
        NodeItem node = new NodeItem(null, NodeItem.NODE);
        node.load(src);
        node.setUri(src.getUri());
        return node;
    }

    /**
     * A text node; readComment makes it a comment with setType.
     */
    public static StringItem createStringItem(char[] chars, int offset, int length) {
        return new StringItem(new String(chars, offset, length), ItemTypes.textType());
    }

    /**
     * An attribute from its {@code name="value"} text.
     */
    public static StringItem create(char[] chars, int offset, int length, String uri) {
        // The range becomes a String once and goes to the String overload, so both build
        // attributes the same way.
        return create(new String(chars, offset, length), uri);
    }

    public static StringItem create(String text, String uri) {
        // The text is stored in name="value" form; StringItem splits it at the first =" when asked
        // for the name or value.
        StringItem item = new StringItem(text, StringItem.ATTRIBUTE);
        item.setUri(uri);
        return item;
    }

    public static StringItem createProcessingInstruction(char[] chars, int offset, int length) {
        return new StringItem(new String(chars, offset, length), StringItem.PI);
    }

    public static SequenceItem createSequence(ItemWrapper wrapped, boolean nested) {
        return new SequenceItem(wrapped, nested);
    }

    /**
     * An xs:untypedAtomic value of the text.
     */
    public static TextItem parse(String text) {
        TextItem item = new TextItem(text);
        // No validation is needed, since any string is a lexical form of xs:untypedAtomic.
        item.setType(ItemTypes.fromCode(javax.xml.xquery.XQItemType.XQBASETYPE_UNTYPEDATOMIC));
        return item;
    }

    public static ResultItemBase createItem(ItemWrapper item) {
        return new ResultItemBase(item);
    }

    final public static SequenceValue fromItems(final ItemSequence items) {
        return SequenceValue.fromItems(items);
    }

    final public static SequenceValue fromList(final List<?> list) {
        return SequenceValue.fromList(list);
    }

    final public static SequenceValue fromSequence(final XQSequence sequence) throws XQException {
        return SequenceValue.fromSequence(sequence);
    }

    final public static SequenceValue empty() {
        return SequenceValue.empty();
    }

    final public static EmptyResult emptyAtomic() {
        return EmptyResult.getInstance();
    }

    final public static TypedValue fromSource(final ValueSource source) {
        return TypedValue.fromSource(source);
    }
    
    final public static EmptySequence emptySequence() {
        return EmptySequence.getInstance();
    }
}
