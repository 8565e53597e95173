/*
 * Checks and converts TRADACOMS field values between their EDI form and a readable form. time
 * turns HHMM or HHMMSS into HH:MM:SS, ean checks the layout of an article number, and number moves
 * a decimal value between an explicit point and an implied-decimal form sized by the Runtype's
 * maximum and scale. Problems are reported through EDI.error with an Erc code and the context;
 * time then returns null, and number returns its input unchanged on a bad character.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class TRADACOMSTypeLib
{

  static String time(EDI e, EDIContext ctx, String time) throws ConverterException
  {
    if (time == null) { return (null); }

    time = time.trim();

    // Blank or null input yields null with no error reported.
    if (time.length() == 0)
    {
      return (null);
    }
    else if ((time.length() != 4) && (time.length() != 6))
    {
      e.error(Erc.E19, ctx, time);
      return (null);
    }
    else
    {
      for (int i = 0; i < time.length(); i++)
      {
        if (time.charAt(i) < '0' || time.charAt(i) > '9')
        {
          e.error(Erc.E19, ctx, time);
          return (null);
        }
      }
    }


    // E.g. "0930" gives 09:30:00 and "093045" gives 09:30:45; seconds are zero for four digits.
    int hh = 10 * (time.charAt(0) - '0') + (time.charAt(1) - '0');
    if ((hh < 00) || (hh > 23))
    {
      e.error(Erc.E19, ctx, time);
      return (null);
    }
    int mm = 10 * (time.charAt(2) - '0') + (time.charAt(3) - '0');
    if ((mm < 00) || (mm > 59))
    {
      e.error(Erc.E19, ctx, time);
      return (null);
    }
    int ss = 0;
    if (time.length() == 6)
    {
      ss = 10 * (time.charAt(4) - '0') + (time.charAt(5) - '0');
      if ((ss < 00) || (ss > 59))
      {
        e.error(Erc.E19, ctx, time);
        return (null);
      }
    }


    return (AdapterHelpers.toString(hh, 10, 2) + ":" + AdapterHelpers.toString(mm, 10, 2) + ":" + AdapterHelpers.toString(ss, 10, 2));
  }

  static void ean(EDI e, EDIContext ctx, Runtype rt, String ean) throws ConverterException
  {
    if (ean == null) { return; }

    ean = ean.trim();
    if (ean.length() == 0)
      return;

    // This return is needed because the checks below index characters up to position 14; from here
    // on each failing check reports E12 without stopping, so one value can report several errors.
    if (ean.length() < 13 || ean.length() > 15)
    {
      e.error(Erc.E12, ctx, ean, null, null, null, rt.code());
      return;
    }
    for (int i = 0;i <= 11; i++)
    {
      if (ean.charAt(i) < '0' || ean.charAt(i) > '9')
      {
        e.error(Erc.E12, ctx, ean, null, null, null, rt.code());
      }
    }

    // The 13th character may be a digit or 'X'.
    if (ean.charAt(12) >= '0' && ean.charAt(12) <= '9')
    {
    }
    else if (ean.charAt(12) =='X')
    {
    }
    else
    {
      e.error(Erc.E12, ctx, ean, null, null, null, rt.code());
    }


    if (ean.length() == 14 && (ean.charAt(13) < '0' || ean.charAt(13) > '9'))
    {
      e.error(Erc.E12, ctx, ean, null, null, null, rt.code());
    }

    // A 15-character value must have a space at index 13, followed by a digit or uppercase letter.
    if (ean.length() == 15)
    {
      if (ean.charAt(13) !=' ')
      {
        e.error(Erc.E12, ctx, ean, null, null, null, rt.code());
      }
      if (ean.charAt(14) >= '0' && ean.charAt(14) <= '9')
      {
      }
      else if (ean.charAt(14) >= 'A' && ean.charAt(14) <= 'Z')
      {
      }
      else
      {
        e.error(Erc.E12, ctx, ean, null, null, null, rt.code());
      }
    }

    return;
  }

  /**
   * With toEDI true, the input holds an explicit decimal point and the result is implied-decimal.
   * With toEDI false, the reverse applies. A leading '+' is skipped only when toEDI is false.
   */
  static String number(EDI e, EDIContext ctx, boolean toEDI, String value, boolean pic, Runtype rt) throws ConverterException
  {
    int max = rt.maximum();
    int scale = rt.scale();

    int i = 0;
    int len = value.length();
    String ws = " \t\r\n";

    // Leading and trailing space, tab, CR and LF are skipped by moving i and len, without copying
    // the string.
    for (;i < len && ws.indexOf(value.charAt(i)) != -1;i++);
    for (;i < len && ws.indexOf(value.charAt(len - 1)) != -1;len--);

    boolean neg = false;
    // A leading '+' is accepted only when reading from EDI; when writing, it reaches the digit
    // loop below and is reported as E32.
    if (!toEDI && i < len && value.charAt(i) == '+')
    {
      i++;
    }
    else if (i < len && value.charAt(i) == '-')
    {
      neg = true;
      i++;
    }

    StrBuilder bf1 = new StrBuilder(max);
    StrBuilder bf2 = new StrBuilder(max);
    if (toEDI)
    {
      boolean dec = false;
      char charDec = e.getSymbol().charDecimal();
      while (i < len)
      {
        char c = value.charAt(i++);
        // The symbol's decimal character, comma and period all count as the decimal point; a
        // second one reports E32 with its 1-based position and returns the input unchanged.
        if (c == charDec || c == ',' || c == '.')
        {
          if (dec)
          {
            e.error(Erc.E32, ctx, value, c + "", i + "", value.length() + "");
            return (value);
          }
          dec = true;
        }
        else if (c >= '0' && c <= '9')
        {
          if (dec)
          {
            bf2.append(c);
          }
          else
          {
            // Leading integer zeros are dropped, so "007.5" keeps only "7" before the point.
            if (bf1.length() > 0 || c != '0')
            {
              bf1.append(c);
            }
          }
        }
        else
        {
          e.error(Erc.E32, ctx, value, c + "", i + "", value.length() + "");
          return (value);
        }
      }
      // Trailing fraction zeros are removed before the scale check and the padding.
      while (bf2.length() > 0 && bf2.charAt(bf2.length() - 1) == '0')
      {
        bf2.setLength(bf2.length() - 1);
      }

      // E89 and E90 only report; the value is still built, and fraction digits beyond scale are
      // kept rather than cut.
      if (pic)
      {
        if (bf2.length() > scale)
        {
          e.error(Erc.E89, ctx, bf2.length() + "", scale + "");
        }
        if (bf1.length() > (rt.maximum() - scale))
        {
          e.error(Erc.E90, ctx, bf1.length() + "", (rt.maximum() - scale) + "");
        }
      }

      // Leading zeros are skipped, so a zero with no fraction digits keeps one "0".
      if (bf1.length() == 0 && bf2.length() == 0 && scale == 0)
      {
        bf1.append('0');
      }
      if (neg) 
      { 
        bf1.insert(0, '-'); 
      }
      // E.g. "12.50" with scale 3: bf1 "12", bf2 "5" padded to "500", result "12500"; a negative
      // value gets '-' in front.
      while (bf2.length() < scale)
      {
        bf2.append('0');
      }
      bf1.append(bf2);

      return (bf1.toString());
    }
    else
    {
      while (i < len)
      {
        char c = value.charAt(i);
        if (c < '0' || c > '9')
        {
          e.error(Erc.E32, ctx, value, c+"", 1+i+"", value.length()+"");
          return (value);
        }
        bf1.append(c);
        i++;
        max--;
      }
      // Left-pads so at least one integer digit remains after splitting off scale digits: "5" with
      // scale 2 becomes "005", giving integer "0" and fraction "05".
      if (scale > 0)
      {
        while (bf1.length() < (scale + 1))
        {
          bf1.insert(0, '0');
        }
      }
      if (scale > 0)
      {
        bf2.append(bf1.substring(bf1.length()-scale));
        bf1.setLength(bf1.length()-scale);
      }
      while (bf1.length() > 0 && bf1.charAt(0) == '0')
      {
        bf1.deleteCharAt(0);
      }
      while (bf2.length() > 0 && bf2.charAt(bf2.length()-1) == '0')
      {
        bf2.setLength(bf2.length() - 1);
      }

      // Continuing, "005" strips to integer "" and fraction "05", so the result is "0.05"; "12500"
      // with scale 3 gives "12.5". A zero value returns "0" with no sign.
      if (bf1.length() > 0)
      {
        if (bf2.length() > 0)
        {
          return ((neg ? "-" : "") + bf1.toString() + "." + bf2.toString());
        }
        else
        {
          return ((neg ? "-" : "") + bf1.toString());
        }
      }
      else
      {
        if (bf2.length() > 0)
        {
          return ((neg ? "-0." : "0.") + bf2.toString());
        }
        else
        {
          return ("0");
        }
      }
    }

  }

}
