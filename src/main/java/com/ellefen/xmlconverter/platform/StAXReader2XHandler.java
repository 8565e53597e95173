/*
 * Pulls events from a StAX XMLStreamReader one at a time and replays each as SAX-style calls on an
 * XHandler, so a caller can step the conversion with next() or drain it with runToEnd().
 * setXHandler must be called before the first next(). That first call builds a namespace-aware,
 * non-coalescing reader with external entities off, installs a locator and sends startDocument.
 * Later calls map each reader event to handler calls, turning null URIs and prefixes into empty
 * strings. This instance serves as the Attributes, and the locator reads the live reader, so both
 * describe only the current event.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandler;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Reads XML with StAX and passes it to an XHandler as SAX-style events, one event per next().
 * The input is first read by the first next(), so it may still be written after construction.
 * While startElement runs, this object is the element's Attributes.
 */
public class StAXReader2XHandler implements ISource2XHandler, IDispatchable, Attributes {
	private final StreamSource m_source;
	private XMLStreamReader m_reader;
	private XHandler m_xhandler;
	/**
	 * Together with m_done, splits next() into setup, event delivery and finished phases.
	 */
	private boolean m_begun;
	private boolean m_done;

	public StAXReader2XHandler (InputStream in) {
		this(new StreamSource(in));
	}

	/**
	 * Reads the source's InputStream or Reader; its system id is the base of relative references.
	 */
	public StAXReader2XHandler (StreamSource source) {
		m_source = source;
	}

	public void setXHandler (XHandler xhandler) {
		m_xhandler = xhandler;
	}

	public void runToEnd () throws Exception {
		while (next())
			;
	}

	/**
	 * Passes on the next event.
	 * @return false once the end of the document has been passed on
	 */
	public boolean next() throws Exception {
		if (m_done)
			return false;
		// The setup call reads no event and returns true, so the first element arrives on the
		// second call.
		if (!m_begun) {
			m_begun = true;
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
			// Without coalescing, one run of text may reach the handler as several characters
			// calls.
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			m_reader = factory.createXMLStreamReader(m_source);
			m_xhandler.setDocumentLocator(new StAXLocator());
			m_xhandler.startDocument();
			return true;
		}
		int event = m_reader.next();
		switch (event) {
		case XMLStreamConstants.START_ELEMENT:
			// Prefix mappings are announced before startElement, as SAX orders them; a
			// default-namespace declaration has a null prefix, which is passed as an empty string.
			for (int i = 0; i < m_reader.getNamespaceCount(); i++)
				m_xhandler.startPrefixMapping(nonNull(m_reader.getNamespacePrefix(i)), nonNull(m_reader.getNamespaceURI(i)));
			// Passing this as the Attributes is valid only during the call, because the next
			// reader step replaces the attribute data.
			m_xhandler.startElement(nonNull(m_reader.getNamespaceURI()), m_reader.getLocalName(),
				qname(m_reader.getPrefix(), m_reader.getLocalName()), this);
			break;
		case XMLStreamConstants.END_ELEMENT:
			m_xhandler.endElement(nonNull(m_reader.getNamespaceURI()), m_reader.getLocalName(),
				qname(m_reader.getPrefix(), m_reader.getLocalName()));
			// Mappings end after endElement; at END_ELEMENT the reader reports the same
			// declarations that were started, so the calls pair up.
			for (int i = 0; i < m_reader.getNamespaceCount(); i++)
				m_xhandler.endPrefixMapping(nonNull(m_reader.getNamespacePrefix(i)));
			break;
		case XMLStreamConstants.CHARACTERS:
			// The handler receives a slice of the reader's own buffer and must copy it if it keeps
			// the text.
			m_xhandler.characters(m_reader.getTextCharacters(), m_reader.getTextStart(), m_reader.getTextLength());
			break;
		case XMLStreamConstants.SPACE:
			m_xhandler.ignorableWhitespace(m_reader.getTextCharacters(), m_reader.getTextStart(), m_reader.getTextLength());
			break;
		case XMLStreamConstants.CDATA:
			// CDATA content is bracketed by startCDATA and endCDATA, so the handler can tell it
			// from plain text.
			m_xhandler.startCDATA();
			m_xhandler.characters(m_reader.getTextCharacters(), m_reader.getTextStart(), m_reader.getTextLength());
			m_xhandler.endCDATA();
			break;
		case XMLStreamConstants.COMMENT:
			m_xhandler.comment(m_reader.getTextCharacters(), m_reader.getTextStart(), m_reader.getTextLength());
			break;
		case XMLStreamConstants.PROCESSING_INSTRUCTION:
			m_xhandler.processingInstruction(m_reader.getPITarget(), nonNull(m_reader.getPIData()));
			break;
		case XMLStreamConstants.ENTITY_REFERENCE:
			// Only the entity's name is passed; its replacement text is not delivered.
			m_xhandler.skippedEntity(m_reader.getLocalName());
			break;
		case XMLStreamConstants.END_DOCUMENT:
			// m_done is set first so any later next() returns false without touching the closed
			// reader; endDocument is sent after close.
			m_done = true;
			m_reader.close();
			m_xhandler.endDocument();
			return false;
		default:
			// DTD and the like carry nothing for the handler
			break;
		}
		return true;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static String qname(String prefix, String localName) {
		// For example, prefix x with local name a gives x:a, while a null or empty prefix gives
		// just a.
		return prefix == null || prefix.length() == 0 ? localName : prefix + ':' + localName;
	}

	/**
	 * The position of the reader, for the handler's messages.
	 */
	private class StAXLocator implements Locator {
		public String getPublicId() {
			return m_reader.getLocation().getPublicId();
		}

		public String getSystemId() {
			return m_reader.getLocation().getSystemId();
		}

		public int getLineNumber() {
			return m_reader.getLocation().getLineNumber();
		}

		public int getColumnNumber() {
			return m_reader.getLocation().getColumnNumber();
		}
	}
	
	public int getLength () {
		return m_reader.getAttributeCount();
	}

	public String getURI (int index) {
		return nonNull(m_reader.getAttributeNamespace(index));
	}

	public String getLocalName (int index) {
		return m_reader.getAttributeLocalName(index);
	}

	public String getQName (int index) {
		return qname(m_reader.getAttributePrefix(index), m_reader.getAttributeLocalName(index));
	}

	public String getType (int index) {
		return m_reader.getAttributeType(index);
	}

	public String getValue (int index) {
		return m_reader.getAttributeValue(index);
	}

	public int getIndex (String uri, String localName) {
		// This is a linear search over the current element's attributes; URIs are compared after
		// null becomes empty, so a no-namespace attribute matches the uri "".
		for (int i = 0; i < getLength(); i++)
			if (getURI(i).equals(uri) && getLocalName(i).equals(localName))
				return i;
		return -1;
	}

	public int getIndex (String qname) {
		for (int i = 0; i < getLength(); i++)
			if (getQName(i).equals(qname))
				return i;
		return -1;
	}

	public String getType (String uri, String localName) {
		int i = getIndex(uri, localName);
		// An unknown attribute yields null rather than an index error.
		return i < 0 ? null : getType(i);
	}

	public String getType (String qname) {
		int i = getIndex(qname);
		return i < 0 ? null : getType(i);
	}

	public String getValue (String uri, String localName) {
		int i = getIndex(uri, localName);
		return i < 0 ? null : getValue(i);
	}

	public String getValue (String qname) {
		int i = getIndex(qname);
		return i < 0 ? null : getValue(i);
	}
}
