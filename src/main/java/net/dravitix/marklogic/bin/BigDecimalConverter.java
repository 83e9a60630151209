package net.dravitix.marklogic.bin;

import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.math.BigDecimal;

/**
 * Class: BigDecimalConverter
 * <p>
 * Converter for BigDecimal - written without an exponent, as xs:decimal
 * requires
 * </p>
 */
public class BigDecimalConverter implements SingleValueConverter {
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        return type == BigDecimal.class;
    }

    public String toString(Object obj) {
        return ((BigDecimal) obj).toPlainString();
    }

    public Object fromString(String str) {
        return new BigDecimal(str.trim());
    }
}
