package net.dravitix.marklogic.bin;

import static javax.xml.xquery.XQItemType.*;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An attribute, text node, comment or processing instruction, by its type. As the server sends
 * them, a text node or comment is held as its string value, an attribute as
 * {@code name="value"} with only the quotes escaped, a processing instruction as XML.
 */
public class StringItem extends NodeItem {
    static final XQItemType ATTRIBUTE = ItemTypes.create(XQITEMKIND_ATTRIBUTE, XQBASETYPE_UNTYPEDATOMIC, null, null, false, null, null),
            PI = ItemTypes.create(XQITEMKIND_PI, 0, null, null, false, null, null);

    StringItem(String text, XQItemType type) {
        super(text, type);
    }

    private String attributeName() {
        return content().substring(0, content().indexOf("=\""));
    }

    private String attributeValue() {
        return content().substring(content().indexOf("=\"") + 2, content().length() - 1).replace("&quot;", "\"");
    }

    String xml() {
        switch (type.getItemKind()) {
            case XQITEMKIND_TEXT: return XdmSerializer.escape(content(), false, false);
            case XQITEMKIND_COMMENT: return "<!--" + content() + "-->";
            case XQITEMKIND_ATTRIBUTE: return attributeName() + "=\"" + XdmSerializer.escape(attributeValue(), true, false) + '"';
            default: return super.xml();
        }
    }

    public Node getNode() {
        int kind = type.getItemKind();
        if (kind != XQITEMKIND_TEXT && kind != XQITEMKIND_COMMENT && kind != XQITEMKIND_ATTRIBUTE)
            return super.getNode();
        try {
            Document doc = XdmSerializer.newDocument();
            if (kind == XQITEMKIND_TEXT) return doc.createTextNode(content());
            if (kind == XQITEMKIND_COMMENT) return doc.createComment(content());
            String name = attributeName();
            Attr a = name.indexOf(':') < 0 ? doc.createAttributeNS(null, name) : doc.createAttribute(name);
            a.setValue(attributeValue());
            return a;
        } catch (XQException e) {
            throw XdmSerializer.rethrow(e);
        }
    }
}
