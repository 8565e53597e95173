package com.ellefen.xmlconverter.adapter.sef;

/**
 * Reads the characters of a String one at a time, and can step back or jump to a saved position.
 * A read at the end returns -1 and still advances, so backup() after the end stays at the end.
 */
class StringReaderBackup {
	private String m_text;
	private int m_pos = 0;

	StringReaderBackup(String text) {
		m_text = text;
	}

	int read() {
		int pos = m_pos++;
		return pos < m_text.length() ? m_text.charAt(pos) : -1;
	}

	long skip(long n) {
		m_pos += n;
		return n;
	}

	// Steps back over the last character read
	void backup() {
		--m_pos;
	}

	// The position of the next read
	int seek() {
		return m_pos;
	}

	void seek(int pos) {
		m_pos = pos;
	}

	public String toString() {
		return m_text;
	}
}
