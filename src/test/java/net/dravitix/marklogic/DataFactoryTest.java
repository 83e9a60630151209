/*
 * Builds items on one connection from an int, a string, a BigDecimal, a typed lexical date and an
 * XML string, and checks the base types and values read back. It then builds sequences from an
 * iterator of mixed Java values, followed by element and sequence types.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Job 4: items, sequences and types made from Java values. */
class DataFactoryTest extends ServerTestBase {

    @Test
    void itemsFromJavaValues() throws Exception {
        XQConnection conn = connect();
        XQItem i = conn.createItemFromInt(42, null);
        assertEquals(XQItemType.XQBASETYPE_INT, i.getItemType().getBaseType());
        assertEquals(42, i.getInt());
        XQItem s = conn.createItemFromString("hello", null);
        assertEquals("hello", s.getAtomicValue());
        XQItem dec = conn.createItemFromObject(new BigDecimal("2.50"), null);
        assertEquals(XQItemType.XQBASETYPE_DECIMAL, dec.getItemType().getBaseType());
        XQItem typed = conn.createItemFromAtomicValue("2024-01-02",
                conn.createAtomicType(XQItemType.XQBASETYPE_DATE));
        // The typed date comes back as an XMLGregorianCalendar, and its day-of-month field matches
        // the last part of the lexical form.
        assertEquals(2, ((javax.xml.datatype.XMLGregorianCalendar) typed.getObject()).getDay());
        XQItem doc = conn.createItemFromDocument("<a><b/></a>", null, null);
        assertEquals("a", ((Document) doc.getNode()).getDocumentElement().getNodeName());
        // A lexical value that is not a valid xs:integer must fail when the item is created, not
        // later when it is read.
        assertThrows(XQException.class, () -> conn.createItemFromAtomicValue("x1",
                conn.createAtomicType(XQItemType.XQBASETYPE_INTEGER)));

        XQSequence seq = conn.createSequence(Arrays.asList(1, "two", Boolean.TRUE).iterator());
        assertTrue(seq.next());
        // The first item is the Java Integer 1, and it is expected to be typed as xs:int rather
        // than xs:integer.
        assertEquals(XQItemType.XQBASETYPE_INT, seq.getItemType().getBaseType());
        // A new sequence is made because the first one has already been advanced. With null
        // properties the items are joined by single spaces, giving "1 two true".
        assertEquals("1 two true", conn.createSequence(
                Arrays.asList(1, "two", Boolean.TRUE).iterator()).getSequenceAsString(null));

        // An element type named a with xs:anyType content; only its item kind is checked.
        XQItemType el = conn.createElementType(new javax.xml.namespace.QName("a"), XQItemType.XQBASETYPE_ANYTYPE);
        assertEquals(XQItemType.XQITEMKIND_ELEMENT, el.getItemKind());
        XQSequenceType st = conn.createSequenceType(conn.createAtomicType(XQItemType.XQBASETYPE_STRING),
                XQSequenceType.OCC_ZERO_OR_MORE);
        assertEquals(XQSequenceType.OCC_ZERO_OR_MORE, st.getItemOccurrence());
        conn.close();
    }
}
