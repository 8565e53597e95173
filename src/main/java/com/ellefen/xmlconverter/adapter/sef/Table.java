/*
 * Collects a title, a set of element paths and two sets of code values for each code table, all in
 * sorted TreeSets, so duplicates fold together. generate writes one table element for each path of
 * the form //SEG/key/pos or //SEG/key/pos-sub, with pos and sub from 1 to 99, and skips every
 * other path. Each table element lists every simple item and then every regexp item, looking up a
 * description for each one in the text map.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.interfaces.XWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class Table {
	Table(String name) {
		m_name = name;
	}

	private String m_name;

	public String getName() {
		return m_name;
	}

	private String m_title = null;

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	private Set m_paths = new TreeSet();

	public Set getPathSet() {
		return m_paths;
	}

	public void addPath(String path) {
		m_paths.add(path);
	}

	private Set m_simples = new TreeSet();

	public Set getSimpleItems() {
		return m_simples;
	}

	public void addSimpleItem(String item) {
		m_simples.add(item);
	}

	private Set m_regexps = new TreeSet();

	public Set getRegexpItems() {
		return m_regexps;
	}

	public void addRegexpItem(String item) {
		m_regexps.add(item);
	}

	void generate(XWriter writer, Names names, Map text) throws Exception {
		// A table that has only regexp items writes nothing.
		if (m_simples.size() == 0)
			return;
		for (Iterator ix = m_paths.iterator(); ix.hasNext();) {
			String path = (String) ix.next();
			// SEG is an upper-case letter followed by one or two upper-case letters or digits, and
			// the middle part holds at most four non-slash characters; for example, //N1/98/2-3
			// passes.
			if (!path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9]$")
					&& !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9][0-9]$")
					&& !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9]-[1-9]$")
					&& !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9]-[1-9][0-9]$")
					&& !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9][0-9]-[1-9]$")
					&& !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9][0-9]-[1-9][0-9]$"))
				continue;
			writer.startElement(names.TABLE);
			writer.attribute(names.NAME, m_name);
			if (m_title != null && m_title.length() > 0)
				writer.attribute(names.TITLE, m_title);
			writer.attribute(names.OVERRIDE, "true");
			// Searching from index 3 finds the slash after the segment name, which is at least two
			// characters long: //N1/98/2-3 gives segment N1.
			writer.attribute(names.SEGMENT, path.substring(2,
					path.indexOf('/', 3)));
			String position = path.substring(path.lastIndexOf('/') + 1);
			// A position of 2-3 splits into position 2 and sub-position 3.
			int dash = position.indexOf('-');
			if (dash == -1)
				writer.attribute(names.POSITION, position);
			else {
				writer.attribute(names.POSITION, position.substring(0, dash));
				writer.attribute(names.SUB_POSITION, position
						.substring(dash + 1));
			}
			String key = AdapterHelpers.nth(path, 4, '/', '\\');
			for (Iterator sx = m_simples.iterator(); sx.hasNext();) {
				String item = (String) sx.next();
				// Tries the key with @0 first and falls back to @1; an item found under neither is
				// written with no text.
				Text t = (Text) text.get(new StringBuffer().append("///")
						.append(key).append("/@0|1=").append(item).toString());
				if (t == null)
					t = (Text) text.get(new StringBuffer().append("///")
							.append(key).append("/@1|1=").append(item)
							.toString());
				writer.startElement(names.ITEM);
				writer.attribute(names.KEY, item);
				if (t != null)
					writer.characters(t.getDefinition());
				writer.endElement();
			}
			for (Iterator ex = m_regexps.iterator(); ex.hasNext();) {
				String item = (String) ex.next();
				Text t = (Text) text.get(new StringBuffer().append("///")
						.append(key).append("/@0|1=").append(item).toString());
				if (t == null)
					t = (Text) text.get(new StringBuffer().append("///")
							.append(key).append("/@1|1=").append(item)
							.toString());
				writer.startElement(names.ITEM);
				writer.attribute(names.KEY, item);
				writer.attribute(names.REGEXP, "true");
				if (t != null)
					writer.characters(t.getDefinition());
				writer.endElement();
			}
			writer.endElement();
		}
	}
}
