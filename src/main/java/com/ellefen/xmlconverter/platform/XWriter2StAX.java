package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The XMLStreamReader of a pulled conversion to XML, and the XWriter the adapter writes into. The
 * writer queues the adapter's output as events; when the queue is empty, next() has the puller run
 * the adapter one step further, until the conversion ends. A start tag is queued only once the
 * next call that is not an attribute shows that its attributes are complete. Like XWriter, the
 * reader knows a single namespace, held in a SimpleNamespaceContext: it is declared, as an
 * attribute (see getProperty), on the element that follows namespace() and is in scope until that
 * element ends.
 */
class XWriter2StAX implements XWriter, XMLStreamReader, Location
{
    /**
     * One event of the queue. A start tag and its end tag share the element's names and the
     * namespace declaration the element makes, if any.
     */
    private static class Event
    {
        final int m_type;
        String m_prefix = "";
        String m_localName;
        String m_uri = "";
        String m_text;
        List<String[]> m_attributes;     // prefix, local name, uri, value
        String m_nsPrefix;               // namespace in scope at this event, null for none
        String m_nsUri;
        boolean m_declares;              // the element declares that namespace

        Event(int type)
        {
            m_type = type;
        }
    }

    private final Smart.Puller m_puller;
    private final NameTable m_nameTable;
    private final SimpleNamespaceContext m_context = new SimpleNamespaceContext();

    // writer side
    private final ArrayDeque<Event> m_queue = new ArrayDeque<Event>();
    private final List<Event> m_open = new ArrayList<Event>();
    private Event m_pending;             // start tag whose attributes may still follow
    private String m_prefix;             // namespace of the elements, set by namespace()
    private String m_uri;
    private boolean m_declare;           // the next start tag declares the namespace
    private Event m_declaring;           // the open element that declared it
    private boolean m_ended;

    // reader side
    private Event m_event = new Event(START_DOCUMENT);

    /**
     * @param nameTable interns the element and attribute names; Add returns the table's instance
     *                  whether or not the adapter put the name there first
     */
    XWriter2StAX(Smart.Puller puller, NameTable nameTable)
    {
        m_puller = puller;
        m_nameTable = nameTable;
    }

    // ---------------- XWriter ----------------

    private void check() throws SAXException
    {
        if (m_ended)
            throw new SAXException(Translate.format("xwriter.ended"));
        queuePending();
    }

    private void queuePending()
    {
        if (m_pending != null)
        {
            m_queue.add(m_pending);
            m_open.add(m_pending);
            m_pending = null;
        }
    }

    /**
     * A new event with the namespace in scope.
     */
    private Event event(int type)
    {
        Event e = new Event(type);
        if (m_declaring != null)
        {
            e.m_nsPrefix = m_declaring.m_nsPrefix;
            e.m_nsUri = m_declaring.m_nsUri;
        }
        return e;
    }

    /**
     * Splits a qualified name; a prefix other than the namespace's is bound to xml's URI or to
     * none.
     */
    private void name(Event e, String qname, String[] out)
    {
        int colon = qname.indexOf(':');
        String prefix = colon > 0 ? qname.substring(0, colon) : "";
        out[0] = prefix;
        out[1] = m_nameTable.Add(colon > 0 ? qname.substring(colon + 1) : qname);
        if (e.m_nsPrefix != null && prefix.equals(e.m_nsPrefix))
            out[2] = e.m_nsUri;
        else if (prefix.equals(XMLConstants.XML_NS_PREFIX))
            out[2] = XMLConstants.XML_NS_URI;
        else
            out[2] = "";
    }

    public void namespace(String prefix, String uri) throws SAXException
    {
        check();
        m_prefix = prefix == null ? "" : prefix;
        m_uri = uri == null ? "" : uri;
        m_declare = true;
    }

    public void startElement(String name) throws SAXException
    {
        check();
        Event e = event(START_ELEMENT);
        if (m_declare)
        {
            m_declare = false;
            e.m_nsPrefix = m_prefix;
            e.m_nsUri = m_uri;
            e.m_declares = true;
            m_declaring = e;
        }
        String[] parts = new String[3];
        if (name.indexOf(':') < 0 && m_prefix != null)
        {
            e.m_prefix = m_prefix;
            e.m_localName = m_nameTable.Add(name);
            e.m_uri = m_uri;
        }
        else
        {
            name(e, name, parts);
            e.m_prefix = parts[0];
            e.m_localName = parts[1];
            e.m_uri = parts[2];
        }
        e.m_attributes = new ArrayList<String[]>();
        m_pending = e;
    }

    public void attribute(String name, String value) throws SAXException
    {
        if (m_pending == null)
            throw new SAXException(Translate.format("xwriter.noStartTag", name));
        String[] parts = new String[4];
        name(m_pending, name, parts);
        parts[3] = value;
        m_pending.m_attributes.add(parts);
    }

    public void characters(CharSequence text) throws SAXException
    {
        check();
        if (text.length() > 0)
        {
            Event e = event(CHARACTERS);
            e.m_text = text.toString();
            m_queue.add(e);
        }
    }

    public void characters(char[] text, int offset, int length) throws SAXException
    {
        characters(new String(text, offset, length));
    }

    public void comment(String text) throws SAXException
    {
        check();
        Event e = event(COMMENT);
        e.m_text = text;
        m_queue.add(e);
    }

    public void indent(boolean on, int count, char ch, String eol)
    {
        // events carry no layout
    }

    public void endElement() throws SAXException
    {
        check();
        if (m_open.isEmpty())
            throw new SAXException(Translate.format("xwriter.noElement"));
        Event start = m_open.remove(m_open.size() - 1);
        Event e = new Event(END_ELEMENT);
        e.m_prefix = start.m_prefix;
        e.m_localName = start.m_localName;
        e.m_uri = start.m_uri;
        e.m_nsPrefix = start.m_nsPrefix;
        e.m_nsUri = start.m_nsUri;
        e.m_declares = start.m_declares;
        if (start == m_declaring)
            m_declaring = null;
        m_queue.add(e);
    }

    public void leave(int depth) throws SAXException
    {
        check();
        while (m_open.size() > depth)
            endElement();
    }

    public void endStream() throws SAXException
    {
        if (m_ended)
            return;
        leave(0);
        m_ended = true;
        m_queue.add(new Event(END_DOCUMENT));
    }

    public void flush()
    {
        // the reader takes the events from the queue
    }

    public ContentHandler getContentHandler()
    {
        return null;
    }

    // ---------------- XMLStreamReader: moving ----------------

    /**
     * Runs the conversion on while the queue is empty. At the end of the document the conversion
     * is run to its end, so the job finishes when the last event is read.
     */
    public int next() throws XMLStreamException
    {
        if (m_event.m_type == END_DOCUMENT)
            throw new NoSuchElementException(Translate.format("io.stax.end"));
        try
        {
            // the end of the conversion ends the writer, so the queue holds at least END_DOCUMENT
            while (m_queue.isEmpty() && m_puller.pull())
                ;
            m_event = m_queue.remove();
            if (m_event.m_type == END_DOCUMENT)
                while (m_puller.pull())
                    ;
        }
        catch (Exception e)
        {
            throw ConverterException.WrapAsXMLStreamException(e);
        }
        m_context.setNamespace(m_event.m_nsPrefix, m_event.m_nsUri);
        m_context.setInNamespaceScope(m_event.m_nsPrefix != null);
        return m_event.m_type;
    }

    public boolean hasNext()
    {
        return m_event.m_type != END_DOCUMENT;
    }

    public int nextTag() throws XMLStreamException
    {
        int type = next();
        while (type == CHARACTERS && isWhiteSpace() || type == COMMENT || type == PROCESSING_INSTRUCTION)
            type = next();
        if (type != START_ELEMENT && type != END_ELEMENT)
            throw new XMLStreamException(Translate.format("io.stax.nextTag"), this);
        return type;
    }

    public String getElementText() throws XMLStreamException
    {
        if (m_event.m_type != START_ELEMENT)
            throw new XMLStreamException(Translate.format("io.stax.state", "getElementText", eventName(m_event.m_type)), this);
        StringBuilder text = new StringBuilder();
        for (int type = next(); type != END_ELEMENT; type = next())
        {
            if (type == CHARACTERS)
                text.append(m_event.m_text);
            else if (type != COMMENT && type != PROCESSING_INSTRUCTION)
                throw new XMLStreamException(Translate.format("io.stax.elementText"), this);
        }
        return text.toString();
    }

    public void require(int type, String namespaceURI, String localName) throws XMLStreamException
    {
        if (type != m_event.m_type
            || namespaceURI != null && !namespaceURI.equals(hasName() ? m_event.m_uri : null)
            || localName != null && !localName.equals(hasName() ? m_event.m_localName : null))
        {
            throw new XMLStreamException(Translate.format("io.stax.require", eventName(type),
                String.valueOf(namespaceURI), String.valueOf(localName), eventName(m_event.m_type),
                hasName() ? m_event.m_localName : ""), this);
        }
    }

    /**
     * Ends the conversion if it has not ended; the XML read so far stays readable.
     */
    public void close()
    {
        m_puller.close();
    }

    /**
     * The reader's answers to the standard properties of XMLInputFactory. It does not process
     * namespace declarations (IS_NAMESPACE_AWARE is false): the declaration is reported as the
     * attribute xmlns or xmlns:prefix of its element, as a reader without namespace processing
     * reports it, so that the JDK's XMLEventReader, which takes the namespace context of a
     * namespace-aware reader for its own class, can read it. Names are still split at the prefix
     * and carry the namespace URI. Its events hold no entity references and come from no text, DTD
     * or validation. Any other property is null.
     */
    public Object getProperty(String name)
    {
        if (name == null)
            throw new IllegalArgumentException(Translate.format("io.stax.property", "null"));
        if (name.equals(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES))
            return Boolean.TRUE;
        if (name.equals(XMLInputFactory.IS_NAMESPACE_AWARE) || name.equals(XMLInputFactory.IS_COALESCING) || name.equals(XMLInputFactory.IS_VALIDATING)
            || name.equals(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES) || name.equals(XMLInputFactory.SUPPORT_DTD))
            return Boolean.FALSE;
        return null;
    }

    // ---------------- XMLStreamReader: the current event ----------------

    public int getEventType()
    {
        return m_event.m_type;
    }

    public boolean isStartElement()
    {
        return m_event.m_type == START_ELEMENT;
    }

    public boolean isEndElement()
    {
        return m_event.m_type == END_ELEMENT;
    }

    public boolean isCharacters()
    {
        return m_event.m_type == CHARACTERS;
    }

    public boolean isWhiteSpace()
    {
        return m_event.m_type == CHARACTERS && m_event.m_text.trim().isEmpty();
    }

    public boolean hasName()
    {
        return m_event.m_type == START_ELEMENT || m_event.m_type == END_ELEMENT;
    }

    public boolean hasText()
    {
        return m_event.m_type == CHARACTERS || m_event.m_type == COMMENT;
    }

    private void requireName(String method)
    {
        if (!hasName())
            throw new IllegalStateException(Translate.format("io.stax.state", method, eventName(m_event.m_type)));
    }

    private void requireStart(String method)
    {
        if (m_event.m_type != START_ELEMENT)
            throw new IllegalStateException(Translate.format("io.stax.state", method, eventName(m_event.m_type)));
    }

    private void requireText(String method)
    {
        if (!hasText())
            throw new IllegalStateException(Translate.format("io.stax.state", method, eventName(m_event.m_type)));
    }

    public QName getName()
    {
        requireName("getName");
        return new QName(m_event.m_uri, m_event.m_localName, m_event.m_prefix);
    }

    public String getLocalName()
    {
        requireName("getLocalName");
        return m_event.m_localName;
    }

    /**
     * @return the element's prefix, "" when it has none
     */
    public String getPrefix()
    {
        requireName("getPrefix");
        return m_event.m_prefix;
    }

    /**
     * @return the element's namespace URI, null when it is in none
     */
    public String getNamespaceURI()
    {
        requireName("getNamespaceURI");
        return m_event.m_uri.length() == 0 ? null : m_event.m_uri;
    }

    public String getText()
    {
        requireText("getText");
        return m_event.m_text;
    }

    public char[] getTextCharacters()
    {
        requireText("getTextCharacters");
        return m_event.m_text.toCharArray();
    }

    public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length)
    {
        requireText("getTextCharacters");
        int n = Math.max(0, Math.min(length, m_event.m_text.length() - sourceStart));
        m_event.m_text.getChars(sourceStart, sourceStart + n, target, targetStart);
        return n;
    }

    public int getTextStart()
    {
        requireText("getTextStart");
        return 0;
    }

    public int getTextLength()
    {
        requireText("getTextLength");
        return m_event.m_text.length();
    }

    // ---------------- XMLStreamReader: attributes ----------------

    /**
     * @return 1 on the start tag that declares the namespace, whose declaration is then its first
     *         attribute, else 0
     */
    private int declarations()
    {
        return m_event.m_type == START_ELEMENT && m_event.m_declares ? m_context.getNamespaceCount() : 0;
    }

    private String[] attribute(int index)
    {
        requireStart("getAttribute");
        if (index >= declarations())
            return m_event.m_attributes.get(index - declarations());
        if (m_event.m_nsPrefix.length() == 0)
            return new String[] { "", XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI, m_event.m_nsUri };
        return new String[] { XMLConstants.XMLNS_ATTRIBUTE, m_event.m_nsPrefix, XMLConstants.XMLNS_ATTRIBUTE_NS_URI, m_event.m_nsUri };
    }

    public int getAttributeCount()
    {
        requireStart("getAttributeCount");
        return declarations() + m_event.m_attributes.size();
    }

    public QName getAttributeName(int index)
    {
        String[] a = attribute(index);
        return new QName(a[2], a[1], a[0]);
    }

    public String getAttributeNamespace(int index)
    {
        String uri = attribute(index)[2];
        return uri.length() == 0 ? null : uri;
    }

    public String getAttributeLocalName(int index)
    {
        return attribute(index)[1];
    }

    public String getAttributePrefix(int index)
    {
        return attribute(index)[0];
    }

    public String getAttributeType(int index)
    {
        attribute(index);
        return "CDATA";
    }

    public String getAttributeValue(int index)
    {
        return attribute(index)[3];
    }

    public boolean isAttributeSpecified(int index)
    {
        attribute(index);
        return true;
    }

    public String getAttributeValue(String namespaceURI, String localName)
    {
        requireStart("getAttributeValue");
        for (String[] a : m_event.m_attributes)
        {
            if (a[1].equals(localName) && (namespaceURI == null || namespaceURI.equals(a[2])))
                return a[3];
        }
        return null;
    }

    // ---------------- XMLStreamReader: namespaces ----------------

    /**
     * The declaration of the namespace is an attribute of its element (see getProperty), so no
     * element has namespace declarations.
     */
    public int getNamespaceCount()
    {
        requireName("getNamespaceCount");
        return 0;
    }

    public String getNamespacePrefix(int index)
    {
        throw new IndexOutOfBoundsException(Translate.format("io.stax.index", String.valueOf(index)));
    }

    public String getNamespaceURI(int index)
    {
        throw new IndexOutOfBoundsException(Translate.format("io.stax.index", String.valueOf(index)));
    }

    /**
     * @return the URI bound to prefix, null when it is bound to none
     */
    public String getNamespaceURI(String prefix)
    {
        String uri = m_context.getNamespaceURI(prefix);
        return uri.length() == 0 ? null : uri;
    }

    public NamespaceContext getNamespaceContext()
    {
        return m_context;
    }

    // ---------------- XMLStreamReader: the document ----------------

    /**
     * The converter writes no processing instructions, so there is no target.
     */
    public String getPITarget()
    {
        return null;
    }

    public String getPIData()
    {
        return null;
    }

    /**
     * Events are not read from text, so there is no input encoding, declaration or position.
     */
    public String getEncoding()
    {
        return null;
    }

    public String getVersion()
    {
        return null;
    }

    public String getCharacterEncodingScheme()
    {
        return null;
    }

    public boolean isStandalone()
    {
        return false;
    }

    public boolean standaloneSet()
    {
        return false;
    }

    public Location getLocation()
    {
        return this;
    }

    public int getLineNumber()
    {
        return -1;
    }

    public int getColumnNumber()
    {
        return -1;
    }

    public int getCharacterOffset()
    {
        return -1;
    }

    public String getPublicId()
    {
        return null;
    }

    public String getSystemId()
    {
        return null;
    }

    private static String eventName(int type)
    {
        switch (type)
        {
        case START_ELEMENT: return "START_ELEMENT";
        case END_ELEMENT: return "END_ELEMENT";
        case CHARACTERS: return "CHARACTERS";
        case COMMENT: return "COMMENT";
        case START_DOCUMENT: return "START_DOCUMENT";
        case END_DOCUMENT: return "END_DOCUMENT";
        default: return String.valueOf(type);
        }
    }
}
