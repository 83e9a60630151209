package net.dravitix.marklogic.bin;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.xquery.XQItemAccessor;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;

/**
 * The driver-internal XDM value behind every item. The accessors that the driver itself uses are
 * redeclared without checked exceptions; the rest come from XQItemAccessor.
 */
public interface ItemWrapper extends XQItemAccessor {
    public XQItemType getItemType();

    public Node getNode();

    public String getItemAsString(Properties props);

    public XMLStreamReader getItemAsStream();

    public void writeItem(OutputStream os, Properties props);

    public void writeItem(Writer w, Properties props);

    public URI getNodeUri();

    /**
     * The type name as XQuery writes it, e.g. "xs:integer" or "element()".
     */
    public String getTypeName();

    /**
     * Sets the text of the item's X-URI header: a node's document URI, a QName's namespace URI.
     */
    public void setUri(String uri);

    public void setType(XQItemType type);
}
