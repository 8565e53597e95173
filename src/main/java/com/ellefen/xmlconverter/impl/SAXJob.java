package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.Smart;

import javax.xml.transform.ErrorListener;

import org.xml.sax.ErrorHandler;

/**
 * The job for a SAXSource input. It runs as Job does: toward XML the adapter reads the
 * SAXSource's InputSource; from XML the source's sender parses it with the SAXSource's
 * XMLReader and feeds the adapter's handler.
 */
public class SAXJob extends Job
{
    public SAXJob(
        ConverterImpl converter,
        Smart.SmartSAXSource source,
        Smart.SmartResult result,
        AdapterBase adapter,
        Configuration configuration,
        ErrorHandler callersErrorHandler,
        ErrorListener callersErrorListener)
        throws ConverterException
    {
        super(converter, source, result, adapter, configuration, callersErrorHandler, callersErrorListener);
    }
}
