package com.ellefen.xmlconverter.adapter.sef;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One masked variant of a segment or composite: the UseElements in order.
 */
class Mask {
	private ArrayList m_elements = new ArrayList();

	void addElement(UseElement element) {
		m_elements.add(element);
	}

	int size() {
		return m_elements.size();
	}

	Iterator iterator() {
		return m_elements.iterator();
	}
}
