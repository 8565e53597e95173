/*
 * Parses a Source and sends its content as SAX events to a SAXResult, reporting problems through
 * an ErrorHandler that can be set.
 */
package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ErrorHandler;

public interface ToSAX
{
     void parse(Source xmlSource, SAXResult result) throws ConverterException;
 
     void setErrorHandler( ErrorHandler handler );

     ErrorHandler getErrorHandler();
}
