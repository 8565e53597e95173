/*
 * Every XWriter call is a no-op, and nothing is kept between calls, so calls may come in any order
 * and never throw, even after endStream.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.XWriter;

import org.xml.sax.ContentHandler;

/**
 * An XWriter that discards everything, for passes that only read the input.
 */
public class XWriter2Null implements XWriter
{
    public XWriter2Null()
    {
    }

    public void startElement(String name) { }

    public void endElement() { }

    public void attribute(String name, String value) { }

    public void characters(CharSequence text) { }

    public void characters(char[] text, int offset, int length) { }

    public void comment(String text) { }

    public void namespace(String prefix, String uri) { }

    public void indent(boolean on, int count, char ch, String eol) { }

    public void leave(int depth) { }

    public void endStream() { }

    public void flush() { }

    public ContentHandler getContentHandler()
    {
        // There is no handler behind this writer, so callers get null and must check before use.
        return null;
    }
}
