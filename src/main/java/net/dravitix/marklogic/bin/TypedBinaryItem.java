package net.dravitix.marklogic.bin;

import java.io.InputStream;

/**
 * A reusable element whose content is streamed; it is read on first use, and kept.
 */
public class TypedBinaryItem extends TypedItem {
    TypedBinaryItem(InputStream stream, String uri) {
        super(null, uri, false);
        this.stream = stream;
    }

    public void updateWrapped(InputStream stream, String uri) {
        this.stream = stream;
        this.text = null;
        this.uri = uri;
    }
}
