/*
 * Drives XQueryProxyHandler proxies, which turn calls on Java interfaces into calls of functions
 * in an XQuery library module stored on the test server. storeModule inserts the module text once
 * per class and builds the shared Library proxy. The tests then check argument and result
 * conversion, errors for the wrong number of results, an interface from another class loader, and
 * that calls leave no open expression behind. Function names come from the method names written
 * with hyphens, as addNumbers becomes lib:add-numbers, unless XQFunctionName gives the name.
 */
package net.dravitix.marklogic;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQStaticContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.xqj2.proxy.XQCastAs;
import com.xqj2.proxy.XQFunctionName;

import net.dravitix.marklogic.bin.ConnectionImpl;
import net.dravitix.marklogic.bin.XQueryProxyHandler;

/** Job 10: Java interfaces calling the functions of an XQuery library module. */
class ProxyTest extends ServerTestBase {

    /**
     * Result type for element results: the child elements title and page-count fill the fields
     * title and pageCount.
     */
    public static class Book {
        String title;
        int pageCount;
    }

    public interface Library {
        String greet(String name);
        int addNumbers(int a, int b);
        /**
         * XQCastAs sends the string argument as xs:integer, which lib:is-even requires for its
         * parameter.
         */
        boolean isEven(@XQCastAs("xs:integer") String n);
        XMLGregorianCalendar nextDay(XMLGregorianCalendar day);
        String[] splitWords(String text);
        @XQFunctionName("make-book")
        Book book(String title, int pages);
        Book[] twoBooks();
        /**
         * nothing and twoThings get an empty sequence and a two-item sequence where one value is
         * expected.
         */
        String nothing() throws XQException;
        String twoThings() throws XQException;
        int sumAll(Integer[] values);
        /**
         * Both sumAll and sumInts call lib:sum-all, one with boxed array elements and one with
         * primitive ones.
         */
        @XQFunctionName("sum-all")
        int sumInts(int[] values);
    }

    public interface Greeter {
        String greet(String name);
    }

    /**
     * The element name in make-book is the binary name of ProxyTest$Book with the dollar sign
     * written as _-, the form that maps back to Book.
     */
    static final String MODULE = "module namespace lib = 'urn:lib';\n"
            + "declare function lib:greet($n) { concat('Hello, ', $n) };\n"
            + "declare function lib:add-numbers($a, $b) { $a + $b };\n"
            + "declare function lib:is-even($n as xs:integer) { $n mod 2 = 0 };\n"
            + "declare function lib:next-day($d) { $d + xs:dayTimeDuration('P1D') };\n"
            + "declare function lib:split-words($t) { tokenize($t, ' ') };\n"
            + "declare function lib:make-book($t, $p) {\n"
            + "  <net.dravitix.marklogic.ProxyTest_-Book><title>{$t}</title><page-count>{$p}</page-count>"
            + "</net.dravitix.marklogic.ProxyTest_-Book> };\n"
            + "declare function lib:two-books() { (lib:make-book('A', 1), lib:make-book('B', 2)) };\n"
            + "declare function lib:nothing() { () };\n"
            + "declare function lib:two-things() { ('a', 'b') };\n"
            + "declare function lib:sum-all($v) { sum($v) };\n";

    /**
     * Shared by all tests of this class and built in storeModule.
     */
    static Library library;

    @BeforeAll
    static void storeModule() throws XQException {
        XQConnection conn = connect();
        javax.xml.xquery.XQPreparedExpression pe = conn.prepareExpression(
                "declare variable $m as xs:string external; xdmp:document-insert('/lib.xqy', text { $m })");
        pe.bindString(new javax.xml.namespace.QName("m"), MODULE, null);
        pe.executeQuery();
        // The connection stays open after this method, because the proxy keeps calling through it.
        library = (Library) XQueryProxyHandler.createProxy((ConnectionImpl) conn, "urn:lib", "/lib.xqy",
                new Class[] {Library.class});
    }

    @Test
    void callsModuleFunctions() throws Exception {
        // The quotes in the argument must reach lib:greet as data and come back inside the
        // greeting.
        assertEquals("Hello, \"World\"", library.greet("\"World\""));
        assertEquals(5, library.addNumbers(2, 3));
        assertTrue(library.isEven("4"));
        XMLGregorianCalendar day = javax.xml.datatype.DatatypeFactory.newInstance()
                .newXMLGregorianCalendar("2024-02-28");
        // lib:next-day adds one day with xs:dayTimeDuration, and the xs:date result converts back
        // to an XMLGregorianCalendar.
        assertEquals("2024-02-29", library.nextDay(day).toXMLFormat());
        // A result with several items fills an array return type, one element per token.
        assertArrayEquals(new String[] {"a", "b", "c"}, library.splitWords("a b c"));
        assertEquals(6, library.sumAll(new Integer[] {1, 2, 3}));
        assertEquals(6, library.sumInts(new int[] {1, 2, 3}));
        Book[] books = library.twoBooks();
        assertEquals("B", books[1].title);
        assertEquals(2, books[1].pageCount);
        // Trace: make-book('Dune', 412) builds an element whose children fill title with "Dune"
        // and pageCount with 412.
        Book b = library.book("Dune", 412);
        assertEquals("Dune", b.title);
        assertEquals(412, b.pageCount);
    }

    @Test
    void wrongResultCardinalityIsAnError() {
        XQException empty = assertThrows(XQException.class, () -> library.nothing());
        // An empty result for a single-valued return fails with one vendor code, and more than one
        // item fails with another.
        assertEquals("XQJPX001", empty.getVendorCode());
        XQException many = assertThrows(XQException.class, () -> library.twoThings());
        assertEquals("XQJPX002", many.getVendorCode());
    }

    @Test
    void interfaceOfAnotherClassLoader() throws Exception {
        URL classes = Greeter.class.getProtectionDomain().getCodeSource().getLocation();
        XQConnection conn = connect();
        // With a null parent the loader does not delegate to the application class loader, so it
        // defines its own copy of Greeter.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            Class<?> greeter = loader.loadClass(Greeter.class.getName());
            Object proxy = XQueryProxyHandler.createProxy((ConnectionImpl) conn, "urn:lib", "/lib.xqy",
                    new Class[] {greeter});
            // The proxy is called through reflection, because the loaded Greeter is a different
            // class from Greeter here and cannot be cast to it.
            assertEquals("Hello, b", greeter.getMethod("greet", String.class).invoke(proxy, "b"));
        }
        conn.close();
    }

    @Test
    void callsCloseTheirExpressions() throws Exception {
        XQConnection conn = connect();
        XQStaticContext context = conn.getStaticContext();
        context.setHoldability(XQConstants.HOLDTYPE_CLOSE_CURSORS_AT_COMMIT);
        conn.setStaticContext(context);
        // A fresh proxy on its own connection, so the list checked below holds only this test's
        // expressions.
        Library lib = (Library) XQueryProxyHandler.createProxy((ConnectionImpl) conn, "urn:lib", "/lib.xqy",
                new Class[] {Library.class});
        assertEquals("Hello, a", lib.greet("a"));
        assertThrows(XQException.class, () -> lib.nothing());
        // Reads the connection's private cachedExpression list by name. After one successful call
        // and one failing call it must be empty, which shows each call closed its expression.
        Field open = ConnectionImpl.class.getDeclaredField("cachedExpression");
        open.setAccessible(true);
        assertEquals(List.of(), open.get(conn));
        conn.close();
    }
}
