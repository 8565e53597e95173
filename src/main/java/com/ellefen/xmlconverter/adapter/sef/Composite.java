package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A composite of the .COMS section, NAME=elements followed by optional rules and masks.
 */
class Composite extends Container {
	Composite(String line, String table) throws SEFParserException, IOException {
		super(line, table, false);
	}

	/**
	 * Writes one composite per m_mask slot, as Segment.generate does for segments. The title is
	 * the .TEXT,COMS text of the name, or else of the name before its first '-'.
	 */
	void generate(XWriter writer, Names names, Map text) throws Exception {
		for (int i = 0; i < m_mask.size(); ++i) {
			writer.startElement(names.COMPOSITE);
			String name = SEF.convertDashSuffixToPdsSuffix(i == 0 ? m_name : m_name + '-' + i);
			writer.attribute(names.NAME, name);
			String title = Text.getTitle(text, name);
			if (title == null && name.indexOf('-') > 0)
				title = Text.getTitle(text, name.substring(0, name.indexOf('-')));
			if (title != null)
				writer.attribute(names.TITLE, title);
			// Rules are kept as comments, in pairs of rule and test
			Iterator ix = m_rule.iterator();
			for (int rule = 1; ix.hasNext(); ++rule) {
				writer.comment("Rule" + rule + "=" + ix.next());
				writer.comment("Test" + rule + "=" + ix.next());
			}
			Iterator fx = (i == 0) ? m_list.iterator() : ((Mask) m_mask.get(i)).iterator();
			while (fx.hasNext()) {
				UseElement field = (UseElement) fx.next();
				// Elements marked '~' are left out, as in segments.
				if (field.getMarked() == '~')
					continue;
				writer.startElement(names.USE_COMPONENT);
				writer.attribute(names.NAME, field.getName());
				if (field.getRepeat() > 1)
					writer.attribute(names.COUNT, Integer.toString(field.getRepeat()));
				writer.attribute(names.MANDATORY, field.getRequired() == 'M' ? "yes" : "no");
				if (field.getMarked() != ' ')
					writer.attribute(names.MARKED, Character.toString(field.getMarked()));
				writer.endElement();
			}
			writer.endElement();
		}
	}
}
