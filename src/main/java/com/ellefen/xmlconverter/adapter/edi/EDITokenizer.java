package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Cuts the data of one segment into elements, repetitions, components and subcomponents and hands
 * each value to a TokenReceiver. A dialect creates it through Dialect.createEDITokenizer.
 */
public interface EDITokenizer {

	/**
	 * @param segment
	 *            the raw segment: tag and data, without the segment terminator
	 * @param dataOffset
	 *            index of the first data character (after the separator that follows the tag)
	 * @param segmentName
	 *            the segment tag
	 * @param receiver
	 *            takes the tokens
	 * @param owner
	 *            the segment being built
	 */
	public void tokenize(StrBuilder segment, int dataOffset, String segmentName, TokenReceiver receiver, Segment owner) throws ConverterException;
}
