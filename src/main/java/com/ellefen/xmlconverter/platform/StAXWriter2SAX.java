/*
 * Turns the calls of a StAX writer into SAX events on the given content handler, with comments and
 * CDATA also going to the lexical handler when one is given. The first write call sends
 * startDocument. A start tag is held in m_pending while attributes and namespaces are collected,
 * and the next other call sends it. Sent elements stay on m_open, and m_declared holds their
 * prefixes in step, so writeEndElement can send endElement and then endPrefixMapping. m_namespaces
 * keeps one context per started element and answers the prefix lookups, falling back to the root
 * context.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * A StAX writer whose calls become SAX events, with namespaces as prefix mappings and comments
 * and CDATA as lexical events. It does not repair namespaces: an element or attribute given by
 * URI alone takes the prefix bound with setPrefix, writeNamespace or the root context. A start tag
 * is sent once the next call that is not an attribute or a namespace shows that it is complete.
 * The DTD text of writeDTD declares nothing the receiver reads and is not passed on; an entity
 * reference becomes a skipped entity.
 */
class StAXWriter2SAX implements XMLStreamWriter, NamespaceContext
{
    private final ContentHandler m_handler;
    private final LexicalHandler m_lexicalHandler;
    /**
     * A context is pushed when a start tag is begun, before its writeNamespace calls, and is
     * popped when the element ends. setPrefix therefore binds in the scope of the innermost
     * pending or open element, or in the base context before the first element.
     */
    private final NamespaceSupport m_namespaces = new NamespaceSupport();
    private NamespaceContext m_rootContext;
    private final AttributesImpl m_attributes = new AttributesImpl();
    /**
     * Holds only elements whose startElement was sent. m_declared has the same length, and its
     * entry at the same index lists that element's prefixes.
     */
    private final List<String[]> m_open = new ArrayList<String[]>();   // uri, local name, qname
    private final List<List<String>> m_declared = new ArrayList<List<String>>(); // prefixes mapped, per element
    /**
     * Set by startTag and cleared by flushStartTag. While it is set, attributes and namespaces may
     * still be added. m_pendingDeclared and m_pendingEmpty belong to this tag.
     */
    private String[] m_pending;           // start tag not yet sent
    private List<String> m_pendingDeclared;
    private boolean m_pendingEmpty;
    /**
     * m_started makes startDocument go out once. m_ended makes every later write throw in start().
     */
    private boolean m_started;
    private boolean m_ended;

    StAXWriter2SAX(ContentHandler handler, LexicalHandler lexicalHandler)
    {
        m_handler = handler;
        m_lexicalHandler = lexicalHandler;
    }

    /**
     * Carries a handler failure out through the StAX signatures, which can only throw
     * XMLStreamException.
     */
    private static XMLStreamException wrap(SAXException e)
    {
        return ConverterException.WrapAsXMLStreamException(e);
    }

    /**
     * Each write path calls this first. writeDTD and writeStartDocument do nothing else.
     */
    private void start() throws XMLStreamException
    {
        if (m_ended)
            throw new XMLStreamException(Translate.format("xwriter.ended"));
        if (m_started)
            return;
        m_started = true;
        try
        {
            m_handler.startDocument();
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
    }

    /**
     * Sends the start tag held back, and at once its end tag when it was an empty element.
     */
    private void flushStartTag() throws XMLStreamException
    {
        if (m_pending == null)
            return;
        String[] element = m_pending;
        // Cleared before the events are sent, so the writeEndElement for an empty element finds no
        // pending tag in its own flushStartTag and does not recurse.
        m_pending = null;
        // A null URI comes only from the localName-only start and empty element methods.
        if (element[0] == null)
        {
            // an element named without a namespace is in the default one, which may have been
            // declared on the element itself
            String uri = m_namespaces.getURI("");
            element[0] = uri == null ? "" : uri;
        }
        try
        {
            m_handler.startElement(element[0], element[1], element[2], m_attributes);
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
        // The same AttributesImpl is reused for the next tag, so attributes are valid only during
        // the startElement call.
        m_attributes.clear();
        m_open.add(element);
        // Pushed together with m_open so that both lists stay aligned.
        m_declared.add(m_pendingDeclared);
        // An empty element is ended at once, which pops the entries just pushed and its namespace
        // context.
        if (m_pendingEmpty)
            writeEndElement();
    }

    private String qname(String prefix, String localName)
    {
        // For example, ("x", "a") gives "x:a", and ("", "a") or (null, "a") gives "a".
        return prefix == null || prefix.length() == 0 ? localName : prefix + ':' + localName;
    }

    /**
     * The prefix is "" when the URI is the default namespace in scope, so the qname then has no
     * prefix.
     */
    private String prefixOf(String namespaceURI) throws XMLStreamException
    {
        String prefix = getPrefix(namespaceURI);
        if (prefix == null)
            throw new XMLStreamException(Translate.format("io.stax.unbound", namespaceURI));
        return prefix;
    }

    /**
     * The earlier pending tag is flushed before the push. A pending empty element therefore pops
     * its context first, and the contexts stay nested.
     */
    private void startTag(String prefix, String localName, String namespaceURI, boolean empty) throws XMLStreamException
    {
        start();
        flushStartTag();
        m_namespaces.pushContext();
        m_pending = new String[] { namespaceURI, localName, qname(prefix, localName) };
        m_pendingDeclared = new ArrayList<String>();
        m_pendingEmpty = empty;
    }

    public void writeStartElement(String localName) throws XMLStreamException
    {
        // The URI is resolved when the tag is sent, from the default namespace in scope at that
        // moment.
        startTag("", localName, null, false);
    }

    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
    {
        startTag(prefixOf(namespaceURI), localName, namespaceURI, false);
    }

    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        // A null URI with an explicit prefix is treated as no namespace.
        startTag(prefix, localName, namespaceURI == null ? "" : namespaceURI, false);
    }

    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
    {
        startTag(prefixOf(namespaceURI), localName, namespaceURI, true);
    }

    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        startTag(prefix, localName, namespaceURI == null ? "" : namespaceURI, true);
    }

    public void writeEmptyElement(String localName) throws XMLStreamException
    {
        startTag("", localName, null, true);
    }

    public void writeEndElement() throws XMLStreamException
    {
        start();
        flushStartTag();
        // This throws when ends outnumber starts.
        if (m_open.isEmpty())
            throw new XMLStreamException(Translate.format("xwriter.noElement"));
        String[] element = m_open.remove(m_open.size() - 1);
        try
        {
            // SAX requires endPrefixMapping after the element's endElement. The prefixes are ended
            // in the order they were declared.
            m_handler.endElement(element[0], element[1], element[2]);
            for (String prefix : m_declared.remove(m_declared.size() - 1))
                m_handler.endPrefixMapping(prefix);
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
        m_namespaces.popContext();
    }

    /**
     * Ends the open elements and the document.
     */
    public void writeEndDocument() throws XMLStreamException
    {
        start();
        flushStartTag();
        // This also ends a pending tag flushed just above, and an empty one is already closed by
        // then.
        while (!m_open.isEmpty())
            writeEndElement();
        // This is set before endDocument, so a handler failure there still leaves the writer ended
        // and close() will not retry.
        m_ended = true;
        try
        {
            m_handler.endDocument();
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
    }

    /**
     * Ends the document if it was not ended, so what was written is converted.
     */
    public void close() throws XMLStreamException
    {
        // After writeEndDocument this does nothing.
        if (!m_ended)
            writeEndDocument();
    }

    public void flush()
    {
        // events are sent at once
    }

    private void requireStartTag(String name) throws XMLStreamException
    {
        // Once content, a child or an end has been written, the start tag has been sent, so
        // attributes and namespaces can no longer be added.
        if (m_pending == null)
            throw new XMLStreamException(Translate.format("xwriter.noStartTag", name));
    }

    public void writeAttribute(String localName, String value) throws XMLStreamException
    {
        writeAttribute("", "", localName, value);
    }

    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
    {
        requireStartTag(localName);
        // "CDATA" is the SAX type for attributes with no declared type. A null URI becomes "".
        m_attributes.addAttribute(namespaceURI == null ? "" : namespaceURI, localName, qname(prefix, localName), "CDATA", value);
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
    {
        writeAttribute(namespaceURI == null || namespaceURI.length() == 0 ? "" : prefixOf(namespaceURI), namespaceURI, localName, value);
    }

    /**
     * Declares the namespace on the element started last; the prefix "xmlns", "" or null declares
     * the default namespace.
     */
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
    {
        if (prefix == null || prefix.length() == 0 || prefix.equals(XMLConstants.XMLNS_ATTRIBUTE))
            prefix = "";
        requireStartTag(qname(XMLConstants.XMLNS_ATTRIBUTE, prefix));
        String uri = namespaceURI == null ? "" : namespaceURI;
        // Declared in the pending element's context, so it is in scope when flushStartTag resolves
        // that element's null URI and is dropped when the element ends.
        m_namespaces.declarePrefix(prefix, uri);
        m_pendingDeclared.add(prefix);
        try
        {
            // Sent at once, so it comes before the element's startElement, as SAX requires.
            m_handler.startPrefixMapping(prefix, uri);
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
    }

    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
    {
        writeNamespace("", namespaceURI);
    }

    public void writeComment(String data) throws XMLStreamException
    {
        start();
        flushStartTag();
        // Without a lexical handler the comment is dropped, but the pending start tag has still
        // been sent.
        if (m_lexicalHandler == null)
            return;
        try
        {
            m_lexicalHandler.comment(data.toCharArray(), 0, data.length());
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
    }

    public void writeProcessingInstruction(String target) throws XMLStreamException
    {
        writeProcessingInstruction(target, "");
    }

    public void writeProcessingInstruction(String target, String data) throws XMLStreamException
    {
        start();
        flushStartTag();
        try
        {
            m_handler.processingInstruction(target, data);
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
    }

    public void writeCData(String data) throws XMLStreamException
    {
        start();
        flushStartTag();
        try
        {
            // Without a lexical handler the CDATA text arrives as plain characters.
            if (m_lexicalHandler != null)
                m_lexicalHandler.startCDATA();
            m_handler.characters(data.toCharArray(), 0, data.length());
            if (m_lexicalHandler != null)
                m_lexicalHandler.endCDATA();
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
    }

    public void writeDTD(String dtd) throws XMLStreamException
    {
        // The pending start tag is not flushed here, because nothing is sent.
        start();
    }

    public void writeEntityRef(String name) throws XMLStreamException
    {
        start();
        flushStartTag();
        try
        {
            m_handler.skippedEntity(name);
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
    }

    /**
     * The declaration's version and encoding describe text, which events do not have.
     */
    public void writeStartDocument() throws XMLStreamException
    {
        start();
    }

    public void writeStartDocument(String version) throws XMLStreamException
    {
        start();
    }

    public void writeStartDocument(String encoding, String version) throws XMLStreamException
    {
        start();
    }

    public void writeCharacters(String text) throws XMLStreamException
    {
        // The whole string is sent as a single characters event.
        writeCharacters(text.toCharArray(), 0, text.length());
    }

    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
    {
        start();
        flushStartTag();
        try
        {
            m_handler.characters(text, start, len);
        }
        catch (SAXException e)
        {
            throw wrap(e);
        }
    }

    // ---------------- prefixes ----------------

    /**
     * @return the prefix bound to uri, "" for the default namespace, null when none is bound
     */
    public String getPrefix(String uri)
    {
        if (uri == null)
            throw new IllegalArgumentException(Translate.format("io.stax!4"));
        // This returns "" when the URI is the default namespace in scope, or when it is "" and no
        // default is bound. For example, after writeDefaultNamespace("u"), getPrefix("u") returns
        // "".
        if (uri.equals(m_namespaces.getURI("")) || uri.length() == 0 && m_namespaces.getURI("") == null)
            return "";
        String prefix = m_namespaces.getPrefix(uri);
        if (prefix == null && m_rootContext != null)
            prefix = m_rootContext.getPrefix(uri);
        return prefix;
    }

    public void setPrefix(String prefix, String uri)
    {
        // A null prefix or URI is stored as "".
        m_namespaces.declarePrefix(prefix == null ? "" : prefix, uri == null ? "" : uri);
    }

    public void setDefaultNamespace(String uri)
    {
        setPrefix("", uri);
    }

    public void setNamespaceContext(NamespaceContext context)
    {
        // The root context is consulted only when m_namespaces has no binding.
        m_rootContext = context;
    }

    public NamespaceContext getNamespaceContext()
    {
        // Lookups through the returned context see the live scope as elements open and close.
        return this;
    }

    public String getNamespaceURI(String prefix)
    {
        if (prefix == null)
            throw new IllegalArgumentException(Translate.format("io.stax!3"));
        String uri = m_namespaces.getURI(prefix);
        if (uri == null && m_rootContext != null)
            uri = m_rootContext.getNamespaceURI(prefix);
        // An unbound prefix gives "" rather than null.
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    public Iterator<String> getPrefixes(String namespaceURI)
    {
        if (namespaceURI == null)
            throw new IllegalArgumentException(Translate.format("io.stax!4"));
        // Unlike getPrefix, this does not consult the root context, and it adds "" only when the
        // URI is the default namespace in scope.
        List<String> prefixes = Collections.list(m_namespaces.getPrefixes(namespaceURI));
        if (namespaceURI.equals(m_namespaces.getURI("")))
            prefixes.add("");
        return prefixes.iterator();
    }

    /**
     * Only whether namespaces are repaired is known: they are not.
     */
    public Object getProperty(String name)
    {
        // Any other name, null included, throws.
        if (XMLOutputFactory.IS_REPAIRING_NAMESPACES.equals(name))
            return Boolean.FALSE;
        throw new IllegalArgumentException(Translate.format("io.stax.property", String.valueOf(name)));
    }
}
