/*
 * Builds an EDI extension model by reading a definition document and filling string-encoded maps,
 * and writes such definition documents from a Dialect. createExtender peeks at the first byte of
 * the input: a leading '.' sends the stream through an SEF ConvertToXML converter, and anything
 * else goes through a SAX XMLReader. Either way the events reach ExtenderHandler, which tracks
 * nesting depth and the current message, segment, composite, element, table and item names. It
 * turns each definition into entries in the outer Extender's maps, using step counters to build
 * keys such as "SEG.1". After parsing, postProcessExtender attaches a MessageDefinition to every
 * message layout that has a root group. The static writers are called in the order writeProlog,
 * createExtension (any number of times), then writeEpilog.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConvertToXML;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.sef.Text;
import com.ellefen.xmlconverter.adapter.sef.TextSets;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class Extender
{
	/**
	 * Message name to title; setSEFMessages may add names with an empty title.
	 */
	private Map m_xmb;
	/**
	 * Message name to its group layout map, keyed "$S0", "$S1" or "$U1", each value being a comma
	 * list such as "ST!1,$S1?0", plus "$MD" after post-processing.
	 */
	private Map m_xgb;
	/**
	 * Segment name to title, "SEG.n" to a step string "count!name" or the end marker, and "SEG.D"
	 * to description text.
	 */
	private Map m_xsb;
	private Map m_xcb;
	/**
	 * Composite name to title, "COMP.n" to "!name" or "?name" steps, and dotted element names to
	 * "%" plus the element definition.
	 */
	private Map m_xhb;
	/**
	 * Element name to "type,minLength,maxLength,,title"; composites are also stored here as
	 * "*,*,*,,title".
	 */
	private Map m_xeb;
	/**
	 * Table name to a key-to-text map filled by items; m_xrb holds the same shape for items
	 * flagged regexp="true".
	 */
	private Map m_xtb;
	private Map m_xrb;
	/**
	 * Element or table names declared with override, queried through getOverridden.
	 */
	private Set m_xob;
	private Map m_renameMap;
	private Map m_mapCodesMap;
	private Map m_loopSuffixMap;
	/**
	 * Text lookup used for composite titles when a composite has no title attribute.
	 */
	private Map m_textComs;
	private String m_converterUrl;

	public Extender() {
		reset();
	}

	/**
	 * The handler is registered as both content and error handler, so error and fatalError rethrow
	 * and abort the parse.
	 */
	public void parse(InputSource in) throws SAXException, IOException {
		XMLReader xmlr = FileHelpers.createXMLReader();
		ExtenderHandler content = new ExtenderHandler(this);
		xmlr.setContentHandler(content);
		xmlr.setErrorHandler(content);
		xmlr.parse(in);
	}

	/**
	 * Gives every collection a fresh empty instance and clears the rename, map-codes, loop-suffix
	 * and converter-url settings.
	 */
	public void reset() {
		m_xmb = new HashMap();
		m_xgb = new HashMap();
		m_xsb = new HashMap();
		m_xcb = new HashMap();
		m_xhb = new HashMap();
		m_xeb = new HashMap();
		m_xtb = new HashMap();
		m_xrb = new HashMap();
		m_xob = new HashSet();
		m_renameMap = null;
		m_mapCodesMap = null;
		m_loopSuffixMap = null;
		m_converterUrl = null;
	}

	/**
	 * Maps the type attribute of an element definition to the short code stored in element
	 * entries, e.g. "an" becomes "s". Several keys share a code ("an", "ad", "pn" and "st" all
	 * give "s"), so writeElementDetails can only turn "s" back into "an".
	 */
	private static Map m_types = new HashMap();
	static {
		m_types.put("a", "a");   // Alphabetic
		m_types.put("n", "n");   // Numeric
		m_types.put("an", "s");  // Alphanumeric
		m_types.put("b", "b");   // Binary
		m_types.put("dt", "d");  // Date
		m_types.put("n0", "n0");   // Numeric
		m_types.put("n1", "n1");   // Numeric
		m_types.put("n2", "n2");   // Numeric
		m_types.put("n3", "n3");   // Numeric
		m_types.put("n4", "n4");   // Numeric
		m_types.put("n5", "n5");   // Numeric
		m_types.put("n6", "n6");   // Numeric
		m_types.put("n7", "n7");   // Numeric
		m_types.put("n8", "n8");   // Numeric
		m_types.put("n9", "n9");   // Numeric
		m_types.put("r", "r");   // Decimal
		m_types.put("tm", "t");  // Time
		m_types.put("ft", "f");  // Formatted Text
		m_types.put("tx", "w");  // Free Text
		m_types.put("ts", "m");
		m_types.put("gt", "g");
		m_types.put("si", "q");
		m_types.put("tn", "p");  // Phone Number
		m_types.put("ad", "s");  // Address
		m_types.put("dtm", "m");
		m_types.put("ean", "e");  // EAN Bar Code
		m_types.put("gts", "g");
		m_types.put("id", "h");
		m_types.put("is", "i");
		m_types.put("nm", "n");
		m_types.put("pn", "s");  // Person Name
		m_types.put("st", "s");
	}

	private static Map getTypes() { return m_types; };
	public Map getMessages() { return m_xmb; }
	/**
	 * Returns null for a message with no layout; getGroupsAlways creates and registers an empty
	 * Bag instead.
	 */
	public Map getGroups(String who) { return (Map) m_xgb.get(who); }
	
	private Map getGroupsAlways(String who) {
		Map retval = (Map) m_xgb.get(who);
		if (retval == null) {
			retval = new Bag();
			m_xgb.put(who, retval);
		}
		return retval;
	}
	
	public Map getSegments() { return m_xsb; }
	public Map getComponents() { return m_xcb; }
	public Map getComposites() { return m_xhb; }
	public Map getElements() { return m_xeb; }
	public Map getTables() { return m_xtb; }
	public Map getTabrex() { return m_xrb; }
	public boolean getOverridden(String who) { return m_xob.contains(who); }

	private String m_mode = null;

	public String getMode() { return m_mode; }
	
	private void addover(String who) {
		m_xob.add(who);
	}

	/**
	 * Items flagged as regular expressions go to m_xrb and plain ones go to m_xtb; the per-table
	 * Bag is created the first time a table name is seen.
	 */
	private void update(String tableName, boolean regex, String key, String value) {
		Map base = regex ? m_xrb : m_xtb;
		Map map = (Map) base.get(tableName);
		if (map == null) {
			map = new Bag();
			base.put(tableName, map);
		}
		map.put(key, value);
	}
	
	Map getRenameMap() { return m_renameMap; }
	Map getMapCodesMap() { return m_mapCodesMap; }
	Map getLoopSuffixMap() { return m_loopSuffixMap; }
	String getConverterUrl() { return m_converterUrl; }

	/**
	 * Reads a dictionary entry of the form "type,min,max,x,title" and writes it as attributes. For
	 * "s,1,35,,Name" the commas sit at 1, 3, 6 and 7, giving type "an", minLength "1", maxLength
	 * "35", and a title starting after the fourth comma, "Name". Codes d, s, t, h and i are mapped
	 * back to names; any other code, such as "n2", is written as the text before the first comma.
	 */
	static void writeElementDetails(Dialect dic, String e, XWriter writer) throws Exception {
		writer.attribute("name", e);
		String defn = dic.getElementEntry(e);
		int defn1 = defn.indexOf(',');
		switch (defn.charAt(0)) {
		default:
			writer.attribute("type", defn.substring(0, defn1));
			break;
		case 'd':
			writer.attribute("type", "dt");
			break;
		case 's':
			writer.attribute("type", "an");
			break;
		case 't':
			writer.attribute("type", "tm");
			break;
		case 'h':
			writer.attribute("type", "id");
			break;
		case 'i':
			writer.attribute("type", "is");
			break;
		}
		int defn2 = defn1 + 1;
		defn1 = defn.indexOf(',', defn2);
		writer.attribute("minLength", defn.substring(defn2, defn1));
		defn2 = defn1 + 1;
		defn1 = defn.indexOf(',', defn2);
		writer.attribute("maxLength", defn.substring(defn2, defn1));
		writer.attribute("title", defn.substring(defn.indexOf(',', defn1 + 1) + 1));
	}
	
	/**
	 * A zero char means no mark was given, so the mandatory attribute decides. '.', '$', '-' and
	 * '&' force optional and '!' forces required.
	 */
	private static boolean resolveMark(char mark, boolean isMandatory) {
		switch (mark) {
		case 0: return isMandatory;
		case '.':
		case '$':
		case '-':
		case '&': return false;
		case '!': return true;
		}
		return isMandatory; // unknown mark
	}

	/**
	 * Holds the parse state for one document; the setters write to the enclosing Extender
	 * directly, and the element handlers reach it through m_parent.
	 */
	public class ExtenderHandler implements ContentHandler, ErrorHandler
	{	
		//from Extender
		private Extender m_parent;
		ExtenderHandler(Extender parent) { m_parent = parent; }

		/**
		 * Cleared at every start tag, so at an end tag it holds the text that followed the most
		 * recent start tag.
		 */
		private StrBuilder m_value = new StrBuilder();
		/**
		 * Pre-incremented in startElement and post-decremented in endElement, so both switches see
		 * the element's own level, with the root at 1.
		 */
		private int m_depth = 0;

		public void characters(char[] data, int offset, int length) throws SAXException {
			m_value.append(data, offset, length);
		}

		/**
		 * Each name is null while outside that construct; the start handlers use them to reject
		 * nesting and to route use-* children.
		 */
		private String m_inMessage = null;
		private String m_inSegment = null;
		private String m_inComponent = null;
		private String m_inElement = null;
		private String m_inTable = null;
		private String m_inItem = null;
		// group hierachy
		private Stack m_group =  new Stack();

		/**
		 * Definitions are read at depth 2 and item and use-* children at depth 3. Cases 1 and 2
		 * return, so use-segment, group and unique are only recognised at depth 3 or deeper.
		 * Inside a segment the segment checks come first, so use-element there is never treated as
		 * a composite element.
		 */
		public void startElement(String suri, String sname, String qname, Attributes atts) throws SAXException {
			m_value.setLength(0);
			switch (++m_depth) {
				case 1:
					// The root element name alone selects the mode that getMode later reports.
					if (sname.equals("HL7v2xConformanceProfile")) {
						m_parent.m_mode = "ER7";
					} else if (sname.equals("edi")) {
						m_parent.m_mode = "ELLEFEN";
					} else { 
						m_parent.m_mode = "XML";
					}
					return;
				case 2:
					if (sname.equals("message")) { doStartMessage(atts); }
					else if (sname.equals("segment")) { doStartSegment(atts); }
					else if (sname.equals("composite")) { doStartComposite(atts); }
					else if (sname.equals("element")) { doStartElement(atts); }
					else if (sname.equals("table")) { doStartTable(atts); }
					return;
				case 3:
					if (sname.equals("item")) { doStartItem(atts); }
					else if ((m_inSegment != null) && sname.equals("use-component")) { doSegmentComponent(atts); }
					else if ((m_inSegment != null) && sname.equals("use-element")) { doSegmentElement(atts); }
					else if ((m_inSegment != null) && sname.equals("use-composite")) { doSegmentComposite(atts); }
					else if ((m_inComponent != null) && sname.equals("use-element")) { doCompositeElement(atts); }
					else if ((m_inComponent != null) && sname.equals("use-component")) { doCompositeComponent(atts); }
					break;
			}
			if (sname.equals("use-segment")) { doUseSegment(atts); }
			else if (sname.equals("group")) { doStartGroup(true, atts); }
			else if (sname.equals("unique")) { doStartGroup(false, atts); }

		}
	      
	    /**
	     * Description and item ends count only at depth 3. Group and unique ends are handled at
	     * any depth except 1 and 2, matching the starts.
	     */
	    public void endElement(String suri, String sname, String qname) throws SAXException {
			switch (m_depth--) {
	    		case 1: return;
				case 2:
	        		if (sname.equals("message")) { doEndMessage(); }
	        		else if (sname.equals("segment")) { doEndSegment(); }
	        		else if (sname.equals("composite")) { doEndComposite(); }
	        		else if (sname.equals("element")) { doEndElement(); }
	        		else if (sname.equals("table")) { doEndTable(); }
	        		return;
				case 3:
					if (sname.equals("description")) { doDescription(); }
					else if (sname.equals("item")) { doEndItem(); }
					break;
	        			
			}
			if (sname.equals("group")) { doEndGroup(true); }
			else if (sname.equals("unique")) { doEndGroup(false); }

	    }
	    
	    /**
	     * A message cannot nest or lack a name; the default title is the name plus " Message
	     * Type". Both group counters restart at 0, and "$S0" becomes the root key under which
	     * top-level segments and groups are listed.
	     */
	    private void doStartMessage(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!1", "@name"));
	    	if (m_inMessage != null) throw new SAXException(Translate.format("edi.extender!2", name, m_inMessage));
	    	String title = atts.getValue("title");
	    	if ((title == null) || (title.length() == 0)) title = name + " Message Type";
	    	m_inMessage = name; // null when not in message
	    	m_groupStep = 0; // register invalid value
	    	m_uniqueStep = 0; // register invalid value
	    	m_inGroup = "$S" + m_groupStep;
	    	m_parent.getMessages().put(name, title);
		}
	    
	   private void doEndMessage() throws SAXException { 
		   m_inMessage = null;
    	}
	    
		/**
		 * Resets the step counter so this segment's uses are numbered from 1; grows="yes" is
		 * remembered until the segment ends.
		 */
		private void doStartSegment(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!3", "@name"));
	    	if (m_inSegment != null) throw new SAXException(Translate.format("edi.extender!4", name, m_inSegment));
	    	String title = atts.getValue("title");
	    	m_grows = "yes".equals(atts.getValue("grows"));
	    	if ((title == null) || (title.length() == 0)) title = name + " Segment Type";
	    	m_inSegment = name; // null when not in segment
	    	m_segmentStep = 0; // register invalid value
	    	m_parent.getSegments().put(name, title);
	   }
	    
	   /**
	    * With grows set, "..." is appended to the last step's value, e.g. "1!E1" becomes
	    * "1!E1...". A terminator step then follows, so a segment with two uses gets SEG.1, SEG.2
	    * and SEG.3 holding the end marker.
	    */
	   private void doEndSegment() throws SAXException {
		   if (m_grows) {
			   String segmentName = m_inSegment+ '.' + m_segmentStep;
			   String title = m_parent.getSegments().get(segmentName) + "...";
			   m_parent.getSegments().put(segmentName, title);
			   m_grows = false;
		   }
		   String key = m_inSegment + "." + (++m_segmentStep);
		   m_parent.getSegments().put(key, Cache.NO_COMPONENT_MARKER);
		   m_inSegment = null;
	   }
	   
	   /**
	    * Without a title attribute, the text lookup is tried with the full name, then with the
	    * part before the first dash (e.g. "C001" for "C001-2"), and a placeholder is used last.
	    * The composite is also stored as an element entry whose type and lengths are "*".
	    */
	   private void doStartComposite(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!5", "@name"));
	    	if (m_inComponent != null) throw new SAXException(Translate.format("edi.extender!6", name, m_inComponent));
	    	String title = atts.getValue("title");
	    	if ((title == null) || (title.length() == 0)) {
	    		title = null;

	    		if (m_textComs != null) {
	    			title = Text.getTitle(m_textComs, name);
	    		}
	    		if (title == null) {
	    			int indexOf = name.indexOf('-');
	    			if (indexOf > 0) {
	    				title = Text.getTitle(m_textComs, name.substring(0, indexOf));
	    			}
	    		}			
	    		if (title == null) {
	    			title = "@Composite Type@";
	    		}
	    	}
	    	
	    	m_inComponent = name; // null when not in composite
	    	m_compositeStep = 0; // register invalid value

			String value = "*,*,*,," + title;
			m_parent.getElements().put(name, value);			
	    	m_parent.getComposites().put(name, title);
	   }
	   
	   /**
	    * Step counter shared by doCompositeComponent and doCompositeElement for the current
	    * composite.
	    */
	   private int m_compositeStep = 0;
	   private boolean m_grows;
	    
	   /**
	    * Adds a terminator step after the last used item, mirroring doEndSegment.
	    */
	   private void doEndComposite() throws SAXException {
		   String key = m_inComponent + "." + (++m_compositeStep);
		   m_parent.getComposites().put(key, Cache.NO_COMPONENT_MARKER);
		   m_inComponent = null;
	   }
	    
	   /**
	    * The underscore rewrite turns "E100_2" into "E100.2"; a name starting with "_" or ending
	    * with "_" is left unchanged.
	    */
	   private void doStartElement(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!7", "@name"));
	    	
	    	// if the name ends with "_" and another digit, then convert the _nn to .nn
	    	int uIndex = name.lastIndexOf('_');
	    	if ((uIndex > 0) && (uIndex < (name.length() - 1)) && Character.isDigit(name.charAt(uIndex + 1))) {
	    		name = name.substring(0, uIndex) +'.'+ name.substring(uIndex+1);
	    	}
	    	
	    	if (m_inElement != null) throw new SAXException(Translate.format("edi.extender!8", name, m_inElement));
	    	if (m_inTable != null) throw new SAXException(Translate.format("edi.extender!29", name, m_inTable));
	    	
	    	String title = atts.getValue("title");
	    	if ((title == null) || (title.length() == 0)) title = "@Element Type@";
	    	m_inElement = name; // null when not in element

	    	int minLength = AdapterHelpers.toInteger(atts.getValue("minLength"));
	    	int maxLength = AdapterHelpers.toInteger(atts.getValue("maxLength"));
	    	// A maxLength of 0 is stored as -1, and -1 skips the upper-bound check below; a
	    	// negative minLength or a max below the min, e.g. 3 and 2, is rejected.
	    	if (maxLength == 0) maxLength = -1;
	    	if ((minLength < 0) || ((maxLength != -1) && (maxLength < minLength))) throw new SAXException(Translate.format("edi.extender!9", Integer.toString(minLength), Integer.toString(maxLength)));

	    	String type = atts.getValue("type");
	    	if (type == null) throw new SAXException(Translate.format("edi.extender!10"));
	    	// Unknown type names fail here because they have no entry in m_types.
	    	if (type != null) type = (String) getTypes().get(type);
	    	if (type == null) throw new SAXException(Translate.format("edi.extender!11", atts.getValue("type")));
	    	
	    	String table = atts.getValue("table");
	    	if ((table != null) && (table.length() == 0)) table = null;
	    	// A referenced table is carried in the type field, e.g. "s*T1", giving an element
	    	// value like "s*T1,1,35,,Name".
	    	if (table != null) type = type + '*' + table;
	    	
			String value = new StringBuilder()
				.append(type)
				.append(',')
				.append(minLength)
				.append(',')
				.append(maxLength)
				.append(',')
				.append("")
				.append(',')
				.append(title)
				.toString();
			m_parent.getElements().put(name, value);

			// A dotted name, including one produced by the underscore rewrite, is a component, so
			// its definition is also stored in composites with a leading '%'.
			boolean isComponent = name.indexOf('.') > 0;
			if (isComponent) {
				value = '%' + value;
				m_parent.getComposites().put(name, value);
			}
			// an override marks the table when one is named, otherwise the element
			if (AdapterHelpers.isTrue(atts.getValue("override"))) {
				if (table == null) {
					m_parent.addover(name);
				} else {
					m_parent.addover(table);
				}
			}
	   }
	    
	   private void doEndElement() throws SAXException {
		   m_inElement = null;
	   }
	
	   /**
	    * A table tied to a segment is renamed from the segment, a dash and the position, with a
	    * further dash and sub-position when the sub-position is above zero. The position must be 1
	    * to 99 and the sub-position 0 to 99.
	    */
	   private void doStartTable(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!30", "@name"));
	    	String segName = atts.getValue("segment");
	    	if ((segName != null) && segName.length() > 0) {
		    	// This is an extended table
		    	String sPos = atts.getValue("position");
		    	String sSubPos = atts.getValue("sub-position");
		    	int pos = AdapterHelpers.toInteger(sPos);
		    	int subPos = AdapterHelpers.toInteger(sSubPos);
		    	if ((pos <= 0) || (pos >= 100)) throw new SAXException(Translate.format("edi.extender!35", name, segName, (sPos == null) ? "" : sPos));
		    	if ((subPos < 0) || (subPos >= 100)) throw new SAXException(Translate.format("edi.extender!36", name, segName, (sPos == null) ? "" : sPos, (sSubPos == null) ? "" : sSubPos));
		    	name = segName +'-'+ AdapterHelpers.toString(pos, 10, 0);
		    	if (subPos > 0) name += '-' + AdapterHelpers.toString(subPos, 10, 0);
	    	}
	    	// Tables and elements are mutually exclusive, because items attach to whichever one is
	    	// open.
	    	if (m_inElement != null) throw new SAXException(Translate.format("edi.extender!33", name, m_inElement));
	    	if (m_inTable != null) throw new SAXException(Translate.format("edi.extender!31", name, m_inTable));
	    	
	    	m_inTable = name; // null when not in table
	    	if (AdapterHelpers.isTrue(atts.getValue("override"))) m_parent.addover(name);
	    }
	    
	   private void doEndTable() throws SAXException {
		   m_inTable = null;
	   }
	    
	   private void doDescription() throws SAXException {
		   // Holds the text collected since the description start tag; blank text is dropped
		   // before the placement rules below.
		   String text = m_value.toString();
		   if (text.trim().length() == 0) return;
		   // Descriptions inside a message are ignored; outside one only segment text is kept,
		   // under "SEG.D", while composite and element descriptions are dropped and any other
		   // place is an error.
		   if (m_inMessage == null) {
			   if (m_inSegment != null) m_parent.getSegments().put(m_inSegment + ".D", text);
			   else if ((m_inComponent != null)||(m_inElement != null)) {}
			   else throw new SAXException(Translate.format("edi.extender!12", "<description>"));
		   }
	   }
	    
   	   /**
   	    * An item needs an open element or table, and a missing key becomes "". The key is rejected
   	    * if the elements map already holds "*." plus the open name, a dot and the key.
   	    */
   	   private void doStartItem(Attributes atts) throws SAXException {
	    	if ((m_inElement == null) && (m_inTable == null)) throw new SAXException(Translate.format("edi.extender!13"));
	    	String key = atts.getValue("key");
	    	if (key == null) key = "";
	    	if (m_inItem != null) throw new SAXException(Translate.format("edi.extender!15", key, m_inItem));
	    	if ((m_inElement != null) && m_parent.getElements().containsKey("*." + m_inElement + '.' + key)) throw new SAXException(Translate.format("edi.extender!16", m_inElement, key));
	    	if ((m_inTable != null) && m_parent.getElements().containsKey("*." + m_inTable + '.' + key)) throw new SAXException(Translate.format("edi.extender!32", m_inTable, key));
	    	// Only the exact value "true" routes the item to the regex tables.
	    	m_inTabrex = "true".equals(atts.getValue("regexp"));
	    	m_inItem = key;
	    }
   	   
	   private boolean m_inTabrex; 
	    
   	   /**
   	    * The element name wins over the table name when both could apply, and the trimmed item
   	    * text becomes the value for m_inItem.
   	    */
   	   private void doEndItem() throws SAXException {
   		   String elemName = (m_inElement == null) ? m_inTable : m_inElement;
   		   String text = m_value.toString().trim();
   		   m_parent.update(elemName, m_inTabrex, m_inItem, text); 
	   	   m_inItem = null;
   	   }
   	   
	   private int m_segmentStep;
	    
   	   /**
   	    * A missing count means 1, "*" means 0, and an explicit 0 is raised to 1. The value is
   	    * "count", '!' or '?', then the name, e.g. "2!C040" for a required component used twice.
   	    */
   	   private void doSegmentComponent(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	if ((name == null) || (name.length() == 0)) {
	    		throw new SAXException(Translate.format("edi.extender!18a"));
	    	}
	    	char marked = AdapterHelpers.toCharacter(atts.getValue("marked"));
	    	boolean isMandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
	    	boolean isRequired = Extender.resolveMark(marked, isMandatory);
	    	int count;
	    	String sCount = atts.getValue("count");
	    	if (sCount == null) {
	    		count = 1;
	    	} else if (sCount.equals("*")) {
	    		count = 0;
	    	} else {
	    		count = AdapterHelpers.toInteger(atts.getValue("count"));
	    		if (count == 0) {
	    			count = 1;
	    		}
	    	}
	    	String key = m_inSegment + "." + (++m_segmentStep);
			String value = new StringBuilder()
				.append(Integer.toString(count))
				.append(isRequired ? '!' : '?')
				.append(name)
				.toString();
			m_parent.getSegments().put(key, value);
	    }
	    
	   /**
	    * Unlike components, requirement comes from mandatory alone, and a count that is given but
	    * below 1 is rejected instead of being raised.
	    */
	   private void doSegmentElement(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	boolean isMandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
	    	int count = AdapterHelpers.toInteger(atts.getValue("count"));
	    	if ((count == 0) && (atts.getValue("count") == null)) {
	    		count = 1;
	    	}
	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!18"));
	    	if (count < 1) throw new SAXException(Translate.format("edi.extender!19"));
	    	String key = m_inSegment + "." + (++m_segmentStep);
			String value = new StringBuilder()
				.append(Integer.toString(count))
				.append(isMandatory ? '!' : '?')
				.append(name)
				.toString();
			m_parent.getSegments().put(key, value);
	    }
	    
	   /**
	    * "*" is stored as count 0; only a negative count is rejected.
	    */
	   private void doSegmentComposite(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	boolean isMandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
	    	int count = AdapterHelpers.toInteger(atts.getValue("count"));
	    	if ("*".equals(atts.getValue("count"))) {
	    		count = 0;
	    	} else if ((count == 0) && (atts.getValue("count") == null)) {
	    		count = 1;
	    	}
	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!20"));
	    	if (count < 0) throw new SAXException(Translate.format("edi.extender!21"));
	    	String key = m_inSegment + "." + (++m_segmentStep);
			String value = new StringBuilder()
				.append(Integer.toString(count))
				.append(isMandatory ? '!' : '?')
				.append(name)
				.toString();
			m_parent.getSegments().put(key, value);
	    }
   
	   private void doCompositeComponent(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	if ((name == null) || (name.length() == 0)) {
	    		throw new SAXException(Translate.format("edi.extender!18a"));
	    	}
	    	
	    	// if the name ends with "_" and another digit, then convert the _nn to .nn
	    	int uIndex = name.lastIndexOf('_');
	    	if ((uIndex > 0) && (uIndex < (name.length() - 1)) && Character.isDigit(name.charAt(uIndex + 1))) {
	    		name = name.substring(0, uIndex) +'.'+ name.substring(uIndex+1);
	    	}
	    	
	    	char marked = AdapterHelpers.toCharacter(atts.getValue("marked"));
	    	boolean isMandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
	    	boolean isRequired = Extender.resolveMark(marked, isMandatory);
	    	int count = AdapterHelpers.toInteger(atts.getValue("count"));
	    	if ((count == 0) && (atts.getValue("count") == null)) {
	    		count = 1;
	    	}

	    	String linked = m_inComponent;
			String value = (String) m_parent.getComponents().get(linked);
			String newValue = new StringBuilder()
				.append(value == null ? "" : value + ',')
				.append(name)
				.append(isRequired ? '!' : '?')
				.append(count > 1 ? "@" + count : "")
				.toString();
			m_parent.getComponents().put(linked, newValue);

			String key = linked + '.' + (++m_compositeStep);
			// When the step key matches the dotted component name, e.g. "C1.1" at step 1 of "C1",
			// the step is not written, so the '%' definition that doStartElement stored under that
			// name is kept; the counter still advances.
			if (!(key.equals(name))) {
				value = new StringBuilder()
					.append(isRequired ? '!' : '?')
					.append(name)
					.toString();
				m_parent.getComposites().put(key, value);
			}
    	}
	   
	   /**
	    * Like doCompositeComponent, but without mark handling: counts below 1 are rejected, and
	    * the step entry is always written.
	    */
	   private void doCompositeElement(Attributes atts) throws SAXException {
	    	String name = atts.getValue("name");
	    	boolean isMandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
	    	int count = AdapterHelpers.toInteger(atts.getValue("count"));
	    	if ((count == 0) && (atts.getValue("count") == null)) {
	    		count = 1;
	    	}

	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!22"));
	    	if (count < 1) throw new SAXException(Translate.format("edi.extender!23"));

	    	String linked = m_inComponent;
			String value = (String) m_parent.getComponents().get(linked);
			String newValue = new StringBuilder()
				.append(value == null ? "" : value + ',')
				.append(name)
				.append(isMandatory ? '!' : '?')
				.append(count > 1 ? "@" + count : "")
				.toString();
			m_parent.getComponents().put(linked, newValue);

			String key = linked + '.' + (++m_compositeStep);
			value = new StringBuilder()
				.append(isMandatory ? '!' : '?')
				.append(name)
				.toString();
			m_parent.getComposites().put(key, value);
    	}
	   
	   /**
	    * Groups and unique loops are numbered separately within a message, giving keys such as
	    * "$S2" and "$U1"; m_inGroup is the key that new uses are appended to.
	    */
	   private int m_groupStep;
	   private int m_uniqueStep;
	   private String m_inGroup = null;
	   
	   /**
	    * The new loop is appended to the enclosing group's list, and the enclosing key is pushed
	    * so doEndGroup can restore it. For ST used once followed by an optional repeating group,
	    * "$S0" becomes "ST!1,$S1?0".
	    */
	   private void doStartGroup(boolean isGroup, Attributes atts) throws SAXException {
	    	if (m_inMessage == null) throw new SAXException(Translate.format("edi.extender!24"));
	    	boolean isMandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
	    	int count = AdapterHelpers.toInteger(atts.getValue("count"));
        	if ("*".equals(atts.getValue("count"))) {
        		count = 0;
        	} else if ((count == 0) && (atts.getValue("count") == null)) {
	    		count = 1;
	    	}
	    	if (count < 0) throw new SAXException(Translate.format("edi.extender!25"));
	    	
	    	// the new group is recorded under the enclosing group
	    	String linkLevel = m_inGroup;
	    	m_group.push(m_inGroup);
	    	if (isGroup) {
	    		m_inGroup = "$S" + Integer.toString(++m_groupStep);
	    	} else {
	    		m_inGroup = "$U" + Integer.toString(++m_uniqueStep);
	    	}
	    	Bag groups = (Bag) m_parent.getGroupsAlways(m_inMessage);
	    	
	    	String value = (String) groups.get(linkLevel);
			String newValue = new StringBuilder()
				.append(value == null ? "" : value + ',')
				.append(m_inGroup)
				.append(isMandatory ? '!' : '?')
				.append(Integer.toString(count))
				.toString();
			groups.put(linkLevel, newValue);
	    }
	    
	   private void doEndGroup(boolean isGroup) throws SAXException {
		   m_inGroup = (String) m_group.pop();
	   }
	   
	   /**
	    * Appends "name!count" or "name?count" to the list of the innermost open group, which is
	    * "$S0" outside any group.
	    */
	   private void doUseSegment(Attributes atts) throws SAXException {
	    	if (m_inMessage == null) throw new SAXException(Translate.format("edi.extender!26"));
	    	String name = atts.getValue("name");
	    	boolean isMandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
	    	int count = AdapterHelpers.toInteger(atts.getValue("count"));
        	if ("*".equals(atts.getValue("count"))) {
        		count = 0;
        	} else if ((count == 0) && (atts.getValue("count") == null)) {
	    		count = 1;
	    	}
	    	if ((name == null) || (name.length() == 0)) throw new SAXException(Translate.format("edi.extender!27"));
	    	if (count < 0) throw new SAXException(Translate.format("edi.extender!28"));
	    	
	    	String linkLevel = m_inGroup;
		   	Bag groups = (Bag) m_parent.getGroupsAlways(m_inMessage);
	    	
	    	String value = (String) groups.get(linkLevel);
			String newValue = new StringBuilder()
				.append(value == null ? "" : value + ',')
				.append(name)
				.append(isMandatory ? '!' : '?')
				.append(Integer.toString(count))
				.toString();
			groups.put(linkLevel, newValue);
	    }
	    
	    // other content handler entry points are ignored
	    public void startDocument() throws SAXException { }
	    public void endDocument() throws SAXException { }
	    public void setDocumentLocator(Locator locator) { }
	    public void startPrefixMapping(String prefix, String uri) throws SAXException { }
	    public void endPrefixMapping(String prefix) throws SAXException { }
	    public void ignorableWhitespace(char[] data, int offset, int length) throws SAXException { }
	    public void processingInstruction(String target, String data) throws SAXException { }
	    public void skippedEntity(String name) throws SAXException { }

	    // Error Handler

	    public void error(SAXParseException exception) throws SAXException { throw exception; }
	    public void fatalError(SAXParseException exception) throws SAXException { throw exception; }
	    public void warning(SAXParseException exception) throws SAXException { }

		public void setRenames(Map map) {
			Extender.this.m_renameMap = map;
		}

		public void setMapCodes(Map map) {
			Extender.this.m_mapCodesMap = map;
		}

		public void setLoopSuffix(Map map) {
			Extender.this.m_loopSuffixMap = map;
		}

		public void setConverterUrl(String url) {
			Extender.this.m_converterUrl = url;
		}

		public void setTextComs(Map map) {
			Extender.this.m_textComs = map;
		}

		/**
		 * Each map1 entry replaces the message's layout map, and a message still without a title
		 * gets "" as its title. map2 runs afterwards, so a non-empty TextSets title overwrites
		 * that placeholder.
		 */
		public void setSEFMessages(Map map1, Map map2) {
			for (Iterator iter = map1.entrySet().iterator(); iter.hasNext();) {
				final Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				if (!Extender.this.m_xmb.containsKey(key)) {
					Extender.this.m_xmb.put(key, "");
				}
				Extender.this.m_xgb.put(key, entry.getValue());
			}
			for (Iterator iter = map2.entrySet().iterator(); iter.hasNext();) {
				final Map.Entry entry = (Map.Entry) iter.next();
				TextSets ts = (TextSets)entry.getValue();
				String name = ts.getName();
				String title = ts.getTitle();
				if ((title != null) && (title.length() > 0)) {
					Extender.this.m_xmb.put(name, title);
				}
			}
		}

	}

	/**
	 * Opens the root edi element with tab indentation, the extension namespace as default, and a
	 * schema location; writeEpilog must close it.
	 */
	static void writeProlog(XWriter writer) throws Exception {
		writer.indent(true, 1, '\t', null);
		writer.namespace("", EDI.EDI_EXTENSION_NAMESPACE_URI);
		writer.startElement("edi");
		writer.attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.attribute(
			"xsi:schemaLocation",
			EDI.EDI_EXTENSION_NAMESPACE_URI
				+ " file:///c:/Studio/Struzzo/Debug/Plugins/Configuration%20Files/CustomEDI-extend.xsd");
	}
	
	static void writeEpilog(XWriter writer) throws Exception {
		writer.endElement();
		writer.flush();
	}
	
	/**
	 * Sets are copied into TreeSets so output is sorted. Null segment, composite or element sets
	 * are filled from what the message and the earlier sections actually use. Element tables are
	 * written only when formats is true.
	 */
	static void createExtension(
		Dialect dic,
		XWriter writer,
		String dicName,
		String msgName,
		boolean doMessage,
		Set segments,
		Set composites,
		Set elements,
		boolean formats) throws Exception {
			
		// sort segment, composite, element sets
		if ((segments != null) && !(segments instanceof TreeSet)) {
			segments = new TreeSet(segments);
		}
		if ((composites != null) && !(composites instanceof TreeSet)) {
			composites = new TreeSet(composites);
		}
		if ((elements != null) && !(elements instanceof TreeSet)) {
			elements = new TreeSet(elements);
		}

		// craft message
		String[] xref = dic.loadDictionary(null, dicName, msgName);
		String cmsDic = xref[0];
		if (doMessage) {
			writer.startElement("message");
				writer.attribute("name", msgName);
				writer.startElement("description");
					String s = dic.lookupMessage(
						msgName,
						dic.getCode() + "MB",
						dicName,
						null);
					// The description falls back from the "MB" lookup in the named dictionary to
					// "MH" in that second dictionary.
					if (s == null) s = dic.lookupMessage(
						msgName,
						dic.getCode() + "MH",
						cmsDic,
						null);
					writer.characters(s);
				writer.endElement();
				if (segments == null) segments = new TreeSet();
				// Writes the message structure and adds its segment names to the same set; when
				// doMessage is false, only the names are collected.
				walkTree(dic, writer, (TreeSet)segments);
			writer.endElement();
		} else {
			if (segments == null) segments = new TreeSet();
			walkTree(dic, null, (TreeSet)segments);
		}
		// craft each segment from set of segments
		TreeSet reusedComposites = new TreeSet();
		TreeSet reusedElements = new TreeSet();
		String stepDefinition;
		for (Iterator itr = segments.iterator(); itr.hasNext();) {
			String reference = (String) itr.next();
			if (reference.length() == 0) continue;
			writer.startElement("segment");
				writer.attribute("name", reference);
				if (dic.lookupSegment(reference) != null) writer.attribute("title", dic.lookupSegment(reference));
				int stepId = 1;
				while ((stepDefinition = dic.getSegmentStep(reference, stepId)) != null) {
					// Text before the marker is read as a base-10 repeat count and text after it
					// is the used item. The use is written that many times, so a count of 0 writes
					// nothing.
					int markerIndex = AdapterHelpers.indexMarker(stepDefinition);
					int repeatCount = AdapterHelpers.toInteger(10, stepDefinition, 0, markerIndex);
					char ssComposite = stepDefinition.charAt(markerIndex + 1);
					while (repeatCount-- > 0) {
						String usedItem = stepDefinition.substring(markerIndex + 1);
						// Items starting with C, E or S are treated as composites; any other item
						// is treated as an element.
						if ((ssComposite == 'C') || (ssComposite == 'E') || (ssComposite == 'S')) {
							reusedComposites.add(usedItem);
							writer.startElement("use-composite");
						} else {
							reusedElements.add(usedItem);
							writer.startElement("use-element");
						}
							writer.attribute("name", usedItem);
							writer.attribute(
								"mandatory",
								(stepDefinition.charAt(markerIndex) == '!') ? "true" : "false");
						writer.endElement();
					}
					stepId++;
				}
			writer.endElement();
		}
		if (composites == null) composites = reusedComposites;
		// craft each composite from set of composites
		String composite;
		for (Iterator itr = composites.iterator(); itr.hasNext();) {
			String reference = (String) itr.next();
			if (reference.length() == 0) continue;
			writer.startElement("composite");
				writer.attribute("name", reference);
				// The composite title is the text after the fourth comma of its element entry, as
				// in writeElementDetails.
				String defn = dic.lookupElement(reference);
				int defn1 = defn.indexOf(',');
				defn1 = defn.indexOf(',', defn1 + 1);
				defn1 = defn.indexOf(',', defn1 + 1);
				defn1 = defn.indexOf(',', defn1 + 1);
				writer.attribute("title", defn.substring(defn1 + 1));
				composite = dic.lookupComposite(reference);
				while (composite != null) {
					String usedItem;
					int commaIndex = composite.indexOf(',');
					if (commaIndex == -1) {
						usedItem = composite;
						composite = null;
					} else {
						usedItem = composite.substring(0, commaIndex);
						composite = composite.substring(commaIndex + 1);
					}
					// the last character is the mandatory marker
					String elementName = usedItem.substring(0, usedItem.length() - 1);
					reusedElements.add(elementName);
					writer.startElement("use-element");
						writer.attribute("name", elementName);
						writer.attribute(
							"mandatory",
							(usedItem.charAt(usedItem.length() - 1) == '!') ? "true" : "false");
					writer.endElement();
				}
			writer.endElement();
		}
		if (elements == null) elements = reusedElements;
		// craft each element from set of elements
		for (Iterator itr = elements.iterator(); itr.hasNext();) {
			String reference = (String) itr.next();
			if (reference.length() == 0) continue;
			writer.startElement("element");
				writeElementDetails(dic, reference, writer);
				if (formats) {
					Map table = Dialect.getTable(dic, null, reference, dicName, cmsDic);
					if (table != null) {
						// Copying into a TreeMap writes the items sorted by key.
						if (!(table instanceof TreeMap)) table = new TreeMap(table);
						String key;
						for (Iterator ptr = table.keySet().iterator(); ptr.hasNext();) {
							key = (String)ptr.next();
							writer.startElement("item");
								writer.attribute("key", key);
								writer.characters((String)table.get(key));
							writer.endElement();
						}
					}
				}
			writer.endElement();
		}
	}
	
	/**
	 * Walks the message definition steps in order, opening a group or unique element at each loop
	 * start and closing it at each loop end. A segment is collected unless its step is flagged
	 * "not" or "star". With a null writer it only collects names.
	 */
	private static void walkTree(
		Dialect dic,
		XWriter writer,
		TreeSet segments)
		throws Exception {
			
		for (Iterator itr = dic.getMessageDefinition().iterator(); itr.hasNext();) {
			MessageDefinition.MessageDefinitionStep msgDfn = (MessageDefinition.MessageDefinitionStep) itr.next();
			String name;
			switch (msgDfn.getStepType()) {
				case 3: // end of loop
					if (writer != null) writer.endElement();
					break;
				case 4: // finish
					return;
				case 0: // segment
					name = msgDfn.getFirstName();
					if ((segments != null) && !msgDfn.isNot() && !msgDfn.isStar()) {
						segments.add(name);
					}
					if (writer != null) {
						writer.startElement("use-segment");
							writer.attribute("name", name);
							writer.attribute("count", Integer.toString(msgDfn.getCount()));
							writer.attribute("mandatory", msgDfn.getRequired() ? "true" : "false");
							if (msgDfn.isNotUsed()) writer.attribute("marked", ".");
						writer.endElement();
					}
					break;
				case 2: // start of loop
					if (writer != null) {
						writer.startElement(msgDfn.isUniqueLoop() ? "unique" : "group");
						writer.attribute("count", Integer.toString(msgDfn.getCount()));
						writer.attribute("mandatory", msgDfn.getRequired() ? "true" : "false");
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Reads one byte and resets the stream, so the parser still receives the full input. An empty
	 * stream gives -1 and is handled as XML.
	 */
	static Extender createExtender(String inName, InputStream inData)
		throws IOException {
			
		String mode = "";
		try {
			Extender parent = new Extender();
			InputSource in = new InputSource(inName);
			BufferedInputStream bufferedStream = new BufferedInputStream(inData); 
			bufferedStream.mark(1);
			int firstChar = bufferedStream.read();
			bufferedStream.reset();

			if (firstChar == '.') { // First char belonged to an SEF file.
				// SEF message
				mode = "SEF";
				ConvertToXML converter = new ConverterFactory().newConvertToXML(mode);
				SAXResult result = new SAXResult(parent.new ExtenderHandler(parent));
				StreamSource streamSource = new StreamSource(inName);
				streamSource.setInputStream(bufferedStream);
				converter.convert(streamSource, result);
			} else {
				// XML (ER7/ELLEFEN) message
				mode = "XML";
				in.setByteStream(bufferedStream);
				parent.parse(in);
			}
			// post-processing
			postProcessExtender(parent);
			if ("XML".equals(mode)) {
				mode = parent.getMode();
			}
			
			return parent;
		} catch (SAXException se) {
			// A ConverterException wrapped in the SAX exception is rethrown as it is. Any other
			// failure is reported through errorBuilder together with the mode that was attempted.
			if (se.getCause() instanceof ConverterException) {
				throw (ConverterException)se.getCause();
			}
			throw new EDI().errorBuilder(Erc.E69, EDIContext.EMPTY_CONTEXT, 'F', se, mode, null, null, null, null);
		}
	}
	
	/**
	 * Always uses the SEF converter, with no check of the first byte.
	 */
	public static Extender createExtender(StreamSource streamSource) throws IOException {
		Extender extender = new Extender();
		ConvertToXML converter = new ConverterFactory().newConvertToXML("SEF");
		SAXResult result = new SAXResult(extender.new ExtenderHandler(extender));
		converter.convert(streamSource, result);
		postProcessExtender(extender);
		return extender;
	}

	/**
	 * A MessageDefinition is built only for layouts that have a root "$S0" entry, and it is stored
	 * in the same map under "$MD"; other layouts, such as those set by setSEFMessages without that
	 * key, are left as they are.
	 */
	private static void postProcessExtender(Extender extender) {
		// post-processing
		Map messages = extender.m_xgb;
		for (Iterator iter = messages.entrySet().iterator(); iter.hasNext();) {
			Map step = (Map) ((Map.Entry) iter.next()).getValue();
			if (step.get("$S0") != null) {
				step.put(
					"$MD",
					new MessageDefinition("extender", step));
			}
		}
	}

}
