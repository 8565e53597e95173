package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConvertToXML;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.Smart;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts native data to XML. Besides convert, the XML can be pulled (getXMLStreamReader, whose
 * reads run the conversion step by step) or pushed to SAX handlers (getSAXSource, converting
 * when its reader is parsed).
 */
public class ConvertToXMLImpl extends ConverterImpl implements ConvertToXML
{
    public ConvertToXMLImpl(String convStyle, Configuration configuration) throws ConverterException
    {
        super(ConverterImpl.TO_XML, convStyle, configuration);
    }

    public ConvertToXMLImpl(Source convStyle, Configuration configuration) throws ConverterException
    {
        super(ConverterImpl.TO_XML, convStyle, configuration);
    }

    public XMLStreamReader getXMLStreamReader(Source source) throws XMLStreamException
    {
        return pull(this, source);
    }

    public SAXSource getSAXSource(Source source) throws ConverterException
    {
        return new SAXSource(new ConvertingReader(this, source), new InputSource(source == null ? null : source.getSystemId()));
    }

    /**
     * Starts the converter on source with a result that is read as StAX events: the reader runs
     * the conversion on as it is read, and the job ends when the reader reaches the end.
     */
    static XMLStreamReader pull(ConverterImpl converter, Source source) throws XMLStreamException
    {
        try
        {
            Smart.SmartPullXmlResult xml = new Smart.SmartPullXmlResult();
            converter.convert(source, xml);
            return xml.getXMLStreamReader();
        }
        catch (ConverterException ce)
        {
            throw ConverterException.WrapAsXMLStreamException(ce);
        }
    }

    /**
     * An XMLReader whose parse runs the converter on its source and sends the XML to the reader's
     * content and lexical handlers. The InputSource given to parse is not read: the converter's
     * source is the input. Namespaces are always reported, prefixes as attributes never.
     */
    static class ConvertingReader implements XMLReader
    {
        private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
        private static final String PREFIXES   = "http://xml.org/sax/features/namespace-prefixes";
        private static final String LEXICAL    = "http://xml.org/sax/properties/lexical-handler";

        private final ConverterImpl m_converter;
        private final Source        m_source;
        private ContentHandler      m_contentHandler;
        private LexicalHandler      m_lexicalHandler;
        private DTDHandler          m_dtdHandler;
        private EntityResolver      m_entityResolver;
        private ErrorHandler        m_errorHandler;

        ConvertingReader(ConverterImpl converter, Source source)
        {
            m_converter = converter;
            m_source = source;
        }

        public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException
        {
            if (NAMESPACES.equals(name))
                return true;
            if (PREFIXES.equals(name))
                return false;
            throw new SAXNotRecognizedException(name);
        }

        public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
        {
            if (getFeature(name) != value)
                throw new SAXNotSupportedException(name);
        }

        public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
        {
            if (LEXICAL.equals(name))
                return m_lexicalHandler;
            throw new SAXNotRecognizedException(name);
        }

        public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException
        {
            if (!LEXICAL.equals(name))
                throw new SAXNotRecognizedException(name);
            if (value != null && !(value instanceof LexicalHandler))
                throw new SAXNotSupportedException(name);
            m_lexicalHandler = (LexicalHandler) value;
        }

        public void setEntityResolver(EntityResolver resolver) { m_entityResolver = resolver; }
        public EntityResolver getEntityResolver()              { return m_entityResolver; }
        public void setDTDHandler(DTDHandler handler)          { m_dtdHandler = handler; }
        public DTDHandler getDTDHandler()                      { return m_dtdHandler; }
        public void setContentHandler(ContentHandler handler)  { m_contentHandler = handler; }
        public ContentHandler getContentHandler()              { return m_contentHandler; }
        public void setErrorHandler(ErrorHandler handler)      { m_errorHandler = handler; }
        public ErrorHandler getErrorHandler()                  { return m_errorHandler; }

        public void parse(String systemId) throws IOException, SAXException
        {
            parse(new InputSource(systemId));
        }

        /**
         * A failed conversion is reported to the error handler as a fatal error and thrown as a
         * SAXParseException.
         */
        public void parse(InputSource input) throws IOException, SAXException
        {
            ContentHandler handler = m_contentHandler != null ? m_contentHandler : new DefaultHandler();
            SAXResult result = new SAXResult(handler);
            if (m_lexicalHandler != null)
                result.setLexicalHandler(m_lexicalHandler);
            else if (handler instanceof LexicalHandler)
                result.setLexicalHandler((LexicalHandler) handler);
            try
            {
                m_converter.convert(m_source, result);
            }
            catch (ConverterException ce)
            {
                SAXParseException spe = ConverterException.WrapAsSAXParseException(ce);
                if (m_errorHandler != null)
                    m_errorHandler.fatalError(spe);
                throw spe;
            }
        }
    }
}
