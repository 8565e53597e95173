/*
 * An IOException that carries a message and, through the second constructor, a cause attached with
 * initCause instead of being passed to the super constructor.
 */
package com.ellefen.xmlconverter.exception;

import java.io.IOException;

public class DifferenceException extends IOException
{    
    public DifferenceException(final String message)
    {    
        super(message);
    }
    
    public DifferenceException(final String message, final Throwable cause)
    {    
        super(message);
        initCause(cause);
    }
}
