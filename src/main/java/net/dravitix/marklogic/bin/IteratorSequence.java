/*
 * Adapts an Iterator to ItemSequence, returning each element cast to ItemWrapper and then null
 * once hasNext is false.
 */
package net.dravitix.marklogic.bin;

import java.util.Iterator;

/**
 * An ItemSequence over an Iterator of ItemWrappers.
 */
public class IteratorSequence implements ItemSequence {
    private final Iterator<?> items;

    public IteratorSequence(Iterator<?> items) {
        this.items = items;
    }

    public ItemWrapper nextItem() {
        return items.hasNext() ? (ItemWrapper) items.next() : null;
    }
}
