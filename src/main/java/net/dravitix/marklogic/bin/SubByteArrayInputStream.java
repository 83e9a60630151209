/*
 * Reads a fixed window of length bytes starting at offset in a shared array, tracking progress in
 * position. close, mark and reset do nothing, so the stream cannot be rewound.
 */
package net.dravitix.marklogic.bin;

import java.io.InputStream;

public class SubByteArrayInputStream extends InputStream {
    private final byte[] bytes;
    private final int offset;
    private final int length;
    private int position = 0;

    public SubByteArrayInputStream(final byte[] newbytes,
                                   final int newoffset, final int newlength) {
        bytes = newbytes;
        offset = newoffset;
        length = newlength;
    }

    @Override
    public int available() {
        return length - position;
    }

    @Override
    public void close() {
    }

    @Override
    public void mark(final int readlimit) {
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() {
        if (position >= length) {
            return -1;
        }
        // Masking maps the byte to 0 to 255, so a byte value of -1 is not taken for end of stream.
        return bytes[offset + position++] & 0xFF;
    }


    @Override
    public int read(final byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        if (len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException("offset=" + off
                    + ", length=" + len);
        }

        // With length 10 and position 8, a request for 5 bytes gives a result of 2.
        final int result = Math.min(len, available());
        // An exhausted window returns -1; a request with len 0 returns 0.
        if (result == 0 && len > 0) {
            return -1;
        }

        System.arraycopy(bytes, offset + position, b, off, result);
        position += result;
        return result;
    }

    @Override
    public void reset() {
    }

    @Override
    public long skip(final long n) {
        // Clamped to the bytes left and to zero for a negative n, so skip(-3) returns 0 and moves
        // nothing.
        final int skipped = (int) Math.max(0, Math.min(n, available()));
        position += skipped;
        return skipped;
    }
}
