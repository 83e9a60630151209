package net.dravitix.marklogic.bin;

import static net.dravitix.marklogic.bin.TargetTypes.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemAccessor;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * Converts items to Java objects, chosen by the item kind (or, for atomic
 * items, the base type) and the requested Java type.
 * <p>
 * A <code>null</code> requested type selects the default conversion for the
 * item kind; kinds without a matching conversion give <code>null</code>.
 * </p>
 */
final public class ItemValues
{
	final public static Object getValue(ItemWrapper itemWrapper) throws XQException {
		return getValueAs(itemWrapper,null);
  }

	final public static Object getValueAs(ItemWrapper itemWrapper, Class<?> toType) throws XQException
		{
		switch (itemWrapper.getItemType().getItemKind()) {
			case 1 :
				return getAtomicValue((AtomicItem) itemWrapper);

			case 2 :
			case 13 :
				if (isAttributeType(toType))
					return itemWrapper.getNode();
				else if (isItemWrapperType(toType))
					return itemWrapper;
				// no break: continues with the text node checks

			case 11 :
				if (isTextType(toType))
					return itemWrapper.getNode();
				else if (isItemWrapperType(toType))
					return itemWrapper;
				break;
				
			case 4 :
				if(isDocumentFragmentType(toType))
					return (DocumentFragment)itemWrapper.getNode();
				else if(isStringType(toType))
					return itemWrapper.getItemAsString(null);
				else if(isReaderType(toType))
					return asReader(itemWrapper);
				else if(isInputStreamType(toType))
					return asInputStream(itemWrapper);
				else if(isItemWrapperType(toType))
					return itemWrapper;
				break;
				
			case 5 :
			case 6 :
				if(isDocumentType(toType))
					return (Document)itemWrapper.getNode();
				else if (isStreamType(toType))
					return itemWrapper.getItemAsStream();
				else if (isSourceType(toType))
					return XmlSupport.toSource(itemWrapper.getItemAsStream());
				else if (isStringType(toType))
					return itemWrapper.getItemAsString(null);
				else if (isReaderType(toType))
					return asReader(itemWrapper);
				else if (isInputStreamType(toType))
					return asInputStream(itemWrapper);
				else if (isItemWrapperType(toType))
					return itemWrapper;
				else 
					return unmarshalXml(itemWrapper);

			case 7 :
			case 12 :
				if (isElementType(toType))
					return (Element)itemWrapper.getNode();
				else if (isStreamType(toType))
					return itemWrapper.getItemAsStream();
				else if (isSourceType(toType))
					return XmlSupport.toSource(itemWrapper.getItemAsStream());
				else if (isStringType(toType))
					return itemWrapper.getItemAsString(null);
				else if (isReaderType(toType))
					return asReader(itemWrapper);
				else if (isInputStreamType(toType))
					return asInputStream(itemWrapper);
				else if (isItemWrapperType(toType))
					return itemWrapper;
				else 
					return unmarshalXml(itemWrapper);
								
			case 3 :
				if(isCommentType(toType))
					return itemWrapper.getNode();
				else if(isItemWrapperType(toType))
					return itemWrapper;
				break;
			
			case 10 :
				if(isProcessingInstructionType(toType))
					return itemWrapper.getNode();
				else if(isItemWrapperType(toType))
					return itemWrapper;
				break;
				
			default :
				break;
		}	
		return null;
	}

	final public static Object unmarshalXml(XQItemAccessor itemWrapper) throws XQException {
		if (!XQueryProxyHandler.isXStreamAvailable())
			throw new DriverException("Unable to unmarshal XML tree to a Java Object. " +
					"To enable this functionality, place XStream on the classpath. " +
					"Visit http://xstream.codehaus.org/",
					"XQJ-MISSING-XSTREAM");
		return XmlMarshaller.fromXml(itemWrapper.getItemAsString(null));
	}

	final public static Object getAtomicValue(AtomicItem itemWrapper) throws XQException
		{
		XQItemType itemType = itemWrapper.getItemType();
		switch(itemType.getBaseType()) {			
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
				return itemWrapper.getItemAsString(null);
			
			case 6 :
				try {
					return DurationParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException(
						"Encountered problem parsing xs:dayTimeDuration.", 
						"XQJCO001", e);			
				}
			case 7 :
				try {
					return DurationParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException(
						"Encountered problem parsing xs:yearMonthDuration.", 
						"XQJCO002", e);			
				}
			case 8 :
				return itemWrapper.getItemAsString(null);
			
			case 9 :
				return Messages.decodeBase64Binary(itemWrapper.getItemAsString(null));
			
			case 10 :
				return Messages.parseBoolean(itemWrapper.getItemAsString(null));
			
			case 11 :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException(
						"Encountered problem parsing xs:date string.", 
						"XQJCO004", e);
				}
			case 12 :
				return Integer.valueOf(itemWrapper.getItemAsString(null));			
			case 13 :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case 14 :
				return Short.valueOf(itemWrapper.getItemAsString(null));
			case 15 :
				return Long.valueOf(itemWrapper.getItemAsString(null));
			case 16 :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));				
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:dateTime string.",
							"XQJCO006", e);
				}
			case 17 :
				return new BigDecimal(itemWrapper.getItemAsString(null));
			case 18 :
				return Double.valueOf(XdmSerializer.parseDouble(itemWrapper.getItemAsString(null)));
			case 19 :
				try {
					return DurationParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:duration string.",
							"XQJCO007", e);
				}
			case 20 :
				return Float.valueOf((float) XdmSerializer.parseDouble(itemWrapper.getItemAsString(null)));
			case 21 :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gDay string.",
							"XQJCO009", e);
				}
			case 22 :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gMonth string.",
							"XQJCO011", e);
				}
			case 23 :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gMonthDay string.",
							"XQJCO013", e);
				}
			case 24 :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gYear string.",
							"XQJCO015", e);
				}
			case 25 :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gYearMonth string.",
							"XQJCO017", e);
				}
			case 26 :
				return Messages.decodeHexBinary(itemWrapper.getItemAsString(null));
			case 27 :
				throw new DriverException(
						"Converting xs:NOTATION to a Java Object is not supported.",
						"XQJCO018");
			case 28 :
				return Messages.toQName(itemWrapper.getItemAsString(null),itemWrapper.getNodeUri().toString());
			case 29 :
				return itemWrapper.getItemAsString(null);
			case 30 :
				return DateParser.parse(itemWrapper.getItemAsString(null));
			case 31 :
				return Byte.valueOf(itemWrapper.getItemAsString(null));
			case 32 :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case 33 :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case 34 :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case 35 :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case 36 :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case 37 :
				return Long.valueOf(itemWrapper.getItemAsString(null));
			case 38 :
				return Integer.valueOf(itemWrapper.getItemAsString(null));
			case 39 :
				return Short.valueOf(itemWrapper.getItemAsString(null));
			case 40 :
			case 41 :
			case 42 :
			case 43 :
			case 44 :
			case 45 :
			case 46 :
			case 47 :
			case 48 :
			case 49 :
			case 50 :
			case 51 :
				return itemWrapper.getItemAsString(null);
			default :
				throw new DriverException(
						"XQItemType.getBaseType() == (" + itemType.getBaseType() + 
						"). This is not recognised. Not supported.",
						"XQJCO019");
		}
	}
	
	final public static InputStream asInputStream(final ItemWrapper itemWrapper) {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream(1024);
		itemWrapper.writeItem(ostream, null);
		return new ByteArrayInputStream(ostream.toByteArray());
	}

	final public static Reader asReader(final ItemWrapper itemWrapper) {
		CharBufferWriter c = new CharBufferWriter();
		itemWrapper.writeItem(c, null);
		return new CharArrayReader(c.toCharArray());
	}
}
