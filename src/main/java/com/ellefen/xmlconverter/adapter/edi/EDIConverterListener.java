/*
 * Callbacks for EDI parse events. Interchanges, groups and messages each get a start and an end
 * notice, and each segment gets one, all with the segment details. Separate callbacks report an
 * unknown code-list value and an invalid character, returning a String and an int to the caller.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterListener;

/**
 * Listener to receive notifications of EDI parsing events.
 */
public interface EDIConverterListener extends ConverterListener {

  public String unknownCodelistValue(String s, int line, int element, int subElement,
      int subSubElement, String code, String lastControllingAgency);

  public int invalidCharacter(char character, String error);

  public void startInterchange(EDISegmentDetails segment);

  public void endInterchange(EDISegmentDetails segment);

  public void startMessage(EDISegmentDetails segment);

  public void endMessage(EDISegmentDetails segment);

  public void startGroup(EDISegmentDetails segment);

  public void endGroup(EDISegmentDetails segment);

  public void processSegment(EDISegmentDetails segment);
}
