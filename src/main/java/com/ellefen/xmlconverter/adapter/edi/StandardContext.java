/*
 * Carries the address of one EDI token inside a segment and uses it to extend error messages with
 * a readable location. Both constructors store the address as [pos, rep, sub, tri], the layout the
 * getters read back. formatErrorMessage then adds position, repetition, element name and value
 * lines after the base message.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public class StandardContext extends EDIContext {
	public StandardContext(StandardSegment seg, int pos, int sub, int tri, int rep) {
		super(seg);
		initAddr(pos, sub, tri, rep);
	}

	public StandardContext(SegWrapper seg, Dialect dialect, int pos, int sub, int tri, int rep) {
		super(seg, dialect);
		initAddr(pos, sub, tri, rep);
	}

	/**
	 * Rep goes at index 1, ahead of sub and tri, which is the same order Token.setContext uses.
	 */
	private void initAddr(int pos, int sub, int tri, int rep) {
		m_addr = new int[4];
		m_addr[0] = pos;
		m_addr[1] = rep;
		m_addr[2] = sub;
		m_addr[3] = tri;
	}

	public void formatErrorMessage(StrBuilder sb) {
		super.formatErrorMessage(sb);

		if (!hasTokenAddress())	{
			return;
		}

		String segname = getSegmentName();
		if (segname == null) {
			return;
		}

		int pos = getPos();
		int sub = getSub();
		int tri = getTri();
		int rep = getRep();
		String tag = m_dialect != null ? m_dialect.tag(getSegmentName(), pos, sub, tri, null) : getSegmentName();
		sb.append(getEol() + "Position: " + tag);

		if (m_seg != null) {
			// Repetition is only reported past the first, so rep 0 and rep 1 print nothing.
			if (rep > 1) {
				sb.append(getEol() + "Repetition: " + rep);
			}

			String fldname = m_seg.elementNameForError(this);
			if (fldname != null && fldname.length() > 0) {
				String desc = m_seg.desc(pos, sub, tri);
				sb.append(getEol() + "Element: " + fldname + (desc == null ? "" : (" " + desc)));
			}

			if (hasTokenAddress()) {
				String value = m_seg.getTokenValue(m_addr);
				if (value != null) {
					sb.append(getEol() + "Value: \"" + value + '"');
				}
			}
		}
	}

	/**
	 * m_addr is inherited and may be shorter than four slots, so each getter returns 0 for a
	 * missing index.
	 */
	public int getPos() {
		if (m_addr.length <= 0) {
			return 0;
		}

		return m_addr[0];
	}

	public int getSub() {
		if (m_addr.length <= 2) {
			return 0;
		}

		return m_addr[2];
	}

	public int getTri() {
		if (m_addr.length <= 3) {
			return 0;
		}

		return m_addr[3];
	}

	int getRep() {
		if (m_addr.length <= 1) {
			return 0;
		}

		return m_addr[1];
	}
}
