package com.ellefen.xmlconverter.exception;

/**
 * A converter was given a source, result or argument that it cannot work with.
 */
public class ConverterArgumentException extends ConverterException
{
  public ConverterArgumentException(String message)
  {
    super(message);
  }
}
