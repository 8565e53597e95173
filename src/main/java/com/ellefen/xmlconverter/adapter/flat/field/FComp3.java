/*
 * Decodes a packed-decimal field, two digit nibbles per byte with the sign in the low nibble of
 * the last byte, into a signed digit string. That string is passed with the scale to
 * rescaleNumber.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public class FComp3 extends Field {
  public String convert(char[] data, int start, int end) {
    return (engine(data, start, end, m_scale));
  }

  public static String convert(String data, int scale) {
    return (engine(data.toCharArray(), 0, data.length(), scale));
  }

  private static String engine(char[] data, int start, int end, int scale) {
    if ((end - start) < 1)
      return ("");

    StrBuilder sb = new StrBuilder(2 * (end - start) + 1);
    // The low nibble of the last byte is the sign: 0xB or 0xD means negative, and any other value
    // reads as positive.
    int sign = (data[end - 1] & 0xF);
    boolean negative = ((sign == 11) || (sign == 13));

    if (negative)
      sb.append('-');

    for (int i = start; i < (end - 1); i++) {
      char digit = (char) (((data[i] & 0xF0) >> 4) + '0');

      // Leading zeros are dropped while nothing but the optional '-' has been appended. For
      // example, bytes 0x00 0x12 0x3D give sign 0xD, then skip 0 and 0, then append 1 and 2,
      // giving -123.
      if (!((digit == '0') && (sb.length() <= (negative ? 1 : 0))))
          sb.append(digit);

      digit = (char) ((data[i] & 0xF) + '0');

      if (!((digit == '0') && (sb.length() <= (negative ? 1 : 0))))
          sb.append(digit);
    }

    // The high nibble of the last byte is the final digit, and it is appended only if it falls in
    // 0 to 9.
    char digit = (char) ((data[end - 1] >> 4) + '0');

    if ((digit >= '0') && (digit <= '9'))
      sb.append(digit);

    return (rescaleNumber(sb.toString(), scale));
  }
}
