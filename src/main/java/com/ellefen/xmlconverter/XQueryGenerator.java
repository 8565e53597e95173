package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 *
 * The interface XQueryGenerator represents functionality that converters implement
 * to provide xquery query statements for the various types of non-XML forms.
 *
 */
public interface XQueryGenerator
{
    /**
     * Write out the result xquery for this converter into the passed Result object.
     * This method is valid for XQueryGenerators that work on an internal query
     * loaded without a source program.
     * @param result Any implementation of javax.xml.transform.Result, to receive the query statements
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If anything prevents the conversion to query.
     */
    void getXQuery( Result result) throws ConverterException;


    /**
     * Write out the result xquery for this converter into the passed Result object.
     * @param sourceSheet The Source object for the original source program and/or schema.
     * @param result Any implementation of javax.xml.transform.Result, to receive the query statements
     *
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If anything prevents the conversion to query.
     */
    void getXQuery( Source sourceSheet, Result result) throws ConverterException;



    /**
     * Determine if a source program is required by the XQueryGenerator.
     *
     * @return True if a source program is required, false otherwise.
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If anything prevents the conversion to query.
     */
    boolean requiresSource() throws ConverterException;


    /**
     * Return the configuration object for the XQueryGenerator.
     */
    Configuration getConfiguration();


}
