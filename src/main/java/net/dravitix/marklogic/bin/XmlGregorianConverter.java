package net.dravitix.marklogic.bin;

import com.thoughtworks.xstream.converters.SingleValueConverter;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Class: XmlGregorianConverter
 * <p>
 * Converter for XMLGregorianCalendar - written in its XML Schema lexical form
 * </p>
 */
public class XmlGregorianConverter implements SingleValueConverter {
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        // The runtime classes are implementation subclasses of XMLGregorianCalendar.
        return type != null && XMLGregorianCalendar.class.isAssignableFrom(type);
    }

    public String toString(Object obj) {
        return ((XMLGregorianCalendar) obj).toXMLFormat();
    }

    public Object fromString(String str) {
        return DateParser.parse(str.trim());
    }
}
