package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 *
 * The interface ConvertFromXML represents functionality that converters of
 * XML to non-XML formats implement.
 *
 * Converters from XML to non-XML formats implement this interface to provide
 * the appropriate XMLStreamWriter or content handler
 * to write non-xml bytes to the Result passed in.
 *
 */
public interface ConvertFromXML extends Converter
{
    /**
     * Returns an XMLStreamWriter which will properly convert written XML to
     * the non XML format.
     * @param result A Result which will be filled with non-xml bytes of the appropriate output format.
     * @throws javax.xml.stream.XMLStreamException If there are problems with the StAX processing.
     */
    XMLStreamWriter getXMLStreamWriter( Result result) throws XMLStreamException;

    /**
     * Returns a ContentHandler which will properly convert SAX events to
     * the non XML format.
     * @param result A Result which will be filled with non-xml bytes of the appropriate output format.
     * @throws ConverterException If there are problems with the SAX processing.
     */
    ContentHandler getContentHandler( Result result) throws ConverterException;

}
