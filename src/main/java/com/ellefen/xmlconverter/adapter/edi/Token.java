/*
 * Holds one token's value, an optional comment, start and end columns, and its address. The
 * address is stored as [pos, rep, sub, tri], matching StandardTokenTree.createAddr.
 */
package com.ellefen.xmlconverter.adapter.edi;

public class Token {
	private String m_value;
	private int[] m_address = new int[4];
	private int m_offset;
	private int m_endCol;
	private String m_comment;

	public Token(String val, int offset, int endCol) {
		m_value = val;
		m_offset = offset;
		m_endCol = endCol;
	}

	public Token(String val) {
		this(val, 0, 0);
	}

	public void setValue(String val) {
		m_value = val;
	}

	public String getValue() {
		return m_value;
	}

	public void setComment(String comment) {
		m_comment = comment;
	}

	public String getComment() {
		// An empty comment reads back as null.
		return ((m_comment == null) || (m_comment.length() == 0)) ? null : m_comment;
	}

	public int getOffset() {
		return m_offset;
	}

	/**
	 * The start column is the stored offset.
	 */
	public int getStartCol() {
		return m_offset;
	}

	public int getEndCol() {
		return m_endCol;
	}

	public void setContext(int pos, int sub, int tri, int rep) {
		m_address[0] = pos;
		m_address[1] = rep;
		m_address[2] = sub;
		m_address[3] = tri;
	}

	/**
	 * The address grows to fit x, and slots past x's length are zeroed, so copying [pos, rep]
	 * clears any older sub and tri.
	 */
	public void setContext(int[] x) {
		// make sure there's room
		if (m_address.length < x.length) {
			m_address = new int[x.length];
		}
		System.arraycopy(x, 0, m_address, 0, x.length);
		if (m_address.length > x.length) {
			for (int i = x.length; i < m_address.length; i++) {
				m_address[i] = 0;
			}
		}
	}

	/**
	 * Returns the internal array itself, so changes by the caller alter this token's address.
	 */
	public int[] getAddr() {
		return m_address;
	}

	public int getPos() {
		return m_address[0];
	}

	public int getRep() {
		return m_address[1];
	}

	public int getSub() {
		return m_address[2];
	}

	public int getTri() {
		return m_address[3];
	}
}
