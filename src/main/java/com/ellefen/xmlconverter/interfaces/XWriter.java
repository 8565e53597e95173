package com.ellefen.xmlconverter.interfaces;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The XML output of an adapter, written as a stream of calls. An attribute belongs to the element
 * started last, so it must follow that startElement before any content. A namespace set with
 * namespace() is declared on the next start tag and every later element is put in it.
 */
public interface XWriter
{
    /**
     * Starts an element; the name is a local name, prefixed with the namespace prefix if one is
     * set.
     */
    void startElement(String name) throws SAXException;

    /**
     * Closes the innermost open element.
     */
    void endElement() throws SAXException;

    /**
     * Adds an attribute to the element started last. The name is written as given, e.g.
     * "xsi:schemaLocation".
     */
    void attribute(String name, String value) throws SAXException;

    void characters(CharSequence text) throws SAXException;

    void characters(char[] text, int offset, int length) throws SAXException;

    void comment(String text) throws SAXException;

    /**
     * Declares the namespace on the next start tag and puts every later element in it; the prefix
     * "" makes it the default namespace.
     */
    void namespace(String prefix, String uri) throws SAXException;

    /**
     * Turns indenting on or off: count characters ch per level, lines ended by eol (null for the
     * platform's line separator).
     */
    void indent(boolean on, int count, char ch, String eol) throws SAXException;

    /**
     * Closes open elements until depth of them are left open; leave(0) closes all.
     */
    void leave(int depth) throws SAXException;

    /**
     * Closes every open element, ends the document and flushes. A second call does nothing.
     */
    void endStream() throws SAXException;

    void flush() throws SAXException;

    /**
     * @return the SAX handler the writer sends its events to, or null when it writes no events
     */
    ContentHandler getContentHandler();
}
