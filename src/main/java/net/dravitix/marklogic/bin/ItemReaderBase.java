/*
 * Forwards the XMLStreamReader interface to whichever per-item stream the ItemSource currently
 * holds. The constructor registers this reader with the source and takes its first stream. Every
 * forwarded call reads the reader field at call time, so a stream the source swaps in is used from
 * the next call on. Subclasses supply next(), which moves through and across items; nextTag builds
 * on that next() rather than on the inner stream's, and getLocation hides the inner positions.
 */
package net.dravitix.marklogic.bin;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xquery.XQItem;

/**
 * An XMLStreamReader over the items of an ItemSource: every method reads the current item's own
 * stream, which the source replaces as the items go by. Subclasses move with next().
 */
public abstract class ItemReaderBase implements XMLStreamReader {
    /**
     * The source that hands out each item's stream.
     */
    protected final ItemSource itemSource;
    /** The item this reader belongs to, or null. */
    protected final XQItem item;
    /** The current item's stream. */
    protected XMLStreamReader reader;

    protected ItemReaderBase(ItemSource itemSource, XQItem item) {
        this.itemSource = itemSource;
        this.item = item;
        // itemSource and item are assigned before this line because attach is handed this reader.
        this.reader = itemSource.attach(this);
    }

    /**
     * Skips white space, comments and processing instructions through next(), so that it moves
     * across items too.
     */
    public int nextTag() throws XMLStreamException {
        // Starts with next() even when the current event is already a tag, so each call moves
        // forward.
        int event = next();
        // && binds tighter than ||, so only white-space CHARACTERS are skipped, while SPACE,
        // COMMENT and PROCESSING_INSTRUCTION are skipped whatever they hold. The loop may cross
        // into later items.
        while (event == CHARACTERS && isWhiteSpace() || event == SPACE || event == COMMENT || event == PROCESSING_INSTRUCTION)
            event = next();
        // Anything else, such as the text "abc", a CDATA event or END_DOCUMENT, ends in an
        // XMLStreamException.
        if (event != START_ELEMENT && event != END_ELEMENT)
            throw new XMLStreamException("expected start or end tag", getLocation());
        return event;
    }

    /**
     * Positions within the items' text mean nothing to the caller.
     */
    public Location getLocation() {
        // The same shared Location every time, which nextTag's error also carries.
        return EmptyLocation.getInstance();
    }

    /**
     * From here on, each call goes to the current item's stream only. hasNext, for example, speaks
     * for that stream and not for items still to come.
     */
    public Object getProperty(String name) { return reader.getProperty(name); }
    public boolean hasNext() throws XMLStreamException { return reader.hasNext(); }
    public void require(int type, String namespaceURI, String localName) throws XMLStreamException { reader.require(type, namespaceURI, localName); }
    public String getElementText() throws XMLStreamException { return reader.getElementText(); }
    /**
     * Closes the current item's stream; itemSource and item are not touched.
     */
    public void close() throws XMLStreamException { reader.close(); }
    public String getNamespaceURI(String prefix) { return reader.getNamespaceURI(prefix); }
    public boolean isStartElement() { return reader.isStartElement(); }
    public boolean isEndElement() { return reader.isEndElement(); }
    public boolean isCharacters() { return reader.isCharacters(); }
    public boolean isWhiteSpace() { return reader.isWhiteSpace(); }
    public String getAttributeValue(String namespaceURI, String localName) { return reader.getAttributeValue(namespaceURI, localName); }
    public int getAttributeCount() { return reader.getAttributeCount(); }
    public QName getAttributeName(int index) { return reader.getAttributeName(index); }
    public String getAttributeNamespace(int index) { return reader.getAttributeNamespace(index); }
    public String getAttributeLocalName(int index) { return reader.getAttributeLocalName(index); }
    public String getAttributePrefix(int index) { return reader.getAttributePrefix(index); }
    public String getAttributeType(int index) { return reader.getAttributeType(index); }
    public String getAttributeValue(int index) { return reader.getAttributeValue(index); }
    public boolean isAttributeSpecified(int index) { return reader.isAttributeSpecified(index); }
    public int getNamespaceCount() { return reader.getNamespaceCount(); }
    public String getNamespacePrefix(int index) { return reader.getNamespacePrefix(index); }
    public String getNamespaceURI(int index) { return reader.getNamespaceURI(index); }
    public NamespaceContext getNamespaceContext() { return reader.getNamespaceContext(); }
    public int getEventType() { return reader.getEventType(); }
    public String getText() { return reader.getText(); }
    public char[] getTextCharacters() { return reader.getTextCharacters(); }
    public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException { return reader.getTextCharacters(sourceStart, target, targetStart, length); }
    public int getTextStart() { return reader.getTextStart(); }
    public int getTextLength() { return reader.getTextLength(); }
    public String getEncoding() { return reader.getEncoding(); }
    public boolean hasText() { return reader.hasText(); }
    public QName getName() { return reader.getName(); }
    public String getLocalName() { return reader.getLocalName(); }
    public boolean hasName() { return reader.hasName(); }
    public String getNamespaceURI() { return reader.getNamespaceURI(); }
    public String getPrefix() { return reader.getPrefix(); }
    public String getVersion() { return reader.getVersion(); }
    public boolean isStandalone() { return reader.isStandalone(); }
    public boolean standaloneSet() { return reader.standaloneSet(); }
    public String getCharacterEncodingScheme() { return reader.getCharacterEncodingScheme(); }
    public String getPITarget() { return reader.getPITarget(); }
    public String getPIData() { return reader.getPIData(); }
}
