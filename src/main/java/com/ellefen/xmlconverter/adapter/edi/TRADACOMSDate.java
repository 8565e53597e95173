/*
 * Parses a six-digit YYMMDD TRADACOMS date, widens the two-digit year to four digits using the
 * interchange's year and century setting, and checks that the calendar day exists. The constructor
 * does all the work; good() reports the outcome and iso() gives a valid date as YYYY-MM-DD, or
 * null otherwise.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;

class TRADACOMSDate
{
  /**
   * Stays false on every early return from the constructor, so any malformed string ends as not
   * good.
   */
  private boolean m_good = false;

  private int m_year;
  private int m_yy = 0;
  private int m_mm = 0;
  private int m_dd = 0;

  TRADACOMSDate(TRADACOMS e, String sDate)
  {
    // An empty string is accepted as good, with year, month and day all left at zero.
    if (sDate.length() == 0)
    {
      m_good = true;
      return;
    }
    else if (sDate.length() != 6)
    {
      return;
    }
    else if (sDate.charAt(0) < '0' || sDate.charAt(0) > '9')
    {
      return;
    }
    else if (sDate.charAt(1) < '0' || sDate.charAt(1) > '9')
    {
      return;
    }
    else if (sDate.charAt(2) < '0' || sDate.charAt(2) > '1')
    {
      return;
    }
    else if (sDate.charAt(3) < '0' || sDate.charAt(3) > '9')
    {
      return;
    }
    else if (sDate.charAt(4) < '0' || sDate.charAt(4) > '3')
    {
      return;
    }
    else if (sDate.charAt(5) < '0' || sDate.charAt(5) > '9')
    {
      return;
    }

    m_yy = (sDate.charAt(0) - '0') * 10 + (sDate.charAt(1) - '0');
    m_mm = (sDate.charAt(2) - '0') * 10 + (sDate.charAt(3) - '0');
    m_dd = (sDate.charAt(4) - '0') * 10 + (sDate.charAt(5) - '0');

    // Must run before ymd, which tests February against the four-digit year.
    m_year = y2k(e);

    m_good = ymd();
    if (!m_good) { return; }
  }

  boolean good()
  {
    return (m_good);
  }

  String iso()
  {
    if (!m_good) { return (null); }

    return(AdapterHelpers.toString(m_year,10,4) + '-' +
           AdapterHelpers.toString(m_mm,10,2) + '-' +
           AdapterHelpers.toString(m_dd,10,2));
  }

  private boolean ymd()
  {
    /*
     * An all-zero date is rejected
     * YYMMDD must have month 1-12
     * YYMMDD must have day 1-31  1-30   1-29/1-28
     * YYMMDD must not have day 0
     */

    if (m_yy == 0 && m_mm == 0 && m_dd == 0) { return (false); }
    if (m_mm == 0 || m_mm > 12) { return (false); }
    if (m_dd == 0 || m_dd > 31) { return (false); }
    if ((m_mm == 4 || m_mm == 6 || m_mm == 9 || m_mm == 11) && m_dd > 30) { return (false); }

    if (m_mm == 2)
    {
      int maxdd = 28;
      // E.g. 2024 allows 29 days, 1900 only 28, and 2000 again 29.
      if (m_year % 4 == 0) { maxdd = 29; }
      if (m_year % 100 == 0) { maxdd = 28; }
      if (m_year % 400 == 0) { maxdd = 29; }
      if (m_dd > maxdd) { return (false); }
    }

    return (true);
  }

  /**
   * Places the two-digit year relative to the current year: with year() 2024 and getCentury() 50,
   * YY 80 gives 80-24=56 > 50, so 1980, and YY 10 gives 2010; with year() 2095, YY 05 gives
   * 5-95=-90 < -50, so 2005.
   */
  private int y2k(TRADACOMS e)
  {
    int currentYY = e.year() % 100;
    int currentYear = e.year() - currentYY;
    int centuryRange = 100 - e.getEDI().getCentury();
    int narrowRange = -e.getEDI().getCentury();

    if (m_yy - currentYY > centuryRange)
    {
      return (currentYear - 100 + m_yy);
    }
    else if (m_yy - currentYY < narrowRange)
    {
      return (currentYear + 100 + m_yy);
    }
    else
    {
      return (currentYear + m_yy);
    }
  }

}
