/*
 * Adds StAX and SAX views of a resolved href to the single resolve method of the standard
 * URIResolver.
 */
package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

public interface StAXResolver extends URIResolver
{
    /**
     * Takes the same href and base pair as resolve.
     */
    XMLStreamReader getXMLStreamReader( String href, String base) throws XMLStreamException;
    
    /**
     * Failures here are thrown as ConverterException rather than XMLStreamException.
     */
    SAXSource getSAXSource( String href, String base) throws ConverterException;

}
