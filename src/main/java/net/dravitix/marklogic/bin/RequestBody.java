package net.dravitix.marklogic.bin;

import java.io.Writer;
import java.nio.ByteBuffer;

/**
 * The body of a request's query part: characters written here are URL-encoded into bytes, which
 * toByteBuffer returns ready to read (flush first).
 */
public abstract class RequestBody extends Writer {
    protected RequestBody() {
    }

    public abstract ByteBuffer toByteBuffer();
}
