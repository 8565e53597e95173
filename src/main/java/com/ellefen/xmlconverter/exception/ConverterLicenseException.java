package com.ellefen.xmlconverter.exception;

/**
 * The licence does not permit the requested converter or dialect.
 */
public class ConverterLicenseException extends ConverterException
{
  public ConverterLicenseException(String message)
  {
    super(message);
  }
}
