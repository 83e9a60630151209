/*
 * Wraps an ItemWrapper so that each XQItem call first checks that the item is still usable and
 * then delegates to the wrapper unchanged. Closing is checked on every call rather than recorded
 * once. An item counts as closed after its own close, or when the sequence named in its sequence
 * field reports through releases that the item's position no longer holds.
 */
package net.dravitix.marklogic.bin;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * The XQItem face of an {@link ItemWrapper}. Every accessor fails once the item is closed, which
 * it also is when the sequence it came from is closed or, for a forward only sequence, has moved on.
 */
public class ResultItemBase implements XQItem {
    /**
     * Shared across all items, so each new item gets a distinct id for toString; incrementAndGet
     * keeps the ids unique when items are created on several threads.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    protected DriverLog logger = ProcessingMethods.defaultInstance;
    protected int id = ids.incrementAndGet();
    /** The item's position in the sequence that handed it out, 0 when none did. */
    protected int position;
    /** The sequence that handed this item out, or null. */
    SequenceValue sequence;

    private final ItemWrapper wrapper;
    private boolean closed;

    public ResultItemBase(ItemWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public ItemWrapper getWrapper() {
        return wrapper;
    }

    public String describe() {
        return toString();
    }

    @Override
    public String toString() {
        return "XQItem-" + id + "-(" + position + ")";
    }

    /**
     * Changes the type on the wrapper itself, not on a copy held here.
     */
    public void setItemType(XQItemType type) throws XQException {
        open().setType(type);
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        // Asks the sequence each time, so an item from a forward only sequence turns closed as
        // soon as the sequence moves past its position, without the sequence tracking the items it
        // handed out.
        return closed || (sequence != null && sequence.releases(position));
    }

    /**
     * Every accessor goes through here, so a closed item fails with an XQException naming it, such
     * as XQItem-7-(3), before the wrapper is touched.
     */
    private ItemWrapper open() throws XQException {
        if (isClosed())
            throw new XQException(describe() + " is closed.");
        return wrapper;
    }

    public String getAtomicValue() throws XQException { return open().getAtomicValue(); }
    public boolean getBoolean() throws XQException { return open().getBoolean(); }
    public byte getByte() throws XQException { return open().getByte(); }
    public double getDouble() throws XQException { return open().getDouble(); }
    public float getFloat() throws XQException { return open().getFloat(); }
    public int getInt() throws XQException { return open().getInt(); }
    public long getLong() throws XQException { return open().getLong(); }
    public short getShort() throws XQException { return open().getShort(); }
    public XQItemType getItemType() throws XQException { return open().getItemType(); }
    public Node getNode() throws XQException { return open().getNode(); }
    public URI getNodeUri() throws XQException { return open().getNodeUri(); }
    public Object getObject() throws XQException { return open().getObject(); }
    public XMLStreamReader getItemAsStream() throws XQException { return open().getItemAsStream(); }
    public String getItemAsString(Properties props) throws XQException { return open().getItemAsString(props); }
    public boolean instanceOf(XQItemType type) throws XQException { return open().instanceOf(type); }
    public void writeItem(OutputStream os, Properties props) throws XQException { open().writeItem(os, props); }
    public void writeItem(Writer w, Properties props) throws XQException { open().writeItem(w, props); }
    public void writeItemToSAX(ContentHandler handler) throws XQException { open().writeItemToSAX(handler); }
    public void writeItemToResult(Result result) throws XQException { open().writeItemToResult(result); }
}
