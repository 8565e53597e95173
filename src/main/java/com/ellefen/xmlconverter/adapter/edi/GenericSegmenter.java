package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Cuts the input into segments at the segment terminator of the Symbol. Blanks, line ends, \032
 * and NUL before a segment are skipped; line ends inside a segment are dropped unless they are
 * the terminator. A release character and the character after it are kept as they are, so the
 * tokenizer can tell escaped separators. "UNA" is always taken as exactly nine characters. The
 * buffer handed on holds the tag and the data, without the terminator.
 */
public class GenericSegmenter extends SegmenterBase {

	/** the last CR or LF met, -1 if none */
	private int m_eatenEol = -1;

	public GenericSegmenter(EDI edi, UnoBuffer in) {
		m_edi = edi;
		m_inBuffer = in;
	}

	public void setDialect(Dialect dialect) {
		m_dialect = dialect;
	}

	public int getEatenEolLately() {
		return m_eatenEol;
	}

	/**
	 * Reads the next segment.
	 * 
	 * @param segNum
	 *            the number the segment is given
	 * @return the segment, or null at the end of the input
	 */
	public SegWrapper getSegment(int segNum) throws IOException {
		StrBuilder sb;
		String tag;
		// an empty segment (two terminators in a row) is skipped
		do {
			int c;
			while ((c = m_inBuffer.peekChar(0)) >= 0 && " \n\r\032\0".indexOf(c) >= 0) {
				if (c == '\r' || c == '\n') {
					m_eatenEol = c;
				}
				m_inBuffer.read();
			}
			if (c < 0) {
				return null;
			}
			tag = getSegName();
			// a new header may change the separators (UNA, ISA)
			if (m_dialect != null && tag.length() > 0) {
				m_dialect.resniff(tag, m_inBuffer, m_edi);
			}
			sb = new StrBuilder(256);
			if (tag.equals("UNA")) {
				for (int i = 0; i < 9 && (c = m_inBuffer.read()) >= 0; i++) {
					sb.append((char) c);
				}
				return new SegWrapper(m_edi, sb, tag, segNum);
			}
			Symbol sym = m_edi.getSymbol();
			char terminator = sym.peekSegment();
			char release = sym.peekRelease();
			while ((c = m_inBuffer.read()) >= 0) {
				if (c == terminator) {
					break;
				}
				if (c == '\r' || c == '\n') {
					m_eatenEol = c;
					if (terminator == Symbol.UNDEFINED) {
						break;
					}
					continue;
				}
				sb.append((char) c);
				if (c == release && release != Symbol.UNDEFINED) {
					c = m_inBuffer.read();
					if (c < 0) {
						break;
					}
					sb.append((char) c);
				}
			}
		} while (sb.length() == 0);
		return new SegWrapper(m_edi, sb, tag, segNum);
	}
}
