/*
 * Maps query result items to Java objects: getValueAs picks a conversion by item kind and
 * requested class, and atomic items go to getAtomicValue, which parses the item's string form by
 * its base type. Node kinds give back the DOM node, a stream, source, string, reader, input stream
 * or the wrapper itself; element and document-element items with no other match are unmarshalled
 * by XStream through XmlMarshaller. Parse failures of date, g-type and duration values become
 * DriverException with their own codes, while number parsing errors pass up unchanged.
 */
package net.dravitix.marklogic.bin;

import static javax.xml.xquery.XQItemType.*;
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
	/**
	 * Atomic items give the same result with any class, since getValueAs never looks at the class
	 * for them.
	 */
	final public static Object getValue(ItemWrapper itemWrapper) throws XQException {
		return getValueAs(itemWrapper,null);
  }

	final public static Object getValueAs(ItemWrapper itemWrapper, Class<?> toType) throws XQException
		{
		// Within each kind the checks run in order and the first matching test wins, so a class
		// that satisfies several tests gets the earliest branch.
		switch (itemWrapper.getItemType().getItemKind()) {
			case XQITEMKIND_ATOMIC :
				// The requested class is ignored here; the wrapper must be an AtomicItem, or the
				// cast throws ClassCastException.
				return getAtomicValue((AtomicItem) itemWrapper);

			case XQITEMKIND_ATTRIBUTE :
			case XQITEMKIND_SCHEMA_ATTRIBUTE :
				if (isAttributeType(toType))
					return itemWrapper.getNode();
				else if (isItemWrapperType(toType))
					return itemWrapper;
				// no break: continues with the text node checks

			case XQITEMKIND_TEXT :
				// Reached by text items and by attribute items whose class matched neither
				// attribute test, so an attribute asked for as a text type also returns its node.
				if (isTextType(toType))
					return itemWrapper.getNode();
				else if (isItemWrapperType(toType))
					return itemWrapper;
				break;
				
			case XQITEMKIND_DOCUMENT :
				// Document items have no XStream fallback: a class matching none of these tests
				// ends at the break and yields null.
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
				
			case XQITEMKIND_DOCUMENT_ELEMENT :
			case XQITEMKIND_DOCUMENT_SCHEMA_ELEMENT :
				// Unlike plain document items, an unmatched class here ends in unmarshalXml, which
				// needs XStream on the classpath.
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

			case XQITEMKIND_ELEMENT :
			case XQITEMKIND_SCHEMA_ELEMENT :
				// Same branch order as document-element items; the final else sends the element's
				// serialized text to XStream.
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
								
			case XQITEMKIND_COMMENT :
				// Comment and processing-instruction items only yield their node or the wrapper;
				// any other class breaks out to null.
				if(isCommentType(toType))
					return itemWrapper.getNode();
				else if(isItemWrapperType(toType))
					return itemWrapper;
				break;
			
			case XQITEMKIND_PI :
				if(isProcessingInstructionType(toType))
					return itemWrapper.getNode();
				else if(isItemWrapperType(toType))
					return itemWrapper;
				break;
				
			default :
				break;
		}	
		// Reached after a break, or for kinds the switch does not list.
		return null;
	}

	/**
	 * The availability check runs before XmlMarshaller is touched, so a missing XStream surfaces
	 * as a DriverException with code XQJ-MISSING-XSTREAM.
	 */
	final public static Object unmarshalXml(XQItemAccessor itemWrapper) throws XQException {
		if (!XQueryProxyHandler.isXStreamAvailable())
			throw new DriverException("Unable to unmarshal XML tree to a Java Object. " +
					"To enable this functionality, place XStream on the classpath. " +
					"Visit http://xstream.codehaus.org/",
					"XQJ-MISSING-XSTREAM");
		// The item is serialized to a string and handed to XStream, which rebuilds the object from
		// its element names and the converters XmlMarshaller registers.
		return XmlMarshaller.fromXml(itemWrapper.getItemAsString(null));
	}

	final public static Object getAtomicValue(AtomicItem itemWrapper) throws XQException
		{
		XQItemType itemType = itemWrapper.getItemType();
		// Each branch reads the item's string form and parses it; a NumberFormatException from the
		// numeric cases is not caught and propagates as it is.
		switch(itemType.getBaseType()) {			
			case XQBASETYPE_UNTYPED :
			case XQBASETYPE_ANYTYPE :
			case XQBASETYPE_ANYSIMPLETYPE :
			case XQBASETYPE_ANYATOMICTYPE :
			case XQBASETYPE_UNTYPEDATOMIC :
				return itemWrapper.getItemAsString(null);
			
			// All three duration types share DurationParser; only the error code differs:
			// XQJCO001, XQJCO002 or XQJCO007.
			case XQBASETYPE_DAYTIMEDURATION :
				try {
					return DurationParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException(
						"Encountered problem parsing xs:dayTimeDuration.", 
						"XQJCO001", e);			
				}
			case XQBASETYPE_YEARMONTHDURATION :
				try {
					return DurationParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException(
						"Encountered problem parsing xs:yearMonthDuration.", 
						"XQJCO002", e);			
				}
			case XQBASETYPE_ANYURI :
				return itemWrapper.getItemAsString(null);
			
			case XQBASETYPE_BASE64BINARY :
				return Messages.decodeBase64Binary(itemWrapper.getItemAsString(null));
			
			case XQBASETYPE_BOOLEAN :
				return Messages.parseBoolean(itemWrapper.getItemAsString(null));
			
			// Date, dateTime and the g-types all go through DateParser, each with its own error
			// code when parsing throws IllegalArgumentException.
			case XQBASETYPE_DATE :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException(
						"Encountered problem parsing xs:date string.", 
						"XQJCO004", e);
				}
			// xs:int fits a Java int exactly, while xs:integer is unbounded and so becomes
			// BigInteger.
			case XQBASETYPE_INT :
				return Integer.valueOf(itemWrapper.getItemAsString(null));			
			case XQBASETYPE_INTEGER :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case XQBASETYPE_SHORT :
				return Short.valueOf(itemWrapper.getItemAsString(null));
			case XQBASETYPE_LONG :
				return Long.valueOf(itemWrapper.getItemAsString(null));
			case XQBASETYPE_DATETIME :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));				
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:dateTime string.",
							"XQJCO006", e);
				}
			case XQBASETYPE_DECIMAL :
				return new BigDecimal(itemWrapper.getItemAsString(null));
			case XQBASETYPE_DOUBLE :
				return Double.valueOf(XdmSerializer.parseDouble(itemWrapper.getItemAsString(null)));
			case XQBASETYPE_DURATION :
				try {
					return DurationParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:duration string.",
							"XQJCO007", e);
				}
			case XQBASETYPE_FLOAT :
				// Parsed as a double first, then narrowed; the cast rounds to the nearest float,
				// and a value beyond float range, such as 1e39, becomes infinity.
				return Float.valueOf((float) XdmSerializer.parseDouble(itemWrapper.getItemAsString(null)));
			case XQBASETYPE_GDAY :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gDay string.",
							"XQJCO009", e);
				}
			case XQBASETYPE_GMONTH :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gMonth string.",
							"XQJCO011", e);
				}
			case XQBASETYPE_GMONTHDAY :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gMonthDay string.",
							"XQJCO013", e);
				}
			case XQBASETYPE_GYEAR :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gYear string.",
							"XQJCO015", e);
				}
			case XQBASETYPE_GYEARMONTH :
				try {
					return DateParser.parse(itemWrapper.getItemAsString(null));
				} catch (IllegalArgumentException e) {
					throw new DriverException("Encountered problem parsing xs:gYearMonth string.",
							"XQJCO017", e);
				}
			case XQBASETYPE_HEXBINARY :
				return Messages.decodeHexBinary(itemWrapper.getItemAsString(null));
			// xs:NOTATION has no Java mapping and always throws, with code XQJCO018.
			case XQBASETYPE_NOTATION :
				throw new DriverException(
						"Converting xs:NOTATION to a Java Object is not supported.",
						"XQJCO018");
			case XQBASETYPE_QNAME :
				return Messages.toQName(itemWrapper.getItemAsString(null),itemWrapper.getNodeUri().toString());
			case XQBASETYPE_STRING :
				return itemWrapper.getItemAsString(null);
			case XQBASETYPE_TIME :
				// Unlike the date cases, an IllegalArgumentException from DateParser here is not
				// wrapped in a DriverException.
				return DateParser.parse(itemWrapper.getItemAsString(null));
			case XQBASETYPE_BYTE :
				return Byte.valueOf(itemWrapper.getItemAsString(null));
			// All four sign-restricted integer types are unbounded, so each becomes BigInteger;
			// the sign rule itself is not checked here.
			case XQBASETYPE_NONPOSITIVE_INTEGER :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case XQBASETYPE_NONNEGATIVE_INTEGER :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case XQBASETYPE_NEGATIVE_INTEGER :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case XQBASETYPE_POSITIVE_INTEGER :
				return new BigInteger(itemWrapper.getItemAsString(null));
			// Each unsigned type is widened by one Java size: unsigned long up to
			// 18446744073709551615 needs BigInteger, unsigned int up to 4294967295 needs Long,
			// unsigned short up to 65535 needs Integer, and unsigned byte up to 255 needs Short.
			case XQBASETYPE_UNSIGNED_LONG :
				return new BigInteger(itemWrapper.getItemAsString(null));
			case XQBASETYPE_UNSIGNED_INT :
				return Long.valueOf(itemWrapper.getItemAsString(null));
			case XQBASETYPE_UNSIGNED_SHORT :
				return Integer.valueOf(itemWrapper.getItemAsString(null));
			case XQBASETYPE_UNSIGNED_BYTE :
				return Short.valueOf(itemWrapper.getItemAsString(null));
			// These string-derived types keep their lexical text; list types such as xs:IDREFS are
			// not split.
			case XQBASETYPE_NORMALIZED_STRING :
			case XQBASETYPE_TOKEN :
			case XQBASETYPE_LANGUAGE :
			case XQBASETYPE_NAME :
			case XQBASETYPE_NCNAME :
			case XQBASETYPE_NMTOKEN :
			case XQBASETYPE_ID :
			case XQBASETYPE_IDREF :
			case XQBASETYPE_ENTITY :
			case XQBASETYPE_IDREFS :
			case XQBASETYPE_ENTITIES :
			case XQBASETYPE_NMTOKENS :
				return itemWrapper.getItemAsString(null);
			// An unknown base type code throws, with the code number in the message.
			default :
				throw new DriverException(
						"XQItemType.getBaseType() == (" + itemType.getBaseType() + 
						"). This is not recognised. Not supported.",
						"XQJCO019");
		}
	}
	
	/**
	 * The whole item is written into memory before the stream is returned; the buffer starts at
	 * 1024 bytes and grows as needed.
	 */
	final public static InputStream asInputStream(final ItemWrapper itemWrapper) {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream(1024);
		itemWrapper.writeItem(ostream, null);
		return new ByteArrayInputStream(ostream.toByteArray());
	}

	/**
	 * Same full buffering as asInputStream, but in characters, through a CharBufferWriter.
	 */
	final public static Reader asReader(final ItemWrapper itemWrapper) {
		CharBufferWriter c = new CharBufferWriter();
		itemWrapper.writeItem(c, null);
		return new CharArrayReader(c.toCharArray());
	}
}
