package com.ellefen.xmlconverter.exception;

/**
 * The native input does not have the format the adapter reads.
 */
public class InvalidFormatException extends ConverterException
{
  public InvalidFormatException(String message)
  {
    super(message);
  }
}
