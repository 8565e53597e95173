package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Represents an EDIFACT segment.
 * 
 */
public class EDIFACTSegment extends StandardSegment {

  public EDIFACTSegment(Dialect dialect, String name, int segCount) throws ConverterException {
    super(dialect, name, null, segCount);
  }

  public EDIFACTSegment(Dialect dialect, String name, StrBuilder buffer, int segCount) throws ConverterException {                
    super(dialect, name, buffer, segCount);
  }

  /**
   * The UNA goes in front of the UNB (or UIB) text only when setup-segment output is on. generateUNA marks
   * it written, so later UNBs do not repeat it.
   */
  protected void generateEDI(StrBuilder result) throws Exception {
    super.generateEDI(result);

    // important! Instruct the dialect to emit the UNA segment if this is a UNB and option is set
    if (!((EDIFACT) getDialect()).getWroteUNA()) {
      if (("UNB".equals(name()) || "UIB".equals(name())) && getEDI().getEmitSetupSegment()) {
        getSymbol().charRelease();
        result.insert(0, generateUNA());
      }
    }
  }

  protected StrBuilder generateUNA() {
    EDIFACT dialect = (EDIFACT) getDialect();
    dialect.setWroteUNA(true);

    StrBuilder result = new StrBuilder(12);
    result.append("UNA");
    result.append(getSymbol().charComponent());
    result.append(getSymbol().charElement());
    result.append(getSymbol().charDecimal());
    char c = getSymbol().peekRelease();
    result.append((c == Symbol.UNDEFINED) ? ' ' : getSymbol().charRelease());
    c = getSymbol().peekRepeat();
    result.append((c == Symbol.UNDEFINED) ? ' ' : getSymbol().charRepeat());
    result.append(getSymbol().charSegment());

    // the end-of-line string may already begin with the segment terminator
    if (dialect.m_eolPolicy == -1 && dialect.m_eolString.length() > 0
        && dialect.m_eolString.charAt(0) == getSymbol().charSegment()) {
      result.append(dialect.m_eolString.substring(1));
    } else if (dialect.m_eolPolicy == -1) {
      result.append(dialect.m_eolString);
    }
    return result;
  }

  protected char checkForRelease(char release, char symbol) throws ConverterException {
    if (release != Symbol.UNDEFINED) {
      return release;
    }
    if (((EDIFACT) getDialect()).getWroteUNA()) {
      getEDI().error(Erc.E91, new EDIContext(this), "" + symbol);
    }
    return getSymbol().charRelease();
  }
}
