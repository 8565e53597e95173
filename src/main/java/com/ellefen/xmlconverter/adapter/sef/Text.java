package com.ellefen.xmlconverter.adapter.sef;

import java.util.Map;

/**
 * One entry of a .TEXT section of an SEF file: the text given for a path (a set, segment,
 * composite or element id, or a code of an element).
 */
public class Text {
	private String m_definition;

	Text(String definition) {
		m_definition = definition;
	}

	public String getDefinition() {
		return m_definition;
	}

	/**
	 * The text held for name in a map of Text entries, or null when the map is null or has none.
	 */
	public static String getTitle(Map text, String name) {
		if (text == null || name == null)
			return null;
		Object entry = text.get(name);
		return (entry instanceof Text) ? ((Text) entry).getDefinition() : null;
	}
}
