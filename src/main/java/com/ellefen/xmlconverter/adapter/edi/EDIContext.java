/*
 * Records where in the parse an error arose: the segment name, its line number, the dialect and a
 * token address. formatErrorMessage turns this into error text, adding an indented "Segment:" line
 * only when a name is known.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.ConverterContext;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * The context is a reference point from within the parsing hierarchy.
 * This is used for error reporting, to give better context of where an
 * error occurred.
 * 
 */
public class EDIContext implements ConverterContext {

  protected Segment m_seg;
  protected String m_segName;
  protected int m_segLine;
  protected Dialect m_dialect;
  private String m_eol; // string for nested error messages
  protected int[] m_addr; // token address within the segment

  public EDIContext() {
  }

  public EDIContext(final SegWrapper sseg, final Dialect dialect) {
    m_segName = sseg.getName();
    m_seg = sseg.getSegment();
    m_segLine = sseg.getSegNum();
    // A dialect passed in wins; the segment's own dialect is used only when none is given.
    if (m_seg != null && dialect == null) {
      m_dialect = m_seg.getDialect();
    } else {
      m_dialect = dialect;
    }
  }

  public EDIContext(final String segname, final Dialect dialect) {
    m_segName = segname;
    m_dialect = dialect;
  }

  public EDIContext(final Segment sim) {
    if (sim != null) {
      m_seg = sim;
      m_segName = sim.name();
      m_dialect = sim.getDialect();
      m_segLine = sim.getSegNum();
    }
  }

  protected String getEol() {
    // Built once per instance as the platform line separator plus two spaces, so each nested
    // detail starts on its own indented line.
    if (m_eol == null) {
      m_eol = System.getProperty("line.separator") + "  ";
    }
    return m_eol;
  }

  public int[] getAddr() {
    return m_addr;
  }

  public String getSegmentName() {
    return m_segName;
  }

  public String getElementName() {
    return (m_seg == null) ? null : m_seg.getElementName(m_addr);
  }

  /**
   * This base class has no element position and reports 0 for it and for the two lower levels.
   */
  public int getPos() {
    return 0;
  }

  public int getSub() {
    return 0;
  }

  public int getTri() {
    return 0;
  }

        public boolean hasTokenAddress()
        {
                // False when no address is set, when it is empty, or when its first entry is 0.
                return (m_addr != null && m_addr.length != 0 && m_addr[0] != 0);
        }

  public void formatErrorMessage(final StrBuilder result) {
    if (getSegmentName() != null) {
      result.append(getEol());
      result.append("Segment: ");
      result.append(getSegmentName());
      if (m_segLine != 0) {
        result.append(" (line " + m_segLine + ')');
      }
    }
  }

  public static EDIContext EMPTY_CONTEXT = new EDIContext();
}
