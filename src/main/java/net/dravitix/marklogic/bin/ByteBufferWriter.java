package net.dravitix.marklogic.bin;

import java.io.Writer;

/**
 * Encodes chars as UTF-8 straight into an ItemOutputBuffer. Nothing is held back except the high
 * half of a surrogate pair, which waits for its low half (even across flush); a lone half is
 * written as '?'.
 */
public class ByteBufferWriter extends Writer {
    private final ItemOutputBuffer out;
    private char high;

    public ByteBufferWriter(ItemOutputBuffer out) {
        this.out = out;
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            char c = cbuf[i];
            if (high != 0) {
                char h = high;
                high = 0;
                if (Character.isLowSurrogate(c)) {
                    encode(Character.toCodePoint(h, c));
                    continue;
                }
                out.write('?');
            }
            if (Character.isHighSurrogate(c)) high = c;
            else if (Character.isLowSurrogate(c)) out.write('?');
            else encode(c);
        }
    }

    private void encode(int cp) {
        if (cp < 0x80) {
            out.write(cp);
        } else if (cp < 0x800) {
            out.write(0xc0 | cp >> 6);
            out.write(0x80 | cp & 0x3f);
        } else if (cp < 0x10000) {
            out.write(0xe0 | cp >> 12);
            out.write(0x80 | cp >> 6 & 0x3f);
            out.write(0x80 | cp & 0x3f);
        } else {
            out.write(0xf0 | cp >> 18);
            out.write(0x80 | cp >> 12 & 0x3f);
            out.write(0x80 | cp >> 6 & 0x3f);
            out.write(0x80 | cp & 0x3f);
        }
    }

    /**
     * Every complete char is already in the buffer, so there is nothing more to push.
     */
    @Override
    public void flush() {
    }

    /**
     * Writes a pending lone high surrogate as '?'.
     */
    @Override
    public void close() {
        if (high != 0) out.write('?');
        high = 0;
    }
}
