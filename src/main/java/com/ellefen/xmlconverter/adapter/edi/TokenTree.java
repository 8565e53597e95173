package com.ellefen.xmlconverter.adapter.edi;

/**
 * Sparse ordered tree of the tokens of one segment. The levels are position, repetition,
 * component and subcomponent, in that order, so an address is laid out as {pos, rep, sub, tri}.
 * Children are numbered from 1; each child is either a leaf Token or a subtree. Trailing zero
 * entries of an address are ignored, so {pos, rep, 0, 0} addresses the leaf {pos, rep}.
 */
public abstract class TokenTree {

	protected EDI m_edi;

	/**
	 * Child i is held at index i - 1; null when absent.
	 */
	private Object[] m_children;

	/**
	 * Highest child index present, 0 when empty.
	 */
	private int m_size;

	public TokenTree(EDI edi) {
		m_edi = edi;
	}

	/**
	 * The highest child index present.
	 */
	public int size() {
		return m_size;
	}

	/**
	 * The highest child index below the subtree at addr; 0 when that node is a leaf or absent.
	 */
	public int size(int[] addr, int off, int len) {
		Object node = find(addr, off, len);
		return node instanceof TokenTree ? ((TokenTree) node).size() : 0;
	}

	public Token getToken(int[] addr) {
		return getToken(addr, 0, addr.length);
	}

	public Token getToken(int[] addr, int off, int len) {
		Object node = find(addr, off, len);
		return node instanceof Token ? (Token) node : null;
	}

	/**
	 * True when a leaf is held at addr.
	 */
	public boolean has(int[] addr) {
		return has(addr, 0, addr.length);
	}

	public boolean has(int[] addr, int off, int len) {
		return find(addr, off, len) instanceof Token;
	}

	/**
	 * True when child index holds a leaf.
	 */
	public boolean has(int index) {
		return child(index) instanceof Token;
	}

	/**
	 * True when a subtree is held at addr.
	 */
	public boolean parent(int[] addr, int off, int len) {
		return find(addr, off, len) instanceof TokenTree;
	}

	/**
	 * True when child index holds a subtree.
	 */
	public boolean parent(int index) {
		return child(index) instanceof TokenTree;
	}

	/**
	 * The subtree at child index, else null.
	 */
	public TokenTree getSubTree(int index) {
		Object node = child(index);
		return node instanceof TokenTree ? (TokenTree) node : null;
	}

	/**
	 * Stores the token at the address its context carries.
	 */
	public void putToken(Token t) {
		int[] addr = t.getAddr();
		putToken(addr, 0, addr.length, t);
	}

	/**
	 * Stores t at addr. Missing subtrees on the way are created, and a leaf on the way is replaced
	 * by a subtree. A null token removes whatever is held at addr; subtrees left empty are removed
	 * too.
	 */
	public void putToken(int[] addr, int off, int len, Token t) {
		len = significant(addr, off, len);
		if (len <= 0) {
			return;
		}
		TokenTree node = this;
		for (int i = off; i < off + len - 1; i++) {
			int index = addr[i];
			if (index <= 0) {
				return;
			}
			Object next = node.child(index);
			if (!(next instanceof TokenTree)) {
				if (t == null) {
					return; // nothing to remove
				}
				TokenTree sub = new Node(m_edi);
				node.set(index, sub);
				next = sub;
			}
			node = (TokenTree) next;
		}
		int last = addr[off + len - 1];
		if (last <= 0) {
			return;
		}
		node.set(last, t);
		if (t == null) {
			prune(addr, off, len - 1);
		}
	}

	/**
	 * Removes the empty subtrees along addr, deepest first.
	 */
	private void prune(int[] addr, int off, int len) {
		for (int depth = len; depth > 0; depth--) {
			Object node = find(addr, off, depth);
			if (!(node instanceof TokenTree) || ((TokenTree) node).size() > 0) {
				return;
			}
			TokenTree parent = depth == 1 ? this : (TokenTree) find(addr, off, depth - 1);
			parent.set(addr[off + depth - 1], null);
		}
	}

	/**
	 * The length of addr[off, off+len) without its trailing zero entries.
	 */
	private static int significant(int[] addr, int off, int len) {
		if (addr == null) {
			return 0;
		}
		len = Math.min(len, addr.length - off);
		while (len > 0 && addr[off + len - 1] == 0) {
			len--;
		}
		return len;
	}

	/**
	 * The leaf or subtree at addr, else null.
	 */
	private Object find(int[] addr, int off, int len) {
		len = significant(addr, off, len);
		if (len <= 0) {
			return null;
		}
		Object node = this;
		for (int i = off; i < off + len; i++) {
			if (!(node instanceof TokenTree)) {
				return null;
			}
			node = ((TokenTree) node).child(addr[i]);
		}
		return node;
	}

	private Object child(int index) {
		if (index <= 0 || index > m_size) {
			return null;
		}
		return m_children[index - 1];
	}

	private void set(int index, Object value) {
		if (value == null) {
			if (index > m_size) {
				return;
			}
			m_children[index - 1] = null;
			if (index == m_size) {
				while (m_size > 0 && m_children[m_size - 1] == null) {
					m_size--;
				}
			}
			return;
		}
		if (m_children == null) {
			m_children = new Object[Math.max(index, 4)];
		} else if (index > m_children.length) {
			Object[] grown = new Object[Math.max(index, m_children.length * 2)];
			System.arraycopy(m_children, 0, grown, 0, m_size);
			m_children = grown;
		}
		m_children[index - 1] = value;
		if (index > m_size) {
			m_size = index;
		}
	}

	/**
	 * A subtree below the root.
	 */
	private static final class Node extends TokenTree {
		Node(EDI edi) {
			super(edi);
		}
	}
}
