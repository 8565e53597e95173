package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.IOException;

/**
 * Receives notifications about the progress of a conversion from the objects taking part in it.
 *
 *
 */
public interface IConversionController
{
    /**
    * Called when a notifier's output is closed.
     *
     * @param item for which the close was called.
     * @throws com.ellefen.xmlconverter.exception.ConverterException if the close cannot be handled.
    */
    void bosClosed( IConversionControllerNotifier item) throws ConverterException;

    /**
     * Called when the conversion for the item has finished.
     *
     * @param item whose conversion finished.
     * @throws IOException if finishing fails.
    */
    void conversionFinished(IConversionControllerNotifier item) throws IOException;

    /**
     * Called when the conversion for the item failed.
     *
     * @param item whose conversion failed.
     * @param failure the cause of the failure.
    */
    void conversionException(IConversionControllerNotifier item, Exception failure);
}
