/*
 * Decodes zoned-decimal text, one digit per character, into a signed digit string for
 * rescaleNumber. Each decoded character is first mapped back to its zoned byte by a Cypher. The
 * low nibble of that byte is the digit, and a zone nibble of 0xD or 0xB marks a negative value. A
 * field instance builds its Cypher from its document's encoding and caches it in m_cypher, while
 * the static entry point builds a fresh one from the given encoding name on every call.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

public class FZoned extends Field {
  /**
   * Stays null until the first instance convert call, then is reused for every later call on this
   * field.
   */
  private Cypher m_cypher = null;

  public String convert(char[] data, int start, int end) {
    return (convert(data, start, end, m_scale, null, this));
  }

  public static String convert(String data, String code, int scale) {
    return (convert(data.toCharArray(), 0, data.length(), scale, code, null));
  }

  private static String convert(char[] data, int start, int end,
                        int scale, String code, FZoned owner) {
    if ((end - start) < 1)
      return ("");

    Cypher cypher = (owner != null ? owner.m_cypher : null);

    if (cypher == null) {
      // A null or empty encoding name, or raw, gives the identity table.
      cypher = new Cypher((owner == null ? code : owner.m_region.getDocument().getEncoding()));
      if (owner != null)
        owner.m_cypher = cypher;
    }

    StrBuilder sb = new StrBuilder(end - start);
    boolean negative = false;

    // Characters that map to 0 are skipped. The negative flag is overwritten on each mapped
    // character, so only the last one's zone decides the sign. With the fallback table, '1' '2'
    // '}' map to 0xF1 0xF2 0xD0 and give -120.
    for (int i = start; i < end; i++) {
      char digit = cypher.one(data[i]);

      if (digit != (char) 0) {
        negative = ((digit & 0xF0) == 0xD0 || (digit & 0xF0) == 0xB0);
        digit = (char) (digit & 0x0F);
        if (!(sb.length() <= 0 && digit <= 0))
          sb.append((char) (digit + '0'));
      }
    }

    // When every digit was zero or unmapped, the result is returned directly as 0 or -0, without
    // rescaling.
    if (sb.length() == 0)
      return (negative ? "-0" : "0");

    if (negative)
      sb.insert(0, '-');

    return (rescaleNumber(sb.toString(), scale));
  }

  /**
   * Maps decoded characters back to zoned bytes. m_coded holds the character each byte decodes to
   * and m_plain holds the byte itself, kept in pairs and ordered by m_coded so that one() can
   * binary search.
   */
  private static class Cypher {
    Cypher(String code) {
      if (code == null || code.length() == 0 || code.equalsIgnoreCase("raw")) {
        identity();
      }
      else {
        populate(code);
        sort();
      }

      classify(code);
    }

    /**
     * Holds 60 entries: zone nibbles 0xA through 0xF, each combined with digit nibbles 0 through
     * 9.
     */
    char m_plain[] = new char[3 * 20];
    char m_coded[] = new char[3 * 20];
    /**
     * Set by classify: r for raw, a when bytes 0x30 to 0x39 decode to the ten digits, e when bytes
     * 0xF0 to 0xF9 do, and x otherwise.
     */
    char m_class = ' ';

    char category() {
      return (m_class);
    }

    private void identity() {
      // Each byte is its own character here, and the values already ascend, so no sort is needed.
      for (int i = 0, k = 160; k <= 240; k += 16)
        for (int j = 0; j <= 9; j ++, i ++)
          m_coded[i] = m_plain[i] = (char) (k + j);
    }

    private void populate(String code) {
      byte buf[] = new byte[1];

      for (int i = 0, k = 160; k <= 240; k += 16)
        for (int j = 0; j <= 9; j ++, i ++) {
          m_plain[i] = (char) (k + j);
          buf[0] = (byte) (k + j);

          try {
            // Each byte is decoded alone. Any byte that yields no character or more than one, or
            // any decoding failure, stores 0 in m_coded.
            Reader r = new InputStreamReader(new ByteArrayInputStream(buf), code);
            int ch = r.read();
            if (ch != -1 && r.read() == -1)
              m_coded[i] = (char) ch;
            else
              m_coded[i] = (char) 0;
          }
          catch (Exception ex /*UnsupportedEncoding, IOException*/) {
            m_coded[i] = (char) 0;
          }
        }
    }

    /**
     * This exchange sort swaps m_plain along with m_coded so the pairs stay aligned.
     * Arrays.binarySearch in one() needs m_coded in ascending order, and entries of 0 end up at
     * the front.
     */
    private void sort() {
      for (int i = 0; i < 3 * 20; i ++)
        for (int j = i + 1; j < 3 * 20; j ++)
          if (m_coded[i] > m_coded[j]) {
            m_coded[i] ^= m_coded[j];
            m_coded[j] ^= m_coded[i];
            m_coded[i] ^= m_coded[j];

            m_plain[i] ^= m_plain[j];
            m_plain[j] ^= m_plain[i];
            m_plain[i] ^= m_plain[j];
          }
    }

    private void classify(String code) {
      // Raw is not a charset name, so it is classified before any reader is built.
      if (code != null && code.equalsIgnoreCase("raw")) {
        m_class = 'r';
        return;
      }

      byte buf[] = new byte[10];
      char data[] = new char[8 * 10];

      try {
        for (int i = 0; i < 10; i ++)
          buf[i] = (byte) (0x30 | i);

        Reader r = new InputStreamReader(new ByteArrayInputStream(buf), code);

        // A null code or a read count of -1 throws here; the exception is swallowed and the next
        // test runs.
        if ("0123456789".equals(new String(data, 0, r.read(data)))) {
          m_class = 'a';
          return;
        }
      }
      catch (Exception ex) {}

      try {
        for (int i = 0; i < 10; i ++)
          buf[i] = (byte) (0xF0 | i);

        Reader r = new InputStreamReader(new ByteArrayInputStream(buf), code);

        if ("0123456789".equals(new String(data, 0, r.read(data)))) {
          m_class = 'e';
          return;
        }
      }
      catch (Exception ex) {}

      m_class = 'x';
    }

    // Maps a decoded character to its zoned-decimal byte, or 0 if it is not a zoned digit.
    char one(char code) {
      // Only the a, e and r categories consult the table. A hit whose m_plain is 0 falls through
      // to the checks below.
      if (m_class == 'a' || m_class == 'e' || m_class == 'r') {
        int index = Arrays.binarySearch(m_coded, code);
        if (index >= 0 && m_plain[index] != (char) 0)
          return (m_plain[index]);
      }

      // For e encodings, a character missing from the table is rejected instead of being tried
      // against the fixed table below.
      if (m_class == 'e')
        return ((char) 0);

      // This fixed character-to-byte table serves the x category and lookups that missed for a and
      // r. Any other character returns 0, which convert skips.
      switch (code) {
        // STYLE:OFF
        case '0': return ((char) 0xF0);
        case '1': return ((char) 0xF1);
        case '2': return ((char) 0xF2);
        case '3': return ((char) 0xF3);
        case '4': return ((char) 0xF4);
        case '5': return ((char) 0xF5);
        case '6': return ((char) 0xF6);
        case '7': return ((char) 0xF7);
        case '8': return ((char) 0xF8);
        case '9': return ((char) 0xF9);
        case 'A': return ((char) 0xC1);
        case 'B': return ((char) 0xC2);
        case 'C': return ((char) 0xC3);
        case 'D': return ((char) 0xC4);
        case 'E': return ((char) 0xC5);
        case 'F': return ((char) 0xC6);
        case 'G': return ((char) 0xC7);
        case 'H': return ((char) 0xC8);
        case 'I': return ((char) 0xC9);
        case 'J': return ((char) 0xD1);
        case 'K': return ((char) 0xD2);
        case 'L': return ((char) 0xD3);
        case 'M': return ((char) 0xD4);
        case 'N': return ((char) 0xD5);
        case 'O': return ((char) 0xD6);
        case 'P': return ((char) 0xD7);
        case 'Q': return ((char) 0xD8);
        case 'R': return ((char) 0xD9);
        case 'S': return ((char) 0xE2);
        case 'T': return ((char) 0xE3);
        case 'U': return ((char) 0xE4);
        case 'V': return ((char) 0xE5);
        case 'W': return ((char) 0xE6);
        case 'X': return ((char) 0xE7);
        case 'Y': return ((char) 0xE8);
        case 'Z': return ((char) 0xE9);
        case '\\':return ((char) 0xE0);
        case '^': return ((char) 0xB0);
        case 's': return ((char) 0xA2);
        case 't': return ((char) 0xA3);
        case 'u': return ((char) 0xA4);
        case 'v': return ((char) 0xA5);
        case 'w': return ((char) 0xA6);
        case 'x': return ((char) 0xA7);
        case 'y': return ((char) 0xA8);
        case 'z': return ((char) 0xA9);
        case '{': return ((char) 0xC0);
        case '}': return ((char) 0xD0);
        case '~': return ((char) 0xA1);
        case (char) 0xA3: return ((char) 0xB1);
        case (char) 0xA5: return ((char) 0xB2);
        case (char) 0xA7: return ((char) 0xB5);
        case (char) 0xA9: return ((char) 0xB4);
        case (char) 0xB5: return ((char) 0xA0);
        case (char) 0xB6: return ((char) 0xB6);
        case (char) 0xB7: return ((char) 0xB3);
        case (char) 0xBC: return ((char) 0xB7);
        case (char) 0xBD: return ((char) 0xB8);
        case (char) 0xBE: return ((char) 0xB9);
        case (char) 0xF7: return ((char) 0xE1);
        // STYLE:ON

        default: return ((char) 0);
      }
    }
  }
}
