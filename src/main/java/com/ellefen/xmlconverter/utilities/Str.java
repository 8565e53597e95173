package com.ellefen.xmlconverter.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Static string helpers.
 */
public class Str
{
    /**
     * Splits s at every sep; empty fields are kept, so "a,,b" gives "a", "", "b".
     */
    public static String[] split(String s, char sep)
    {
        if (s == null)
            return new String[0];
        List<String> parts = new ArrayList<String>();
        int from = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, from))
        {
            parts.add(s.substring(from, i));
            from = i + 1;
        }
        parts.add(s.substring(from));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Splits s into exactly count entries: the last keeps the rest of s, separators included, and
     * entries beyond the fields s has are null.
     */
    public static String[] split(String s, char sep, int count)
    {
        return split(s, 0, sep, count);
    }

    /**
     * Splits s from index start into exactly count entries, as split(String, char, int) does.
     */
    public static String[] split(String s, int start, char sep, int count)
    {
        String[] parts = new String[count];
        int from = start;
        for (int n = 0; n < count && from <= s.length(); n++)
        {
            int i = n == count - 1 ? -1 : s.indexOf(sep, from);
            parts[n] = s.substring(from, i < 0 ? s.length() : i);
            from = i < 0 ? s.length() + 1 : i + 1;
        }
        return parts;
    }

    public static int countChars(String s, char c)
    {
        int n = 0;
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, i + 1))
            n++;
        return n;
    }
}
