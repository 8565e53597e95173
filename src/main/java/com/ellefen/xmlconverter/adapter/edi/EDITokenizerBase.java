package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Tokenizer for dialects with separator characters. The data of a segment is cut by the element,
 * repetition, component and (HL7 only) subcomponent separators of the dialect's Symbol; a release
 * character makes the character after it data and is itself dropped. Characters from m_scanEnd to the
 * end of the buffer are taken as data of the last value without looking for separators. Data
 * characters outside the repertoire of the Charset are reported to the EDI listener.
 * <p>
 * Addresses: position counts elements from 1; repetition counts from 1; component is 0 when the
 * repetition has no component separator, else counts from 1; subcomponent likewise. HL7 header
 * segments (MSH, FHS, BHS) get the field separator as field 1 and the encoding characters,
 * unsplit, as field 2.
 */
public class EDITokenizerBase implements EDITokenizer {

	protected EDI m_edi;
	protected Dialect m_dialect;
	/**
	 * Exclusive end of the separator scan, set to the buffer length before initTokenize runs.
	 */
	protected int m_scanEnd;

	private String m_name;
	private TokenReceiver m_receiver;

	public EDITokenizerBase(EDI edi, Dialect dialect) {
		m_edi = edi;
		m_dialect = dialect;
	}

	/**
	 * Name of the segment being tokenized.
	 */
	protected String getName() {
		return m_name;
	}

	/**
	 * The repetition separator; Symbol.UNDEFINED ('\uffff') when there is none.
	 */
	protected char getRepeat() {
		return m_dialect.getSymbol().peekRepeat();
	}

	/**
	 * Hook run after the name, the buffer and m_scanEnd are set and before the scan.
	 */
	public void initTokenize() {
	}

	public void tokenize(StrBuilder segment, int dataOffset, String segmentName, TokenReceiver receiver, Segment owner) throws ConverterException {
		m_name = segmentName;
		m_receiver = receiver;
		m_scanEnd = segment.length();
		initTokenize();

		Symbol sym = m_dialect.getSymbol();
		boolean hl7 = m_dialect instanceof HL7;
		char element = sym.peekElement();
		char component = sym.peekComponent();
		char repeat = getRepeat();
		// HL7 keeps its escape sequences in the values and alone has subcomponents.
		char release = hl7 ? Symbol.UNDEFINED : sym.peekRelease();
		char tertiary = hl7 ? sym.peekTertiary() : Symbol.UNDEFINED;
		Charset charset = m_edi.getCharset();
		int length = segment.length();
		int pos = 1;
		int i = dataOffset;

		if (owner != null && owner.isMSH() && dataOffset > 0) {
			// field 1 is the field separator itself, field 2 the encoding characters
			emit(String.valueOf(segment.charAt(dataOffset - 1)), dataOffset - 1, dataOffset, 1, 0, 0, 1);
			int end = i;
			while (end < m_scanEnd && segment.charAt(end) != element) {
				end++;
			}
			emit(segment.substring(i, end), i, end, 2, 0, 0, 1);
			pos = 3;
			i = end + 1;
			if (end >= m_scanEnd) {
				return;
			}
		}
		if (i >= length) {
			return;
		}

		// values of the current repetition: components, each a list of subcomponents
		List comps = new ArrayList();
		List tris = new ArrayList();
		StrBuilder value = new StrBuilder();
		int start = i;
		int rep = 1;
		for (; i < length; i++) {
			char c = segment.charAt(i);
			if (i >= m_scanEnd) {
				value.append(c);
				continue;
			}
			if (c == release && release != Symbol.UNDEFINED) {
				if (i + 1 < length) {
					value.append(segment.charAt(++i));
				}
				continue;
			}
			if (c == element || c == repeat || c == component || c == tertiary) {
				tris.add(new Token(value.toString(), start, i));
				value.setLength(0);
				start = i + 1;
				if (c == tertiary) {
					continue;
				}
				comps.add(tris);
				tris = new ArrayList();
				if (c == component) {
					continue;
				}
				emitRepetition(comps, pos, rep);
				comps.clear();
				if (c == repeat) {
					rep++;
				} else {
					pos++;
					rep = 1;
				}
				continue;
			}
			value.append(charset.check(c));
		}
		tris.add(new Token(value.toString(), start, length));
		comps.add(tris);
		emitRepetition(comps, pos, rep);
	}

	/**
	 * Hands the values of one repetition to the receiver, numbering components and subcomponents
	 * only when there is more than one.
	 */
	private void emitRepetition(List comps, int pos, int rep) throws ConverterException {
		boolean hasSub = comps.size() > 1;
		for (int c = 0; c < comps.size(); c++) {
			List tris = (List) comps.get(c);
			boolean hasTri = tris.size() > 1;
			for (int t = 0; t < tris.size(); t++) {
				Token tok = (Token) tris.get(t);
				int sub = hasSub || hasTri ? c + 1 : 0;
				int tri = hasTri ? t + 1 : 0;
				emit(tok.getValue(), tok.getStartCol(), tok.getEndCol(), pos, sub, tri, rep);
			}
		}
	}

	private void emit(String value, int start, int end, int pos, int sub, int tri, int rep) throws ConverterException {
		if (value.length() == 0 && !(m_receiver.needsTopLevelEmptyTokens() && sub == 0)) {
			return;
		}
		Token tok = new Token(value, start, end);
		tok.setContext(pos, sub, tri, rep);
		m_receiver.newEDIToken(tok);
	}
}
