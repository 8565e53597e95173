/*
 * Emits an XQuery file that rebuilds one message as XML. emitLocals writes helper functions and
 * the serialize option, then emitBody walks the dialect's message definition and calls
 * startSegment, emitSegment and endSegment for each kept segment. startSegment loads the segment's
 * structure into m_struct, which emitSegment, elementExists and getRuntype read until endSegment
 * clears it. Opening tags are pushed on m_tagStack and raise m_indent, so every emitOpen or
 * emitOpenComposite needs one matching emitClose. Sample values come from pickAnyValue, which
 * fills them only in test mode.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

// Writes an XQuery template for a message definition.
public class Template {
	private int m_indent;
	private StrBuilder m_tabs;
	/**
	 * Names of open elements; emitClose pops one to write the matching end tag.
	 */
	private Stack<String> m_tagStack;
	private Dialect m_dialect;
	private String m_segmentName;
	private Flags m_flags;
	private Tree3 m_struct;
	private PrintWriter m_pw;
	/**
	 * Saves the enclosing segment name on each startSegment so that endSegment can restore it.
	 */
	private Stack<String> m_segmentStack;

	Template(Writer writer, Dialect dialect, Flags flags) {
		m_indent = 0;
		m_tabs = new StrBuilder('\t', 10);
		m_tagStack = new Stack<String>();
		m_segmentStack = new Stack<String>();
		if (writer instanceof PrintWriter) {
			m_pw = (PrintWriter) writer;
		} else {
			m_pw = new PrintWriter(writer);
		}
		m_flags = flags;
		m_dialect = dialect;
	}

	void startSegment(String segname) throws ConverterException {
		m_segmentStack.push(m_segmentName);
		m_segmentName = segname;
		m_struct = m_dialect.getStructure(segname);

		// The element tag uses only the part before the first dash, so a name like ABC-2 opens
		// ABC.
		int dash = segname.indexOf('-');
		emitOpen(dash == -1 ? segname : segname.substring(0, dash));
	}

	void endSegment() {
		emitClose();
		m_segmentName = m_segmentStack.pop();
		m_struct = null;
	}

	String getSegmentName() {
		return m_segmentName;
	}

	boolean segmentExists(String segname) throws ConverterException {
		Tree3 t = m_dialect.getStructure(segname);
		return t.has(1);
	}

	boolean elementExists(int pos, int sub) {
		return m_struct.has(pos, sub);
	}

	void emitLocals() {
		m_pw.println("declare function local:thisDate($size as xs:integer) as xs:string {");
		m_pw.println("\ttranslate(substring(xs:string(current-date()), if ($size = 6) then 3 else 1, if ($size = 6) then 8 else 10), '-', '')");
		m_pw.println("};");
		m_pw.println("declare function local:thisTime() as xs:string {");
		m_pw.println("\ttranslate(substring(xs:string(current-time()), 1, 5), ':', '')");
		m_pw.println("};");
		m_pw.println();
		m_pw.print("declare option ellefen:serialize \"indent=yes,method=EDI");
		if (m_dialect instanceof HIPAA) {
			m_pw.print(":hipaa=yes");
		}
		if (m_flags.getGroupWrapper()) {
			m_pw.print(":group=yes");
		}
		if (m_flags.getLongNames()) {
			m_pw.print(":long=yes");
		}
		if (m_flags.getValueAttribute()) {
			m_pw.print(":value=attribute");
		}
		if (m_flags.getExtraXQueryUriParameters() != null) {
			m_pw.print(":" + m_flags.getExtraXQueryUriParameters());
		}
		m_pw.println("\";");
	}

	void emitBody(int msghdrsegs, int map) throws ConverterException {
		boolean emitOptionalSegments = m_flags.getEmitOptionalSegments();
		boolean emitOptionalElements = m_flags.getEmitOptionalElements();
		String tq = null;
		String id = m_flags.getMessageSequence()[0].getMessage();
		String version = m_flags.getVersion();
		try {
			// The TQ table is looked up by message id and version; segment names and '_' plus loop
			// group id are filtered against the string it returns. If the table is missing or
			// unreadable, nothing is filtered.
			Bag bag = Repository.getVersionedTable(m_flags.getDialect().getCode() + "TQ-ALL");
			tq = (bag != null) ? bag.get(id + '.' + version) : null;
		} catch (IOException ex) {
		}
		// cancelDepth holds the depth of a loop being suppressed, or -1, and everything inside
		// that loop, including its own close, is skipped. Example: an optional loop at depth 0
		// sets cancelDepth 0 and depth 1. An inner loop takes depth to 2 and back to 1, and the
		// outer end brings depth to 0, restoring -1.
		int cancelDepth = -1;
		int depth = 0;
		// hadSomething is set at a loop start and cleared at a loop end; while it is false,
		// optional segments are dropped unless optional segments are requested.
		boolean hadSomething = false;
		MessageDefinition.MessageDefinitionStep step;
		Iterator iter;
		iter = m_dialect.getMessageDefinition().iterator();
		// Skips the first step and then msghdrsegs more steps before anything is emitted.
		iter.next();
		while (msghdrsegs-- > 0) {
			iter.next();
		}
		while (iter.hasNext()) {
			step = (MessageDefinition.MessageDefinitionStep) iter.next();
			switch (step.getStepType()) {
				case 0: { // segment
					if (cancelDepth != -1) {
						break;
					}
					if (!emitOptionalSegments && !step.getRequired() && !hadSomething) {
						break;
					}
					String fname = step.getFirstName();
					if ("*".equals(fname) || step.isNot() || step.isNotUsed()
							|| (tq != null && tq.indexOf(fname) != -1)) {
						break;
					}
					startSegment(fname);
					emitSegment(emitOptionalElements);
					endSegment();
					break;
				}

				case 2: { // start of loop
					if (cancelDepth == -1) {
						if (!emitOptionalSegments && !step.getRequired()) {
							cancelDepth = depth;
						}
						if (cancelDepth == -1 && tq != null && tq.indexOf("_" + step.getStepGroupId()) == -1) {
							cancelDepth = depth;
						}
						if (cancelDepth == -1 && step.isNotUsed()) {
							cancelDepth = depth;
						}
					}
					if (cancelDepth == -1) {
						String tag = (step.isUniqueLoop() ? "UNIQUE_" : "GROUP_") + step.getStepGroupId();
						emitOpen(m_flags.getEDI().getRemappedGroupTag(m_dialect,
								m_flags.getMessageSequence()[map].getMessage(), tag, -1), null);
					}
					depth++;
					hadSomething = true;
					break;
				}

				case 3: { // end of loop
					depth--;

					if (cancelDepth == -1) {
						emitClose();
					}

					if (cancelDepth == depth) {
						cancelDepth = -1;
					}
					hadSomething = false;
					break;
				}

				// Type 4 only lowers the depth, with no close tag and no change to cancelDepth.
				case 4: {
					depth--;
					break;
				}
			}
		}
	}

	private void emitSegment(boolean optional) throws ConverterException {
		Runtype r;
		int pos;
		int sub;
		int tri;
		int lastElement;
		int lastSubelement;
		int lastTrielement;
		String segname = getSegmentName();
		int dash = segname.indexOf('-');
		segname = (dash == -1) ? segname : segname.substring(0, dash);
		for (pos = 1; (r = m_struct.get(pos)) != null; pos++) {
			if (r.isMandatory() || optional) {
				if (r.isComplex()) {
					lastElement = 0;
					sub = 1;
					emitOpenComposite(pos, 0, 0);
					// lastElement becomes the first mandatory sub-element, or the last one when
					// none is mandatory: for optional, mandatory, optional it is 2. That
					// sub-element is forced to carry a value.
					while (lastElement == 0) {
						r = m_struct.get(pos, sub);
						if (r == null) {
							lastElement = sub - 1;
						} else if (r.isMandatory()) {
							lastElement = sub;
						}
						sub += 1;
					}
					for (sub = 1; (r = m_struct.get(pos, sub)) != null; sub++) {
						// For EDIFACT, sub-elements from 100 on are not written.
						if (sub >= 100 && m_dialect instanceof EDIFACT) {
							break;
						}

						if (r.isMandatory() || optional) {
							if (r.isComplex()) {
								lastSubelement = 0;
								tri = 1;
								// Applies the same rule one level down: the first mandatory
								// trielement is picked, or the last one when none is mandatory.
								while (lastSubelement == 0) {
									r = m_struct.get(pos, sub, tri);
									if (r == null) {
										lastSubelement = tri - 1;
									} else if (r.isMandatory()) {
										lastSubelement = tri;
									}
									tri += 1;
								}
								emitOpenComposite(pos, sub, 0);
								for (lastTrielement = 0, tri = 1; (r = m_struct.get(pos, sub, tri)) != null; tri++) {
									lastTrielement++;
									if (r.isMandatory() || optional) {
										if (!r.isComplex()) {
											String val = pickAnyValue(r, tri == lastSubelement || r.isMandatory());
											if (val != null) {
												emitElement(r, pos, sub, tri, val, null);
											}
										}
									}
								}
								emitClose();
							} else {
								String val = pickAnyValue(r, sub == lastElement || r.isMandatory());
								if (val != null) {
									emitElement(r, pos, sub, 0, val, null);
								}
							}
						}
					}
					emitClose();
				} else {
					String val = pickAnyValue(r, r.isMandatory());
					if (val != null) {
						emitElement(r, pos, 0, 0, val, null);
					}
				}
			}
		}
	}

	private String getElement(Runtype r, int pos, int sub, int tri) {
		String segname = getSegmentName();
		int dash = segname.indexOf('-');
		if (dash != -1) {
			segname = segname.substring(0, dash);
		}

		String desc = null;
		if (m_flags.getLongNames()) {
			r.position(pos, sub, tri);
			desc = r.desc();
		}

		return m_dialect.tag(segname, pos, sub, tri, desc);
	}

	void emitOpen(String tag) throws ConverterException {
		emitOpen(m_dialect.getEDI().getRemappedTag(m_dialect, tag), null);
	}

	void emitOpenComposite(int pos, int sub, int tri) {
		Runtype r = getRuntype(pos, sub, tri);
		String element = getElement(r, pos, sub, tri);
		emitOpen(m_dialect.getEDI().getRemappedTag(m_dialect, element), r);
	}

	/**
	 * tags[0] is the element name, and tags[1], when not null, is written as a tag attribute. The
	 * composite's field comment follows the opening tag on the same line.
	 */
	private void emitOpen(String[] tags, Runtype r) {
		m_tagStack.push(tags[0]);
		emitIndent();
		m_indent += 1;
		m_pw.print('<');
		m_pw.print(tags[0]);
		if (tags[1] != null) {
			m_pw.print(" tag=\"");
			m_pw.print(tags[1]);
			m_pw.print('"');
		}
		m_pw.print('>');
		if (r != null) {
			emitComment(generateFieldComment(r));
		}
		m_pw.println();
	}

	void emitElement(int pos, int sub, int tri, String val) throws ConverterException {
		emitElement(null, pos, sub, tri, val, null);
	}

	void emitElement(Runtype r, int pos, int sub, int tri, String val, String trailer) throws ConverterException {
		if (r == null) {
			r = getRuntype(pos, sub, tri);
		}
		String element = getElement(r, pos, sub, tri);
		String comment = generateFieldComment(r);
		String[] tags = m_dialect.getEDI().getRemappedTag(m_dialect, element);
		boolean decode = m_flags.getDecodeAttribute() && r.canDecode();

		emitIndent();
		m_pw.print('<');
		m_pw.print(tags[0]);
		if (decode) {
			m_pw.print(" decode=\"\"");
		}

		if (tags[1] != null) {
			m_pw.print(" tag=\"");
			m_pw.print(AdapterHelpers.escapeForXmlAttribute(tags[1]));
			m_pw.print('"');
		}

		// With the value-attribute flag on, the value goes into an escaped value attribute and the
		// content holds only comments. Otherwise the value becomes the element content.
		if (m_flags.getValueAttribute()) {
			m_pw.print(" value=\"");
			m_pw.print(AdapterHelpers.escapeForXmlAttribute(val));
			m_pw.print("\"");
		}

		m_pw.print('>');

		// comment describing the element, if any
		emitComment(comment);
		if (!m_flags.getValueAttribute() && val != null) {
			m_pw.print(val);
		}
		emitComment(trailer);
		m_pw.print("</");
		m_pw.print(tags[0]);
		m_pw.println('>');
	}

	/**
	 * Other codes give 'code-desc', or just the code under long names, because getElement then
	 * already passes the description to the tag.
	 */
	private String generateFieldComment(Runtype r) {
		String str = r.code();
		if (str != null && str.length() > 0) {
			// codes starting with an uppercase letter get no comment
			if (str.charAt(0) >= 'A' && str.charAt(0) <= 'Z') {
				str = null;
			} else if (!m_flags.getLongNames()) {
				str = str + '-' + r.desc();
			}
		}
		return str;
	}

	Runtype getRuntype(int pos, int sub, int tri) {
		if (sub == 0) {
			return m_struct.get(pos);
		}
		if (tri == 0) {
			return m_struct.get(pos, sub);
		}
		return m_struct.get(pos, sub, tri);
	}

	void emitClose() {
		// The indent drops before writing so the end tag lines up with its opening tag.
		--m_indent;
		emitIndent();
		m_pw.print("</");
		m_pw.print(m_tagStack.pop());
		m_pw.println('>');
	}

	void emitEmpty(String tag) {
		emitIndent();
		m_pw.print('<');
		m_pw.print(tag);
		m_pw.println("/>");
	}

	/**
	 * m_tabs grows to hold at least m_indent tabs, and only the first m_indent characters are
	 * written.
	 */
	private void emitIndent() {
		while (m_tabs.length() < m_indent) {
			m_tabs.append('\t');
		}
		m_pw.write(m_tabs.getInternalArray(), 0, m_indent);
	}

	void emitComment(String comment) {
		if (comment == null || comment.length() == 0) {
			return;
		}
		m_pw.print("<!--");
		m_pw.print(comment);
		m_pw.print("-->");
	}

	private String pickAnyValue(Runtype r, boolean forced) {
		boolean ishl7 = m_dialect instanceof HL7;
		// Outside test mode, every element gets an empty value.
		if (!m_flags.isTestMode()) {
			return "";
		}

		// An unforced element gets no sample value. HL7 returns null, so the element is omitted
		// unless it has a code table; other dialects return an empty string.
		if (!forced && (!ishl7 || (ishl7 && r.table() == null))) {
			return ishl7 ? null : "";
		}

		// When the element's code table has entries, its first key is used as the value.
		if (r.table() != null) {
			try {
				Map map;
				if (null != (map = Dialect.getTable(m_dialect,
						null,
						r.table(),
						m_dialect.getCodeListVersion(),
						m_dialect.getSystemVersion())) && map.size() > 0) {
					return (String) map.keySet().iterator().next();
				}
			} catch (IOException ignored) {
				// ignored
			}
		}

		char ch = '1';
		switch (r.type().charAt(0)) {
			case 'a':
				ch = 'A';
				break;

			case 'b':
				return "RERYQw==";

			case 'd':
				if (r.minimum() == 6 || r.maximum() == 6) {
					return "991231";
				}
				if (r.minimum() == 8 || r.maximum() == 8) {
					return "19991231";
				}
				break;
			case 'm':
				return "20081231235959";
			case 't':
				return "2359";
		}

		// Other types, and type d of other lengths, fill the minimum length (at least one
		// character) with 'A' for type a and '1' otherwise. For example, minimum 3 on a non-a type
		// gives 111, and minimum 0 on type a gives A.
		char[] cbuf = new char[r.minimum() < 1 ? 1 : r.minimum()];
		Arrays.fill(cbuf, ch);
		return new String(cbuf);
	}
}
