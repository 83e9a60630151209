package net.dravitix.marklogic.bin;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An OutputStream into a ByteBuffer that grows (doubling, direct if the first one was) when full.
 */
public class ItemOutputBuffer extends OutputStream {
    private ByteBuffer buffer;

    /**
     * Writes into the buffer from its position on.
     */
    public ItemOutputBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ItemOutputBuffer(boolean direct, int initialSize) {
        this(direct ? ByteBuffer.allocateDirect(initialSize) : ByteBuffer.allocate(initialSize));
    }

    private void reserve(int n) {
        if (buffer.remaining() >= n) return;
        int capacity = Math.max(buffer.capacity() * 2, buffer.position() + n);
        ByteBuffer grown = buffer.isDirect() ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
        buffer.flip();
        grown.put(buffer);
        buffer = grown;
    }

    @Override
    public void write(int b) {
        reserve(1);
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        reserve(len);
        buffer.put(b, off, len);
    }

    /**
     * The number of bytes written.
     */
    public int size() {
        return buffer.position();
    }

    /**
     * A view of the bytes written so far, positioned at 0 and limited to their end; later writes
     * do not move it.
     */
    public ByteBuffer toByteBuffer() {
        ByteBuffer view = buffer.duplicate();
        view.flip();
        return view;
    }
}
