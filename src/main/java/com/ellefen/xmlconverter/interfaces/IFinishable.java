package com.ellefen.xmlconverter.interfaces;

import java.io.IOException;

/**
 * Call only after the last write(), because the implementer relies on that order.
 */
public interface IFinishable
{
    /**
     * Identify that the caller is done calling write().
     * This method should be called when all write() methods have been called.
     *
     * @throws IOException is throws if there is a problem with any of the processing performed by this method.
    */
    void finished() throws IOException;
}
