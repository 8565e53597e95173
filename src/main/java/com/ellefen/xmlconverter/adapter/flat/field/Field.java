package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.adapter.platform.Numbers;

/**
 * One field of a flat record layout: its name, where its bytes lie in the record and how they
 * become text. This class itself is the text field; the subclasses convert packed and zoned
 * decimals and binary floating point. m_scale is a power of ten, so -2 means two implied decimals,
 * and m_endian is true when the first byte is the most significant.
 */
public class Field {
  protected String m_name;
  protected int m_offset;
  protected int m_length;
  protected int m_scale = 0;
  protected boolean m_endian = true;
  protected Flat.Region m_region;

  /**
   * Called once by Flat while it reads the description, before any convert.
   */
  public void define(Flat.Region region, String name, int offset, int length,
                     int scale, boolean endian) {
    m_region = region;
    m_name = name;
    m_offset = offset;
    m_length = length;
    m_scale = scale;
    m_endian = endian;
  }

  public String getName() {
    return (m_name);
  }

  public int getOffset() {
    return (m_offset);
  }

  public int getLength() {
    return (m_length);
  }

  /**
   * A text field is its decoded characters without the trailing blanks that pad it to length.
   */
  public String convert(char[] data, int start, int end) {
    while (end > start && data[end - 1] == ' ')
      end--;

    return (new String(data, start, end - start));
  }

  /**
   * Returns number times ten to the power scale, in plain notation and without trailing zeros in
   * the fraction: ("12345", -2) gives "123.45" and ("1.5", 10) gives "15000000000". A value that is
   * not a number, such as "NaN" from a float field, comes back unchanged.
   */
  protected static String rescaleNumber(String number, int scale) {
    try {
      return (Numbers.rescale(number, -scale, '.', true));
    }
    catch (NumberFormatException ex) {
      return (number);
    }
  }
}
