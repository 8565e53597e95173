package com.ellefen.xmlconverter;

import javax.xml.transform.ErrorListener;

import org.xml.sax.ErrorHandler;

/**
 * This class represents the process and status of a single data conversion.
 *
 */
public abstract class Conversion implements ErrorHandler, ErrorListener
{
    /**
     * Get the current status of the conversion.
     *
     */
    abstract public ConversionStatus getConversionStatus();

    /**
     * Cancel the conversion operation with a generic cancellation cause.
     */
    abstract public void cancel();

    /**
     * Cancel the conversion operation with a specified cause.
     */
    abstract public void cancel(java.lang.Throwable cause);
}
