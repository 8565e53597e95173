package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.SchemaGenerator;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * Writes the XML Schema of a converter's XML, either from the converter's parameters alone or
 * from a sample of native data (for EDI the dialect, version and message are then taken from the
 * sample). The schema is written by the adapter after initToXsd.
 */
public class SchemaGenImpl extends ConverterImpl implements SchemaGenerator
{
    public SchemaGenImpl(String convStyle, Configuration configuration) throws ConverterException
    {
        super(ConverterImpl.TO_SCHEMA, convStyle, configuration);
    }

    public SchemaGenImpl(Source convStyle, Configuration configuration) throws ConverterException
    {
        super(ConverterImpl.TO_SCHEMA, convStyle, configuration);
    }

    /**
     * The schema generator of owner's adapter, configuration and handlers (Converter.analyze).
     */
    SchemaGenImpl(ConverterImpl owner)
    {
        super(ConverterImpl.TO_SCHEMA, owner);
    }

    /**
     * Starts schema output instead of XML output.
     */
    public void initTo(AdapterBase adapter) throws Exception
    {
        adapter.initToXsd();
    }

    public void getSchema(Result result) throws ConverterException
    {
        convert(null, result);
    }

    public void getSchema(Source sample, Result result) throws ConverterException
    {
        convert(sample, result);
    }

    public SAXSource getSAXSource() throws ConverterException
    {
        return getSAXSource(null);
    }

    public SAXSource getSAXSource(Source sample) throws ConverterException
    {
        return new SAXSource(new ConvertToXMLImpl.ConvertingReader(this, sample), new InputSource(sample == null ? null : sample.getSystemId()));
    }

    public XMLStreamReader getXMLStreamReader() throws XMLStreamException
    {
        return getXMLStreamReader(null);
    }

    public XMLStreamReader getXMLStreamReader(Source sample) throws XMLStreamException
    {
        return ConvertToXMLImpl.pull(this, sample);
    }

    public boolean requiresSource() throws ConverterException
    {
        return super.requiresSource();
    }
}
