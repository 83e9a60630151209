package net.dravitix.marklogic.bin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A growable sink for the bytes of an error body.
 */
public class ResponseBuffer extends ByteArrayOutputStream {
    @Override
    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void flush() {
    }

    /**
     * The bytes written so far, readable from 0 to limit(); shares the buffer's array.
     */
    public synchronized ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(buf, 0, count);
    }
}
