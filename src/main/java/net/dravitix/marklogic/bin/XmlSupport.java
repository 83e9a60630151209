/*
 * Static helpers that give the driver namespace-aware SAX parsers and StAX input factories, StAX
 * output factories, UTF-8 writers and StAX-backed transform sources, and that convert between
 * java.util.Date and XMLGregorianCalendar. One DatatypeFactory is built at class load and shared
 * by the date helpers; if it cannot be built, the class fails to initialise. A failure to create a
 * factory or parser is rethrown as a DriverException with vendor code XQJSX001, and the cause is
 * kept.
 */
package net.dravitix.marklogic.bin;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stax.StAXSource;
import javax.xml.xquery.XQException;

import org.xml.sax.InputSource;

/**
 * Static JAXP, StAX and SAX helpers (all namespace-aware) and date conversions. Factory
 * configuration errors become XQJSX001.
 */
public final class XmlSupport {
    /**
     * Shared by DateParser and DurationParser; DatatypeFactory is safe for concurrent use.
     */
    static final DatatypeFactory DATATYPES;
    static {
        try {
            // Built once in the static initialiser so every conversion reuses one factory. The
            // field is final, so the catch must throw rather than leave it unassigned.
            DATATYPES = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            // ExceptionInInitializerError makes class initialisation fail, so later uses of
            // XmlSupport get NoClassDefFoundError instead of a null factory.
            throw new ExceptionInInitializerError(e);
        }
    }

    private XmlSupport() {
    }

    public static XMLGregorianCalendar toXmlCalendar(Date date) {
        // The calendar takes the JVM default time zone. At UTC+1, for example, the epoch instant
        // becomes hour 1 with a zone offset of +60 minutes.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return DATATYPES.newXMLGregorianCalendar(calendar);
    }

    /**
     * A java.util.Date from an xs:date, dateTime, time or g* lexical form (see DateParser).
     */
    public static Object parseDate(String lexical) {
        // Fields that the lexical form leaves out, such as the date part of an xs:time, stay at
        // the GregorianCalendar defaults before the instant is taken.
        return DateParser.parse(lexical).toGregorianCalendar().getTime();
    }

    public static SAXParser newSaxParser() throws XQException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Must be set before newSAXParser, because the factory's settings apply only to
            // parsers it creates afterwards.
            factory.setNamespaceAware(true);
            return factory.newSAXParser();
        } catch (Exception | Error e) {
            // Error is caught too, so a FactoryConfigurationError from provider lookup surfaces as
            // an XQException, just like a parser configuration or SAX exception.
            throw new DriverException("Cannot create a SAX parser: " + e.getMessage(), "XQJSX001", e);
        }
    }

    public static InputSource toInputSource(InputStream in) {
        return new InputSource(in);
    }

    public static XMLInputFactory newInputFactory() throws XQException {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // If the implementation refuses this property it throws IllegalArgumentException, and
            // the RuntimeException branch turns that into XQJSX001.
            factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
            return factory;
        } catch (RuntimeException | Error e) {
            throw new DriverException("Cannot create an XMLInputFactory: " + e.getMessage(), "XQJSX001", e);
        }
    }

    public static XMLOutputFactory newOutputFactory() throws XQException {
        try {
            return XMLOutputFactory.newInstance();
        } catch (RuntimeException | Error e) {
            throw new DriverException("Cannot create an XMLOutputFactory: " + e.getMessage(), "XQJSX001", e);
        }
    }

    /**
     * A UTF-8 writer over the stream.
     */
    public static Writer createWriter(OutputStream out) {
        // OutputStreamWriter keeps encoded bytes in its own buffer, so the caller must flush or
        // close the writer before they reach the stream.
        return new OutputStreamWriter(out, ProtocolBytes.UTF8);
    }

    /**
     * A javax.xml.transform.Source reading the events of the reader.
     */
    public static Object toSource(XMLStreamReader reader) {
        // StAXSource accepts only a reader positioned at START_DOCUMENT or START_ELEMENT and
        // otherwise throws IllegalStateException, which is not wrapped here.
        return new StAXSource(reader);
    }
}
