package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads the EDI input segment by segment. On the first request it finds the dialect: the
 * dialects' sniffers look at the start of the input in the order EDIFACT, X12, HL7, TRADACOMS,
 * CARGO, and the first that knows the data sets the separators and the Segmenter and returns the
 * dialect. Segments are numbered from 1 in input order and kept, including those read ahead, until
 * they are released.
 */
public class Parser {

	private EDI m_edi;
	private UnoReader m_reader;
	private Segmenter m_segmenter;
	private Dialect m_dialect;
	/** segments read and not yet released, by number */
	private Map m_segments = new HashMap();
	/** number of the segment read last */
	private int m_lastRead;
	private boolean m_eof;
	private boolean m_sniffed;
	/** raw buffer of the segment read last */
	private StrBuilder m_buffer;

	/**
	 * @param reader
	 *            the input; null when the parser only carries the dialect (XML to EDI)
	 */
	public Parser(EDI edi, UnoReader reader) {
		m_edi = edi;
		m_reader = reader;
	}

	public EDI getEDI() {
		return m_edi;
	}

	public Symbol getSymbol() {
		return m_edi.getSymbol();
	}

	public Dialect getDialect() {
		return m_dialect;
	}

	/**
	 * The name of the dialect found, which names the XML root; null when none.
	 */
	public String getName() {
		return m_dialect == null ? null : m_dialect.getName();
	}

	public void setSegmenter(Segmenter segmenter) {
		m_segmenter = segmenter;
	}

	/**
	 * Dialect of an XML to EDI conversion, known from the root element.
	 */
	public void setDialectFromXML(Dialect dialect) {
		m_dialect = dialect;
	}

	/**
	 * The CR or LF the segmenter met last, -1 if none.
	 */
	public int getEatenEolLately() {
		return m_segmenter == null ? -1 : m_segmenter.getEatenEolLately();
	}

	/**
	 * Raw buffer of the segment read last, null before the first.
	 */
	public StrBuilder getBuffer() {
		return m_buffer;
	}

	/**
	 * The segment tag at the start of a raw buffer: the run of capital letters and digits after
	 * leading blanks.
	 * 
	 * @return the tag, null for a null buffer
	 */
	public static String getBufferInitial(StrBuilder raw) {
		if (raw == null) {
			return null;
		}
		int i = 0;
		while (i < raw.length() && " \t\r\n\0".indexOf(raw.charAt(i)) >= 0) {
			i++;
		}
		int start = i;
		while (i < raw.length() && ((raw.charAt(i) >= 'A' && raw.charAt(i) <= 'Z') || (raw.charAt(i) >= '0' && raw.charAt(i) <= '9'))) {
			i++;
		}
		return raw.substring(start, i);
	}

	/**
	 * Segment number segNum (from 1). The first call finds the dialect.
	 * 
	 * @return the segment, or null past the end of the input
	 */
	public SegWrapper getSegment(int segNum) throws IOException {
		if (m_segmenter == null) {
			if (m_reader == null || m_sniffed) {
				return null;
			}
			sniff();
			if (m_segmenter == null) {
				return null;
			}
		}
		while (m_lastRead < segNum && !m_eof) {
			SegWrapper segment = m_segmenter.getSegment(m_lastRead + 1);
			if (segment == null) {
				m_eof = true;
				break;
			}
			m_lastRead++;
			m_segments.put(Integer.valueOf(m_lastRead), segment);
			m_buffer = segment.getBuffer();
		}
		return (SegWrapper) m_segments.get(Integer.valueOf(segNum));
	}

	/**
	 * Forgets segment segNum once it has been written.
	 */
	public void releaseSegment(int segNum) {
		m_segments.remove(Integer.valueOf(segNum));
	}

	/**
	 * A value of the first of the segments read ahead (up to ten) whose raw text matches regex.
	 * 
	 * @param pos
	 *            data element, from 1 (the tag is not counted)
	 * @param sub
	 *            component, from 1; 0 for the whole element
	 * @return the value without release characters, null if there is none
	 */
	public String element(String regex, int pos, int sub) throws IOException {
		Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		for (int i = 1; i <= 10; i++) {
			SegWrapper segment = getSegment(i);
			if (segment == null) {
				return null;
			}
			if (pattern.matcher(segment.getBuffer().toString()).matches()) {
				Symbol sym = getSymbol();
				String value = part(segment.getBuffer().toString(), pos, sym.peekElement(), sym.peekRelease());
				if (value != null && sub > 0) {
					value = part(value, sub - 1, sym.peekComponent(), sym.peekRelease());
				}
				return value == null ? null : unescape(value, sym.peekRelease());
			}
		}
		return null;
	}

	/**
	 * Field n (from 0) of s split at unescaped separator characters; null if there are fewer.
	 */
	private static String part(String s, int n, char separator, char release) {
		int start = 0;
		int field = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == release && release != Symbol.UNDEFINED) {
				i++;
			} else if (c == separator) {
				if (field == n) {
					return s.substring(start, i);
				}
				field++;
				start = i + 1;
			}
		}
		return field == n ? s.substring(start) : null;
	}

	private static String unescape(String s, char release) {
		if (release == Symbol.UNDEFINED || s.indexOf(release) < 0) {
			return s;
		}
		StrBuilder sb = new StrBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == release && i + 1 < s.length()) {
				i++;
			}
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Offers the input to the dialects' sniffers; each sees the input from its start. A sniffer that
	 * does not know the data leaves the separators as the parameters set them. No dialect ends in a
	 * fatal error.
	 */
	private void sniff() throws IOException {
		m_sniffed = true;
		Dialect dialect = EDIFACT.sniff(m_reader, this);
		if (dialect == null) {
			getSymbol().reset();
			dialect = X12.sniff(m_reader, this);
		}
		if (dialect == null) {
			getSymbol().reset();
			dialect = HL7.sniff(m_reader, this);
		}
		if (dialect == null) {
			getSymbol().reset();
			dialect = TRADACOMS.sniff(m_reader, this);
		}
		if (dialect == null) {
			getSymbol().reset();
			dialect = CARGO.sniff(m_reader, this);
		}
		if (dialect == null) {
			m_segmenter = null;
			m_edi.fatal(Erc.E96, EDIContext.EMPTY_CONTEXT);
			return;
		}
		m_dialect = dialect;
		if (m_segmenter == null) {
			m_segmenter = new GenericSegmenter(m_edi, m_reader);
		}
		m_segmenter.setDialect(dialect);
	}
}
