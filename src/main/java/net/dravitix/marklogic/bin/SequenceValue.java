package net.dravitix.marklogic.bin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * An XQSequence that is either forward only, reading its items one by one from an
 * {@link ItemSequence}, or scrollable over a list of items already read. A forward only sequence
 * lets each current item be read once, and the items it hands out close when it moves on.
 */
public class SequenceValue implements XQResultSequence {
    /** The source of a forward only sequence, null for a scrollable one. */
    private final ItemSequence source;
    private final List<ItemWrapper> items;
    /** 0 before the first item, then the item's number; after the last item, one more. */
    private int position;
    private ItemWrapper current;
    /** Whether a get or write method has read the current item of a forward only sequence. */
    private boolean consumed;
    private boolean closed;
    private ConnectionImpl conn;

    private SequenceValue(ItemSequence source, List<ItemWrapper> items) {
        this.source = source;
        this.items = items;
    }

    public static SequenceValue fromItems(ItemSequence items) {
        return new SequenceValue(items, null);
    }

    /**
     * The elements are ResultItemBase or ItemWrapper objects.
     */
    public static SequenceValue fromList(List<?> list) {
        List<ItemWrapper> items = new ArrayList<ItemWrapper>(list.size());
        for (Object o : list)
            items.add(o instanceof ResultItemBase ? ((ResultItemBase) o).getWrapper() : (ItemWrapper) o);
        return new SequenceValue(null, items);
    }

    /**
     * A scrollable copy of the items from the current position on.
     */
    public static SequenceValue fromSequence(XQSequence sequence) throws XQException {
        List<ItemWrapper> items = new ArrayList<ItemWrapper>();
        for (boolean on = sequence.isOnItem() || sequence.next(); on; on = sequence.next())
            items.add(XdmSerializer.toItem(sequence.getItem(), null));
        return new SequenceValue(null, items);
    }

    public static SequenceValue empty() {
        return new SequenceValue(null, new ArrayList<ItemWrapper>(0));
    }

    /**
     * Makes this the result of a query on the connection: items are handed out attached to it,
     * and the sequence counts as closed when the connection is.
     */
    public void attach(ConnectionImpl conn) {
        this.conn = conn;
    }

    public XQConnection getConnection() throws XQException {
        check();
        return conn;
    }

    public void close() {
        closed = true;
        current = null;
    }

    public boolean isClosed() {
        return closed || (conn != null && conn.isClosed());
    }

    /**
     * Whether an item handed out at the given position is no longer valid.
     */
    boolean releases(int itemPosition) {
        return isClosed() || (source != null && itemPosition != position);
    }

    private void check() throws XQException {
        if (isClosed())
            throw new XQException("The sequence is closed.");
    }

    private void scrollable() throws XQException {
        check();
        if (source != null)
            throw new XQException("The sequence is forward only.");
    }

    /** Moves a scrollable sequence, before the first or after the last item when out of range. */
    private boolean moveTo(int p) {
        int n = items.size();
        position = p < 0 ? 0 : p > n ? n + 1 : p;
        current = position >= 1 && position <= n ? items.get(position - 1) : null;
        return current != null;
    }

    public boolean next() throws XQException {
        check();
        if (source == null)
            return moveTo(position + 1);
        if (position > 0 && current == null)
            return false;
        current = source.nextItem();
        position++;
        consumed = false;
        return current != null;
    }

    public boolean previous() throws XQException { scrollable(); return moveTo(position - 1); }
    public boolean absolute(int i) throws XQException { scrollable(); return moveTo(i >= 0 ? i : items.size() + 1 + i); }
    public boolean relative(int i) throws XQException { scrollable(); return moveTo(position + i); }
    public boolean first() throws XQException { scrollable(); return moveTo(1); }
    public boolean last() throws XQException { scrollable(); return moveTo(items.size()); }
    public void beforeFirst() throws XQException { scrollable(); moveTo(0); }
    public void afterLast() throws XQException { scrollable(); moveTo(items.size() + 1); }
    public boolean isBeforeFirst() throws XQException { scrollable(); return !items.isEmpty() && position == 0; }
    public boolean isAfterLast() throws XQException { scrollable(); return !items.isEmpty() && position > items.size(); }
    public boolean isFirst() throws XQException { scrollable(); return current != null && position == 1; }
    public boolean isLast() throws XQException { scrollable(); return current != null && position == items.size(); }
    public int getPosition() throws XQException { scrollable(); return position; }
    public int count() throws XQException { scrollable(); return items.size(); }

    public boolean isOnItem() throws XQException {
        check();
        return current != null;
    }

    public boolean isScrollable() throws XQException {
        check();
        return source == null;
    }

    /**
     * The current item; a get or write method on it marks it read.
     */
    private ItemWrapper current(boolean read) throws XQException {
        check();
        if (current == null)
            throw new XQException("The sequence is not positioned on an item.");
        if (read && source != null) {
            if (consumed)
                throw new XQException("The current item of a forward only sequence has already been read.");
            consumed = true;
        }
        return current;
    }

    public XQItem getItem() throws XQException {
        ItemWrapper w = current(true);
        ResultItemBase item = conn == null ? new ResultItemBase(w) : ResultItemProxy.wrap(w);
        item.sequence = this;
        item.position = position;
        if (conn != null)
            ((ResultItemProxy) item).attach(conn);
        return item;
    }

    public String getAtomicValue() throws XQException { return current(true).getAtomicValue(); }
    public boolean getBoolean() throws XQException { return current(true).getBoolean(); }
    public byte getByte() throws XQException { return current(true).getByte(); }
    public double getDouble() throws XQException { return current(true).getDouble(); }
    public float getFloat() throws XQException { return current(true).getFloat(); }
    public int getInt() throws XQException { return current(true).getInt(); }
    public long getLong() throws XQException { return current(true).getLong(); }
    public short getShort() throws XQException { return current(true).getShort(); }
    public XQItemType getItemType() throws XQException { return current(false).getItemType(); }
    public Node getNode() throws XQException { return current(true).getNode(); }
    public URI getNodeUri() throws XQException { return current(false).getNodeUri(); }
    public Object getObject() throws XQException { return current(true).getObject(); }
    public XMLStreamReader getItemAsStream() throws XQException { return current(true).getItemAsStream(); }
    public String getItemAsString(Properties props) throws XQException { return current(true).getItemAsString(props); }
    public boolean instanceOf(XQItemType type) throws XQException { return current(false).instanceOf(type); }
    public void writeItem(OutputStream os, Properties props) throws XQException { current(true).writeItem(os, props); }
    public void writeItem(Writer w, Properties props) throws XQException { current(true).writeItem(w, props); }
    public void writeItemToSAX(ContentHandler handler) throws XQException { current(true).writeItemToSAX(handler); }
    public void writeItemToResult(Result result) throws XQException { current(true).writeItemToResult(result); }

    /**
     * Positions the sequence on the first item to write, from the current position on: the
     * current item, or the next when there is none. False when no item remains.
     */
    private boolean start() throws XQException {
        if (current == null)
            return next();
        current(true);
        return true;
    }

    public String getSequenceAsString(Properties props) throws XQException {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (boolean on = start(); on; on = next()) {
            consumed = true;
            if (n++ > 0)
                sb.append(' ');
            sb.append(current.getItemAsString(props));
        }
        return sb.toString();
    }

    /**
     * The items from the current position on, as one document.
     */
    public XMLStreamReader getSequenceAsStream() throws XQException {
        final boolean on = start();
        Iterator<ItemWrapper> rest = new Iterator<ItemWrapper>() {
            private boolean ready = on;

            public boolean hasNext() {
                if (!ready && current != null) {
                    try {
                        ready = SequenceValue.this.next();
                    } catch (XQException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
                return ready;
            }

            public ItemWrapper next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                ready = false;
                consumed = true;
                return current;
            }
        };
        return new ItemXMLStreamReader(new ItemSource(rest), null, false);
    }

    /**
     * With ProcessingMethods.xqueryProperties the items are written as an XQuery sequence
     * {@code (a, b)}; otherwise they are serialized in turn, a space apart.
     */
    public void writeSequence(Writer w, Properties props) throws XQException {
        write(null, w, props);
    }

    public void writeSequence(OutputStream os, Properties props) throws XQException {
        write(os, isXQuery(props) ? new OutputStreamWriter(os, StandardCharsets.UTF_8) : null, props);
    }

    private static boolean isXQuery(Properties props) {
        return props != null
                && ProcessingMethods.xqueryProperties.getProperty("method").equals(props.getProperty("method"));
    }

    /** Writes to w, or to os when w is null. */
    private void write(OutputStream os, Writer w, Properties props) throws XQException {
        boolean xquery = isXQuery(props);
        try {
            if (xquery)
                w.write('(');
            int n = 0;
            for (boolean on = start(); on; on = next()) {
                consumed = true;
                if (n++ > 0) {
                    if (w != null)
                        w.write(xquery ? ", " : " ");
                    else
                        os.write(' ');
                }
                if (w != null)
                    current.writeItem(w, props);
                else
                    current.writeItem(os, props);
            }
            if (xquery)
                w.write(')');
            if (w != null)
                w.flush();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void writeSequenceToSAX(ContentHandler handler) throws XQException {
        writeSequenceToResult(new SAXResult(handler));
    }

    public void writeSequenceToResult(Result result) throws XQException {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new StAXSource(getSequenceAsStream()), result);
        } catch (TransformerException e) {
            throw failure(e);
        }
    }

    private static XQException failure(Exception e) {
        XQException x = new XQException(e.getMessage());
        x.initCause(e);
        return x;
    }
}
