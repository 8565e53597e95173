/*
 * Stores the tokens of one parsed segment in a tree addressed by position, repetition, sub-element
 * and trielement, and answers lookups, sizes and presence checks on it. Each overload builds an
 * address array with createAddr and passes it, with a length of 2, 3 or 4, to the inherited
 * TokenTree routines. Every stored token goes through track, which records whether any null or
 * empty value was seen. truncate uses those flags to remove such tokens or to skip the walk
 * entirely.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

public class StandardTokenTree extends TokenTree implements TokenReceiver {
	private boolean m_null;
	private boolean m_zero;
	private boolean m_needsTopLevelEmptyTokens;

	public StandardTokenTree(EDI edi, boolean needsTopLevelEmptyTokens) {
		super(edi);
		m_needsTopLevelEmptyTokens = needsTopLevelEmptyTokens;
	}

	public boolean needsTopLevelEmptyTokens() {
		return m_needsTopLevelEmptyTokens;
	}

	/**
	 * Addresses always put rep second, so [pos, rep] is the prefix of [pos, rep, sub] and of [pos,
	 * rep, sub, tri], matching Token's layout.
	 */
	public int[] createAddr(int pos, int rep) {
		return new int[]{pos, rep};
	}

	public int[] createAddr(int pos, int sub, int rep) {
		return new int[]{pos, rep, sub};
	}

	public int[] createAddr(int pos, int sub, int tri, int rep) {
		return new int[]{pos, rep, sub, tri};
	}

	public boolean newEDIToken(Token tok) throws ConverterException {
		int pos = tok.getPos();
		int sub = tok.getSub();
		int tri = tok.getTri();
		int rep = tok.getRep();
		// An index of 255 or more is reported as E86 with the four numbers joined by commas, and
		// the token is dropped with a false return.
		if (pos >= 0xff || sub >= 0xff || tri >= 0xff || rep >= 0xff) {
			m_edi.error(Erc.E86, m_edi.getDialect().currentSegmentContext(), pos + "," + sub + "," + tri + "," + rep);
			return false;
		}

		track(tok);
		putToken(tok);
		return true;
	}

	protected String get(int[] addr, int off, int len) {
		Token tok = getToken(addr, off, len);
		return tok == null ? null : tok.getValue();
	}

	public String get(int pos, int rep) {
		return get(createAddr(pos, rep), 0, 2);
	}

	public String get(int pos, int sub, int rep) {
		return get(createAddr(pos, sub, rep), 0, 3);
	}

	public String get(int pos, int sub, int tri, int rep) {
		return get(createAddr(pos, sub, tri, rep), 0, 4);
	}

	public boolean has(int pos, int rep) {
		return has(createAddr(pos, rep), 0, 2);
	}

	public boolean has(int pos, int sub, int rep) {
		return has(createAddr(pos, sub, rep), 0, 3);
	}

	public boolean has(int pos, int sub, int tri, int rep) {
		return has(createAddr(pos, sub, tri, rep), 0, 4);
	}

	public Token getToken(int pos, int rep) {
		return getToken(createAddr(pos, rep), 0, 2);
	}

	public Token getToken(int pos, int sub, int rep) {
		return getToken(createAddr(pos, sub, rep), 0, 3);
	}

	public Token getToken(int pos, int sub, int tri, int rep) {
		return getToken(createAddr(pos, sub, tri, rep), 0, 4);
	}

	/**
	 * Accepts pos from 1 to 254 and sub, tri and rep from 0 to 254, and rejects a trielement
	 * without a sub-element: (3, 0, 2, 1) fails while (3, 1, 2, 1) passes.
	 */
	public boolean isValid(int pos, int sub, int tri, int rep) {
		if (pos <= 0 || pos >= 0xff) {
			return false;
		}

		if (sub < 0 || sub >= 0xff) {
			return false;
		}

		if (sub == 0 && tri != 0) {
			return false;
		}

		if (tri < 0 || tri >= 0xff) {
			return false;
		}

		if (rep < 0 || rep >= 0xff) {
			return false;
		}

		return true;
	}

	public void put(int pos, int rep, Token tok) {
		track(tok);
		putToken(createAddr(pos, rep), 0, 2, tok);
	}

	public void put(int pos, int sub, int rep, Token tok) {
		track(tok);
		putToken(createAddr(pos, sub, rep), 0, 3, tok);
	}

	public void put(int pos, int sub, int tri, int rep, Token tok) {
		track(tok);
		putToken(createAddr(pos, sub, tri, rep), 0, 4, tok);
	}

	public int repeat(int pos) {
		return size(new int[]{pos}, 0, 1);
	}

	public int size(int pos, int rep) {
		return size(createAddr(pos, rep), 0, 2);
	}

	public int size(int pos, int sub, int rep) {
		return size(createAddr(pos, sub, rep), 0, 3);
	}

	public boolean parent(int pos, int rep) {
		return parent(createAddr(pos, rep), 0, 2);
	}

	public boolean parent(int pos, int sub, int rep) {
		return parent(createAddr(pos, sub, rep), 0, 3);
	}

	public void hide(int pos, int rep) {
	}

	public void hide(int pos, int sub, int rep) {
	}

	/**
	 * Null tokens, which truncateToken passes to clear a slot, leave both flags untouched.
	 */
	private void track(Token tok) {
		if (tok == null) {
			return;
		}

		if (tok.getValue() == null) {
			m_null = true;
		} else if (tok.getValue().length() == 0) {
			m_zero = true;
		}
	}

	private void truncateToken(int pos, int sub, int tri, int rep, boolean elim_null, boolean elim_empty) {
		String val = getToken(pos, sub, tri, rep).getValue();
		// null values are always removed, empty ones unless only elim_null is set
		if (val == null || ((!elim_null || elim_empty) && val.length() == 0)) {
			put(pos, sub, tri, rep, null);
		}
	}

	void truncate(boolean elim_null, boolean elim_empty) {
		// When no null was seen, the walk is skipped if no empty value was seen either, or if only
		// nulls are to be eliminated, since nothing could then be removed.
		if (!m_null) {
			if (!m_zero) {
				return;
			}
			if (elim_null && !elim_empty) {
				return;
			}
		}

		for (int pos = 1; pos <= size(); pos++) {
			TokenTree subp = getSubTree(pos);
			if (subp == null) {
				continue;
			}
			// A repetition either holds a token directly or is a parent of sub-elements, which in
			// turn hold tokens or trielements; each level is visited from index 1 up to its size.
			for (int rep = 1; rep <= subp.size(); rep++) {
				if (subp.has(rep)) {
					truncateToken(pos, 0, 0, rep, elim_null, elim_empty);
					continue;
				} else if (subp.parent(rep)) {
					TokenTree ssubp = subp.getSubTree(rep);
					for (int sub = 1; sub <= ssubp.size(); sub++) {
						if (ssubp.has(sub)) {
							truncateToken(pos, sub, 0, rep, elim_null, elim_empty);
							continue;
						} else if (ssubp.parent(sub)) {
							TokenTree sssubp = ssubp.getSubTree(sub);
							for (int tri = 1; tri <= sssubp.size(); tri++) {
								if (!sssubp.has(tri)) {
									continue;
								}
								truncateToken(pos, sub, tri, rep, elim_null, elim_empty);
							}
						}
					}
				}
			}
		}
	}
}
