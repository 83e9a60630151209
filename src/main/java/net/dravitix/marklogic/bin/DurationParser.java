package net.dravitix.marklogic.bin;

import javax.xml.datatype.Duration;

/**
 * Parses the lexical forms of xs:duration, dayTimeDuration and yearMonthDuration.
 */
public class DurationParser {
    /**
     * For example "P1Y2M" or "-PT1.5S"; malformed input is an IllegalArgumentException.
     */
    public static Duration parse(String lexical) {
        return XmlSupport.DATATYPES.newDuration(lexical.trim());
    }
}
