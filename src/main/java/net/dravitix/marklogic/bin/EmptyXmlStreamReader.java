/*
 * Replays a fixed document of three events: START_DOCUMENT, one CHARACTERS event with empty text,
 * and END_DOCUMENT. A single counter, eventIndex, drives everything: next() advances it,
 * getEventType() maps it to an event, and the text accessors check that event before answering.
 * Because no element ever occurs, the element, attribute and namespace accessors throw
 * IllegalStateException. Name, prefix, encoding and version queries return null or false.
 */
package net.dravitix.marklogic.bin;

import java.util.NoSuchElementException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class EmptyXmlStreamReader implements XMLStreamReader {

	/**
	 * Cursor position from 0 to 2, where 0 is START_DOCUMENT; only next() changes it.
	 */
	private int eventIndex = 0;

	/**
	 * The interface requires rejecting a null name, and any other name yields null because the
	 * reader has no properties.
	 */
	public Object getProperty(String name) {
  	if (name == null) throw new IllegalArgumentException("name is null");
  	else return null;
	}

	/**
	 * Moves one event forward and reports the new event. From 0 it returns CHARACTERS, from 1 it
	 * returns END_DOCUMENT, and a third call throws because hasNext() is then false.
	 */
	public int next() {
  	if (hasNext()) {
  		eventIndex++;
  	}
  	else {
  		throw new NoSuchElementException("Nothing further after END_DOCUMENT.");
  	}
  	return getEventType();
	}

	/**
	 * Performs no check, so any type and name pass.
	 */
	public void require(int type, String namespaceURI, String localName) {}

	/**
	 * No START_ELEMENT is ever current, so this always throws.
	 */
	public String getElementText() throws XMLStreamException {
  	throw new XMLStreamException("not a START_ELEMENT");
	}

	/**
	 * The stream holds no tags, so this never succeeds: it throws XMLStreamException while events
	 * remain and NoSuchElementException once END_DOCUMENT is reached.
	 */
	public int nextTag() throws XMLStreamException {
  	if (hasNext()) {
  		throw new XMLStreamException("not white space, PROCESSING_INSTRUCTION, START_ELEMENT or END_ELEMENT");
  	}
  	else {
  		throw new NoSuchElementException("hasNext() returns false");
  	}
	}

	/**
	 * True at indices 0 and 1, and false once the cursor sits on END_DOCUMENT at 2.
	 */
	public boolean hasNext() {
  	return eventIndex < 2;
	}

	public void close() {}

	public String getNamespaceURI(String prefix) { return null; }

	public boolean isStartElement() { return false; }
	public boolean isEndElement() { return false; }
	/**
	 * True only while the cursor is on the middle, empty-text event.
	 */
	public boolean isCharacters() {
  	return getEventType() == XMLStreamConstants.CHARACTERS;
	}
	public boolean isWhiteSpace() { return false; }

	/**
	 * Every attribute accessor throws, since no START_ELEMENT or ATTRIBUTE event exists in this
	 * stream.
	 */
	public String getAttributeValue(String namespaceURI, String localName) {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	public int getAttributeCount() {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	public QName getAttributeName(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	public String getAttributeNamespace(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	public String getAttributeLocalName(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	public String getAttributePrefix(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	public String getAttributeType(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	public String getAttributeValue(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	public boolean isAttributeSpecified(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or ATTRIBUTE");
	}
	/**
	 * Namespace accessors throw for the same reason, as no element events exist.
	 */
	public int getNamespaceCount() {
  	throw new IllegalStateException("This is not a START_ELEMENT or END_ELEMENT or NAMESPACE");
	}
	public String getNamespacePrefix(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or END_ELEMENT or NAMESPACE");
	}
	public String getNamespaceURI(int index) {
  	throw new IllegalStateException("This is not a START_ELEMENT or END_ELEMENT or NAMESPACE");
	}
	public NamespaceContext getNamespaceContext() {
  	throw new UnsupportedOperationException();
	}

	/**
	 * Maps the cursor to an event. The default branch cannot be reached through next(), because
	 * hasNext() stops the counter at 2.
	 */
	public int getEventType() {
  	switch (eventIndex) {
  		case 0: return XMLStreamConstants.START_DOCUMENT;
  		case 1: return XMLStreamConstants.CHARACTERS;
  		case 2: return XMLStreamConstants.END_DOCUMENT;
  		default: return XMLStreamConstants.CHARACTERS;
  	}
	}

	/**
	 * On the CHARACTERS event the text is empty; on START_DOCUMENT or END_DOCUMENT the call
	 * throws.
	 */
	public String getText() {
		if (getEventType() == XMLStreamConstants.CHARACTERS) return "";
  	else throw new IllegalStateException("Not a valid text state.");
	}

	public char[] getTextCharacters() {
  	if (getEventType() == XMLStreamConstants.CHARACTERS) return new char[0];
  	else throw new IllegalStateException("Not a valid text state.");
	}

	/**
	 * Copies no characters into target and reports 0 copied, but only on the CHARACTERS event.
	 */
	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) {
  	if (getEventType() == XMLStreamConstants.CHARACTERS) return 0;
  	else throw new IllegalStateException("Not a valid text state.");
	}

	public int getTextStart() {
  	if (getEventType() == XMLStreamConstants.CHARACTERS) return 0;
  	else throw new IllegalStateException("Not a valid text state.");
	}

	public int getTextLength() {
  	if (getEventType() == XMLStreamConstants.CHARACTERS) return 0;
  	else throw new IllegalStateException("Not a valid text state.");
	}

	public String getEncoding() { return null; }

	public boolean hasText() {
  	return getEventType() == XMLStreamConstants.CHARACTERS;
	}

	/**
	 * No position information is kept, so location is unsupported.
	 */
	public Location getLocation() { throw new UnsupportedOperationException(); }

	public QName getName() {
  	throw new IllegalStateException("not a START_ELEMENT or END_ELEMENT");
	}

	public String getLocalName() {
    throw new IllegalStateException("not a START_ELEMENT, END_ELEMENT or ENTITY_REFERENCE");
	}

	public boolean hasName() { return false; }

	public String getNamespaceURI() { return null; }

	public String getPrefix() { return null; }

	public String getVersion() { return null; }

	public boolean isStandalone() { return false; }

	public boolean standaloneSet() { return false; }

	public String getCharacterEncodingScheme() { return null; }

	public String getPITarget() { return null; }

	public String getPIData() { return null; }
}
