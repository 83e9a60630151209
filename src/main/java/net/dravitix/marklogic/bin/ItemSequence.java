package net.dravitix.marklogic.bin;

import javax.xml.xquery.XQException;

/**
 * A pull source of items. An item may be reused by the source, so it is valid only until the
 * next call.
 */
public interface ItemSequence {
    /**
     * Returns the next item, or null when none remain.
     */
    public ItemWrapper nextItem() throws XQException;
}
