/*
 * Keeps one configured XStream per thread and runs the conversion between Java objects and XML
 * through it. getXStream returns the thread's instance or builds a fresh one with this driver's
 * converters, and each public method stores the instance back in its finally block, so aliases and
 * allowed types registered by processAnnotations stay in effect for later toXml and fromXml calls
 * on that thread. Any failure becomes a DriverException with its own code.
 */
package net.dravitix.marklogic.bin;

import javax.xml.xquery.XQException;

/**
 * Class: XmlMarshaller
 * <p>
 * This class hides details of XML marshalling through XStream from the rest
 * of the proxy code.
 * </p>
 */
public class XmlMarshaller {
    private static ThreadLocal<AliasAwareXStream> currentXStream = new ThreadLocal<AliasAwareXStream>();

    private static AliasAwareXStream getXStream() {
        AliasAwareXStream retVal = currentXStream.get();
        // A newly built instance is not stored here; the caller's finally block does that.
        if (retVal == null) {
            retVal = createXStream();
        }
        return retVal;
    }

    private static final AliasAwareXStream createXStream() {
        AliasAwareXStream retVal = new AliasAwareXStream(new StaxDriver());
        retVal.registerConverter(new DurationConverter());
        retVal.registerConverter(new XmlGregorianConverter());
        retVal.registerConverter(new DateConverter());
        retVal.registerConverter(new ItemConverter());
        retVal.registerConverter(new BigDecimalConverter());
        return retVal;
    }

    public static void setXStream(AliasAwareXStream xStream) {
        currentXStream.set(xStream);
    }

    public static String toXml(Object o) throws XQException {
        AliasAwareXStream xStream = null;
        try {
            xStream = getXStream();
            // The runtime class's annotations are processed on each call, so its aliases apply
            // even when processAnnotations was never called for it.
            xStream.processAnnotations(o.getClass());
            return xStream.toXML(o);
        } catch (Exception e) {
            throw new DriverException(e.getMessage(), "XQJXS001", e);
        } finally {
            setXStream(xStream);
        }
    }

    public static Object fromXml(String xml) throws XQException {
        AliasAwareXStream xStream = null;
        try {
            xStream = getXStream();
            // fromXml processes no annotations itself, so it relies on those already registered on
            // this thread's instance.
            return xStream.fromXML(xml);
        } catch (Exception e) {
            throw new DriverException(e.getMessage(), "XQJXS004", e);
        } finally {
            setXStream(xStream);
        }
    }

    public static void processAnnotations(@SuppressWarnings("rawtypes") Class clazz) throws XQException {
        AliasAwareXStream xStream = null;
        try {
            xStream = getXStream();
            xStream.processAnnotations(clazz);
            // XStream reads only the types allowed to it; an array return type reads its elements
            xStream.allowTypes(new Class[] { clazz.isArray() ? clazz.getComponentType() : clazz });
        } catch (Exception e) {
            throw new DriverException(e.getMessage(), "XQJXS005", e);
        } finally {
            setXStream(xStream);
        }
    }
}
