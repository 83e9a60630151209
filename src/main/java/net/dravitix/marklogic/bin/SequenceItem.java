package net.dravitix.marklogic.bin;

/**
 * A document node around another item read from the result: an element (nested), or content
 * such as a text node.
 */
public class SequenceItem extends NodeItem {
    private ItemWrapper wrapped;

    SequenceItem(ItemWrapper wrapped, boolean nested) {
        super(null, nested ? ItemTypes.fromCode(wrapped.getItemType()) : ItemTypes.emptyType());
        this.wrapped = wrapped;
    }

    /**
     * Wraps the next item; the caller sets the type.
     */
    public void update(ItemWrapper wrapped, boolean nested) {
        this.wrapped = wrapped;
    }

    String content() {
        return wrapped instanceof NodeItem ? ((NodeItem) wrapped).xml() : wrapped.getItemAsString(null);
    }
}
