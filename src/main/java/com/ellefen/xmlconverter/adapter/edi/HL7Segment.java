package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * An HL7 segment. The synthetic message trailer MST is never written to HL7, and separators in
 * data are written as the HL7 escape sequences \F\, \S\, \R\, \T\ and \E\ (with the escape
 * character of the encoding characters).
 */
public class HL7Segment extends StandardSegment
{
  public HL7Segment(Dialect d, String name, int segNum) throws ConverterException
  {
    super(d, name, segNum);
  }

  public HL7Segment(Dialect d, String name, StrBuilder raw, int segNum) throws ConverterException
  {
    super(d, name, raw, segNum);
  }

  /**
   * MST only closes the message; it has no HL7 form.
   */
  protected void generateEDI(StrBuilder out) throws Exception
  {
    if (HL7.MST.equals(name()))
      return;
    super.generateEDI(out);
  }

  /**
   * Field, component, repetition and subcomponent separators and the escape character itself are
   * replaced by their escape sequences; a segment terminator in data becomes a hexadecimal escape.
   */
  protected void escape(String text, StrBuilder edi) throws ConverterException
  {
    char escape = ((HL7) getDialect()).getEscape();
    char element = m_symbol.peekElement();
    char component = m_symbol.peekComponent();
    char repeat = m_symbol.peekRepeat();
    char tertiary = m_symbol.peekTertiary();
    char segment = m_symbol.peekSegment();

    for (int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      char code = 0;
      if (ch == element) code = 'F';
      else if (ch == component) code = 'S';
      else if (ch == repeat) code = 'R';
      else if (ch == tertiary) code = 'T';
      else if (ch == escape) code = 'E';

      if (code != 0)
      {
        edi.append(escape).append(code).append(escape);
      }
      else if (ch == segment)
      {
        edi.append(escape).append('X');
        String hex = Integer.toHexString(ch).toUpperCase();
        if (hex.length() % 2 == 1) edi.append('0');
        edi.append(hex).append(escape);
      }
      else
      {
        edi.append(ch);
      }
    }
  }
}
