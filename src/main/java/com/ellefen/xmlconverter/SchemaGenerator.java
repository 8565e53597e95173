package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 *  The interface SchemaGenerator represents functionality that converters implement
 *  to provide schemas for the various types of non-XML forms.
 *
 */
public interface SchemaGenerator
{
    /**
     * Write out the result schema for this converter into the passed Result object.
     * This method is valid for SchemaGenerators that work on an internal program
     * loaded without a source program.
     *
     * @param result Any implementation of javax.xml.transform.Result, to receive the schema
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If anything prevents the conversion to schema.
     */
    void getSchema( Result result) throws ConverterException;


    /**
     * Write out the result schema for this converter into the passed Result object.
     *
     * @param sourceSheet The Source object for the original source program and/or schema.
     * @param result Any implementation of javax.xml.transform.Result, to receive the schema
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If anything prevents the conversion to schema.
     */
    void getSchema( Source sourceSheet, Result result) throws ConverterException;

    /**
     * Return an SAXSource object passing the resulting XML schema (xsd) to the
     * ContentHandler of an XMLReader.  This method is valid for
     * SchemaGenerators that work on an internal program
     * loaded without a source program.
     *
     * @return A SAXSource object.
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If anything prevents the conversion to schema.
     */
    SAXSource getSAXSource()  throws ConverterException;

    /**
     * Return an SAXSource object passing the resulting XML schema (xsd) to the
     * ContentHandler of an XMLReader.
     *
     * @param sourceSheet The source to create the schema of.
     * @return A SAXSource object.
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If anything prevents the conversion to schema.
     */
    SAXSource getSAXSource( Source sourceSheet)  throws ConverterException;



    /**
     * Return an XMLStreamReader to retrieve the resulting XML schema (xsd)
     * events. This method is valid for SchemaGenerators that work on an
     * internal program loaded without a source program.
     *
     * @return An XMLStreamReader object, to return events corresponding to the schema.
     * @exception javax.xml.stream.XMLStreamException If anything prevents the conversion to schema.
     */
    XMLStreamReader getXMLStreamReader() throws XMLStreamException;


    /**
     * Return an XMLStreamReader to retrieve the resulting XML schema (xsd)
     * events.
     *
     * @param sourceSheet  The source to create the schema of.
     * @return An XMLStreamReader object, to return events corresponding to the schema.
     * @exception javax.xml.stream.XMLStreamException If anything prevents the conversion to schema.
     */
    XMLStreamReader getXMLStreamReader( Source sourceSheet) throws XMLStreamException;


    /**
     * Determine if a source program is required by the SchemaGenerator.
     *
     * @return True if a source program is required, false otherwise.
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If anything prevents the conversion to schema.
     */
    boolean requiresSource() throws ConverterException;



    /**
     * Return the configuration object for the SchemaGenerator.
     */
    Configuration getConfiguration();
}
