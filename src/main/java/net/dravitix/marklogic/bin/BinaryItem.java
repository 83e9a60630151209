package net.dravitix.marklogic.bin;

import java.io.InputStream;

/**
 * A reusable atomic value whose content is streamed: it is read on first use, and kept.
 */
public class BinaryItem extends AtomicItem {
    private InputStream stream;
    private String text;

    BinaryItem(InputStream stream) {
        this.stream = stream;
    }

    public void update(InputStream stream) {
        this.stream = stream;
        text = null;
    }

    String lexical() {
        if (text == null) {
            text = XdmSerializer.read(stream);
            stream = null;
        }
        return text;
    }
}
