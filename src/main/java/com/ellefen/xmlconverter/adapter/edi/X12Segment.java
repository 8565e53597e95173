/*
 * Represents an X12 segment, built through StandardSegment either empty by name or from raw
 * segment text, and its escape step appends each element to the cache unaltered.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class X12Segment extends StandardSegment
{
  public X12Segment(Dialect d, String name, int segNum) throws ConverterException
  {
    super(d, name, segNum);
  }

  public X12Segment(Dialect d, String name, StrBuilder raw, int segNum) throws ConverterException
  {
    super(d, name, raw, segNum);
  }

  protected void escape(String element, StrBuilder cache) throws ConverterException
  {
    cache.append(element);
  }
}
