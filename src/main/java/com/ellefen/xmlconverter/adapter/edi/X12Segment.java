package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class X12Segment extends StandardSegment
{
  public X12Segment(Dialect d, String code, int offset) throws ConverterException
  {
    super(d, code, offset);
  }

  public X12Segment(Dialect d, String code, StrBuilder prefix, int offset) throws ConverterException
  {
    super(d, code, prefix, offset);
  }

  /**
   * X12 elements are appended unchanged; no release character is inserted.
   */
  protected void escape(String element, StrBuilder cache) throws ConverterException
  {
    cache.append(element);
  }
}
