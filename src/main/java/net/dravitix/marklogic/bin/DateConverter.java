/*
 * Lets XStream write a java.util.Date as the lexical XML form of the XMLGregorianCalendar that
 * XmlSupport builds from it, and read such text back through XmlSupport.parseDate.
 */
package net.dravitix.marklogic.bin;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Class: DateConverter
 * <p>
 * Converter for Date - Converts to XMLGregorianCalendar's XML format
 * </p>
 */
public class DateConverter implements Converter {
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        // Class derivations aren't supported.
        return type.equals(Date.class);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context) {
        XMLGregorianCalendar cal = XmlSupport.toXmlCalendar((Date) source);
        // The text becomes the element's value; no child elements or attributes are written.
        writer.setValue(cal.toXMLFormat());
    }

    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {
        // The element's whole text is read here, and parsing and its failures are left to
        // XmlSupport.
        return XmlSupport.parseDate(reader.getValue());
    }
}
