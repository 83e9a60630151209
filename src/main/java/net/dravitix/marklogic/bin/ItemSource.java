package net.dravitix.marklogic.bin;

import java.util.Iterator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Supplies the StAX events of a sequence of items, item after item, to an ItemReaderBase: it sets
 * the reader's delegate to each item's own stream. An item is taken from the iterator only when
 * the one before it is finished.
 */
public class ItemSource {
    private final Iterator<? extends ItemWrapper> items;
    private ItemReaderBase base;
    /** The next item's stream, once the current one is finished; null when none is left. */
    private XMLStreamReader pending;

    public ItemSource(Iterator<? extends ItemWrapper> items) {
        this.items = items;
    }

    /**
     * The first item's stream, at its START_DOCUMENT.
     */
    XMLStreamReader attach(ItemReaderBase base) {
        this.base = base;
        return items.hasNext() ? items.next().getItemAsStream() : new EmptyXmlStreamReader();
    }

    /**
     * Items are not merged, so this finishes the item as finishUncoalesced does.
     */
    public void finishCoalesced() {
        finishUncoalesced();
    }

    /**
     * The current item has reached its END_DOCUMENT: takes the next item's stream.
     */
    public void finishUncoalesced() {
        pending = items.hasNext() ? items.next().getItemAsStream() : null;
    }

    /**
     * The first event of the next item after its START_DOCUMENT, or END_DOCUMENT after the last
     * item.
     */
    public int next() throws XMLStreamException {
        while (pending != null) {
            base.reader.close();
            base.reader = pending;
            pending = null;
            int event = base.reader.next();
            if (event != XMLStreamConstants.END_DOCUMENT)
                return event;
            finishUncoalesced();
        }
        return XMLStreamConstants.END_DOCUMENT;
    }
}
