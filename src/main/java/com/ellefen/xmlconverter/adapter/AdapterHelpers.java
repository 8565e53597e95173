package com.ellefen.xmlconverter.adapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static text and number helpers shared by the adapters. Number parsing is lenient: it reads the
 * digits it finds and yields 0 when there are none, and never throws.
 */
public class AdapterHelpers
{
    // Prevent instantiation of class.
    private AdapterHelpers()
    {
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * True for yes, y, true, on and 1, ignoring case and surrounding blanks.
     */
    public static boolean isTrue(String s)
    {
        if (s == null)
            return false;
        s = s.trim();
        return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("true")
            || s.equalsIgnoreCase("on") || s.equals("1");
    }

    /**
     * True for no, n, false, off and 0, ignoring case and surrounding blanks.
     */
    public static boolean isFalse(String s)
    {
        if (s == null)
            return false;
        s = s.trim();
        return s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n") || s.equalsIgnoreCase("false")
            || s.equalsIgnoreCase("off") || s.equals("0");
    }

    /**
     * As isTrue; null and anything else are false.
     */
    public static boolean toBoolean(String s)
    {
        return isTrue(s);
    }

    /**
     * The first character, or '\0' for null or "".
     */
    public static char toCharacter(String s)
    {
        return isEmpty(s) ? '\0' : s.charAt(0);
    }

    /**
     * Decimal value of the leading number of s (after blanks and an optional sign); 0 when there
     * is none.
     */
    public static int toInteger(String s)
    {
        return s == null ? 0 : toInteger(10, s, 0, s.length());
    }

    /**
     * As toInteger(String), reading from index start: ("EAN008", 3) gives 8.
     */
    public static int toInteger(String s, int start)
    {
        return s == null ? 0 : toInteger(10, s, start, s.length() - start);
    }

    /**
     * As toInteger(String) in the given radix: (16, "1F") gives 31.
     */
    public static int toInteger(int radix, String s)
    {
        return s == null ? 0 : toInteger(radix, s, 0, s.length());
    }

    /**
     * Value of the number in the length characters of s that begin at start, in the given radix.
     * Reading stops at the first character that is not a digit; a range that reaches outside s
     * is cut to s.
     */
    public static int toInteger(int radix, String s, int start, int length)
    {
        if (s == null)
            return 0;
        int i = Math.max(start, 0);
        int end = Math.min(s.length(), i + Math.max(length, 0));
        while (i < end && Character.isWhitespace(s.charAt(i)))
            i++;
        boolean negative = false;
        if (i < end && (s.charAt(i) == '-' || s.charAt(i) == '+'))
        {
            negative = s.charAt(i) == '-';
            i++;
        }
        long value = 0;
        for (; i < end; i++)
        {
            int digit = Character.digit(s.charAt(i), radix);
            if (digit < 0)
                break;
            value = value * radix + digit;
            if (value > Integer.MAX_VALUE)
                value = Integer.MAX_VALUE;
        }
        return (int) (negative ? -value : value);
    }

    /**
     * The value in the given radix, left-padded with zeros to width digits; width 0 pads
     * nothing: (7, 10, 2) gives "07".
     */
    public static String toString(int value, int radix, int width)
    {
        String digits = Integer.toString(Math.abs(value), radix).toUpperCase();
        StringBuilder sb = new StringBuilder();
        if (value < 0)
            sb.append('-');
        for (int i = digits.length(); i < width; i++)
            sb.append('0');
        sb.append(digits);
        return sb.toString();
    }

    /**
     * Field n (1-based) of text whose fields are separated by sep; a sep preceded by release is
     * data, and release '\0' means there is none. A missing field gives "". For a segment, field
     * 1 is the tag.
     */
    public static String nth(CharSequence text, int n, char sep, char release)
    {
        if (text == null || n < 1)
            return "";
        int field = 1;
        int start = 0;
        int len = text.length();
        for (int i = 0; i < len; i++)
        {
            char ch = text.charAt(i);
            if (release != '\0' && ch == release)
            {
                i++;        // the next character is data
                continue;
            }
            if (ch == sep)
            {
                if (field == n)
                    return text.subSequence(start, i).toString();
                field++;
                start = i + 1;
            }
        }
        return field == n ? text.subSequence(start, len).toString() : "";
    }

    /**
     * Index of the first '!' or '?' in s, or -1.
     */
    public static int indexMarker(String s)
    {
        if (s == null)
            return -1;
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch == '!' || ch == '?')
                return i;
        }
        return -1;
    }

    /**
     * The text after the fourth comma, or null when s has fewer than four.
     */
    public static String fifth(String s)
    {
        if (s == null)
            return null;
        int p = -1;
        for (int i = 0; i < 4; i++)
        {
            p = s.indexOf(',', p + 1);
            if (p < 0)
                return null;
        }
        return s.substring(p + 1);
    }

    /**
     * s without leading and trailing blanks; null stays null.
     */
    public static String trimWhitespace(String s)
    {
        return s == null ? null : s.trim();
    }

    /**
     * True when the two differ; two nulls are equal.
     */
    public static boolean changed(String a, String b)
    {
        return a == null ? b != null : !a.equals(b);
    }

    /**
     * True for a decimal number: blanks around, an optional sign, digits and at most one '.'.
     */
    public static boolean isNumber(String s)
    {
        if (s == null)
            return false;
        s = s.trim();
        int i = 0;
        if (s.length() > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+'))
            i++;
        boolean digit = false;
        boolean point = false;
        for (; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9')
                digit = true;
            else if (ch == '.' && !point)
                point = true;
            else
                return false;
        }
        return digit;
    }

    /**
     * s with &amp; &lt; &gt; " and ' written as entities, for use inside an attribute value.
     */
    public static String escapeForXmlAttribute(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Reads until len bytes are in buf or the stream ends.
     * @return the number of bytes read
     */
    public static int fullRead(InputStream in, byte[] buf, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            int n = in.read(buf, off + total, len - total);
            if (n < 0)
                break;
            total += n;
        }
        return total;
    }
}
