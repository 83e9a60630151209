/*
 * Inserts documents through the session of a MarkLogicXQConnection and reads each one back with
 * XQuery to check the stored content and the effect of MarkLogicXQInsertOptions. The first test
 * sets collections, permissions, quality, forest and language together, then inserts with null
 * options and with a document-typed item. The second test covers an empty collection list, a
 * namespace, a plain string item and the repair level. Multi-valued results are compared as the
 * "|"-joined strings that run returns.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQItem;

import org.junit.jupiter.api.Test;

import net.dravitix.marklogic.bin.MarkLogicXQConnection;

/** Job 6: inserting a document with options. */
class InsertTest extends ServerTestBase {

    @Test
    void documentAndOptionsReadBack() throws Exception {
        XQConnection conn = connect();
        MarkLogicXQInsertOptions options = new MarkLogicXQInsertOptions();
        options.setCollections(new String[] {"books", "new items"});
        options.setPermissions(new Permission[] {options.newReadPermission("app user"),
                options.newUpdatePermission("editor")});
        options.setQuality(3);
        // The forest id is read back through xdmp:document-forest, so the server must keep the id
        // it was given.
        options.setForestIds(new BigInteger[] {new BigInteger("12345")});
        options.setLanguage("fr");
        XQItem doc = conn.createItemFromDocument("<book><title>T</title></book>", null, null);
        ((MarkLogicXQConnection) conn).getSession().insertDocument("/books/1.xml", doc, options);

        assertEquals("T", run(conn, "string(fn:doc('/books/1.xml')/book/title)"));
        // The collection name contains a space and must be kept whole for fn:collection to find
        // the document.
        assertEquals("/books/1.xml", run(conn, "fn:collection('new items')/document-uri(.)"));
        assertEquals("3", run(conn, "xdmp:document-get-quality('/books/1.xml')"));
        // The collections come back as two items, in the order they were set, and run joins them
        // with "|".
        assertEquals("books|new items", run(conn, "xdmp:document-get-collections('/books/1.xml')"));
        // Permissions are checked only for containing both role names, not for an exact text.
        String perms = run(conn, "string-join(xdmp:document-get-permissions('/books/1.xml'), ' ')");
        assertTrue(perms.contains("app user") && perms.contains("editor"), perms);
        assertEquals("12345", run(conn, "xdmp:document-forest('/books/1.xml')"));
        // The language option shows up as an xml:lang attribute on the root element.
        assertEquals("fr", run(conn, "string(fn:doc('/books/1.xml')/*/@xml:lang)"));

        // An element item is stored as its document; null options are the defaults.
        XQItem el = conn.createItemFromDocument("<e>1</e>", null, null);
        ((MarkLogicXQConnection) conn).getSession().insertDocument("/e.xml", el, null);
        assertEquals("1", run(conn, "string(fn:doc('/e.xml')/e)"));

        // An item made as document-node() stays a document.
        XQItem zoo = conn.createItemFromDocument("<zoo><cage/></zoo>", null, conn.createDocumentType());
        // Passing the document type keeps the item a DOM Document rather than its root element.
        assertTrue(zoo.getNode() instanceof org.w3c.dom.Document);
        ((MarkLogicXQConnection) conn).getSession().insertDocument("/zoo.xml", zoo, null);
        assertEquals("1", run(conn, "count(fn:doc('/zoo.xml')/zoo/cage)"));
        conn.close();
    }

    @Test
    void optionEdgeCases() throws Exception {
        XQConnection conn = connect();
        MarkLogicXQInsertOptions options = new MarkLogicXQInsertOptions();
        // An empty collections array stores the document in no collection, so the joined result is
        // empty.
        options.setCollections(new String[0]);
        options.setNamespace("urn:ns");
        XQItem doc = conn.createItemFromDocument("<plain/>", null, null);
        ((MarkLogicXQConnection) conn).getSession().insertDocument("/plain.xml", doc, options);
        assertEquals("", run(conn, "xdmp:document-get-collections('/plain.xml')"));
        // The namespace option puts the unqualified root element into urn:ns.
        assertEquals("urn:ns", run(conn, "namespace-uri(fn:doc('/plain.xml')/*)"));

        // A string item has no format part: it is stored as text.
        XQItem text = conn.createItemFromString("just text", null);
        ((MarkLogicXQConnection) conn).getSession().insertDocument("/t.txt", text, null);
        assertEquals("just text", run(conn, "string(fn:doc('/t.txt'))"));

        MarkLogicXQInsertOptions repair = new MarkLogicXQInsertOptions();
        // With repair set to none, the server records that level for the document.
        repair.setDocumentRepairLevel(MarkLogicXQInsertOptions.DOCUMENT_REPAIR_NONE);
        ((MarkLogicXQConnection) conn).getSession().insertDocument("/r.xml", doc, repair);
        assertEquals("none", run(conn, "xdmp:document-get-repair('/r.xml')"));
        conn.close();
    }
}
