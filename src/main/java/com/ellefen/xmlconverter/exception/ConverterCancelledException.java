package com.ellefen.xmlconverter.exception;

import com.ellefen.xmlconverter.utilities.Translate;

/**
 * The conversion was cancelled without a more specific cause.
 */
public class ConverterCancelledException extends ConverterException
{
  public ConverterCancelledException()
  {
    super(Translate.format("job.cancelled"));
  }
}
