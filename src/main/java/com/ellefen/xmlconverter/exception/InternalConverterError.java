package com.ellefen.xmlconverter.exception;

/**
 * An internal state of the converter that should not occur. It is unchecked, and a job that meets
 * it fails like on any other exception.
 */
public class InternalConverterError extends RuntimeException
{
  public InternalConverterError(String message)
  {
    super(message);
  }
}
