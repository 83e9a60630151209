package net.dravitix.marklogic.bin;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Predicates on the Java type requested from ItemValues.getValueAs. Each asks whether a value of
 * its type may be returned for the request: the request is null (the default conversion) or the
 * type itself or a supertype of it, so Object.class takes the first conversion of each item kind.
 */
public class TargetTypes {
    private static boolean accepts(Class<?> requested, Class<?> type) {
        return requested == null || requested.isAssignableFrom(type);
    }

    public static boolean isAttributeType(Class<?> requested) {
        return accepts(requested, Attr.class);
    }

    public static boolean isItemWrapperType(Class<?> requested) {
        return accepts(requested, ItemWrapper.class);
    }

    public static boolean isTextType(Class<?> requested) {
        return accepts(requested, Text.class);
    }

    public static boolean isDocumentFragmentType(Class<?> requested) {
        return accepts(requested, DocumentFragment.class);
    }

    public static boolean isStringType(Class<?> requested) {
        return accepts(requested, String.class);
    }

    public static boolean isReaderType(Class<?> requested) {
        return accepts(requested, Reader.class);
    }

    public static boolean isInputStreamType(Class<?> requested) {
        return accepts(requested, InputStream.class);
    }

    public static boolean isDocumentType(Class<?> requested) {
        return accepts(requested, Document.class);
    }

    public static boolean isStreamType(Class<?> requested) {
        return accepts(requested, XMLStreamReader.class);
    }

    public static boolean isSourceType(Class<?> requested) {
        return accepts(requested, Source.class);
    }

    public static boolean isElementType(Class<?> requested) {
        return accepts(requested, Element.class);
    }

    public static boolean isCommentType(Class<?> requested) {
        return accepts(requested, Comment.class);
    }

    public static boolean isProcessingInstructionType(Class<?> requested) {
        return accepts(requested, ProcessingInstruction.class);
    }
}
