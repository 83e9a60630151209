/*
 * Turns each item from an ItemIterator into an ItemWrapper, choosing a reader from the item's kind
 * code in nextItem(). One cached wrapper is kept per result class; later reads of the same kind
 * return that same object after calling its update or load method. readString and
 * readProcessingInstruction create fresh objects instead. setSource() must be called before
 * nextItem(), because source is otherwise null.
 */
package net.dravitix.marklogic.bin;

import static javax.xml.xquery.XQItemType.*;

import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.xml.xquery.XQException;

/**
 * Reads the items of a returned sequence from an <code>ItemIterator</code>
 * and wraps them as result items, reusing item instances where possible.
 *
 * @see ItemIterator
 * @see TextSource
 * @see ItemSequence
 */
public class ResultReader implements ItemSequence {
	public ResultReader(final ConnectionImpl context) {
		this.context = context;
	}

	/**
	 * Clears the item read from any previous source, and leaves the cached wrappers for reuse.
	 */
	public void setSource(ItemIterator source){
		currentItem = null;
		this.source = source;
	}

	/**
	 * Streaming sources fill the binary cache, and the rest fill the text cache from the buffer's
	 * backing array. CharBuffer.length() counts the remaining chars, so a buffer at position 4
	 * with limit 10 passes offset 4 and length 6. Any base type code other than 1 replaces the
	 * item's type.
	 */
	private AtomicItem readAtomic(TextSource src) throws XQException {
		AtomicItem result = null;

		if (src.isStreaming()) {
			if (binaryItem != null) {
				binaryItem.update(src.asInputStream());
			}
			else {
				binaryItem = ValueFactory.create(src.asInputStream());
			}

			result = binaryItem;
		}
		else {
			CharBuffer buffer = src.asCharBuffer();
			if (textItem != null)
				textItem.update(buffer.array(),buffer.position(),buffer.length());
			else
				textItem = ValueFactory.create(buffer.array(),buffer.position(),buffer.length());

			result = textItem;
		}

	  int typeCode = src.baseType();
		if (typeCode != 1)
			result.setType(ItemTypes.fromCode(typeCode));

		return result;
	}

	/**
	 * Works like readAtomic, but uses the typed caches and carries the source URI. The URI is set
	 * again after either path, so a reused cached item never keeps the previous item's URI.
	 */
	private ItemWrapper readTyped(TextSource src) throws XQException {
		ItemWrapper result = null;

		if (src.isStreaming()) {
			if (typedBinaryItem != null) {
				typedBinaryItem.updateWrapped(src.asInputStream(),src.getUri());
			}
			else {
				typedBinaryItem = ValueFactory.createWrapped(src.asInputStream(),src.getUri());
			}

			result = typedBinaryItem;
		}
		else {
			if (typedItem != null){
				typedItem.update(src.asCharBuffer().array(),src.asCharBuffer().position(),src.asCharBuffer().length());
			}
			else {
				typedItem = ValueFactory.create(src.asCharBuffer().array(),src.asCharBuffer().position(),src.asCharBuffer().length(),src.getUri(),false);
			}

			result = typedItem;
		}
		result.setUri(src.getUri());
		return result;
	}

	/**
	 * A reused node is reloaded from src and given its URI here, while a fresh node comes straight
	 * from createNode.
	 */
	private NodeItem readNode(TextSource src) {
		if (nodeItem != null){
			nodeItem.load(src);
			nodeItem.setUri(src.getUri());
		}
		else
			nodeItem = ValueFactory.createNode(src);

		return nodeItem;
	}

	/**
	 * Streaming text is read fully into memory before wrapping. On reuse, the URI is cleared so it
	 * does not leak from the previous string item.
	 */
	private StringItem readTextContent(TextSource src) throws XQException {
		CharBuffer buffer = null;
		if (src.isStreaming())
			buffer = CharBuffer.wrap(Messages.readAll(src.asReader()));
		else
			buffer = src.asCharBuffer();

		if (stringItem != null){
			stringItem.update(buffer.array(),buffer.position(),buffer.length());
			stringItem.setUri(null);
		}
		else {
			stringItem = ValueFactory.createStringItem(buffer.array(),buffer.position(),buffer.length());
		}
		return stringItem;
	}

	/**
	 * Always builds a new item. Streaming bytes are decoded as UTF-8 with a null URI, while
	 * buffered text keeps the source URI.
	 */
	public StringItem readString(TextSource src) throws XQException {
		if (!src.isStreaming()) {
			return ValueFactory.create(src.asCharBuffer().array(),src.asCharBuffer().position(),src.asCharBuffer().length(),src.getUri());
		} else {
			byte [] bs = Messages.readBytes(src.asInputStream());
			return ValueFactory.create(new String(bs,Charset.forName("UTF8")),null);
		}
	}

	/**
	 * Relies on readTextContent having refreshed the stringItem field, then retypes it as a
	 * comment.
	 */
	public StringItem readComment(TextSource src) throws XQException {
		readTextContent(src);
		stringItem.setType(ItemTypes.commentType());
		return stringItem;
	}

	public StringItem readTextNode(TextSource src) throws XQException {
		readTextContent(src);
		stringItem.setType(ItemTypes.textType());
		return stringItem;
	}

	/**
	 * Replaces the cached stringItem with a new processing-instruction item, so a later comment or
	 * text read will update this object.
	 */
	public StringItem readProcessingInstruction(TextSource src) throws XQException {
		if (src.isStreaming())
			throw new DriverException("Streaming processing instructions currently unsupported.","XQJBR002");
		stringItem = ValueFactory.createProcessingInstruction(src.asCharBuffer().array(),src.asCharBuffer().position(),src.asCharBuffer().length());
		return stringItem;
	}

	/**
	 * A nested wrap takes its type from the wrapped item's type code and a non-nested one gets the
	 * empty type. The type is set here only on reuse; new instances get theirs from
	 * createSequence.
	 */
	public SequenceItem wrapSequenceItem(ItemWrapper wrapped, boolean nested) {
		if (sequenceItem != null) {
			sequenceItem.update(wrapped,nested);
			sequenceItem.setType(nested ? ItemTypes.fromCode(wrapped.getItemType()) : ItemTypes.emptyType());
		}
		else
			sequenceItem = ValueFactory.createSequence(wrapped,nested);

		return sequenceItem;
	}

	/**
	 * Reads the next item from the source, or returns null when none remain.
	 */
	public ItemWrapper nextItem() throws XQException {
		// Returns null when the source is exhausted; otherwise the item is remembered in
		// currentItem.
		if (!source.hasMore())
			return null;

		currentItem = source.next();

		ItemWrapper item = null;
	  // Dispatch on the item's kind code
	  switch (currentItem.itemKind()) {
	  	case XQITEMKIND_ATOMIC: item = readAtomic(currentItem); break;
	  	case XQITEMKIND_ATTRIBUTE: item = readString(currentItem); break;
	  	case XQITEMKIND_COMMENT: item = readComment(currentItem); break;
	  	// A document is wrapped as a non-nested sequence around a text node, while a
	  	// document-element is wrapped as a nested sequence around a typed item.
	  	case XQITEMKIND_DOCUMENT: item = wrapSequenceItem(readTextNode(currentItem),false); break;
	  	case XQITEMKIND_DOCUMENT_ELEMENT: item = wrapSequenceItem(readTyped(currentItem),true); break;
	  	// Out of Scope Types
	  	case XQITEMKIND_DOCUMENT_SCHEMA_ELEMENT: throw new DriverException("document(schema-element()) datatype not supported.","XQJBR004");
	  	case XQITEMKIND_ELEMENT: item = readTyped(currentItem); break;
	  	case XQITEMKIND_ITEM: item = readTextNode(currentItem); break;
	  	case XQITEMKIND_NODE: item = readNode(currentItem); break;
	  	case XQITEMKIND_PI: item = readProcessingInstruction(currentItem); break;
	  	case XQITEMKIND_TEXT: item = readTextNode(currentItem); break;
	  	// Out of Scope Types
	  	case XQITEMKIND_SCHEMA_ELEMENT: throw new DriverException("schema-element() datatype not supported.","XQJBR006");
	  	case XQITEMKIND_SCHEMA_ATTRIBUTE: throw new DriverException("schema-attribute() datatype not supported.","XQJBR005");

	  	// Unknown
	  	default: throw new DriverException("Unable to handle result item.\nPlease create a concise, isolated example of your XQuery or what  you were trying to do and submit it to http://tracker.example/issues","XQJBR007");
	  }

	  // The source item's URI overrides whatever the reader set, including the null from
	  // readTextContent.
	  item.setUri(currentItem.getUri());

	  return item;
	}

	private final ConnectionImpl context;
	private ItemIterator source;

	private TextSource currentItem = null;

 /**
  * One reusable instance per result class, each created on first use.
  */
 private TextItem textItem = null;
 private BinaryItem binaryItem = null;
 private TypedItem typedItem = null;
 private StringItem stringItem = null;
 private SequenceItem sequenceItem = null;
 private TypedBinaryItem typedBinaryItem = null;
 private NodeItem nodeItem = null;
}
