package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Thrown when a line of an SEF file does not follow the SEF grammar. It is a ConverterException,
 * so Extender.createExtender passes it on as it is.
 */
public class SEFParserException extends ConverterException {
	public SEFParserException(String message) {
		super(message);
	}
}
