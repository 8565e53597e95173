package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * A Cargo-IMP line. The line is its own data from the first character on (the tag is position 1);
 * fields carry their separators as literal positions, so the line is written back as the plain
 * concatenation of its values, without release characters.
 */
public class CargoSegment extends StandardSegment
{
  public CargoSegment(CARGO d, String name, int segNum) throws ConverterException
  {
    super(d, name, segNum);
  }

  public CargoSegment(CARGO d, String name, StrBuilder raw, int segNum) throws ConverterException
  {
    super(d, name, raw, segNum);
  }

  /**
   * Values in position order, components in order, first repetition only; a line without values
   * is written as its name. The line ends with the dialect's line end, else CR LF.
   */
  protected void generateEDI(StrBuilder out) throws Exception
  {
    int start = out.length();
    int countPos = getChildCount();
    for (int pos = 1; pos <= countPos; pos++)
    {
      int countSub = getChildCount(pos, 1);
      if (countSub == 0)
      {
        String value = getTokenValue(pos, 0, 0, 1);
        if (value != null) out.append(value);
      }
      for (int sub = 1; sub <= countSub; sub++)
      {
        String value = getTokenValue(pos, sub, 0, 1);
        if (value != null) out.append(value);
      }
    }
    if (out.length() == start) out.append(name());
    char[] eol = getDialect().eol();
    if (eol.length > 0) out.append(eol, 0, eol.length);
    else out.append("\r\n");
  }

  /**
   * Cargo-IMP has no release character; values are written unchanged.
   */
  protected void escape(String text, StrBuilder edi) throws ConverterException
  {
    edi.append(text);
  }
}
