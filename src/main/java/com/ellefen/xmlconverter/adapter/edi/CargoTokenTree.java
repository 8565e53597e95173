package com.ellefen.xmlconverter.adapter.edi;

/**
 * Token tree of a Cargo-IMP line. The CargoTokenizer fills it by the line's definition, so literal
 * fields such as the slant are kept as tokens of their own positions.
 */
public class CargoTokenTree extends StandardTokenTree {

	public CargoTokenTree(EDI edi, boolean needsTopLevelEmptyTokens) {
		super(edi, needsTopLevelEmptyTokens);
	}
}
