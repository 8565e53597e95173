package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConvertFromXML;
import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Converts XML to native data. Besides convert, the XML can be written through a StAX writer
 * (getXMLStreamWriter) or sent as SAX events (getContentHandler); both serialise it into the
 * stream of getOutputStream, and the conversion runs when the document ends.
 */
public class ConvertFromXMLImpl extends ConverterImpl implements ConvertFromXML
{
    public ConvertFromXMLImpl(String convStyle, Configuration configuration) throws ConverterException
    {
        super(ConverterImpl.FROM_XML, convStyle, configuration);
    }

    /**
     * The conversion runs at writeEndDocument, or at close when the document was not ended.
     */
    public XMLStreamWriter getXMLStreamWriter(Result result) throws XMLStreamException
    {
        OutputStream os;
        try
        {
            os = getOutputStream(result);
        }
        catch (ConverterException ce)
        {
            throw ConverterException.WrapAsXMLStreamException(ce);
        }
        return new ClosingStreamWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8"), os);
    }

    /**
     * The conversion runs at endDocument.
     */
    public ContentHandler getContentHandler(Result result) throws ConverterException
    {
        final OutputStream os = getOutputStream(result);
        TransformerHandler serializer;
        try
        {
            serializer = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        }
        catch (TransformerConfigurationException e)
        {
            throw ConverterException.WrapAsConverterException(e);
        }
        serializer.setResult(new StreamResult(os));
        XMLFilterImpl handler = new XMLFilterImpl()
        {
            public void endDocument() throws SAXException
            {
                super.endDocument();
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    throw ConverterException.WrapAsSAXException(e);
                }
            }
        };
        handler.setContentHandler(serializer);
        return handler;
    }

    /**
     * Passes every call to the StAX writer over the conversion's input stream, and closes that
     * stream, which runs the conversion, when the document is ended or the writer is closed.
     */
    private static class ClosingStreamWriter implements XMLStreamWriter
    {
        private final XMLStreamWriter m_writer;
        private final OutputStream    m_stream;
        private boolean               m_closed;

        ClosingStreamWriter(XMLStreamWriter writer, OutputStream stream)
        {
            m_writer = writer;
            m_stream = stream;
        }

        private void finish() throws XMLStreamException
        {
            if (m_closed)
                return;
            m_closed = true;
            m_writer.flush();
            try
            {
                m_stream.close();
            }
            catch (IOException e)
            {
                throw ConverterException.WrapAsXMLStreamException(e);
            }
        }

        public void writeEndDocument() throws XMLStreamException
        {
            m_writer.writeEndDocument();
            finish();
        }

        public void close() throws XMLStreamException
        {
            finish();
            m_writer.close();
        }

        public void writeStartElement(String localName) throws XMLStreamException { m_writer.writeStartElement(localName); }
        public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException { m_writer.writeStartElement(namespaceURI, localName); }
        public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException { m_writer.writeStartElement(prefix, localName, namespaceURI); }
        public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException { m_writer.writeEmptyElement(namespaceURI, localName); }
        public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException { m_writer.writeEmptyElement(prefix, localName, namespaceURI); }
        public void writeEmptyElement(String localName) throws XMLStreamException { m_writer.writeEmptyElement(localName); }
        public void writeEndElement() throws XMLStreamException { m_writer.writeEndElement(); }
        public void flush() throws XMLStreamException { m_writer.flush(); }
        public void writeAttribute(String localName, String value) throws XMLStreamException { m_writer.writeAttribute(localName, value); }
        public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException { m_writer.writeAttribute(prefix, namespaceURI, localName, value); }
        public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException { m_writer.writeAttribute(namespaceURI, localName, value); }
        public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException { m_writer.writeNamespace(prefix, namespaceURI); }
        public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException { m_writer.writeDefaultNamespace(namespaceURI); }
        public void writeComment(String data) throws XMLStreamException { m_writer.writeComment(data); }
        public void writeProcessingInstruction(String target) throws XMLStreamException { m_writer.writeProcessingInstruction(target); }
        public void writeProcessingInstruction(String target, String data) throws XMLStreamException { m_writer.writeProcessingInstruction(target, data); }
        public void writeCData(String data) throws XMLStreamException { m_writer.writeCData(data); }
        public void writeDTD(String dtd) throws XMLStreamException { m_writer.writeDTD(dtd); }
        public void writeEntityRef(String name) throws XMLStreamException { m_writer.writeEntityRef(name); }
        public void writeStartDocument() throws XMLStreamException { m_writer.writeStartDocument(); }
        public void writeStartDocument(String version) throws XMLStreamException { m_writer.writeStartDocument(version); }
        public void writeStartDocument(String encoding, String version) throws XMLStreamException { m_writer.writeStartDocument(encoding, version); }
        public void writeCharacters(String text) throws XMLStreamException { m_writer.writeCharacters(text); }
        public void writeCharacters(char[] text, int start, int len) throws XMLStreamException { m_writer.writeCharacters(text, start, len); }
        public String getPrefix(String uri) throws XMLStreamException { return m_writer.getPrefix(uri); }
        public void setPrefix(String prefix, String uri) throws XMLStreamException { m_writer.setPrefix(prefix, uri); }
        public void setDefaultNamespace(String uri) throws XMLStreamException { m_writer.setDefaultNamespace(uri); }
        public void setNamespaceContext(NamespaceContext context) throws XMLStreamException { m_writer.setNamespaceContext(context); }
        public NamespaceContext getNamespaceContext() { return m_writer.getNamespaceContext(); }
        public Object getProperty(String name) throws IllegalArgumentException { return m_writer.getProperty(name); }
    }
}
