package net.dravitix.marklogic.bin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

/**
 * A query body that also keeps its text, so toString returns the query as written, and carries
 * the values of the query's external variables. ConnectionSettings.executeXdbc sends variable N
 * (0, 1, ... in binding order) as the form parts evnN, evlN, evtN and evvN: namespace URI, local
 * name, type and value.
 */
public class QueryWriter extends DirectRequestBody {
    /** The type names of the node item kinds, indexed by XQItemType.XQITEMKIND_*. */
    private static final String[] NODE_TYPES = { null, null, "attribute()", "comment()",
        "document-node()", "document-node()", "document-node()", "element()", "item()", "node()",
        "processing-instruction()", "text()", "element()", "attribute()" };

    private final StringBuilder text = new StringBuilder();

    /** Four strings per variable: namespace URI, local name, type and value. */
    private final List<String> variables = new ArrayList<String>();

    @Override
    public void write(char[] chars, int offset, int length) throws IOException {
        text.append(chars, offset, length);
        super.write(chars, offset, length);
    }

    /**
     * An atomic value goes as its lexical form with its xs: type, a node as serialized XML.
     */
    public void addVariable(QName name, ItemWrapper item) throws XQException {
        int kind = item.getItemType().getItemKind();
        boolean atomic = kind == XQItemType.XQITEMKIND_ATOMIC;
        Collections.addAll(variables, name.getNamespaceURI(), name.getLocalPart(),
            atomic ? item.getTypeName() : NODE_TYPES[kind],
            atomic ? item.getAtomicValue() : item.getItemAsString(null));
    }

    public void addVariables(UrlEncodedForm request) {
        for (int i = 0; i < variables.size(); i++)
            request.addPart(("ev" + "nltv".charAt(i % 4) + i / 4).getBytes(ProtocolBytes.UTF8),
                UrlEncodingWriter.encode(variables.get(i)));
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
