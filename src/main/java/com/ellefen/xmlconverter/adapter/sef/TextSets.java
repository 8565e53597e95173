package com.ellefen.xmlconverter.adapter.sef;

/**
 * One entry of the .TEXT,SETS section of an SEF file: a message id and its title.
 */
public class TextSets {
	private String m_name;
	private String m_title;

	TextSets(String name, String title) {
		m_name = name;
		m_title = title;
	}

	public String getName() {
		return m_name;
	}

	public String getTitle() {
		return m_title;
	}
}
