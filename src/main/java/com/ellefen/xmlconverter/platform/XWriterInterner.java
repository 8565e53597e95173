/*
 * Wraps a target XWriter and forwards each call to it, passing element and attribute names,
 * prefixes and URIs through NameTable.Add first. Text, attribute values, comments, layout and
 * stream control pass through unchanged. No state is kept beyond the two fields, so the call-order
 * rules are those of the target.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.interfaces.XWriter;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Passes every call to another XWriter, with element, attribute and namespace names interned in
 * a NameTable, so literal names share the instances the adapter's own names use.
 */
public class XWriterInterner implements XWriter
{
    private final XWriter m_target;
    private final NameTable m_nameTable;

    public XWriterInterner(XWriter target, NameTable nameTable)
    {
        m_target = target;
        m_nameTable = nameTable;
    }

    public void startElement(String name) throws SAXException
    {
        // A prefixed name such as "p:item" is interned whole, prefix included, and splitting it is
        // left to the target.
        m_target.startElement(m_nameTable.Add(name));
    }

    public void endElement() throws SAXException
    {
        m_target.endElement();
    }

    public void attribute(String name, String value) throws SAXException
    {
        // Only the name is interned, and the value goes on as given, null included.
        m_target.attribute(m_nameTable.Add(name), value);
    }

    public void characters(CharSequence text) throws SAXException
    {
        m_target.characters(text);
    }

    public void characters(char[] text, int offset, int length) throws SAXException
    {
        m_target.characters(text, offset, length);
    }

    public void comment(String text) throws SAXException
    {
        m_target.comment(text);
    }

    public void namespace(String prefix, String uri) throws SAXException
    {
        // A null prefix or URI stays null rather than being interned, so the target's own null
        // handling still applies.
        m_target.namespace(prefix == null ? null : m_nameTable.Add(prefix), uri == null ? null : m_nameTable.Add(uri));
    }

    public void indent(boolean on, int count, char ch, String eol) throws SAXException
    {
        m_target.indent(on, count, ch, eol);
    }

    public void leave(int depth) throws SAXException
    {
        m_target.leave(depth);
    }

    public void endStream() throws SAXException
    {
        m_target.endStream();
    }

    public void flush() throws SAXException
    {
        m_target.flush();
    }

    public ContentHandler getContentHandler()
    {
        // The wrapper adds no handler of its own, so callers see whatever the target exposes.
        return m_target.getContentHandler();
    }
}
