package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * An EDIConverterListener that also follows the parse itself: the dialect found, each new
 * segment, message starts, the segment whose XML was just written, loops and wildcard matches.
 */
public interface EDIParserListener extends EDIConverterListener {

	/**
	 * The dialect that reads the input (called when the dialect is created).
	 */
	public void setDialect(Dialect dialect);

	/**
	 * A new segment, by its number from 1.
	 */
	public void notifyNewSegment(int line);

	/**
	 * A message starts with the segment about to be written.
	 */
	public void notifyMessageStart() throws ConverterException;

	/**
	 * The XML of this segment has just been written.
	 */
	public void notifyWriteXML(Segment segment) throws ConverterException;

	public void startLoop();

	public void endLoop();

	/**
	 * A segment matched a wildcard step of the message definition.
	 */
	public void notifyWildcardMatch();
}
