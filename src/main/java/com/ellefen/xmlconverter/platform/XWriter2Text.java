package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes XML text: the declaration, then the elements with escaped text and attributes, indented
 * by default with two spaces per level. A start tag stays open until content follows, so
 * attributes may be added after startElement; an element without content is written as an empty
 * tag. Characters the encoding cannot hold are written as character references.
 */
public class XWriter2Text implements XWriter
{
    private final Writer m_out;
    private final String m_encoding;         // named in the declaration; null when unknown
    private final CharsetEncoder m_encoder;  // null when every character can be written

    private final List<String> m_open = new ArrayList<String>(); // qnames of the open elements
    private final List<Boolean> m_outerHasText = new ArrayList<Boolean>(); // m_hasText of each parent
    private boolean m_startTagOpen;
    private boolean m_hasText;               // the innermost element holds text, so no indenting
    private boolean m_hasChild;              // the innermost element holds elements, so its end tag is indented
    private boolean m_started;
    private boolean m_ended;

    private String m_prefix;                 // prefix of the elements, set by namespace()
    private String m_pendingPrefix;          // namespace to declare on the next start tag
    private String m_pendingUri;

    private boolean m_indent = true;
    private String m_indentUnit = "  ";
    private String m_eol = System.lineSeparator();

    public XWriter2Text(OutputStream out, String encoding) throws UnsupportedEncodingException
    {
        m_out = new BufferedWriter(new OutputStreamWriter(out, encoding));
        m_encoding = encoding;
        m_encoder = encoding.toUpperCase().startsWith("UTF") ? null : Charset.forName(encoding).newEncoder();
    }

    /**
     * Writes to a Writer, whose encoding is not known, so the declaration names none.
     */
    public XWriter2Text(Writer out)
    {
        m_out = out;
        m_encoding = null;
        m_encoder = null;
    }

    private void write(String s) throws SAXException
    {
        try
        {
            m_out.write(s);
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    private void write(char c) throws SAXException
    {
        try
        {
            m_out.write(c);
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * Writes the declaration before the first output and closes a start tag still open.
     */
    private void prepare() throws SAXException
    {
        if (m_ended)
            throw new SAXException(Translate.format("xwriter.ended"));
        if (!m_started)
        {
            m_started = true;
            write(m_encoding == null ? "<?xml version=\"1.0\"?>" : "<?xml version=\"1.0\" encoding=\"" + m_encoding + "\"?>");
        }
        if (m_startTagOpen)
        {
            write('>');
            m_startTagOpen = false;
        }
    }

    private void newLine(int depth) throws SAXException
    {
        if (!m_indent || m_hasText)
            return;
        write(m_eol);
        for (int i = 0; i < depth; i++)
            write(m_indentUnit);
    }

    /**
     * Writes text escaped; inAttribute also escapes quotes and line ends.
     */
    private void escape(CharSequence s, int from, int to, boolean inAttribute) throws SAXException
    {
        for (int i = from; i < to; i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '&': write("&amp;"); break;
            case '<': write("&lt;"); break;
            case '>': write("&gt;"); break;
            case '"': write(inAttribute ? "&quot;" : "\""); break;
            case '\r': write("&#13;"); break;
            case '\n':
            case '\t':
                if (inAttribute)
                    write("&#" + (int) c + ";");
                else
                    write(c);
                break;
            default:
                if (c < 0x20 || (m_encoder != null && !m_encoder.canEncode(c)))
                {
                    int cp = c;
                    if (Character.isHighSurrogate(c) && i + 1 < to && Character.isLowSurrogate(s.charAt(i + 1)))
                        cp = Character.toCodePoint(c, s.charAt(++i));
                    write("&#x" + Integer.toHexString(cp).toUpperCase() + ';');
                }
                else
                    write(c);
            }
        }
    }

    public void namespace(String prefix, String uri) throws SAXException
    {
        m_pendingPrefix = prefix == null ? "" : prefix;
        m_pendingUri = uri == null ? "" : uri;
        m_prefix = m_pendingPrefix;
    }

    public void startElement(String name) throws SAXException
    {
        prepare();
        newLine(m_open.size());
        String qname = m_prefix == null || m_prefix.length() == 0 || name.indexOf(':') >= 0 ? name : m_prefix + ':' + name;
        write('<');
        write(qname);
        m_open.add(qname);
        m_outerHasText.add(m_hasText);
        m_startTagOpen = true;
        m_hasText = false;
        m_hasChild = false;
        if (m_pendingUri != null)
        {
            attribute(m_pendingPrefix.length() == 0 ? "xmlns" : "xmlns:" + m_pendingPrefix, m_pendingUri);
            m_pendingUri = null;
        }
    }

    public void attribute(String name, String value) throws SAXException
    {
        if (!m_startTagOpen)
            throw new SAXException(Translate.format("xwriter.noStartTag", name));
        write(' ');
        write(name);
        write("=\"");
        if (value != null)
            escape(value, 0, value.length(), true);
        write('"');
    }

    public void characters(CharSequence text) throws SAXException
    {
        prepare();
        m_hasText = true;
        escape(text, 0, text.length(), false);
    }

    public void characters(char[] text, int offset, int length) throws SAXException
    {
        characters(java.nio.CharBuffer.wrap(text, offset, length));
    }

    /**
     * "--" cannot occur in a comment, so a space is put between the two dashes. A comment right
     * after a start tag stays on its line, so that no indenting gets into text that may follow.
     */
    public void comment(String text) throws SAXException
    {
        boolean afterStartTag = m_startTagOpen;
        prepare();
        if (!afterStartTag)
            newLine(m_open.size());
        write("<!--");
        String s = text.replace("--", "- -");
        write(s.endsWith("-") ? s + ' ' : s);
        write("-->");
    }

    public void indent(boolean on, int count, char ch, String eol)
    {
        m_indent = on;
        StringBuilder unit = new StringBuilder();
        for (int i = 0; i < count; i++)
            unit.append(ch);
        m_indentUnit = unit.toString();
        m_eol = eol == null ? System.lineSeparator() : eol;
    }

    public void endElement() throws SAXException
    {
        if (m_ended)
            throw new SAXException(Translate.format("xwriter.ended"));
        if (m_open.isEmpty())
            throw new SAXException(Translate.format("xwriter.noElement"));
        String qname = m_open.remove(m_open.size() - 1);
        if (m_startTagOpen)
        {
            write("/>");
            m_startTagOpen = false;
        }
        else
        {
            if (m_hasChild)
                newLine(m_open.size());
            write("</");
            write(qname);
            write('>');
        }
        m_hasText = m_outerHasText.remove(m_outerHasText.size() - 1);
        m_hasChild = true;
    }

    public void leave(int depth) throws SAXException
    {
        while (m_open.size() > depth)
            endElement();
    }

    public void endStream() throws SAXException
    {
        if (m_ended)
            return;
        leave(0);
        if (m_started && m_indent)
            write(m_eol);
        m_ended = true;
        flush();
    }

    public void flush() throws SAXException
    {
        try
        {
            m_out.flush();
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * @return null, as text is written rather than events
     */
    public ContentHandler getContentHandler()
    {
        return null;
    }
}
