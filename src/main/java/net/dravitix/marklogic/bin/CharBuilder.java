package net.dravitix.marklogic.bin;

import java.util.Arrays;

/**
 * A growable char buffer, like StringBuilder, whose backing array, offset (always 0) and size are
 * visible. The array may be longer than size and is replaced when it grows.
 */
public class CharBuilder {
    private char[] buffer = new char[256];
    private int size;

    public CharBuilder() {
    }

    public void append(char c) {
        if (size == buffer.length) buffer = Arrays.copyOf(buffer, size * 2);
        buffer[size++] = c;
    }

    /**
     * Keeps the first length chars; truncate(0) empties the buffer.
     */
    public void truncate(int length) {
        size = length;
    }

    public void clear() {
        size = 0;
    }

    public char[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return 0;
    }

    public int size() {
        return size;
    }

    public int length() {
        return size;
    }

    @Override
    public String toString() {
        return new String(buffer, 0, size);
    }
}
