package net.dravitix.marklogic.bin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The window stream that the error XML is parsed from; its skip is not reached through the API. */
class SubByteArrayInputStreamTest {

    @Test
    void skipCountsTheBytesSkipped() {
        SubByteArrayInputStream in = new SubByteArrayInputStream("xabcdefy".getBytes(), 1, 6);
        assertEquals('a', in.read());
        assertEquals(2, in.skip(2));
        assertEquals('d', in.read());
        assertEquals(2, in.skip(10));
        assertEquals(0, in.available());
        assertEquals(-1, in.read(new byte[4], 0, 4));
    }
}
