/*
 * Builds a tree of run-time type descriptors for positions inside EDI and HL7 segments from
 * definition strings supplied by a Dialect. The public string constructor parses a segment name
 * and position indexes, builds the type for the whole segment position through the step
 * constructor, then walks down to the requested child and copies its fields. Composite steps
 * recurse through the private child constructors, which end in simple, literal or testing types.
 * clone, expand2 and expand3 grow child arrays, a flattened child view (when present) takes
 * precedence in child() and children(), and table() resolves a table name lazily.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * A run-time type.
 */
class Runtype {
	/**
	 * Used only by clone, which sets every field itself.
	 */
	private Runtype() {}
	
	/**
	 * Create a run-time type from a definition type.
	 * @param dialect The dialect to convert the runtypes.
	 * @param def The definition type of the segment or composite.
	 * @throws ConverterException 
	 */
	Runtype(Dialect dialect, String def) throws ConverterException
	{
		m_dialect = dialect;
		// HL7 definitions are dot-separated, e.g. "PID.5.1" gives segment PID, pos 5, sub 1;
		// missing parts stay 0.
		if (m_dialect instanceof HL7) {
			String[] x = Str.split(def, '.');
			m_segment = x[0];
			if (x.length > 1) {
				m_pos = AdapterHelpers.toInteger(x[1]);
			}
			if (x.length > 2) {
				m_sub = AdapterHelpers.toInteger(x[2]);
			}
			if (x.length > 3) {
				m_tri = AdapterHelpers.toInteger(x[3]);
			}
		} else {
			// Otherwise the last four characters are read, with NOT_CE standing in for absent ones
			// since it is not a digit. Trace "DTM0102": p='0', s='2' gives segment "DTM01", pos 2;
			// ppp='0', pp='1' are digits too, so segment becomes "DTM", sub 2, pos 1.
			int ppp = (def.length() > 3 ? def.charAt(def.length() - 4) : NOT_CE);
			int pp = (def.length() > 2 ? def.charAt(def.length() - 3) : NOT_CE);
			int p = (def.length() > 1 ? def.charAt(def.length() - 2) : NOT_CE);
			int s = (def.length() > 0 ? def.charAt(def.length() - 1) : NOT_CE);
			if (p >= '0' && p <= '9' && s >= '0' && s <= '9') {
				m_segment = def.substring(0, def.length() - 2);
				m_pos = (p - '0') * 10 + s - '0';

				if (ppp >= '0' && ppp <= '9' && pp >= '0' && pp <= '9') {
					m_segment = def.substring(0, def.length() - 4);
					m_sub = m_pos;
					m_pos = (ppp - '0') * 10 + pp - '0';
				}
			}
		}
		// The segment-level type is built first and then descended by sub, and by tri only when
		// sub is nonzero.
		String step = m_dialect.getSegmentStep(m_segment, m_pos);
		Runtype rty = new Runtype(m_dialect, m_segment, m_pos, step);
		if (m_sub > 0) {
			rty = rty.child(m_sub);
			if (m_tri > 0) {
				rty = rty.child(m_tri);
			}
		}
		// Segment, dialect, pos and sub keep the parsed values; every other field, including the
		// shared children array, comes from the resolved node.
		m_complex = rty.m_complex;
		m_mandatory = rty.m_mandatory;
		m_repeat = rty.m_repeat;
		m_parentKind = rty.m_parentKind;
		m_parentType = rty.m_parentType;
		m_code = rty.m_code;
		m_desc = rty.m_desc;
		m_tri = rty.m_tri;
		m_qua = rty.m_qua;
		m_mor = rty.m_mor;
		m_table = rty.m_table;
		m_mustFindTableName = rty.m_mustFindTableName;
		m_type = rty.m_type;
		m_min = rty.m_min;
		m_max = rty.m_max;
		m_children = rty.m_children;
		m_flattened = rty.m_flattened;
		m_hasCE = rty.m_hasCE;
		m_ce = rty.m_ce;
		m_grows = rty.m_grows;
		m_scale = rty.m_scale;
		m_inters = rty.m_inters;
		m_subset = rty.m_subset;
		m_jumpOnEQ = rty.m_jumpOnEQ;
		m_jumpOnNE = rty.m_jumpOnNE;
	}
	
	/**
	 * Create a run-time type from a segment type.
	 * @param dialect The dialect to convert the runtypes.
	 * @param segment The segment name.
	 * @param pos The current position within the segment.
	 * @param step The segment step at that position.
	 * @throws ConverterException 
	 */
	Runtype(Dialect dialect, String segment, int pos, String step) throws ConverterException
	{
		// EMPTY_XSB is later recognised by reference comparison, which selects the unknown-element
		// definition.
		if (step == null)
			step = EMPTY_XSB;
		
		m_dialect = dialect;
		m_segment = segment; 

		// A trailing "..." marks a growing position and is removed before parsing. The repeat
		// count is read from the digits before the marker index, or left 0 when the step starts
		// with '*'; '!' at the marker means mandatory.
		m_grows = step.endsWith("...");
		if (m_grows)
			step = step.substring(0, step.length() - 3);
		int i = AdapterHelpers.indexMarker(step);
		m_code = step.substring(i + 1);
		m_repeat = 0;
		if (step.charAt(0) != '*')
			m_repeat = AdapterHelpers.toInteger(10, step, 0, i);
		m_mandatory = (step.charAt(i) == '!');
		m_parentKind = 's';
		m_parentType = segment; 
		m_pos = pos;
		m_sub = 0;
		m_tri = 0;
		m_qua = 0;
		m_mor = 0;
		m_table = null;
		m_type = null;
		
		// handle codelist subset(s)
		i = m_code.indexOf(':');
		if (i != -1) {
			int sz = Str.countChars(m_code, '|') + 1;
			m_subset = new HashSet(sz);
			String[] stp = Str.split(m_code, i + 1, '|', sz);
			for (int x = 0; x < stp.length; ++x) {
				m_subset.add(stp[x]);
			}
			m_code = m_code.substring(0, i);
		}
		
		String composite = null;
		String element = null;
		if (step == EMPTY_XSB) {
			element = EMPTY_XEB;
		} else if (dialect instanceof HL7) {
			element = dialect.lookupElement(m_code);			
			if (element != null && (element.charAt(0) < 'a' || element.charAt(0) > 'z')) {
				composite = element;
				element = null;
			}
		} else {			
			composite = dialect.lookupComposite(m_code);
			if (composite == null)
				element = dialect.lookupElement(m_code);
		}
		// Codes that resolve to nothing and are neither literals (') nor tests (&) report E67 and
		// fall back to the unknown-element definition so building continues.
		if (element == null && composite == null && m_code.charAt(0) != '\'' && m_code.charAt(0) != '&') {
			dialect.getEDI().error(Erc.E67, EDIContext.EMPTY_CONTEXT, m_code);
			element = EMPTY_XEB;
		}

		if (element == null && composite == null) {
			if (m_code.charAt(0) == '\'')
				buildLiteralType(m_code);
			else
				buildTestingType(m_code);
		} else if (element != null) {
			buildSimpleType(element, 2);
		} else if (dialect instanceof HL7) {
			// The first field is the type, where "*" means the code itself and "TYPE*TABLE" splits
			// off a table name; the fifth field is the description.
			String[] rt = Str.split(composite, ',', 5);
			m_type = rt[0];
			if ("*".equals(m_type))
				m_type = m_code;
			int k = m_type.indexOf('*');
			if (k != -1) {
				m_table =  m_type.substring(k + 1);
				m_type = m_type.substring(0, k);
			}
			m_ce = isCE(m_type);
			m_hasCE = m_ce != NOT_CE;
			m_grows |= isCM(m_type);
			m_desc = rt[4];
			m_complex = true;

			m_children = allocateRuntypeArray(m_type);
			for (i = 1; i <= m_children.length; i++)
			{
				m_children[i - 1] = new Runtype(this, i);
				m_hasCE |= m_children[i - 1].m_hasCE;
			}

			// Leaves under each complex child, down to two levels, get consecutive m_mor numbers.
			// Only the last complex grandchild examined decides whether the child gets a flattened
			// view, whose size p equals the leaf count that flatten collects.
			for (int b = 0; b < m_children.length; ++b) {
				Runtype x = m_children[b];
				if (x.m_complex) {
					int p = 0;
					boolean multiple = false; 
					for (int d = 0; d < x.m_children.length; ++d) {
						Runtype y = x.m_children[d];
						if (y.m_complex) {
							multiple = y.m_children.length > 1;
							for (int z = 0; z < y.m_children.length; ++z) {
								Runtype w = y.m_children[z];
								w.m_mor = ++p;
							}
						} else {
							y.m_mor = ++p;
						}
					}
					if (multiple)
						flatten(x, p);
				}
			}
		} else {
			// Non-HL7 composite definitions list element steps separated by commas, where "@n"
			// repeats a step n times: "a,b@3" gives sz = 2 + 3 - 1 = 4 children a, b, b, b.
			m_type = m_code;
			m_desc = AdapterHelpers.fifth(dialect.lookupElement(m_code));

			m_complex = true;
			String[] rt = Str.split(composite, ',');
			int sz = rt.length;
			for (int x = 0; x < rt.length; x++) {
				int r = rt[x].indexOf('@');
				if (r > 0)
					sz += AdapterHelpers.toInteger(rt[x], r+1) - 1;
			}
			// The loop below stops at the array length, so the capped children are simply dropped.
			if (sz > 100 && m_dialect instanceof EDIFACT)
				// safety check: if count is very large, give up at element 100
				sz = 100;
			m_children = new Runtype[sz];
			int j = 0;
			for (i = 1; i <= rt.length; ++i) {
				int r = rt[i - 1].indexOf('@');
				int c = 1; 
				if (r == -1)
					c = 1; 
				else {
					c = AdapterHelpers.toInteger(rt[i - 1], r+1); 
					rt[i - 1] = rt[i - 1].substring(0, r);
				}
				while (c-- > 0 && j < m_children.length)
					m_children[j++] = new Runtype(this, j, rt[i - 1]);
			}
		}
	}
	
	/**
	 * Deep-copies the subtree with new position indexes; mandatory is cleared and the subset gets
	 * its own HashSet. Child indexes at the first level still zero are numbered 1, 2, and so on.
	 */
	Runtype clone(int pos, int sub, int tri, int qua) {
		Runtype x = new Runtype();
		x.m_complex = m_complex;
		x.m_dialect = m_dialect;
		x.m_mandatory = false;
		x.m_repeat = m_repeat;
		x.m_segment = m_segment;
		x.m_parentKind = m_parentKind;
		x.m_parentType = m_parentType;
		x.m_code = m_code;
		x.m_desc = m_desc;
		x.m_table = m_table;
		x.m_mustFindTableName = m_mustFindTableName;
		x.m_type = m_type;
		x.m_min = m_min;
		x.m_max = m_max;
		x.m_hasCE = m_hasCE;
		x.m_ce = m_ce;

		x.m_pos = pos;
		x.m_sub = sub;
		x.m_tri = tri;
		x.m_qua = qua;
		x.m_mor = 0;
		x.m_grows = m_grows;
		x.m_scale = m_scale;
		x.m_inters = m_inters;
		x.m_subset = (m_subset == null ? null : new HashSet(m_subset));
		x.m_jumpOnEQ = m_jumpOnEQ;
		x.m_jumpOnNE = m_jumpOnNE;
	
		if (m_children != null) {
			int w = 0;
			x.m_children = new Runtype[m_children.length];
			for (int i = 1; i <= m_children.length; i++) {
				if (sub == 0)
					x.m_children[i - 1] = m_children[i - 1].clone(pos, ++w, 0, 0);
				else if (tri == 0)
					x.m_children[i - 1] = m_children[i - 1].clone(pos, sub, ++w, 0);
				else if (qua == 0)
					x.m_children[i - 1] = m_children[i - 1].clone(pos, sub, tri, ++w);
			}
		}
		// The flattened view is rebuilt from the cloned children, so it never points into the
		// source tree.
		if (m_flattened != null)
			flatten(x, m_flattened.length);
		return x;
	}

	/**
	 * Grows the children to size by cloning the last child with pos set to the new index; smaller
	 * or equal sizes do nothing. Requires a non-empty children array.
	 */
	void expand2(int size) {
		if (size <= m_children.length)
			return;
		Runtype[] orig = m_children;
		m_children = new Runtype[size];
		for (int i = 1; i <= size; i++) {
			if (i <= orig.length)
				m_children[i - 1] = orig[i - 1];
			else
				m_children[i - 1] = orig[orig.length - 1].clone(i, 0, 0, 0);
		}
		if (m_flattened != null) flatten(this, m_flattened.length);
	}

	/**
	 * Same as expand2, but clones keep m_pos and take the new index as sub.
	 */
	void expand3(int size) {
		if (size <= m_children.length)
			return;
		Runtype[] orig = m_children;
		m_children = new Runtype[size];
		for (int i = 1; i <= size; i++) {
			if (i <= orig.length)
				m_children[i - 1] = orig[i - 1];
			else
				m_children[i - 1] = orig[orig.length - 1].clone(m_pos, i, 0, 0);
		}
		if (m_flattened != null) flatten(this, m_flattened.length);
	}

	/**
	 * Collects leaves one level deep: the children of a complex child in order, or the child
	 * itself. sz must equal that count.
	 */
	private void flatten(Runtype par, int sz) {
		par.m_flattened = new Runtype[sz];
		int w = 0;
		for (int b = 0; b < par.m_children.length; ++b) {
			Runtype x = par.m_children[b];
			if (x.m_complex) {
				for (int d = 0; d < x.m_children.length; ++d)
					par.m_flattened[w++] = x.m_children[d];
			} else {
				par.m_flattened[w++] = x;
			}
		}
	}

	/**
	 * Builds component i of composite c from the dialect's composite step. A step without a comma
	 * is a reference: a marker character, a name, and optionally "(TABLE)", e.g. "!XCN(0001)"
	 * gives name XCN and table 0001.
	 */
	private Runtype(Runtype c, int i) {
		m_dialect = c.m_dialect;
		m_segment = c.m_segment;
		String t = m_dialect.getCompositeStep(c.m_type, i);
		m_code = c.m_type + "." + i;
		
		if (t.indexOf(',') == -1) {
			char prefix = t.substring(0,1).charAt(0);
			String name = t.substring(1);
			String table = null;
			int p = name.indexOf('(');
			if (p > 0) {
				// extract the table name
				table = name.substring(p+1, name.length()-1);
				name = name.substring(0, p);
			}
			String tmp = name;
			// CE detection uses the name before any '.', and marks the parent; the first
			// component's table becomes the parent's table if it has none.
			if (tmp.indexOf('.') > 0)
				tmp = tmp.substring(0, tmp.indexOf('.'));			
			char ce = isCE(tmp);
			if (ce != NOT_CE) {
				c.m_ce = ce;
				c.m_hasCE = true;
				if (table != null && i == 1 && c.m_table == null)
					c.m_table = table;
			}
			// An element reference keeps the marker plus the element definition; otherwise a
			// composite definition is used, with a table spliced in after its type as "*TABLE".
			String element = m_dialect.lookupElement(name);
			if (element != null && element.charAt(0) != '*') {
				t = t.substring(0, 1) + element;
			} else {
				String composite = m_dialect.lookupComposite(name);
				if (composite != null) {
					if (table != null) {
						int p1 = composite.indexOf(',');
						int p2 = composite.indexOf('*');
						if (p2 < 0 || p2 > p1) p2 = p1;
						t = prefix + composite.substring(1, p2) + "*" + table + composite.substring(p1);
					} else {
						t = prefix + composite.substring(1);
					}
				}
			}
			m_code = name;
		}
		m_mandatory = (t.charAt(0) == '!');
		m_repeat = 1;
		m_parentKind = 'c';
		m_parentType = c.m_type;

		// The parent's table passes down to component 1, or to component 2 for HL7 CQ.
		if (c.m_table != null && i == (m_dialect instanceof HL7 && c.m_type.equals("CQ") ? 2 : 1)) {
			m_table = c.m_table;
		}

		// A lowercase second character means a simple type. Numbering goes one level deeper than
		// the parent: under a segment-level composite this is sub i, under sub 2 it is sub 2 tri
		// i, and under a tri it becomes qua i.
		if (t.charAt(1) >= 'a' && t.charAt(1) <= 'z') { // check for simple type
			m_complex = false;
			m_pos = c.m_pos;
			m_sub = c.m_sub > 0 ? c.m_sub : i;
			if (c.m_tri == 0)
				m_tri = c.m_sub > 0 ? i : 0;
			else {
				m_tri = c.m_tri;
				m_qua = i;
			}
			buildSimpleType(t.substring(1), 4);
			return;
		}

		// Complex components are parsed like segment-level HL7 composites and recurse until simple
		// types are reached.
		String[] rt = Str.split(t, ',', 5);
		int s = rt[0].indexOf('*');
		if (s == -1) {
			m_type = rt[0].substring(1);
		} else { 
			if (m_table == null)
				m_table = rt[0].substring(s + 1);
			m_type = rt[0].substring(1, s);
		}
		m_ce = isCE(m_type);
		m_hasCE = m_ce != NOT_CE;
		m_grows |= isCM(m_type);
		m_desc = rt[4];

		m_complex = true;
		m_children = allocateRuntypeArray(m_type);
		for (int y = 1; y <= m_children.length; y++)
		{
			m_children[y - 1] = new Runtype(this, y);
			m_hasCE |= m_children[y - 1].m_hasCE;
		}
	}

	/**
	 * Builds component i of a non-HL7 composite from its step. k ends up at the marker that
	 * decides mandatory: the last character for '!' or '?', the earliest jump for quoted literals,
	 * or the marker found by indexMarker.
	 */
	private Runtype(Runtype p, int i, String step)
	{
		int k = step.length() - 1;

		boolean quoted = step.charAt(0) == '\'';
		if (step.charAt(k) == '!' || step.charAt(k) == '?')
		{
			; // no jump or codelist specified by optional element
		}
		else if (quoted) // check for DEFAULT jump
		{
			int d = step.indexOf('>');
			if (d != -1)
			{
				// For quoted literals, ">n" sets the jump on equal and "<n" the jump on not equal.
				m_jumpOnEQ = AdapterHelpers.toInteger(step, d + 1);
				k = d;
			}
			d = step.indexOf('<');
			if (d != -1)
			{
				m_jumpOnNE = AdapterHelpers.toInteger(step, d + 1);
				if (k > d)
					k = d;
			}
		}
		else
		{
			// handle codelist subset(s)
			k = AdapterHelpers.indexMarker(step);
			int sz = Str.countChars(step, '|') + 1;
			m_subset = new HashSet(sz);
			String[] stp = Str.split(step, k + 1, '|', sz);
			for (int x = 0; x < stp.length; ++x) {
				m_subset.add(stp[x]);
			}
		}

		m_complex = false;
		m_dialect = p.m_dialect;
		m_repeat = 1;
		m_mandatory = step.charAt(k) == '!';
		m_segment = p.m_segment;
		m_parentKind = 'c';
		m_parentType = p.m_code;
		m_pos = p.m_pos;
		m_sub = i;
		m_tri = 0;
		
		if (quoted)
		{
			buildLiteralType(step.substring(0, k));
		}
		else
		{
			m_code = step.substring(0, k);
			buildSimpleType(m_dialect.lookupElement(m_code), 3);
		}
	}

	/**
	 * Element definitions are "type,min,max,?,desc". A min of "*" gives -1, otherwise at least 1;
	 * a max of "*" or "1E+16" gives -1, otherwise capped at MAXLEN. A type like "n2" gives scale
	 * 2.
	 */
	private void buildSimpleType(String step, int n)
	{
		String[] rt = Str.split(step, ',', 5);
		m_type = rt[0];
		int s = m_type.indexOf('*');
		if (s != -1)
		{
			if (m_table == null)
				m_table = m_type.substring(s + 1);
			m_type = m_type.substring(0, s);
		}
		m_desc = rt[4];
		if (rt[1].equals("*"))
			m_min = -1;
		else
			m_min = Math.max(1, AdapterHelpers.toInteger(rt[1]));
		if (rt[2].equals("*") || rt[2].equals("1E+16"))
			m_max = -1;
		else
			m_max = Math.min(MAXLEN, AdapterHelpers.toInteger(rt[2]));

		m_complex = false;
		m_scale = 0;
		if (m_type.charAt(0) == 'n' && m_type.length() > 1)
			m_scale = AdapterHelpers.toInteger(m_type, 1);
		// Non-HL7 elements without a table defer the lookup to table(); the EMPTY_XEB sentinel is
		// excluded by reference.
		if (m_table == null && !(m_dialect instanceof HL7) && step!=EMPTY_XEB)
			m_mustFindTableName = true;
		m_inters = m_dialect.intercept(m_code);
	}

	/**
	 * Trace "'ABC'>3<5": the last quote is at 4, so min = max = 3 and desc is "ABC"; '>' then sets
	 * jumpOnEQ 3 and '<' sets jumpOnNE 5.
	 */
	private void buildLiteralType(String lit)
	{
		m_type = "'";
		m_code = "'";
		m_complex = false;
		m_scale = 0;

		int j = lit.lastIndexOf('\'');
		m_min = j - 1;
		m_max = j - 1;
		m_desc = lit.substring(1, j);
		for (int i = j + 1; i < lit.length();)
		{
			int a = 0;
			int b = i + 1;
			while (b < lit.length() && lit.charAt(b) >= '0' && lit.charAt(b) <= '9')
			{
				a = a * 10 + lit.charAt(b) - '0';
				++b;
			}
			if (lit.charAt(i) == '>')
				m_jumpOnEQ = a;
			if (lit.charAt(i) == '<')
				m_jumpOnNE = a;
			i = b;
		}
	}

	/**
	 * Each key character is followed by digits. Trace "&2#5-1": alpha jump 2, numeric jump 5,
	 * unparse 1, with a virtual space at the end flushing the last number.
	 */
	private void buildTestingType(String testing)
	{
		m_type = "&";
		m_code = "&";
		m_complex = false;
		m_scale = 0;
		m_min = 0;
		m_max = 0;

		int number = 0;
		char key = testing.charAt(0);
		for (int i = 1; i <= testing.length(); ++i)
		{
			int j = i == testing.length() ? ' ' : testing.charAt(i);
			if (j >= '0' && j <= '9')
				number = number * 10 + j - '0';
			else
			{
				switch (key)
				{
				case '&' : // jump when alphabetic
					m_jumpOnAlpha = number;
					break;
				case '#' : // jump when numeric
					m_jumpOnNumber = number;
					break;
				case '-' : // characters to unparse
					m_unparse = number;
					break;
				}
				key = (char)j;
				number = 0;
			}
		}
	}

	/**
	 * Prefers a segment-position table "SEG-pos" or "SEG-pos-sub" when the dialect has one,
	 * ignoring IOExceptions, then falls back to a table named by the code, else null. Markers are
	 * compared by reference.
	 */
	private String findTableName()
	{
		try {
			if (m_sub == 0 && m_dialect.getValue(m_segment, m_pos, "") != Dialect.NO_TABLE_MARKER) {
				return m_segment + '-' + m_pos; // return qualified segment table
			}
			if (m_sub != 0 && m_dialect.getValue(m_segment, m_pos, m_sub, "") != Dialect.NO_TABLE_MARKER) {
				return m_segment + '-' + m_pos + '-' + m_sub;
			}
		} catch (IOException e) {
		}
		try {
			if (m_dialect.getValue(m_code, "", null) == Dialect.NO_TABLE_MARKER)
				 return null; // no global composite/element table
			return m_code; // return composite/element dictionary
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Counts consecutive composite steps from index 1 until the first null.
	 */
	private Runtype[] allocateRuntypeArray(String type)
	{
		int i = 0;
		while (m_dialect.getCompositeStep(type, i + 1) != null)
			++i;
		return new Runtype[i];
	}

	/**
	 * HL7 only: returns 'E' for CE, 'F' for CF, 'N' for CNE, 'W' for CWE, and NOT_CE for anything
	 * else.
	 */
	private char isCE(String type)
	{
		if (!(m_dialect instanceof HL7))
			return NOT_CE;
		if (type.length() < 2 || type.length() > 3)
			return NOT_CE;
		if (type.charAt(0) != 'C')
			return NOT_CE;
		if (type.length() == 2)
			return (type.charAt(1) == 'E' || type.charAt(1) == 'F' ? type.charAt(1) : NOT_CE);
		if (type.charAt(2) != 'E')
			return NOT_CE;
		if (type.charAt(1) == 'N' || type.charAt(1) == 'W')
			return type.charAt(1);
		return NOT_CE;
	}

	/**
	 * Returns a subset entry that matches key at offset; HashSet order decides which one when
	 * several match. Returns null when there is no subset.
	 */
	public String isInCodelistSubset(StrBuilder key, int offset) {
		if (m_subset == null)
			return null;
		for (Iterator it = m_subset.iterator(); it.hasNext();) {
			String x = (String)it.next();
			if (offset + x.length() > key.length())
				continue;
			if (x.equals(key.substring(offset, offset + x.length())))
				return x;
		}
		return null;		
	}

	/**
	 * Without a subset every value is accepted.
	 */
	public boolean isInCodelistSubset(String value) {
		if (m_subset == null)
			return true;
		return m_subset.contains(value);		
	}

	public String getCodelistSubset() {
		if (m_subset == null)
			return "";
		// The first call replaces the set with a sorted TreeSet so the comma-joined output is
		// ordered.
		if (m_subset instanceof HashSet) 
			m_subset = new TreeSet(m_subset);
		StrBuilder result = new StrBuilder();
		for (Iterator it = m_subset.iterator(); it.hasNext();) {
			if(result.length() > 0) result.append(',');
			result.append((String)it.next());
		}
		return result.toString();
	}

	/**
	 * HL7 only: NA, MA, CM, or a type longer than three characters starting with "Z_C".
	 */
	private boolean isCM(String type)
	{
		if (!(m_dialect instanceof HL7))
			return false;
		if (type == null || type.length() < 2)
			return false;
		char a = type.charAt(0);
		char b = type.charAt(1);
		if (type.length() == 2)
		{
			if (a == 'N' && b == 'A')
				return true;
			if (a == 'M' && b == 'A')
				return true;
			if (a == 'C' && b == 'M')
				return true;
			return false;
		}
		if (type.length() > 3 && a == 'Z' && b == '_' && type.charAt(2) == 'C')
			return true;
		return false;
	}

	public String table()
	{
		if (m_table == null && m_mustFindTableName)
		{
			// The flag is cleared before the lookup, so a null result is not looked up again.
			m_mustFindTableName = false;
			m_table = findTableName();
		}
		return m_table;
	}

	String segment()
	{
		return m_segment;
	}

	String code()
	{
		return m_code;
	}
	
	String desc()
	{
		return desc(m_suffix);
	}

	/**
	 * A description of "#" becomes "Value" plus the suffix when the suffix is nonzero.
	 */
	String desc(int suffix)
	{
		if (m_desc == null || m_desc.length() == 0)
			return "";
		boolean isValueDesc = m_desc.length() == 1 && m_desc.charAt(0) == '#';
		if (isValueDesc && suffix != 0)
			return "Value" + suffix;
		return m_desc;
	}

	String type()
	{
		return m_type;
	}

	boolean isMandatory()
	{
		return m_mandatory;
	}

	boolean isLiteral()
	{
		return m_type.charAt(0) == '\'';
	}

	boolean isTypeTest()
	{
		return m_type.charAt(0) == '&';
	}

	int repeat()
	{
		return m_repeat;
	}

	boolean isComplex()
	{
		return m_complex;
	}

	boolean hasCE()
	{
		return m_hasCE;
	}

	char ce()
	{
		return m_ce;
	}

	boolean cm()
	{
		return m_grows;
	}
	
	int jumpToOnEqual()
	{
		return m_jumpOnEQ;
	}

	int jumpToOnNotEqual()
	{
		return m_jumpOnNE;
	}

	int unparseCharacters()
	{
		return m_unparse;
	}

	int minimum()
	{
		return m_min;
	}

	int maximum()
	{
		return m_max;
	}

	int scale()
	{
		return m_scale;
	}

	boolean hasSubset()
	{
		return m_subset != null;
	}
	
	String [] inters()
	{
		return m_inters;
	}

	/**
	 * Uppercase letters take the alphabetic jump and digits the numeric jump; anything else gives
	 * 0.
	 */
	int typeTest(char chr)
	{
		if (chr >= 'A' && chr <= 'Z')
			return m_jumpOnAlpha;
		if (chr >= '0' && chr <= '9')
			return m_jumpOnNumber;
		return 0;
	}

	/**
	 * Complex types never decode. Simple types decode when they have a table, a type starting with
	 * d, m or t, or, in HL7, a code that occurs within the listed string.
	 */
	boolean canDecode()
	{
		if (isComplex())
			return false;
		if (table() != null)
			return true;
		switch (type().charAt(0))
		{
		case 'd':
		case 'm':
		case 't':
			return true;
		}
		if (m_dialect instanceof HL7 && "00001,00002,00005,00509".indexOf(code()) >= 0)
			return true;
		return false;
	}

	protected int justToEliminateWarning()
	{
		return m_qua + m_mor;
	}

	/**
	 * The flattened view, when present, takes precedence over the direct children.
	 */
	int children() {
		if (m_flattened != null) return m_flattened.length;
		return m_children != null ? m_children.length : 0; 
	}
	
	/**
	 * Indexes are 1-based; 0 or anything above the count gives null.
	 */
	Runtype child(int i) {
		if (i == 0 || i > children()) return null;
		if (m_flattened != null) return m_flattened[i - 1];
		return m_children[i - 1];
	}

	private int m_suffix = 0; 

	/**
	 * The suffix is the deepest nonzero index among tri, sub and pos, and desc() uses it.
	 */
	void position(int pos, int sub, int tri) {
		if (tri > 0) 
			m_suffix = tri; 
		else
		if (sub > 0) 
			m_suffix = sub; 
		else
		if (pos > 0) 
			m_suffix = pos; 
		else
			m_suffix = 0; 
	}

	/**
	 * Debug form: code=segment.pos.sub.tri.qua/mor-desc[type].
	 */
	public String toString()
	{
		StrBuilder dbg = new StrBuilder();
		dbg.append(m_code);
		dbg.append('=');
		dbg.append(m_segment);
		dbg.append('.');
		dbg.append(m_pos);
		dbg.append('.');
		dbg.append(m_sub);
		dbg.append('.');
		dbg.append(m_tri);
		dbg.append('.');	
		dbg.append(m_qua);
		dbg.append('/');
		dbg.append(m_mor);
		dbg.append('-');
		dbg.append(m_desc);
		if (m_suffix > 0 && m_desc.endsWith("#"))
			dbg.append(m_suffix);
		dbg.append('[');
		dbg.append(m_type);
		dbg.append(']');
		return dbg.toString();
	}

	private Dialect m_dialect;
	private boolean m_complex;
	private boolean m_mandatory;
	private int m_repeat = 1;
	private String m_segment = null;
	private char m_parentKind = ' ';
	private String m_parentType = null;
	private String m_code = null;
	private String m_desc = null;

	/**
	 * Position indexes, one per nesting level; m_mor numbers leaves across nested HL7 composites.
	 */
	private int m_pos = 0;
	private int m_sub = 0;
	private int m_tri = 0;
	private int m_qua = 0;
	private int m_mor = 0;
	
	private String m_table = null;
	private boolean m_mustFindTableName;
	private String m_type = null;
	private int m_min = 1; 
	private int m_max = -1; 
	private Runtype[] m_children = null;
	private Runtype[] m_flattened = null;
	private boolean m_hasCE = false;
	private char m_ce = NOT_CE;
	private boolean m_grows = false;
	private int m_scale = 0;
	private String[] m_inters = null;
	private Set m_subset = null;

	private int m_jumpOnEQ = 0;
	private int m_jumpOnNE = 0;
	private int m_jumpOnAlpha = 0;
	private int m_jumpOnNumber = 0;
	private int m_unparse = 0;

	/**
	 * Upper bound for maximum lengths read from definitions.
	 */
	private static int MAXLEN = (1 << 30) - 1;
	/**
	 * EMPTY_XSB and EMPTY_XEB are sentinels recognised by reference identity, not by content.
	 */
	private static String EMPTY_XSB = "1?";
	private static String EMPTY_XEB = "s,1,*,,Unknown Element";
	static final char NOT_CE = '-';
}
