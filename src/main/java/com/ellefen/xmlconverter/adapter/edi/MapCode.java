package com.ellefen.xmlconverter.adapter.edi;

/**
 * A map code of an extension: an element tag X is written as X_&lt;value&gt;, where the value is
 * the one found at position pos, component sub and subcomponent tri of the same segment, and the
 * element codeTag names the code list that lists the values.
 */
public class MapCode {

	private String m_codeTag;
	private int m_pos;
	private int m_sub;
	private int m_tri;

	public MapCode(String codeTag, int pos, int sub, int tri) {
		m_codeTag = codeTag;
		m_pos = pos;
		m_sub = sub;
		m_tri = tri;
	}

	String getCodeTag() {
		return m_codeTag;
	}

	int getPos() {
		return m_pos;
	}

	int getSub() {
		return m_sub;
	}

	int getTri() {
		return m_tri;
	}

	/**
	 * The code tag and the address of the value, e.g. "1001@1.1".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_codeTag).append('@').append(m_pos);
		if (m_sub > 0) {
			sb.append('.').append(m_sub);
			if (m_tri > 0) {
				sb.append('.').append(m_tri);
			}
		}
		return sb.toString();
	}
}
