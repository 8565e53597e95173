package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Base of the dialects whose segments are cut by separator characters (element, component,
 * repetition, release) and read into StandardSegment and StandardTokenTree objects, which are
 * Dialect's defaults. Each such dialect implements the dialect methods itself.
 */
public abstract class StandardDialect extends Dialect {

	StandardDialect(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
		super(edi, out, parser);
	}
}
