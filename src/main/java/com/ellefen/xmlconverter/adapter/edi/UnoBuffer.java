package com.ellefen.xmlconverter.adapter.edi;

import java.io.IOException;
import java.io.Reader;

/**
 * Look-ahead character buffer over a Reader. Every offset is relative to the current read
 * position; peeking consumes nothing, only read() moves the position on. The buffer grows as far
 * as a caller looks ahead.
 */
public class UnoBuffer {

	private Reader m_in;
	private char[] m_buf = new char[8192];
	/** index of the current read position in m_buf */
	private int m_start;
	/** end of the valid characters in m_buf */
	private int m_end;
	private boolean m_eof;

	protected UnoBuffer(Reader in) {
		m_in = in;
		m_eof = (in == null);
	}

	/**
	 * Makes at least count characters available from the read position, unless the input ends
	 * first.
	 * 
	 * @return the number of characters available, at most count
	 */
	private int fill(int count) throws IOException {
		while (m_end - m_start < count && !m_eof) {
			if (m_end == m_buf.length) {
				char[] target = m_buf;
				if (count > m_buf.length || m_start == 0) {
					target = new char[Math.max(m_buf.length * 2, count)];
				}
				System.arraycopy(m_buf, m_start, target, 0, m_end - m_start);
				m_end -= m_start;
				m_start = 0;
				m_buf = target;
			}
			int n = m_in.read(m_buf, m_end, m_buf.length - m_end);
			if (n < 0) {
				m_eof = true;
			} else {
				m_end += n;
			}
		}
		return Math.min(count, m_end - m_start);
	}

	/**
	 * The character at offset from the read position, -1 past the end of the input.
	 */
	public int peekChar(int offset) throws IOException {
		if (offset < 0 || fill(offset + 1) <= offset) {
			return -1;
		}
		return m_buf[m_start + offset];
	}

	/**
	 * Copies the next buf.length characters into buf.
	 * 
	 * @return buf.length, or -1 when fewer characters remain (those are copied all the same)
	 */
	public int peek(char[] buf) throws IOException {
		return peek(buf, 0);
	}

	/**
	 * Copies buf.length characters, starting at offset start, into buf.
	 * 
	 * @return buf.length, or -1 when fewer characters remain (those are copied all the same)
	 */
	public int peek(char[] buf, int start) throws IOException {
		int n = fill(start + buf.length) - start;
		if (n > 0) {
			System.arraycopy(m_buf, m_start + start, buf, 0, n);
		}
		return n < buf.length ? -1 : buf.length;
	}

	/**
	 * True when s is found at offset from the read position.
	 */
	public boolean matches(String s, int offset) throws IOException {
		if (fill(offset + s.length()) < offset + s.length()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (m_buf[m_start + offset + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Consumes one character.
	 * 
	 * @return the character, or -1 at the end of the input
	 */
	public int read() throws IOException {
		if (fill(1) < 1) {
			return -1;
		}
		return m_buf[m_start++];
	}
}
