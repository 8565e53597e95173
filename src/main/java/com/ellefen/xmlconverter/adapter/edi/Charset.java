package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * The character repertoire of the interchange. The dialect sets it from the header (for EDIFACT the
 * syntax identifier of UNB, e.g. "UNOA"); the "chr" parameter may force a syntax identifier. Level
 * A allows capital letters, digits, space and . , - ( ) / = ' + : ? ! " % &amp; * ; &lt; &gt;;
 * level B all printable ASCII characters; the other repertoires are not restricted here.
 */
class Charset {

	private static final String CHOICES = "UNOA|UNOB|UNOC|UNOD|UNOE|UNOF|UNOG|UNOH|UNOI|UNOJ|UNOK|UNOW|UNOX|UNOY|IATA|IATB";
	private static final String LEVEL_A = " .,-()/='+:?!\"%&*;<>";

	private EDI m_edi;
	private Symbol m_symbol;
	private String m_forced;
	/** repertoire letter: 'A', 'B', ..., 0 when unknown */
	private char m_level;

	Charset(EDI edi, Symbol sym) throws ConverterException {
		m_edi = edi;
		m_symbol = sym;
		String chr = edi.getAdapterParam("chr");
		if (chr != null && chr.trim().length() > 0) {
			m_forced = chr.trim().toUpperCase();
		}
	}

	/**
	 * The syntax identifiers the "chr" parameter may name, separated by '|'.
	 */
	static String chr() {
		return CHOICES;
	}

	/**
	 * The syntax identifier the "chr" parameter forces, else null.
	 */
	String forced() {
		return m_forced;
	}

	/**
	 * Sets the repertoire from a syntax identifier ("UNOA", "IATB", ...) or a repertoire letter.
	 */
	void setRepertoire(String syntaxId) {
		if (syntaxId == null || syntaxId.length() == 0) {
			m_level = 0;
		} else {
			m_level = Character.toUpperCase(syntaxId.charAt(syntaxId.length() == 4 ? 3 : 0));
		}
	}

	/**
	 * An EANCOM interchange: its syntax identifier (from UNB), when given, sets the repertoire.
	 */
	void setEANCOM(boolean on, String syntaxId) {
		if (on && syntaxId != null && syntaxId.length() == 4) {
			setRepertoire(syntaxId);
		}
	}

	/**
	 * True when ch belongs to the repertoire. Separators of the Symbol always do.
	 */
	boolean accepts(char ch) {
		switch (m_level) {
			case 'A':
				if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || LEVEL_A.indexOf(ch) >= 0) {
					return true;
				}
				break;
			case 'B':
				if (ch >= ' ' && ch <= '~') {
					return true;
				}
				break;
			default:
				return true;
		}
		return ch == m_symbol.peekElement() || ch == m_symbol.peekComponent() || ch == m_symbol.peekRelease() || ch == m_symbol.peekRepeat()
				|| ch == m_symbol.peekSegment();
	}

	/**
	 * Checks one data character. A character outside the repertoire is reported to the EDI
	 * listener, which may return a replacement (a value above 0).
	 */
	char check(char ch) {
		if (accepts(ch)) {
			return ch;
		}
		int replacement = m_edi.invalid(ch);
		return replacement > 0 ? (char) replacement : ch;
	}
}
