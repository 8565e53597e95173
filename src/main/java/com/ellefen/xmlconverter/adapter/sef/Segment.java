/*
 * Segment-level Container whose generate writes one segment element for the template and one for
 * each mask, named NAME, NAME-1, NAME-2 and so on after suffix conversion. Each element repeats
 * the grows flag and every rule as a pair of comments, then lists its use-component children.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

class Segment extends Container {
	Segment(String line, String table) throws SEFParserException, IOException {
		super(line, table, true);
	}
	
	void generate(XWriter writer, Names names, Map text) throws Exception {
		for (int i = 0; i < m_mask.size(); ++i) {
			writer.startElement(names.SEGMENT);
			String name = SEF.convertDashSuffixToPdsSuffix(new StringBuffer()
					.append(m_name).append(i == 0 ? "" : Integer.toString(-i))
					.toString());
			writer.attribute(names.NAME, name);
			if (m_grows)
				writer.attribute(names.GROWS, "yes");
			// Each pass reads two entries, relying on m_rule holding when/test pairs.
			Iterator ix = m_rule.iterator();
			for (int rule = 0; ix.hasNext();) {
				writer.comment(new StringBuffer().append("Rule")
						.append(++rule).append("=").append((String) ix.next())
						.toString());
				writer.comment(new StringBuffer().append("Test").append(rule)
						.append("=").append((String) ix.next()).toString());
			}
			Iterator fx;
			if (i == 0)
				fx = m_list.iterator();
			else {
				Mask m = (Mask) m_mask.get(i);
				fx = m.iterator();
			}
			while (fx.hasNext()) {
				UseElement field = (UseElement) fx.next();
				// A mask drops a template element from its output by marking it '~'.
				if (field.getMarked() == '~')
					continue;
				writer.startElement(names.USE_COMPONENT);
				writer.attribute(names.NAME, field.getName());
				// A repeat of 0, stored for an unbounded '>1', is written as '*'; a repeat of 1
				// writes no count.
				if (field.getRepeat() == 0)
					writer.attribute(names.COUNT, "*");
				else if (field.getRepeat() > 1)
					writer.attribute(names.COUNT, Integer.toString(field.getRepeat()));
				writer.attribute(names.MANDATORY, field.getRequired() == 'M'
						? "yes"
						: "no");
				if (field.getMarked() != ' ')
					writer.attribute(names.MARKED, Character.toString(field.getMarked()));
				writer.comment(new StringBuffer().append("Ordinal=")
						.append(field.getOrdinal()).toString());
				writer.endElement();
			}
			writer.endElement();
		}
	}
}
