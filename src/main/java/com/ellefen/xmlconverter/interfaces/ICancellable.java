package com.ellefen.xmlconverter.interfaces;

/**
 * A null cause still requests cancellation, with a generic cancellation meaning.
 */
public interface ICancellable
{
    /**
     * The adapter must cooperatively be ready to catch when this method is invoked and cancel itself at the next available
     * convenience.
     *
     * @param cause to a cause or NULL, meaning cancel.
     */
    void cancel(Throwable cause);
}
