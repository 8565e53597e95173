/*
 * Carries the details of one EDI conversion error for the EDISegmentDetails interface. These are
 * an error number and severity, the segment and its character offsets, the parse context, a
 * snapshot of the dialect's versions, and up to five supplemental parameters. Converter code fills
 * most of them through package-private setters after construction, with -1 or null meaning unset.
 * Position and repetition come from the EDIContext given at construction.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * The exception class thrown for errors in EDI conversion.
 *
 */
public class EDIConverterException extends ConverterException implements EDISegmentDetails {

  private Dialect m_dialect;

  private Segment m_segment;

  private StrBuilder m_segmentBuffer;

  private String m_message;

  private String m_element;

  private String m_version;

  private String m_data;

  public EDIConverterException(final String msg, final EDIContext context) {
    super(msg);
    m_context = context;
  }

  /**
   * Uses the cause's message and the shared empty context, so the position and repetition getters
   * return 0.
   */
  public EDIConverterException(final Throwable x) {
    super(x.getMessage());
    this.initCause(x);
    m_context = EDIContext.EMPTY_CONTEXT; // set to an empty context
  }

  public EDIConverterException(final String msg, final Throwable x, final EDIContext context) {
    super(msg, x);
    m_context = context;
  }

  /**
   * The code is "DDE", then the severity, then the last four decimal digits of the error. For
   * example, error 42 with severity W gives DDEW0042. An unset severity becomes E, an unset error
   * (-1) gives 0000, and errors above 9999 keep only their low four digits.
   */
  public String getErrorCode() {
    final char severity = (m_severity == 0) ? 'E' : m_severity;
    final char[] result = new char[8];
    result[0] = 'D';
    result[1] = 'D';
    result[2] = 'E';
    result[3] = severity;
    // set last 4 chars as digits
    int val = Math.max(m_error, 0);
    result[7] = (char) ((val % 10) + '0');
    // Each step drops the lowest digit, filling the four digits from the right; for 123 the digits
    // are 3, 2, 1 and then 0, giving 0123.
    val = (val - val % 10) / 10;
    result[6] = (char) ((val % 10) + '0');
    val = (val - val % 10) / 10;
    result[5] = (char) ((val % 10) + '0');
    val = (val - val % 10) / 10;
    result[4] = (char) ((val % 10) + '0');
    return new String(result);
  }

  /**
   * -1 means no offset yet; setSegment fills in the default range only while this is still -1.
   */
  private int m_offset = -1;

  private int m_endOffset = -1;

  private int m_line = -1;

  /**
   * Stays -1 until setError; getErrorCode shows it as 0000.
   */
  private int m_error = -1;

  /**
   * The char 0 means unset, and getErrorCode then uses E.
   */
  private char m_severity;

  private EDIContext m_context;

  private String m_nativeTable;

  private String m_nativeCode;

  private String m_dialectName;

  private String m_dialectSyntaxVersion;

  private String m_dialectSyntaxRelease;

  private String m_dialectMessageVersion;

  private String m_dialectMessageRelease;

  private String m_dialectCodeListVersion;

  private String m_dialectHeaderSegments;

  private String m_dialectControllingAgency;

  private String m_dialectSystemVersion;

  private String m_p1;

  private String m_p2;

  private String m_p3;

  private String m_p4;

  private String m_p5;

  public EDIContext getErrorContext() {
    return m_context;
  }

  public int getError() {
    return m_error;
  }

  void setError(final int error) {
    m_error = error;
  }

  public int getLine() {
    return m_line;
  }

  public void setLine(final int line) {
    m_line = line;
  }

  public int getElementPosition() {
    return m_context.getPos();
  }

  public int getSubElementPosition() {
    return m_context.getSub();
  }

  public int getSubSubElementPosition() {
    return m_context.getTri();
  }

  public int getRepetition() {
    // Only these two context kinds carry repetition data; any other context, including the empty
    // one, gives 0.
    if (m_context instanceof StandardContext) {
      return (((StandardContext) m_context).getRep());
    } else if (m_context instanceof CargoContext) {
      return (((CargoContext) m_context).getPosRep());
    }
    return 0;
  }

  public int getOffset() {
    return m_offset;
  }

  public int getEndOffset() {
    return m_endOffset;
  }

  void setOffset(final int offset) {
    m_offset = offset;
  }

  public String getElement() {
    return m_element;
  }

  void setElement(final String element) {
    m_element = element;
  }

  public String getSegment() {
    if (m_segment == null) {
      // With no segment object, the name comes from the raw buffer set by the StrBuilder overload
      // of setSegment.
      return Parser.getBufferInitial(m_segmentBuffer);
    }
    return m_segment.name();
  }

  public int getSegmentLength() {
    // The segment object's buffer is preferred over the raw buffer, and with neither the length is
    // 0.
    if (m_segment != null && m_segment.getBuffer() != null) {
      return ((m_segment.getBuffer()).length());
    } else if (m_segmentBuffer != null) {
      return ((m_segmentBuffer).length());
    }
    return 0;
  }

  public void setSegment(final Segment segment) {
    m_segment = segment;
    // The whole segment becomes the error range only when no offset was set earlier, so a prior
    // setToken or setOffset keeps its narrower range. For example, a 20-character buffer gives
    // offsets 0 to 19.
    if (m_offset == -1 && m_segment != null && m_segment.getBuffer() != null) {
      m_offset = 0;
      m_endOffset = (m_segment.getBuffer()).length() - 1;
    }
    // The segment must not be null here, since its number becomes the line.
    m_line = m_segment.getSegNum();
  }

  void setToken(final Token token) {
    // A null token leaves the earlier offsets unchanged.
    if (token != null) {
      m_offset = token.getOffset();
      m_endOffset = token.getEndCol();
    }
  }

  void setSegment(final StrBuilder segment) {
    m_segmentBuffer = segment;
  }

  public String getTransactionSet() {
    return m_message;
  }

  void setTransactionSet(final String message) {
    m_message = message;
  }

  public String getDialect() {
    return m_dialectName;
  }

  void setDialect(final Dialect dialect) {
    m_dialect = dialect;
    // The values are copied now, so the exception keeps the dialect's versions as they were when
    // the error arose. A null dialect sets them all to null.
    m_dialectName = (m_dialect == null) ? null : m_dialect.getName();
    m_dialectSyntaxVersion = (m_dialect == null) ? null : m_dialect.getSyntaxVersion();
    m_dialectSyntaxRelease = (m_dialect == null) ? null : m_dialect.getSyntaxRelease();
    m_dialectMessageVersion = (m_dialect == null) ? null : m_dialect.getMessageVersion();
    m_dialectMessageRelease = (m_dialect == null) ? null : m_dialect.getMessageRelease();
    m_dialectCodeListVersion = (m_dialect == null) ? null : m_dialect.getCodeListVersion();
    m_dialectSystemVersion = (m_dialect == null) ? null : m_dialect.getSystemVersion();
    m_dialectHeaderSegments = (m_dialect == null) ? null : m_dialect.getHeaderSegments();
    m_dialectControllingAgency = (m_dialect == null) ? null : m_dialect.getControllingAgency();
  }

  public char getSeverity() {
    return m_severity;
  }

  void setSeverity(final char severity) {
    m_severity = severity;
  }

  public String getData() {
    return m_data;
  }

  void setData(final String value) {
    m_data = value;
  }

  public String getVersion() {
    return m_version;
  }

  void setVersion(final String version) {
    m_version = version;
  }

  void setNativeError(final String table, final String code) {
    m_nativeTable = table;
    m_nativeCode = code;
  }

  public String getNativeCode() {
    return m_nativeCode;
  }

  public String getNativeTable() {
    return m_nativeTable;
  }

  public String getControlData(final String name, final int elementpos) {
    return getControlData(name, elementpos, 0);
  }

  public String getControlData(final String name, final int elementpos, final int subpos) {
    // Requires setDialect to have been called with a dialect. The value is read from the segment
    // the dialect remembers under this name, at sub-sub position 0 and repetition 1. If the
    // dialect remembers none, the result is null.
    Segment ims = m_dialect.remember(name);
    if (ims == null) {
      return null;
    }
    return ims.getTokenValueWithCheck(elementpos, subpos, 0, 1);
  }

  /**
   * Omitted positions default to 0 and the repetition defaults to 1.
   */
  public String getContentData(final int elementpos) {
    return getContentData(elementpos, 0, 0, 1);
  }

  public String getContentData(final int elementpos, final int subpos) {
    return getContentData(elementpos, subpos, 0, 1);
  }

  public String getContentData(final int elementpos, final int subpos, final int subsubpos) {
    return getContentData(elementpos, subpos, subsubpos, 1);
  }

  public String getContentData(final int elementpos, final int subpos, final int subsubpos,
      final int rep) {
    // Without a segment object the content is unavailable and null comes back, even if a raw
    // buffer was set.
    if (m_segment == null) {
      return null;
    }
    return m_segment.getTokenValueWithCheck(elementpos, subpos, subsubpos, rep);
  }

  public String getSyntaxLevel() {
    return m_dialectSyntaxVersion;
  }

  public String getSyntaxRelease() {
    return m_dialectSyntaxRelease;
  }

  public String getMessageVersion() {
    return m_dialectMessageVersion;
  }

  public String getMessageRelease() {
    return m_dialectMessageRelease;
  }

  public String getCodeListVersion() {
    return m_dialectCodeListVersion;
  }

  public String getSystemVersion() {
    return m_dialectSystemVersion;
  }

  public String getHeaderVersion() {
    return m_dialectHeaderSegments;
  }

  public String getControllingAgency() {
    return m_dialectControllingAgency;
  }

  public void setParameters(final String p1, final String p2, final String p3, final String p4,
      final String p5) {
    m_p1 = p1;
    m_p2 = p2;
    m_p3 = p3;
    m_p4 = p4;
    m_p5 = p5;
  }

  /**
   * The parameters are written in order: a null one as a single zero character, otherwise its
   * length via appendShortInteger followed by its text. For example, p1 "AB" with the rest null
   * gives the length 2, then AB, then four zero characters.
   */
  public StrBuilder getSupplementalInfo() {
    StrBuilder result = new StrBuilder();
    appendOne(result, m_p1);
    appendOne(result, m_p2);
    appendOne(result, m_p3);
    appendOne(result, m_p4);
    appendOne(result, m_p5);
    return result;
  }

  private void appendOne(final StrBuilder result, final String p) {
    if (p == null) {
      result.append((char) 0);
    } else {
      result.appendShortInteger(p.length());
      result.append(p);
    }
  }

  public Segment getSegmentObj() {
    return m_segment;
  }

}
