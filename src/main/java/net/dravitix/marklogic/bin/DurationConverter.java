package net.dravitix.marklogic.bin;

import com.thoughtworks.xstream.converters.SingleValueConverter;

import javax.xml.datatype.Duration;

/**
 * Class: DurationConverter
 * <p>
 * Converter for Duration - written in its xs:duration lexical form
 * </p>
 */
public class DurationConverter implements SingleValueConverter {
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        // The runtime classes are implementation subclasses of Duration.
        return type != null && Duration.class.isAssignableFrom(type);
    }

    public String toString(Object obj) {
        return obj.toString();
    }

    public Object fromString(String str) {
        return DurationParser.parse(str.trim());
    }
}
