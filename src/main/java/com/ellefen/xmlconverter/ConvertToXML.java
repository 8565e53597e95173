package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 *
 * The interface ConvertToXML represents functionality that converters of
 * non-XML formats implement.
 *
 * Converters of non-XML formats to XML implement this interface to provide
 * an XMLStreamReader or a SAXSource
 * to read the bytes of non-xml formatted input from the Source passed in.
 *
 */
public interface ConvertToXML extends Converter
{
    /**
     * Returns an XMLStreamReader which will properly convert the non-xml Source to XML format.
     * @param xmlSource A non-xml Source whose bytes shall be converted
     * @throws javax.xml.stream.XMLStreamException If there are problems with the underlying parser.
     */
    XMLStreamReader getXMLStreamReader(Source xmlSource) throws XMLStreamException;

    /**
     * Returns a SAXSource which will read the non-XML Source and convert it to XML.
     * @param xmlSource A non-xml Source whose bytes shall be converted
     * @throws com.ellefen.xmlconverter.exception.ConverterException If there are problems with the underlying parser.
     */
    SAXSource getSAXSource( Source xmlSource) throws ConverterException;
}
