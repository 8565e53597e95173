package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Takes the tokens an EDITokenizer cuts from a segment. Each token carries its address (position,
 * repetition, component, subcomponent) in its context.
 */
public interface TokenReceiver {

	/**
	 * Stores one token.
	 * 
	 * @return false when the token was refused
	 */
	public boolean newEDIToken(Token t) throws ConverterException;

	/**
	 * True when empty values are to be delivered as tokens too; otherwise the tokenizer skips them.
	 */
	public boolean needsTopLevelEmptyTokens();
}
