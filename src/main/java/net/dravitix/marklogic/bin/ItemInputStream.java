/*
 * Exposes the current streamed item of an ItemParser as an InputStream, reading straight from the
 * parser's buffer between itemMark and itemEnd. When that range is empty and no boundary has been
 * seen, available asks scanDelimiter to extend itemEnd, which may block in flushChunk until more
 * body bytes arrive. Each read or skip hands out bytes and then calls consume, which discards them
 * and shifts the buffer left.
 */
package net.dravitix.marklogic.bin;

import java.io.InputStream;

class ItemInputStream extends InputStream {

    private byte[] scratch = null;
    final ItemParser owner;

    ItemInputStream(ItemParser owner) {
        this.owner = owner;
    }

    @Override
    public int available() {
        // Once the boundary is found, what is left up to itemEnd is final, and 0 then means the
        // item is exhausted.
        int bl = owner.itemEnd - owner.itemMark;
        if (owner.delimiterFound) {
            return bl;
        }
        else if (bl == 0) {
            owner.itemEnd = owner.scanDelimiter();
        }
        return owner.itemEnd - owner.itemMark;
    }

    @Override
    public int read() {
        byte[] bytes;
        if (scratch == null) {
            // The one-byte array is created once and reused by later single-byte reads.
            bytes = scratch = new byte[1];
        } else {
            bytes = scratch;
        }
        int result = read(bytes, 0, 1);
        if (result == -1) return result;
        else return bytes[0] & 0xff;
    }

    @Override
    public int read(byte[] carray, int offset, int size) {
        if (carray == null)
            throw new NullPointerException("target byte[] is null.");
        if (offset < 0 || size < 0 || size > carray.length - offset)
            throw new IndexOutOfBoundsException("offset=" + offset
                    + ", length=" + size + ", b.length=" + carray.length);
        if (size == 0) return 0;
        int available = 0, read = 0;
        available = available();
        // Returns -1 only when the boundary has been seen and no bytes remain; a call that runs
        // out partway returns the short count.
        if (owner.delimiterFound && available == 0) {
            return -1;
        }
        while (read != size) {
            available = available();
            if (available == 0 && owner.delimiterFound) return read;
            int rem = size - read;
            int avail = (int) Math.min(rem, available);
            System.arraycopy(owner.buffer, owner.itemMark, carray, read + offset, avail);
            read += avail;
            owner.consume(avail);
        }
        return read;
    }

    @Override
    public int read(byte[] carray) {
        return read(carray, 0, carray.length);
    }

    @Override
    public long skip(long len) {
        long tot = 0;
        int available;
        long rem;
        available = available();
        if (owner.delimiterFound && available == 0) return 0;
        while (tot != len) {
            available = available();
            if (available == 0 && owner.delimiterFound) return tot;
            rem = len - tot;
            long avail = Math.min(rem, available);
            tot += avail;
            owner.consume((int) avail);
        }
        return tot;
    }
}
