package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.Extender;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;

/**
 * SEF adapter: reads a file in the Standard Exchange Format and writes the EDI extension XML that
 * edi.Extender reads (root edi with message, segment, composite, element and table children).
 * Handled sections: .INI (its agency code), .SETS, .SEGS, .COMS, .ELMS, .CODES, .TEXT,
 * .TEXT,SETS, .TEXT,SEGS, .TEXT,COMS and .TEXT,ELMS; other sections are skipped. A .CODES list
 * written as %[...] adds its codes to the standard list; a list without '%' replaces it.
 */
public class SEF extends AdapterBase {
	public String getUrlName() { return "SEF"; }
	public String getDescription() { return "Standard Exchange Format"; }
	public String getExtensions() { return "sef"; }
	public String getNativeEncodingString() { return "ISO-8859-1"; }
	public boolean canFromXml() { return false; }

	private XWriter m_xw;
	private Names m_names;
	private boolean m_done;
	private String m_table;			// agency code of the .INI line (X, T, UN, ...)
	private Map m_sets;			// message id -> ArrayList of Use (.SETS)
	private ArrayList m_segs;		// Segment (.SEGS)
	private ArrayList m_coms;		// Composite (.COMS)
	private Map m_elms;			// element id -> String[]{type,min,max} (.ELMS)
	private Map m_codes;			// element id -> code list text (.CODES)
	private Map m_textSets;		// message id -> TextSets
	private Map m_textSegs;		// segment id -> Text
	private Map m_textComs;		// composite id -> Text
	private Map m_textElms;		// element id or "///id/@n|n=code" -> Text

	protected void initToXml(XWriter xw) {
		m_xw = xw;
		m_done = false;
		m_table = "";
		m_sets = new LinkedHashMap();
		m_segs = new ArrayList();
		m_coms = new ArrayList();
		m_elms = new LinkedHashMap();
		m_codes = new LinkedHashMap();
		m_textSets = new LinkedHashMap();
		m_textSegs = new HashMap();
		m_textComs = new HashMap();
		m_textElms = new HashMap();
	}

	protected XHandler getXHandlerImpl() {
		return null;
	}

	/**
	 * The first call reads the whole file and writes the XML, since .TEXT sections come after the
	 * definitions they describe. The second call ends the run.
	 */
	public boolean next() throws Exception {
		if (m_done)
			return false;
		m_done = true;
		// SEF files are ISO-8859-1 text unless the "encoding" parameter says otherwise
		if (getAdapterParam("encoding") == null)
			setAdapterParam("encoding", getNativeEncodingString());
		read(getSourceAsCharacterStream());
		write();
		return true;
	}

	private void read(BufferedReader in) throws IOException {
		String section = "";
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() == 0)
				continue;
			if (line.charAt(0) == '.') {
				// ".TEXT,ELMS" is a section name, ".STD ,LS,RE,FX" carries data after the blank
				int blank = line.indexOf(' ');
				section = (blank == -1 ? line : line.substring(0, blank)).trim();
				continue;
			}
			if (section.equals(".INI")) {
				String[] ini = Str.split(line, ',');
				if (ini.length > 3)
					m_table = ini[3].trim();
			}
			else if (section.equals(".SETS"))
				set(line);
			else if (section.equals(".SEGS"))
				m_segs.add(new Segment(line, m_table));
			else if (section.equals(".COMS"))
				m_coms.add(new Composite(line, m_table));
			else if (section.equals(".ELMS") || section.equals(".CODES")) {
				int equal = line.indexOf('=');
				if (equal == -1)
					throw new SEFParserException(Translate.format("sef.unknown", section, line));
				String id = line.substring(0, equal).trim();
				if (section.equals(".CODES"))
					m_codes.put(id, line.substring(equal + 1).trim());
				else
					m_elms.put(id, Str.split(line.substring(equal + 1), ','));
			}
			else if (section.startsWith(".TEXT"))
				text(section, line);
		}
	}

	/**
	 * A .TEXT line is "path,text", or "path,kind,text" where kind is all digits. In .TEXT,ELMS a
	 * path "id~code~a~b" names the text of a code; it is kept under "///id/@b|a=code", the key
	 * Table looks up.
	 */
	private void text(String section, String line) throws SEFParserException {
		int comma = line.indexOf(',');
		if (comma == -1)
			throw new SEFParserException(Translate.format("sef.text", section, line));
		String path = line.substring(0, comma).trim();
		String text = line.substring(comma + 1);
		comma = text.indexOf(',');
		if (comma > 0 && digits(text.substring(0, comma)))
			text = text.substring(comma + 1);
		if (section.equals(".TEXT,SETS"))
			m_textSets.put(path, new TextSets(path, text));
		else if (section.equals(".TEXT,SEGS"))
			m_textSegs.put(path, new Text(text));
		else if (section.equals(".TEXT,COMS"))
			m_textComs.put(path, new Text(text));
		else if (section.equals(".TEXT,ELMS") && path.indexOf('~') > 0) {
			String[] f = Str.split(path, '~');
			m_textElms.put("///" + f[0] + "/@" + (f.length > 3 ? f[3] : "0") + '|' + (f.length > 2 ? f[2] : "1")
					+ '=' + f[1], new Text(text));
		}
		else if (section.equals(".TEXT,ELMS") || section.equals(".TEXT"))
			m_textElms.put(path, new Text(text));
	}

	private static boolean digits(String s) {
		for (int i = 0; i < s.length(); ++i)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return false;
		return s.length() > 0;
	}

	/**
	 * One segment reference of a message, or a loop when m_children is not null.
	 */
	private static class Use {
		String m_name;
		int m_mask;
		boolean m_mandatory;
		String m_count = "1";
		char m_marked = ' ';
		ArrayList m_children;
	}

	// Parses ID=body of the .SETS section
	private void set(String line) throws IOException {
		int equal = line.indexOf('=');
		if (equal == -1)
			throw new SEFParserException(Translate.format("sef.unknown", ".SETS", line));
		StringReaderBackup sr = new StringReaderBackup(line);
		sr.skip(equal + 1);
		m_sets.put(line.substring(0, equal).trim(), uses(sr, false));
	}

	/**
	 * Reads [segment] and {loop} entries up to the end of the line, or up to '}' in a loop. '^'
	 * (table boundary) and '+n' (position number) are skipped.
	 */
	private ArrayList uses(StringReaderBackup sr, boolean loop) throws IOException {
		ArrayList list = new ArrayList();
		for (;;) {
			int x = sr.read();
			if (x == -1 && loop)
				throw new SEFParserException(Translate.format("sef.cont.unbal", sr.toString()));
			if (x == -1 || (x == '}' && loop))
				return list;
			if (x == '[')
				list.add(segmentUse(sr));
			else if (x == '{')
				list.add(loopUse(sr));
			else if (x == '+')
				number(sr);
			else if (x != '^' && x != ' ' && x != '\t')
				throw new SEFParserException(Translate.format("sef.cont.syntax", sr.toString()));
		}
	}

	// [mark NAME *mask @position ,requirement ,maximum]
	private Use segmentUse(StringReaderBackup sr) throws IOException {
		Use use = new Use();
		int x = sr.read();
		if (x == '.' || x == '!' || x == '$' || x == '-' || x == '&' || x == '~') {
			use.m_marked = (char) x;
			x = sr.read();
		}
		StringBuilder sb = new StringBuilder();
		while (x != '*' && x != '@' && x != ',' && x != ']' && x != -1) {
			sb.append((char) x);
			x = sr.read();
		}
		use.m_name = sb.toString().trim();
		if (x == '*') {
			use.m_mask = number(sr);
			x = sr.read();
		}
		if (x == '@') {
			number(sr);
			x = sr.read();
		}
		char req = (m_table.equals("X") || m_table.equals("T")) ? 'O' : 'C';
		if (x == ',') {
			x = sr.read();
			if (x == 'M' || x == 'O' || x == 'C' || x == 'X') {
				req = (char) x;
				x = sr.read();
			}
		}
		if (x == ',') {
			use.m_count = count(sr);
			x = sr.read();
		}
		if (x != ']')
			throw new SEFParserException(Translate.format("sef.cont.close", Integer.toString(sr.seek()), sr.toString()));
		// Marks '.', '$', '-' and '&' make a use optional and '!' makes it required, as Extender
		// reads them.
		use.m_mandatory = use.m_marked == '!' || (req == 'M' && ".$-&".indexOf(use.m_marked) == -1);
		return use;
	}

	// {LOOPID:maximum entries}; the loop is mandatory when its first segment is
	private Use loopUse(StringReaderBackup sr) throws IOException {
		Use use = new Use();
		int x = sr.read();
		while (x != ':' && x != '[' && x != '{' && x != '}' && x != -1)
			x = sr.read();
		if (x == ':')
			use.m_count = count(sr);
		else
			sr.backup();
		use.m_children = uses(sr, true);
		if (use.m_children.size() > 0)
			use.m_mandatory = ((Use) use.m_children.get(0)).m_mandatory;
		return use;
	}

	// Reads n or ">1"; ">1" gives "*" and an empty or zero count gives "1"
	private static String count(StringReaderBackup sr) throws IOException {
		int x = sr.read();
		if (x == '>') {
			x = sr.read();
			if (x != '1')
				throw new SEFParserException(Translate.format("sef.cont.number", Character.toString((char) x)));
			return "*";
		}
		sr.backup();
		int n = number(sr);
		return Integer.toString(n == 0 ? 1 : n);
	}

	private void write() throws Exception {
		m_names = new Names(getNameTable());
		// Text and message titles also go straight to an Extender that reads this conversion
		ContentHandler handler = m_xw.getContentHandler();
		if (handler instanceof Extender.ExtenderHandler) {
			((Extender.ExtenderHandler) handler).setTextComs(m_textComs);
			((Extender.ExtenderHandler) handler).setSEFMessages(new HashMap(), m_textSets);
		}
		m_xw.namespace(m_names.NS_BLANK, m_names.NS_EDIXML);
		m_xw.startElement(m_names.EDI_);
		for (Iterator ix = m_sets.entrySet().iterator(); ix.hasNext();) {
			Map.Entry e = (Map.Entry) ix.next();
			m_xw.startElement(m_names.MESSAGE);
			m_xw.attribute(m_names.NAME, (String) e.getKey());
			TextSets title = (TextSets) m_textSets.get(e.getKey());
			if (title != null && title.getTitle().length() > 0)
				m_xw.attribute(m_names.TITLE, title.getTitle());
			writeUses((ArrayList) e.getValue());
			m_xw.endElement();
		}
		for (Iterator ix = m_segs.iterator(); ix.hasNext();)
			((Segment) ix.next()).generate(m_xw, m_names, m_textSegs);
		for (Iterator ix = m_coms.iterator(); ix.hasNext();)
			((Composite) ix.next()).generate(m_xw, m_names, m_textComs);
		for (Iterator ix = m_elms.entrySet().iterator(); ix.hasNext();) {
			Map.Entry e = (Map.Entry) ix.next();
			String id = (String) e.getKey();
			String[] defn = (String[]) e.getValue();
			m_xw.startElement(m_names.ELEMENT);
			m_xw.attribute(m_names.NAME, id);
			m_xw.attribute(m_names.TYPE, defn[0].trim().toLowerCase());
			m_xw.attribute(m_names.MINLENGTH, defn.length > 1 ? defn[1].trim() : "0");
			m_xw.attribute(m_names.MAXLENGTH, defn.length > 2 ? defn[2].trim() : "0");
			String title = Text.getTitle(m_textElms, id);
			if (title != null)
				m_xw.attribute(m_names.TITLE, title);
			writeItems(id);
			m_xw.endElement();
		}
		for (Iterator ix = m_codes.keySet().iterator(); ix.hasNext();) {
			String id = (String) ix.next();
			// The codes of an element of .ELMS went into its element above
			if (!m_elms.containsKey(id)) {
				m_xw.startElement(m_names.TABLE);
				m_xw.attribute(m_names.NAME, id);
				writeItems(id);
				m_xw.endElement();
			}
			positionTable(id);
		}
		m_xw.endElement();
	}

	private void writeUses(ArrayList uses) throws Exception {
		for (Iterator ix = uses.iterator(); ix.hasNext();) {
			Use use = (Use) ix.next();
			m_xw.startElement(use.m_children == null ? m_names.USE_SEGMENT : m_names.GROUP);
			if (use.m_children == null)
				m_xw.attribute(m_names.NAME, maskName(use));
			m_xw.attribute(m_names.COUNT, use.m_count);
			m_xw.attribute(m_names.MANDATORY, use.m_mandatory ? "yes" : "no");
			if (use.m_marked != ' ')
				m_xw.attribute(m_names.MARKED, Character.toString(use.m_marked));
			if (use.m_children != null)
				writeUses(use.m_children);
			m_xw.endElement();
		}
	}

	// NAME*n names mask n of NAME only when .SEGS gives NAME that many masks
	private String maskName(Use use) {
		for (Iterator ix = m_segs.iterator(); use.m_mask > 0 && ix.hasNext();) {
			Segment seg = (Segment) ix.next();
			if (seg.getName().equals(use.m_name) && seg.m_mask.size() > use.m_mask)
				return convertMaskNameToPdsName(use.m_name + '*' + use.m_mask);
		}
		return use.m_name;
	}

	// The code list of .CODES as item elements; a list without '%' overrides the standard one
	private void writeItems(String id) throws Exception {
		String[] codes = codes(id);
		if (codes == null)
			return;
		if (!((String) m_codes.get(id)).startsWith("%"))
			m_xw.attribute(m_names.OVERRIDE, "true");
		for (int i = 0; i < codes.length; ++i) {
			m_xw.startElement(m_names.ITEM);
			m_xw.attribute(m_names.KEY, codes[i]);
			Text t = (Text) m_textElms.get("///" + id + "/@0|1=" + codes[i]);
			if (t == null)
				t = (Text) m_textElms.get("///" + id + "/@1|1=" + codes[i]);
			if (t != null)
				m_xw.characters(t.getDefinition());
			m_xw.endElement();
		}
	}

	// "%[A,B]", "[A,B]" or "A,B" as {"A","B"}; null when .CODES has no list for id
	private String[] codes(String id) {
		String list = (String) m_codes.get(id);
		if (list == null)
			return null;
		if (list.startsWith("%"))
			list = list.substring(1);
		if (list.startsWith("[") && list.endsWith("]"))
			list = list.substring(1, list.length() - 1);
		String[] codes = Str.split(list, ',');
		for (int i = 0; i < codes.length; ++i)
			codes[i] = codes[i].trim();
		return codes;
	}

	/**
	 * A replacing code list also overrides the code tables of each position where a segment of
	 * .SEGS uses the element, directly or inside a composite of .COMS.
	 */
	private void positionTable(String id) throws Exception {
		if (((String) m_codes.get(id)).startsWith("%"))
			return;
		Table table = new Table(id);
		table.setTitle(Text.getTitle(m_textElms, id));
		String[] codes = codes(id);
		for (int i = 0; i < codes.length; ++i)
			table.addSimpleItem(codes[i]);
		for (Iterator sx = m_segs.iterator(); sx.hasNext();) {
			Segment seg = (Segment) sx.next();
			for (Iterator ux = seg.m_list.iterator(); ux.hasNext();) {
				UseElement use = (UseElement) ux.next();
				if (use.getName().equals(id))
					table.addPath("//" + seg.getName() + '/' + id + '/' + use.getOrdinal());
				for (Iterator cx = m_coms.iterator(); cx.hasNext();) {
					Composite com = (Composite) cx.next();
					if (!com.getName().equals(use.getName()))
						continue;
					for (Iterator ex = com.m_list.iterator(); ex.hasNext();) {
						UseElement sub = (UseElement) ex.next();
						if (sub.getName().equals(id))
							table.addPath("//" + seg.getName() + '/' + id + '/' + use.getOrdinal() + '-' + sub.getOrdinal());
					}
				}
			}
		}
		table.generate(m_xw, m_names, m_textElms);
	}

	/**
	 * Reads decimal digits and leaves the first other character unread; 0 when there is none.
	 */
	static int number(StringReaderBackup sr) throws IOException {
		int n = 0;
		int x;
		while ((x = sr.read()) >= '0' && x <= '9')
			n = 10 * n + x - '0';
		sr.backup();
		return n;
	}

	/**
	 * SEF names a masked variant NAME*n; the dictionary names it NAME-n.
	 */
	static String convertMaskNameToPdsName(String name) {
		int star = name.lastIndexOf('*');
		if (star <= 0)
			return name;
		return convertDashSuffixToPdsSuffix(name.substring(0, star) + '-' + name.substring(star + 1));
	}

	/**
	 * A numeric suffix after the first '-' loses its leading zeros, so NAME-01 and NAME-1 are one
	 * name; other names are returned unchanged.
	 */
	static String convertDashSuffixToPdsSuffix(String name) {
		int dash = name.indexOf('-');
		if (dash <= 0 || !digits(name.substring(dash + 1)))
			return name;
		int start = dash + 1;
		while (start < name.length() - 1 && name.charAt(start) == '0')
			++start;
		return name.substring(0, dash + 1) + name.substring(start);
	}
}
