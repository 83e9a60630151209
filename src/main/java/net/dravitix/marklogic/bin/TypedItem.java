package net.dravitix.marklogic.bin;

import static javax.xml.xquery.XQItemType.*;

import javax.xml.xquery.XQItemType;

/**
 * A reusable element (or document, see the constructor) read from text.
 */
public class TypedItem extends NodeItem {
    static final XQItemType ELEMENT = ItemTypes.create(XQITEMKIND_ELEMENT, XQBASETYPE_UNTYPED, null, null, false, null, null);

    /**
     * The text is the serialized element; with document true the item is the document node
     * holding it.
     */
    TypedItem(String text, String uri, boolean document) {
        super(text, document ? ItemTypes.fromCode(ELEMENT) : ELEMENT);
        this.uri = uri;
    }
}
