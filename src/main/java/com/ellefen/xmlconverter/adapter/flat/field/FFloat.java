/*
 * Reads four bytes as an IEEE 754 float, in the byte order chosen by m_endian, and returns its
 * decimal text through rescaleNumber, with any exponent moved into the scale.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;

public class FFloat extends Field {
  public String convert(char[] data, int start, int end) {
    if ((end - start) < 4)
      return ("");

    long b0, b1, b2, b3;

    if (m_endian) {
      b0 = (data[start] & 0xFF);
      b1 = (data[start + 1] & 0xFF);
      b2 = (data[start + 2] & 0xFF);
      b3 = (data[start + 3] & 0xFF);
    }
    else {
      b0 = (data[start + 3] & 0xFF);
      b1 = (data[start + 2] & 0xFF);
      b2 = (data[start + 1] & 0xFF);
      b3 = (data[start + 0] & 0xFF);
    }

    // The bytes are summed in a long and narrowed to int, so a top byte of 0x80 or more sets the
    // float's sign bit.
    float value = Float.intBitsToFloat((int) ((b0 << 24) + (b1 << 16) + (b2 << 8) + b3));
    String str = Float.toString(value);
    int scale = m_scale;

    // For example, 1.5E-5 lowers the scale by 5, and only 1.5 is kept.
    int index = str.indexOf('E');
    if (index != -1) {
      scale += AdapterHelpers.toInteger(str, index + 1);
      str = str.substring(0, index);
    }

    return (rescaleNumber(str, scale));
  }
}
