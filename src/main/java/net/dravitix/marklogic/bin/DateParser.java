package net.dravitix.marklogic.bin;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Parses the lexical forms of xs:date, dateTime, time, gDay, gMonth, gMonthDay, gYear and
 * gYearMonth.
 */
public class DateParser {
    /**
     * For example "2024-02-29" or "--12-25"; malformed or out-of-range input such as "abc" or
     * "2024-13-45" is an IllegalArgumentException.
     */
    public static XMLGregorianCalendar parse(String lexical) {
        return XmlSupport.DATATYPES.newXMLGregorianCalendar(lexical.trim());
    }
}
