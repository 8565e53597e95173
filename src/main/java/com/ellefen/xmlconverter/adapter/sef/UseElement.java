package com.ellefen.xmlconverter.adapter.sef;

/**
 * One use of an element, composite or segment inside a container: its name, 1-based ordinal,
 * requirement (M, O, C or X), repeat count (0 for unbounded), minimum and maximum length, and usage
 * marker (' ' when none).
 */
class UseElement implements Leaf {
	private String m_name;
	private int m_ordinal;
	private char m_required;
	private int m_repeat;
	private int m_minimum;
	private int m_maximum;
	private char m_marked;

	UseElement(String name, int ordinal, char required, int repeat, int min, int max, char marked) {
		m_name = name;
		m_ordinal = ordinal;
		m_required = required;
		m_repeat = repeat;
		m_minimum = min;
		m_maximum = max;
		m_marked = marked;
	}

	public String getName() {return m_name;}
	int getOrdinal() {return m_ordinal;}
	char getRequired() {return m_required;}
	int getRepeat() {return m_repeat;}
	int getMinimum() {return m_minimum;}
	int getMaximum() {return m_maximum;}
	char getMarked() {return m_marked;}
}
