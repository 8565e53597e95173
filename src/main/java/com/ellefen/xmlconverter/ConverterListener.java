package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 *  This interface allows implementers to handle error callback notifications as 
 *  a result of error conditions that have occured during a conversion.
 *
 */
public interface ConverterListener
{
    /**
     * Each callback may throw ConverterException, so an implementation can rethrow the reported
     * exception rather than only record it.
     */
    void warning(ConverterException exception ) throws ConverterException;
    
    void error(ConverterException exception) throws ConverterException;
    
    void fatalError(ConverterException exception) throws ConverterException;
    

}
