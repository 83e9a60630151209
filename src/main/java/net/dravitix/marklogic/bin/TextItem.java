/*
 * An atomic item whose lexical form is a String; update replaces it, so one object carries
 * successive values.
 */
package net.dravitix.marklogic.bin;

/**
 * A reusable atomic value read from text.
 */
public class TextItem extends AtomicItem {
    private String text;

    TextItem(String text) {
        this.text = text;
    }

    public void update(char[] chars, int offset, int length) {
        text = new String(chars, offset, length);
    }

    String lexical() {
        return text;
    }
}
