/*
 * Reads eight bytes as an IEEE 754 double, in the byte order chosen by m_endian, and returns its
 * decimal text through rescaleNumber. Any exponent that Double.toString produces is folded into
 * the scale instead of being kept in the string.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;

public class FDouble extends Field {
  public String convert(char[] data, int start, int end) {
    if ((end - start) < 8)
      return ("");

    long b0, b1, b2, b3, b4, b5, b6, b7;

    // When m_endian is true, the first byte is the most significant; otherwise the eight bytes are
    // taken in reverse order.
    if (m_endian) {
      b0 = (data[start] & 0xFF);
      b1 = (data[start + 1] & 0xFF);
      b2 = (data[start + 2] & 0xFF);
      b3 = (data[start + 3] & 0xFF);
      b4 = (data[start + 4] & 0xFF);
      b5 = (data[start + 5] & 0xFF);
      b6 = (data[start + 6] & 0xFF);
      b7 = (data[start + 7] & 0xFF);
    }
    else {
      b0 = (data[start + 7] & 0xFF);
      b1 = (data[start + 6] & 0xFF);
      b2 = (data[start + 5] & 0xFF);
      b3 = (data[start + 4] & 0xFF);
      b4 = (data[start + 3] & 0xFF);
      b5 = (data[start + 2] & 0xFF);
      b6 = (data[start + 1] & 0xFF);
      b7 = (data[start + 0] & 0xFF);
    }

    double value = Double.longBitsToDouble((b0 << 56) + (b1 << 48) + (b2 << 40) + (b3 << 32) +
                                           (b4 << 24) + (b5 << 16) + (b6 << 8) + b7);
    String str = Double.toString(value);
    int scale = m_scale;

    // Double.toString uses scientific notation for very large or very small magnitudes. For
    // example, with 1.0E10 the exponent 10 is added to the scale and only 1.0 is passed on.
    int index = str.indexOf('E');
    if (index != -1) {
      scale += AdapterHelpers.toInteger(str, index + 1);
      str = str.substring(0, index);
    }

    return (rescaleNumber(str, scale));
  }
}
