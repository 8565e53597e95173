package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Cuts a Cargo-IMP line by its definition rather than by separators. Each position of the
 * line's structure takes its share of the line in turn: a literal ('/' and the like) is taken when
 * it is there, a type test looks at the next character, and a field runs up to the next slant or
 * its maximum length. The slant itself is a one-character field, which takes a slant that follows
 * a value or an empty field. Jumps of literals and type
 * tests move to the position they name. Characters left over become one more position, which the
 * segment checks report.
 */
public class CargoTokenizer extends EDITokenizerBase {

	/** the slant that separates Cargo-IMP fields */
	static final char SLANT = '/';

	private TokenReceiver m_receiver;

	/** the last field cut was a slant */
	private boolean m_slant;

	public CargoTokenizer(EDI edi, CARGO dialect) {
		super(edi, dialect);
	}

	public void tokenize(StrBuilder segment, int dataOffset, String segmentName, TokenReceiver receiver, Segment owner) throws ConverterException {
		m_receiver = receiver;
		m_slant = false;
		m_scanEnd = segment.length();
		Tree3 tree = m_dialect.getStructure(segmentName);
		int i = dataOffset;
		int size = tree.size();
		int pos = 1;
		// Each step moves forward in the line or the positions, or jumps to a position; the guard
		// stops jumps that would run in circles.
		for (int steps = 0; pos <= size && i < m_scanEnd && steps < 4 * size + 16; steps++) {
			Runtype rt = tree.get(pos);
			if (rt.isComplex()) {
				int sub = 1;
				for (; sub <= rt.children() && i < m_scanEnd; sub++) {
					Runtype c = rt.child(sub);
					if (c.isComplex()) {
						break;
					}
					int next = cut(segment, i, c, pos, sub);
					if (next < 0) {
						continue;
					}
					i = next;
				}
				pos++;
				continue;
			}
			if (rt.isTypeTest()) {
				int back = rt.unparseCharacters();
				i = Math.max(dataOffset, i - back);
				int jump = rt.typeTest(segment.charAt(i));
				pos = jump > 0 ? jump : pos + 1;
				continue;
			}
			if (rt.isLiteral()) {
				String literal = rt.desc();
				boolean found = matches(segment, i, literal);
				if (found) {
					emit(literal, i, i + literal.length(), pos, 0);
					i += literal.length();
				}
				int jump = found ? rt.jumpToOnEqual() : rt.jumpToOnNotEqual();
				pos = jump > 0 ? jump : pos + 1;
				continue;
			}
			i = Math.max(i, cut(segment, i, rt, pos, 0));
			pos++;
		}
		if (i < m_scanEnd) {
			emit(segment.substring(i, m_scanEnd), i, m_scanEnd, Math.max(pos, size + 1), 0);
		}
	}

	/**
	 * A field: up to the next slant or its maximum length; a one-character field may be the slant.
	 * @return the index after the field, or -1 when a literal component was not there
	 */
	private int cut(StrBuilder segment, int i, Runtype rt, int pos, int sub) throws ConverterException {
		if (rt.isLiteral()) {
			String literal = rt.desc();
			if (!matches(segment, i, literal)) {
				return -1;
			}
			emit(literal, i, i + literal.length(), pos, sub);
			return i + literal.length();
		}
		int max = rt.maximum();
		int end = i;
		if (max == 1 && !m_slant && i < m_scanEnd && segment.charAt(i) == SLANT) {
			// a one-character field right after a value takes the slant that follows it
			end = i + 1;
		}
		else {
			while (end < m_scanEnd && segment.charAt(end) != SLANT && (max <= 0 || end - i < max)) {
				end++;
			}
		}
		m_slant = end == i + 1 && segment.charAt(i) == SLANT;
		emit(segment.substring(i, end), i, end, pos, sub);
		return end;
	}

	private boolean matches(StrBuilder segment, int i, String literal) {
		if (literal == null || literal.length() == 0 || i + literal.length() > m_scanEnd) {
			return false;
		}
		for (int k = 0; k < literal.length(); k++) {
			if (segment.charAt(i + k) != literal.charAt(k)) {
				return false;
			}
		}
		return true;
	}

	private void emit(String value, int start, int end, int pos, int sub) throws ConverterException {
		if (value.length() == 0 && !(m_receiver.needsTopLevelEmptyTokens() && sub == 0)) {
			return;
		}
		Token tok = new Token(value, start, end);
		tok.setContext(pos, sub, 0, 1);
		m_receiver.newEDIToken(tok);
	}
}
