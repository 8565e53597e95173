/*
 * Shared helpers for segmenters that read a buffered input: peeking at a segment name without
 * consuming it, and skipping filler before a segment.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public abstract class SegmenterBase implements Segmenter {
	
	protected EDI m_edi;
	protected UnoBuffer m_inBuffer;
	protected String m_stripSpace = " \t\r\n\0"; //default
	protected Dialect m_dialect;
	
	/**
	 * Peeks at up to 100 characters, skipping those in m_stripSpace, appending digits and
	 * uppercase letters, and stopping at any other character. Example: "\r\nNAD+" gives "NAD".
	 * Strip characters inside the name are skipped too, so "N\tAD+" also gives "NAD".
	 */
	protected String getSegName() throws IOException {
		StrBuilder name = new StrBuilder();

		for (int i = 0; i < 100; i++) {
			int j = m_inBuffer.peekChar(i);
			if (m_stripSpace.indexOf(j) < 0) {
				if (isSegmentNameChar(j)) {
					name.append((char) j);
				} else {
					break;
				}
			}
		}
		return name.toString();
	}
	
	protected boolean isSegmentNameChar(int j) {
		if (j>='0' && j<='9')
		  return true;
		if (j>='A' && j<='Z')
		  return true;
		return false;
	}
	
	/**
	 * Consumes leading spaces, newlines, carriage returns, the \032 control character and NUL.
	 * Unlike m_stripSpace, this set does not include tab.
	 */
	protected void stripLeadingCharacters() throws IOException {
		while (" \n\r\032\0".indexOf(m_inBuffer.peekChar(0)) >= 0) {
			m_inBuffer.read();
	    }
	}
}
