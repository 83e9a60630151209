/*
 * Turns an XQJ item into its string value for XStream, and back. Reading passes the text to
 * XdmSerializer.toItem with no type. It returns the ItemWrapper itself when the required type is
 * one, and otherwise wraps it in a ResultItemBase, so the original item type is not kept either
 * way. An XQException in either direction becomes XStream's ConversionException with the same
 * message.
 */
package net.dravitix.marklogic.bin;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemAccessor;

/**
 * Class: ItemConverter
 * <p>
 * Converter for XQJ items (XQItem and ItemWrapper) - written as the item's
 * string form, read back as an xs:string item
 * </p>
 */
public class ItemConverter implements Converter {
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        return type != null && (XQItem.class.isAssignableFrom(type) || ItemWrapper.class.isAssignableFrom(type));
    }

    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context) {
        try {
            // The null argument passes no serialization properties.
            writer.setValue(((XQItemAccessor) source).getItemAsString(null));
        } catch (XQException e) {
            throw new ConversionException(e.getMessage(), e);
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {
        try {
            ItemWrapper item = XdmSerializer.toItem(reader.getValue(), null);
            return ItemWrapper.class.isAssignableFrom(context.getRequiredType()) ? item : new ResultItemBase(item);
        } catch (XQException e) {
            throw new ConversionException(e.getMessage(), e);
        }
    }
}
