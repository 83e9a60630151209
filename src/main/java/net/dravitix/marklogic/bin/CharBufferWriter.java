package net.dravitix.marklogic.bin;

import java.io.CharArrayWriter;

/**
 * An in-memory Writer; toCharArray returns a copy of the chars written so far.
 */
public class CharBufferWriter extends CharArrayWriter {
    public CharBufferWriter() {
    }
}
