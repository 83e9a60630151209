/*
 * Gives XStream StAX-based readers and writers built on XML factories from XmlSupport. Every
 * createReader overload turns its input into an XMLStreamReader wrapped in a StaxReader, and every
 * createWriter wraps an XMLStreamWriter in a StaxWriter that writes the enclosing document. The
 * QName map and name coder set at construction are shared by all readers and writers, and each
 * factory is built on first use and then reused. StAX errors reach callers as XStream's
 * StreamException.
 */
package net.dravitix.marklogic.bin;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.naming.NameCoder;
import com.thoughtworks.xstream.io.xml.AbstractPullReader;
import com.thoughtworks.xstream.io.xml.AbstractXmlDriver;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.StaxReader;
import com.thoughtworks.xstream.io.xml.StaxWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQException;

/**
 * A StAX based XStream driver whose input and output factories are created
 * through {@link XmlSupport}.
 */

public class StaxDriver extends AbstractXmlDriver {

    /**
     * Maps between XML qualified names and the names XStream uses; it is passed to every reader
     * and writer.
     */
    private QNameMap queryNameMap;
    private XMLInputFactory inputFactory;
    private XMLOutputFactory outputFactory;

    public StaxDriver() {
        // With no arguments, an empty QName map and an XmlFriendlyNameCoder are used.
        this(new QNameMap());
    }

    public StaxDriver(QNameMap qnameMap) {
        this(qnameMap, new XmlFriendlyNameCoder());
    }

    public StaxDriver(QNameMap qnameMap, NameCoder nameCoder) {
        super(nameCoder);
        queryNameMap = qnameMap;
    }

    public HierarchicalStreamReader createReader(Reader in) {
        try {
            return createPullReader(createStreamReader(in));
        } catch (XMLStreamException e) {
            throw new StreamException(e);
        }
    }

    public HierarchicalStreamReader createReader(InputStream in) {
        try {
            return createPullReader(createStreamReader(in));
        } catch (XMLStreamException e) {
            throw new StreamException(e);
        }
    }

    public HierarchicalStreamReader createReader(URL in) {
        try {
            // The URL's external form becomes the source's system ID, leaving the StAX parser to
            // open it.
            return createPullReader(createStreamReader(new StreamSource(in.toExternalForm())));
        } catch (XMLStreamException e) {
            throw new StreamException(e);
        }
    }

    public HierarchicalStreamReader createReader(File in) {
        try {
            return createPullReader(createStreamReader(new StreamSource(in)));
        } catch (XMLStreamException e) {
            throw new StreamException(e);
        }
    }

    public HierarchicalStreamWriter createWriter(Writer out) {
        try {
            return newStaxWriter(getOutputFactory().createXMLStreamWriter(out));
        } catch (XMLStreamException e) {
            throw new StreamException(e);
        }
    }

    public HierarchicalStreamWriter createWriter(OutputStream out) {
        try {
            return newStaxWriter(getOutputFactory().createXMLStreamWriter(out));
        } catch (XMLStreamException e) {
            throw new StreamException(e);
        }
    }

    public AbstractPullReader createPullReader(XMLStreamReader reader) {
        // Reader names are decoded with the same name coder that writers encode with.
        return new StaxReader(queryNameMap, reader, getNameCoder());
    }

    public StaxWriter newStaxWriter(XMLStreamWriter out, boolean writeEnclosingDocument) throws XMLStreamException {
        // The namespace-repairing flag is copied from the output factory's setting, so the writer
        // and the factory agree.
        return new StaxWriter(queryNameMap, out, writeEnclosingDocument,
                isRepairingNamespaces(), getNameCoder());
    }

    public StaxWriter newStaxWriter(XMLStreamWriter out) throws XMLStreamException {
        // true asks StaxWriter to write the start and end document events around the content.
        return newStaxWriter(out, true);
    }

    public XMLInputFactory getInputFactory() {
        // A creation failure surfaces as a RuntimeException from createInputFactory and leaves the
        // field null, so the next call tries again.
        if (inputFactory == null) {
            inputFactory = createInputFactory();
        }
        return inputFactory;
    }

    public XMLOutputFactory getOutputFactory() {
        if (outputFactory == null) {
            outputFactory = createOutputFactory();
        }
        return outputFactory;
    }

    public boolean isRepairingNamespaces() {
        // Boolean.TRUE.equals treats a null or non-Boolean property value as false; calling this
        // also creates the output factory if it does not exist yet.
        return Boolean.TRUE.equals(getOutputFactory().getProperty(
            XMLOutputFactory.IS_REPAIRING_NAMESPACES));
    }

    protected XMLStreamReader createStreamReader(Reader reader) throws XMLStreamException {
        try {
            return getInputFactory().createXMLStreamReader(reader);
        } catch (Throwable e) {
            // rethrow never returns, and the throw in front of it tells the compiler this path
            // ends; any Throwable leaves unchanged, and an XMLStreamException is then wrapped by
            // the calling createReader.
            throw rethrow(e);
        }
    }

    protected XMLStreamReader createStreamReader(InputStream inputStream) throws XMLStreamException {
        try {
            return getInputFactory().createXMLStreamReader(inputStream);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    protected XMLStreamReader createStreamReader(Source source) throws XMLStreamException {
        try {
            return getInputFactory().createXMLStreamReader(source);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    protected XMLInputFactory createInputFactory() {
        try {
            return XmlSupport.newInputFactory();
        } catch (XQException e) {
            // XQException is checked and the factory getters declare no exceptions, so it is
            // wrapped unchecked with its message kept.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    protected XMLOutputFactory createOutputFactory() {
        try {
            return XmlSupport.newOutputFactory();
        } catch (XQException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // Rethrows the given throwable unchanged, without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The cast to T is unchecked and erased, so nothing is tested at runtime and t is thrown
        // as it is.
        throw (T) t;
    }

}
