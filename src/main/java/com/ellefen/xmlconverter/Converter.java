package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.OutputStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.xml.sax.ErrorHandler;

/**
 * 
 * This interface 
 * represents one or more conversion paths, and presents them using the
 * javax.xml.transform Source and Result classes.
 * <p>
 * To perform a conversion, pass your source as an instance of the
 * javax.xml.transform.Source class.  The conversion output will be 
 * written to a javax.xml.transform.Result object.
 */

public interface Converter
{
    /**
     * Converts the Source to the Result form using the default sheet for the Converter.
     * @param xmlSource The non-xml or xml Source to convert.
     * @param result On input, a Result object to write XML or non-xml bytes.  On output, the results of the conversion.
     * @exception com.ellefen.xmlconverter.exception.ConverterException If the conversion cannot be performed.
     * @return Conversion object to retrieve status of conversion and cancel the conversion if desired.
     */
    public Conversion convert( Source xmlSource, Result result) throws ConverterException;

    /**
     * Converts the Source to the Result form.
     * @param xmlSource The xml or non-xml Source to convert.
     * @param result On input, a Result object to write bytes.  On output, the converted Source.
     * @param stylesheet An optional stylesheet to use to convert the source.
     * @exception com.ellefen.xmlconverter.exception.ConverterException If the conversion cannot be performed.
     */
    public Conversion convert( Source xmlSource, Result result, Source stylesheet) throws ConverterException;

    /**
     * Analyzes the Source, writing the analysis to the Result.
     * @param xmlSource The Source to analyze.
     * @param result A Result object to receive the analysis.
     * @exception com.ellefen.xmlconverter.exception.ConverterException If the analysis cannot be performed.
     * @return Conversion object to retrieve status of the analysis and cancel it if desired.
     */
    public Conversion analyze( Source xmlSource, Result result) throws ConverterException;

    /**
     * Returns an OutputStream for the given Result.
     * @param result The Result object to obtain an OutputStream for.
     * @throws ConverterException If the OutputStream cannot be obtained.
     */
    public OutputStream getOutputStream(  Result result)  throws ConverterException;

    /**
     * Retrieves the configuration object for the Converter.
     */
    public Configuration getConfiguration();

    /**
     * Registers a listener which will receive errors that occur during conversion.
     */
    public void setErrorListener( ErrorListener listener);

    /**
     * Retrieves a previously registered listener.
     */
    public ErrorListener getErrorListener();
    
    /**
     * Sets an ErrorHandler to receive error messages that may occur as a result of conversion.
     */
    public void setErrorHandler( ErrorHandler handler);

    /**
     * Retrieves a previously registered error handler which may receive error messages that may occur as a result of conversion.
     */
    public ErrorHandler getErrorHandler();

}
