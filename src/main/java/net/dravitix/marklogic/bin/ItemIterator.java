package net.dravitix.marklogic.bin;

import javax.xml.xquery.XQException;

/**
 * An iterator abstraction for reading a wrapped sequence of items from a
 * source.
 *
 * @see ResultReader
 */

public interface ItemIterator {
	/**
	 * Checks the iterator to see if more items remain.
	 *
	 * @return whether more items remain.
	 */
	public boolean hasMore() throws XQException;

	/**
	 * Returns the current item from the iterator and moves on to the next item.
	 *
	 * @return the current item from the iterator.
	 */
	public TextSource next();
}
