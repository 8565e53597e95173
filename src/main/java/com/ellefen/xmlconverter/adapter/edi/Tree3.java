package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.util.ArrayList;
import java.util.List;

/**
 * The run-time types of one segment: one Runtype per position, as the dialect's segment
 * definition lists them, with components and subcomponents below complex positions. Positions,
 * components and subcomponents count from 1.
 */
class Tree3 {

	private Runtype[] m_positions;

	Tree3(Dialect dialect, String segName) throws ConverterException {
		List positions = new ArrayList();
		String step;
		for (int pos = 1; (step = dialect.getSegmentStep(segName, pos)) != null; pos++) {
			positions.add(new Runtype(dialect, segName, pos, step));
		}
		m_positions = (Runtype[]) positions.toArray(new Runtype[positions.size()]);
	}

	/**
	 * The type at position pos, null when out of range.
	 */
	Runtype get(int pos) {
		if (pos <= 0 || pos > m_positions.length) {
			return null;
		}
		return m_positions[pos - 1];
	}

	/**
	 * Component sub of position pos, null when out of range or the position is not complex.
	 */
	Runtype get(int pos, int sub) {
		Runtype r = get(pos);
		return (r == null || !r.isComplex()) ? null : r.child(sub);
	}

	/**
	 * Subcomponent tri of component sub of position pos, null when out of range or not complex.
	 */
	Runtype get(int pos, int sub, int tri) {
		Runtype r = get(pos, sub);
		return (r == null || !r.isComplex()) ? null : r.child(tri);
	}

	/**
	 * The number of positions.
	 */
	int size() {
		return m_positions.length;
	}

	/**
	 * The number of components of position pos, 0 when it has none.
	 */
	int size(int pos) {
		Runtype r = get(pos);
		return r == null ? 0 : r.children();
	}

	/**
	 * The number of subcomponents of component sub of position pos, 0 when it has none.
	 */
	int size(int pos, int sub) {
		Runtype r = get(pos, sub);
		return r == null ? 0 : r.children();
	}

	boolean has(int pos) {
		return get(pos) != null;
	}

	boolean has(int pos, int sub) {
		return get(pos, sub) != null;
	}

	/**
	 * Grows the positions to n by copying the last one, for a last position that may repeat.
	 */
	void expand(int n) {
		if (n <= m_positions.length || m_positions.length == 0) {
			return;
		}
		Runtype[] grown = new Runtype[n];
		System.arraycopy(m_positions, 0, grown, 0, m_positions.length);
		Runtype last = m_positions[m_positions.length - 1];
		for (int i = m_positions.length + 1; i <= n; i++) {
			grown[i - 1] = last.clone(i, 0, 0, 0);
		}
		m_positions = grown;
	}

	/**
	 * Grows the components of position pos to n.
	 */
	void expand(int pos, int n) {
		Runtype r = get(pos);
		if (r != null && r.isComplex()) {
			r.expand3(n);
		}
	}

	/**
	 * Grows the subcomponents of component sub of position pos to n.
	 */
	void expand(int pos, int sub, int n) {
		Runtype r = get(pos, sub);
		if (r != null && r.isComplex()) {
			r.expand3(n);
		}
	}
}
