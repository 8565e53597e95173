package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConvertFromXML;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.Smart;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * Converts XML to native data. Besides convert, the XML can be written through a StAX writer
 * (getXMLStreamWriter) or sent as SAX events (getContentHandler); both pass each event to the
 * adapter as it comes, and the conversion ends with the document.
 */
public class ConvertFromXMLImpl extends ConverterImpl implements ConvertFromXML
{
    public ConvertFromXMLImpl(String convStyle, Configuration configuration) throws ConverterException
    {
        super(ConverterImpl.FROM_XML, convStyle, configuration);
    }

    /**
     * The conversion ends at writeEndDocument, or at close when the document was not ended.
     */
    public XMLStreamWriter getXMLStreamWriter(Result result) throws XMLStreamException
    {
        try
        {
            return push(result).getXMLStreamWriter();
        }
        catch (ConverterException ce)
        {
            throw ConverterException.WrapAsXMLStreamException(ce);
        }
    }

    /**
     * The conversion ends at endDocument. The handler is also a LexicalHandler.
     */
    public ContentHandler getContentHandler(Result result) throws ConverterException
    {
        return push(result).getContentHandler();
    }

    /**
     * Starts the conversion into result with a source whose XML the caller pushes.
     */
    private Smart.SmartPushXmlSource push(Result result) throws ConverterException
    {
        Smart.SmartPushXmlSource source = new Smart.SmartPushXmlSource();
        convert(source, result);
        return source;
    }
}
