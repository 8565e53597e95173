/*
 * Converts EDI documents to XML, returns a handler that turns XML back into EDI, and writes XML
 * Schemas, choosing the path by which writers are set. For EDI to XML, initToXml resets the run
 * state; the first next() call then reads the parameters, builds the symbol set, charset and
 * parser, and writes the root element and segment 1. Each later call writes one segment, and the
 * call that finds no segment left closes every open element. Parameters are stored in fields, some
 * packed as bits in m_longer and m_strict, and other classes read them through the package
 * getters. warning, error and fatal skip ignored error numbers and build their exceptions through
 * errorBuilder, which adds details from the current dialect's tables.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

/**
* The base adapter for Electronic Data Interchange documents. It converts EDI
* documents to XML, converts XML back to EDI and generates XML Schemas for the
* supported dialects.
*/
public class EDI extends AdapterBase {

	// --------------- XMLAdapter interface implementation ----------------
	public String getDescription() {
		return "Electronic Data Interchange";
	}
	public String getExtensions() {
		// A comma-separated list of file extensions.
		return "atis,edi,edifact,x12,hipaa,hl7,iata,eancom,edigas,txt";
	}

	public String getUrlName() {
		return "EDI";
	}

	public String getNativeEncodingString() {
		return "raw";
	}

	public String getConfigFileExtension() {
		// Two configuration file extensions, separated by a comma.
		return "sef,extension";
	}

	public boolean canToXsd() {
		return true;
	}

	/**
	 * A schema can be built from the dialect, message and version parameters alone; useSample
	 * decides when a given source is read as well.
	 */
	public boolean requiresSourceForSchema() {
		return false;
	}

	/**
	 * Namespace URI of the EDI extensions.
	 */
	public static String EDI_EXTENSION_NAMESPACE_URI = "http://www.vendor.example/edixml";

	/**
	 * XML output style where decode values are placed in comments, the default.
	 */
	public static final int DECODE_TO_COMMENT = 1;
	/**
	 * XML output style where decode values are placed in an attribute.
	 */
	public static final int DECODE_TO_ATTRIBUTE = 2;
	/**
	 * XML output style where decode values are placed as text.
	 */
	public static final int DECODE_TO_TEXT = 3;

	/**
	 * XML output style where values are placed in an attribute.
	 */
	public static final int VALUE_TO_ATTRIBUTE = 2;
	/**
	 * XML output style where values are placed as text, the default.
	 */
	public static final int VALUE_TO_TEXT = 3;

	/**
	 * Count-checking modes chosen by the "count" parameter: a value starting with m gives MULTI, y
	 * or t gives STRICT, and any other value gives IGNORE; STRICT is the default.
	 */
	static final int EDI_COUNTS_MULTI = 2;
	static final int EDI_COUNTS_STRICT = 1;
	static final int EDI_COUNTS_IGNORE = 0;

	/**
	 * One of the DECODE_TO_* constants, or 0 once decode has been set to a false value.
	 */
	int getDecodeLocation() {
		return m_decodeLocation;
	}

	int getValueLocation() {
		return m_valueLocation;
	}

	// m_longer flags: bit 3 longer, bit 2 comment value, bit 1 comment short,
	// bit 0 comment long
	boolean getLonger() {
		return (m_longer & (0x8)) > 0;
	}

	boolean getCommentValue() {
		return (m_longer & (0x4)) > 0;
	}

	boolean getCommentShort() {
		return (m_longer & 0x2) > 0;
	}

	boolean getCommentLong() {
		return (m_longer & 0x1) > 0;
	}

	/**
	 * Keeps the comment-value bit (0x4) and moves any comment-name choice to the short bit when
	 * long is set and to the long bit when it is not. Example: m_longer 5 (value and long comment)
	 * with setLonger(true) gives 0x4 | 0x8 | 0x2 = 14.
	 */
	private void setLonger(boolean a) {
		boolean commentName = ((m_longer & 0x3) > 0);
		m_longer = ((m_longer & 0x4) | (a ? 0x8 : 0));
		if (commentName)
			m_longer |= (a ? 0x2 : 0x1);
	}

	private void setCommentValue(boolean a) {
		// The mask 0xb keeps bits 3, 1 and 0 and replaces only bit 2.
		m_longer = ((m_longer & 0xb) | (a ? 0x4 : 0));
	}

	/**
	 * "attribute", "text", "comment" or a true value turn decodes on at that place, and a false
	 * value turns them off; any other string leaves the current setting unchanged.
	 */
	private void setDecodeProperty(String good) {
		if (good.equalsIgnoreCase("attribute")) {
			setCommentValue(true);
			m_decodeLocation = DECODE_TO_ATTRIBUTE;
		} else if (good.equalsIgnoreCase("text")) {
			setCommentValue(true);
			m_decodeLocation = DECODE_TO_TEXT;
		} else if (AdapterHelpers.isTrue(good) || good.equalsIgnoreCase("comment")) // true means comment
		{
			setCommentValue(true);
			m_decodeLocation = DECODE_TO_COMMENT;
		} else if (AdapterHelpers.isFalse(good)) {
			// Together with m_explicitFieldNo, this decides whether indenting defaults to off in
			// updateParams.
			m_explicitDecodeNo = true;
			setCommentValue(false);
			m_decodeLocation = 0;
		}
	}

	/**
	 * Any value other than "attribute", whatever its case, selects text.
	 */
	private void setValueProperty(String good) {
		if (good.equalsIgnoreCase("attribute"))
			m_valueLocation = VALUE_TO_ATTRIBUTE;
		else
			m_valueLocation = VALUE_TO_TEXT;
	}

	/**
	 * Clears both comment-name bits and keeps bits 2 and 3. When the field is on, it sets the
	 * short bit if long naming is on and the long bit otherwise. Example: m_longer 12 with good
	 * true gives 14.
	 */
	private void setFieldProperty(boolean good) {
		m_longer = (m_longer & 0xc);
		if (good)
			m_longer |= ((m_longer & 0x8) > 0 ? 2 : 1);
		if (!good)
			m_explicitFieldNo = true;
	}

	boolean getDebug() {
		return m_debug;
	}

	boolean getLoopPrefix() {
		return m_loopPrefix;
	}

	void setLoopPrefix(boolean loopPrefix) {
		this.m_loopPrefix = loopPrefix;
	}

	boolean getOptionalize() {
		return m_optionalize;
	}

	boolean getGroupMessages() {
		return m_groupMsgs;
	}

	/**
	 * True when the backmapping configuration property is set.
	 */
	boolean getBackmapping() {
		// Read once per adapter instance. Only the presence of the property counts, so any value,
		// whatever it says, turns backmapping on.
		if (!m_backmappingInitialized) {
			m_backmapping = getConfiguration().getProperty("com.ellefen.xmlconverter.backmapping", null) != null;
			m_backmappingInitialized = true;
		}
		return m_backmapping;
	}

	private void setStrictChecks(boolean good) {
		// m_strict bits: 0x8 strict checks, 0x4 length, 0x2 content, 0x1 lookup. Each setter
		// replaces only its own bit.
		m_strict = (m_strict & 0xf7) | (good ? 0x08 : 0);
	}

	private void setStrictLength(boolean good) {
		m_strict = (m_strict & 0xfb) | (good ? 0x04 : 0);
	}

	/**
	 * Turning content checks off also clears the length bit. updateParams applies "len" before
	 * "typ", so typ=no overrides len=yes.
	 */
	private void setStrictContent(boolean good) {
		m_strict = (m_strict & 0xfd) | (good ? 0x02 : 0);
		if (!good)
			m_strict &= 0xfb;
	}

	private void setStrictLookup(boolean good) {
		m_strict = (m_strict & 0xfe) | (good ? 0x01 : 0);
	}

	boolean getStrictChecks() {
		return (m_strict & 0x8) > 0;
	}

	boolean getStrictLength() {
		return (m_strict & 0x4) > 0;
	}

	boolean getStrictContent() {
		return (m_strict & 0x2) > 0;
	}

	boolean getStrictLookup() {
		return (m_strict & 0x1) > 0;
	}

	boolean getStrictOrdering() {
		return m_strictOrdering;
	}

	int getStrictCounts() {
		return m_strictCounts;
	}

	boolean getValidate() {
		return m_validate;
	}

	private boolean m_validate = true;
	private boolean m_strictOrdering = true;
	private boolean m_optionalize = false;
	/**
	 * Set by "eol": a value starting with y gives -1, one starting with n gives 0, and a number is
	 * clamped to -1..1024.
	 */
	private int m_segmentWrap = -1; // -1 => end of line, 0 => never, >0 => length
	private String m_prefix = null;
	private String m_uri = null;
	/**
	 * The century value, clamped to 0..99 by "cent", which resets it to 80 when empty.
	 */
	private int m_century = 80;
	private boolean m_dosetupseg = true;
	/**
	 * 5 sets the comment-value bit and the long comment-name bit, with long naming off.
	 */
	private int m_longer = 5;
	/**
	 * 2 means only content checks are on by default.
	 */
	private int m_strict = 2;
	private int m_strictCounts = EDI_COUNTS_STRICT;
	private boolean m_groupMsgs = false;
	private boolean m_leadingZeros = false;
	/**
	 * 'b' both directions, 't' to XML, 'f' from XML, 'n' never; getClean checks it against
	 * m_direction.
	 */
	private char m_clean = 'b';
	/**
	 * 'h', 'c', 'e' or 'p', taken from the first letter of "ldate".
	 */
	private char m_ldate = 'h';
	/**
	 * 'a', 'e' or 'q', taken from the first letter of "empty".
	 */
	private char m_empty = 'a';
	/**
	 * 'n', 'y', 'a', or a pad level '1' to '3' set by "rtrim".
	 */
	private char m_rtrim = 'n';
	private Extender m_extender = null;
	private boolean m_debug = false;
	private boolean m_loopPrefix = false;
	/**
	 * 1 while converting to XML, -1 once a from-XML handler has been created, 0 when idle.
	 */
	private int m_direction = 0;
	private int m_line; // line, segment number
	/**
	 * Uses the same letters as m_clean and is read by getAuto.
	 */
	private char m_auto = 'b';
	private boolean m_expandHexEscape = false;
	/**
	 * 'y', 'n' or 'o', taken from the first letter of "cexpand".
	 */
	private char m_expandCodedElements = 'y';
	private boolean m_stripComments = false;
	private boolean m_autodetectATIS = false;
	private boolean m_autodetectHIPAA = false;
	private boolean m_backmappingInitialized;
	private boolean m_backmapping;
	/**
	 * Indexed by error number; an index beyond the end means the error is not ignored.
	 */
	private boolean[] m_ignoreError = new boolean[0];
	private int m_decodeLocation = DECODE_TO_COMMENT;
	private int m_valueLocation = VALUE_TO_TEXT;
	private boolean m_indent = true;
	private boolean m_explicitFieldNo;
	private boolean m_explicitDecodeNo;
	private Symbol m_symbol;
	private Charset m_charset;
	private EDITokenizer m_ediTokenizer;
	private Parser m_sr; // constructed for every start of stream
	private XWriter m_xw;
	/**
	 * True until the first next() call has done its setup.
	 */
	private boolean m_bof;
	protected EDIParserListener m_edipl;

	private boolean getIndent() {
		return m_indent;
	}

	boolean[] getIgnoreErrors() {
		return m_ignoreError;
	}

	boolean getTrimLeadingZeros() {
		return m_leadingZeros;
	}

	boolean getExpandHexEscape() {
		return m_expandHexEscape;
	}

	boolean getStripComments() {
		return m_stripComments;
	}

	char getExpandCodedElements() {
		return m_expandCodedElements;
	}

	char getHandleHL7LDate() {
		return m_ldate;
	}

	char getHandleHL7Empty() {
		return m_empty;
	}

	char getTrimDelims() {
		return m_rtrim;
	}

	boolean getAutoDetectATIS() {
		return m_autodetectATIS;
	}

	boolean getAutoDetectHIPAA() {
		return m_autodetectHIPAA;
	}

	// ooUTILITIES
	int newLine() {
		// Increments before notifying, so the listener receives the number of the segment about to
		// be read. initToXml starts the count at 0, so the first segment is 1.
		m_line++;
		if (m_edipl != null)
			m_edipl.notifyNewSegment(m_line);
		return m_line;
	}

	int getLine() {
		return m_line;
	}

	Symbol getSymbol() {
		return m_symbol;
	}

	Charset getCharset() {
		return m_charset;
	}

	void newSymbolAndCharset() throws ConverterException {
		// The charset is built from the new symbol set, so it must come second.
		m_symbol = new Symbol(this);
		m_charset = new Charset(this, m_symbol);
	}

	Parser newParser() {
		// Replaces the current parser with one that has no reader.
		m_sr = new Parser(this, null);
		return m_sr;
	}

	int getCentury() {
		return m_century;
	}

	Extender getExtender() {
		return m_extender;
	}

	boolean getEmitSetupSegment() {
		return m_dosetupseg;
	}

	int getSegmentWrap() {
		return m_segmentWrap;
	}

	/**
	 * Adds one record of the form name|type|translated description|values, with a newline only
	 * between records. For "cent" the values 80|0|99 match the default and the clamp range used in
	 * updateParams.
	 */
	private static void append(StrBuilder sb, String name, String type, String values) {
		if (sb.length() > 0)
			sb.append('\n');
		sb.append(name);
		sb.append('|');
		sb.append(type);
		sb.append('|');
		sb.append(Translate.format("edi." + name));
		sb.append('|');
		sb.append(values);
	}

	public static String getParametersList() {
		// Starts from the base adapter's parameter list and appends the EDI parameters after it.
		StrBuilder sb = new StrBuilder(AdapterBase.getParametersList(null));
		append(sb, "user", "url", "");
		append(sb, "val", "boolean", "yes");
		append(sb, "decode", "choice", "comment|no|comment|attribute|text");
		append(sb, "value", "choice", "text|text|attribute");
		append(sb, "field", "boolean", "yes");
		append(sb, "indent", "choice", "||yes|no");
		append(sb, "len", "boolean", "no");
		append(sb, "seg", "boolean", "yes");
		append(sb, "tbl", "boolean", "no");
		append(sb, "typ", "boolean", "yes");
		append(sb, "opt", "boolean", "no");
		append(sb, "count", "choice", "yes|yes|no|multi");
		append(sb, "eol", "string", "yes");
		append(sb, "auto", "choice", "both|both|toXML|fromXML|never");
		append(sb, "strict", "boolean", "no");
		append(sb, "chr", "choice", "|" + Charset.chr());
		append(sb, "clean", "choice", "both|both|toXML|fromXML|never");
		append(sb, "cent", "integer", "80|0|99");
		append(sb, "leading", "boolean", "no");
		append(sb, "hexpand", "boolean", "no");
		append(sb, "cexpand", "choice", "yes|yes|no|override");
		append(sb, "ldate", "choice", "header|header|current|error|pass");
		append(sb, "empty", "choice", "auto|auto|empty|quotes");
		append(sb, "rtrim", "choice", "no|yes|no|always|pad1|pad2|pad3");
		append(sb, "strip", "boolean", "no");
		append(sb, "atis", "boolean", "no");
		append(sb, "hipaa", "boolean", "no");
		append(sb, "prefix", "name", "");
		append(sb, "uri", "string", "");
		append(sb, "long", "boolean", "no");
		append(sb, "group", "boolean", "no");
		append(sb, "loop-prefix", "boolean", "no");
		append(sb, "setup", "boolean", "yes");
		append(sb, "ignore", "string", "");
		append(sb, "segment", "string", "");
		append(sb, "element", "string", "");
		append(sb, "component", "string", "");
		append(sb, "release", "string", "");
		append(sb, "decimal", "string", "");
		append(sb, "tertiary", "string", "");
		append(sb, "repeat", "string", "");
		append(sb, "following", "string", "");
		append(sb, "invalid", "string", "");
		return sb.toString();
	}

	/**
	 * Called by the first next() call. Most parameters change their field only when non-empty, so
	 * the defaults stand otherwise; value, cent, prefix, uri and indent are set on every call.
	 * Order matters here: decode sets flags that the value check and the indent default use, and
	 * long moves the comment-name bit that field set.
	 */
	protected void updateParams() throws IOException {
		// the configured extender, if any, unless the "user" parameter names one
		Extender extender = null;
		if (getConfiguration() != null)
			extender = getConfiguration().getExtender();
		String good = getAdapterParam("user");
		if (!AdapterHelpers.isEmpty(good)) {
			// E88 is reported when "user" names an extender while the configuration already has
			// one; if reporting returns, the named extender is used.
			if (extender != null) {
				error(Erc.E88, EDIContext.EMPTY_CONTEXT);
			}
			m_extender = Repository.getExtender(good, true);
		} else
			m_extender = extender;
		if (m_extender != null) {
			String url = m_extender.getConverterUrl();
			// The extender's converter URL is placed before the other configuration URLs.
			if (url != null)
				prependConfigUrl(url);
		}
		good = getAdapterParam("val");
		if (!AdapterHelpers.isEmpty(good))
			m_validate = AdapterHelpers.isTrue(good);
		good = getAdapterParam("decode");
		if (!AdapterHelpers.isEmpty(good))
			setDecodeProperty(good);
		good = getAdapterParam("value");
		if (AdapterHelpers.isEmpty(good))
			setValueProperty("text");
		else
			setValueProperty(good); // can be attribute or text
		// value=text is also chosen when "value" is empty, so decode=text is accepted only with
		// value=attribute.
		if (m_valueLocation == VALUE_TO_TEXT && m_decodeLocation == DECODE_TO_TEXT)
			throw new ConverterException(Translate.format("edi.edi!24")); // decode=text
																			// together
																			// with
																			// value=text
		good = getAdapterParam("field");
		if (!AdapterHelpers.isEmpty(good))
			setFieldProperty(AdapterHelpers.isTrue(good));
		good = getAdapterParam("len");
		if (!AdapterHelpers.isEmpty(good))
			setStrictLength(AdapterHelpers.isTrue(good));
		good = getAdapterParam("seg");
		if (!AdapterHelpers.isEmpty(good))
			m_strictOrdering = AdapterHelpers.isTrue(good);
		good = getAdapterParam("tbl");
		if (!AdapterHelpers.isEmpty(good))
			setStrictLookup(AdapterHelpers.isTrue(good));
		good = getAdapterParam("typ");
		if (!AdapterHelpers.isEmpty(good))
			setStrictContent(AdapterHelpers.isTrue(good));
		good = getAdapterParam("opt");
		if (!AdapterHelpers.isEmpty(good))
			m_optionalize = AdapterHelpers.isTrue(good);
		good = getAdapterParam("eol");
		if (!AdapterHelpers.isEmpty(good)) {
			// Only the first character is tested for yes or no, so "none" gives 0. Numbers are
			// clamped: "80" gives 80, "5000" gives 1024, and "-7" gives -1.
			switch (good.charAt(0)) {
				case 'Y':
				case 'y':
					m_segmentWrap = -1;
					break;
				case 'N':
				case 'n':
					m_segmentWrap = 0;
					break;
				default:
					m_segmentWrap = AdapterHelpers.toInteger(good);
					m_segmentWrap = Math.min(Math.max(m_segmentWrap, -1), 1024);
			}
		}
		good = getAdapterParam("clean");
		if (!AdapterHelpers.isEmpty(good)) {
			// Only the first letter counts and is stored in lower case; an unknown letter falls
			// back to 'b'.
			switch (good.charAt(0)) {
				case 'T':
				case 't': // toXML
				case 'F':
				case 'f': // fromXML
				case 'N':
				case 'n': // never
				case 'B':
				case 'b': // both
					m_clean = Character.toLowerCase(good.charAt(0));
					break;
				default:
					m_clean = 'b';
			}
		}
		good = getAdapterParam("group");
		if (!AdapterHelpers.isEmpty(good))
			m_groupMsgs = AdapterHelpers.isTrue(good);
		good = getAdapterParam("leading");
		if (!AdapterHelpers.isEmpty(good))
			m_leadingZeros = AdapterHelpers.isTrue(good);
		good = getAdapterParam("hexpand");
		if (!AdapterHelpers.isEmpty(good))
			m_expandHexEscape = AdapterHelpers.isTrue(good);
		good = getAdapterParam("cexpand");
		if (!AdapterHelpers.isEmpty(good)) {
			switch (good.charAt(0)) {
				case 'Y':
				case 'y':
				case 'N':
				case 'n':
				case 'O':
				case 'o':
					m_expandCodedElements = Character.toLowerCase(good.charAt(0));
					break;
				default:
					m_expandCodedElements = 'y';
			}
		}
		good = getAdapterParam("strip");
		if (!AdapterHelpers.isEmpty(good))
			m_stripComments = AdapterHelpers.isTrue(good);
		good = getAdapterParam("atis");
		if (!AdapterHelpers.isEmpty(good))
			m_autodetectATIS = AdapterHelpers.isTrue(good);
		good = getAdapterParam("hipaa");
		if (!AdapterHelpers.isEmpty(good))
			m_autodetectHIPAA = AdapterHelpers.isTrue(good);
		good = getAdapterParam("ldate");
		if (!AdapterHelpers.isEmpty(good)) {
			switch (good.charAt(0)) {
				case 'H':
				case 'h':
				case 'C':
				case 'c':
				case 'E':
				case 'e':
				case 'P':
				case 'p':
					m_ldate = Character.toLowerCase(good.charAt(0));
					break;
				default:
					m_ldate = 'h';
			}
		}
		good = getAdapterParam("empty");
		if (!AdapterHelpers.isEmpty(good)) {
			switch (good.charAt(0)) {
				case 'Q':
				case 'q':
				case 'E':
				case 'e':
				case 'A':
				case 'a':
					m_empty = Character.toLowerCase(good.charAt(0));
					break;
				default:
					m_empty = 'a';
			}
		}
		good = getAdapterParam("rtrim");
		if (!AdapterHelpers.isEmpty(good)) {
			switch (good.charAt(0)) {
				// y, n and a are stored in lower case. A digit or a value starting with p stores
				// the highest of 1, 2 and 3 found anywhere in the value: "pad" gives '1', "pad2"
				// gives '2', and "13" gives '3'. Any other value gives 'y', not the default 'n'.
				case 'y':
				case 'Y':
				case 'N':
				case 'n':
				case 'A':
				case 'a':
					m_rtrim = Character.toLowerCase(good.charAt(0));
					break;
				case '1':
				case '2':
				case '3':
				case 'P':
				case 'p':
					// the highest of 1,2,3 given wins
					m_rtrim = '1';
					if (good.indexOf('2') != -1)
						m_rtrim = '2';
					if (good.indexOf('3') != -1)
						m_rtrim = '3';
					break;
				default:
					m_rtrim = 'y';
			}
		}
		good = getAdapterParam("cent");
		// Example: "150" is clamped to 99 and "-5" to 0.
		if (AdapterHelpers.isEmpty(good))
			m_century = 80;
		else
			m_century = Math.min(99, Math.max(0, AdapterHelpers.toInteger(good)));
		good = getAdapterParam("prefix");
		// Empty prefix and URI are kept as null; firstSegment replaces them with interned empty
		// strings.
		m_prefix = (AdapterHelpers.isEmpty(good) ? null : good);
		good = getAdapterParam("uri");
		m_uri = (AdapterHelpers.isEmpty(good) ? null : good);
		good = getAdapterParam("setup");
		if (!AdapterHelpers.isEmpty(good))
			m_dosetupseg = AdapterHelpers.isTrue(good);
		good = getAdapterParam("count");
		if (!AdapterHelpers.isEmpty(good)) {
			// "no", "false" or any other value that does not start with m, y or t turns count
			// checking off.
			switch (good.charAt(0)) {
				case 'M':
				case 'm':
					m_strictCounts = EDI_COUNTS_MULTI;
					break;
				case 'Y':
				case 'y':
				case 'T':
				case 't':
					m_strictCounts = EDI_COUNTS_STRICT;
					break;
				default:
					m_strictCounts = EDI_COUNTS_IGNORE;
			}
		}
		good = getAdapterParam("long");
		if (!AdapterHelpers.isEmpty(good))
			setLonger(AdapterHelpers.isTrue(good));
		good = getAdapterParam("indent");
		// An explicit indent setting wins. Without one, indenting is off only when both decode and
		// field were set to false, and those two flags are never cleared once set.
		if (!AdapterHelpers.isEmpty(good))
			m_indent = AdapterHelpers.isTrue(good);
		else {
			if (m_explicitDecodeNo && m_explicitFieldNo)
				m_indent = false;
			else
				m_indent = true;
		}
		good = getAdapterParam("strict");
		if (!AdapterHelpers.isEmpty(good))
			setStrictChecks(AdapterHelpers.isTrue(good));
		good = getAdapterParam("auto");
		if (!AdapterHelpers.isEmpty(good)) {
			switch (good.charAt(0)) {
				case 'T':
				case 't':
				case 'F':
				case 'f':
				case 'N':
				case 'n':
					m_auto = Character.toLowerCase(good.charAt(0));
					break;
				default:
					m_auto = 'b';
			}
		}
		good = getAdapterParam("debug");
		if (!AdapterHelpers.isEmpty(good))
			m_debug = AdapterHelpers.isTrue(good);
		good = getAdapterParam("loop-prefix");
		if (!AdapterHelpers.isEmpty(good))
			m_loopPrefix = AdapterHelpers.isTrue(good);
		good = getAdapterParam("ignore");
		// A comma list of error numbers. The array grows to code + 10 when needed: "60,88" first
		// gives length 70 with index 60 set, and then length 98 with index 88 set.
		if (!AdapterHelpers.isEmpty(good)) {
			String codes[] = Str.split(good, ',');
			for (int i = 0; i < codes.length; i++) {
				int code = AdapterHelpers.toInteger(codes[i]);
				if (code >= m_ignoreError.length) {
					boolean old[] = m_ignoreError;
					m_ignoreError = new boolean[code + 10];
					System.arraycopy(old, 0, m_ignoreError, 0, old.length);
				}
				m_ignoreError[code] = true;
			}
		}
	}

	/**
	 * Returns the element name and the original code, or null as the code when the name was not
	 * renamed or prefixed. The rename map is tried with parent_old first, and with old alone only
	 * when loop prefixing is off. Example: parent "PO", old "GROUP_2", map entry "PO_GROUP_2" to
	 * "Party" and index 3 give {"Party_3", "GROUP_2"}.
	 */
	String[] getRemappedGroupTag(Dialect dialect, String parent, String old, int index) {
		boolean hasRemap = false;
		String replace = old;
		String code = null;
		if (m_extender != null) {
			Map map = m_extender.getRenameMap();
			if (map != null) {
				// try unique local and then global
				String s = (String) map.get(parent + "_" + replace);
				if (s != null) {
					code = old;
					replace = s;
					hasRemap = true;
				} else if (!this.getLoopPrefix()) {
					s = (String) map.get(replace);
					if (s != null) {
						code = old;
						replace = s;
						hasRemap = true;
					}
				}
			}
		}
		// Without a rename, loop prefixing puts the formatted message tag in front of GROUP_ and
		// UNIQUE_ names only.
		if (!hasRemap && this.getLoopPrefix()) {
			if (replace.startsWith("GROUP_") || replace.startsWith("UNIQUE_")) {
				replace = dialect.formatMessageTag(parent) + "_" + replace;
				code = old;
			}
		}
		Map suffixMap;
		// Index -1 adds "_1" only when the suffix map lists parent_old. An index above 0 adds "_"
		// and the index, and 0 adds nothing. The index suffix alone leaves code null, so that name
		// is not interned.
		if (index == -1 && (m_extender != null) && (suffixMap = m_extender.getLoopSuffixMap()) != null
				&& suffixMap.get(parent + "_" + old) != null) {
			replace += "_1";
			code = old;
		} else if (index > 0)
			replace += "_" + index;
		if (code != null)
			replace = getNameTable().Add(replace);
		return new String[] { replace, code };
	}

	/**
	 * Uses only the global rename key and returns {interned new name, old} or {old, null}.
	 */
	String[] getRemappedTag(Dialect dialect, String old) {
		if (m_extender != null) {
			Map map = m_extender.getRenameMap();
			if (map != null) {
				String s = (String) map.get(old);
				if (s != null)
					return new String[] { getNameTable().Add(s), old };
			}
		}
		return new String[] { old, null };
	}

	/**
	 * Returns null when there is no extender, map or entry, so callers keep the old name.
	 */
	String doRename(String old) {
		if (m_extender != null) {
			Map map = m_extender.getRenameMap();
			if (map != null) {
				String replace = (String) map.get(old);
				if (replace != null)
					return getNameTable().Add(replace);
			}
		}
		return null;
	}

	/**
	 * Null when there is no extender, no code map or no entry for the code.
	 */
	MapCode getMapCode(String code) {
		if (m_extender != null) {
			Map map = m_extender.getMapCodesMap();
			if (map != null)
				return (MapCode) map.get(code);
		}
		return null;
	}

	Iterator getMappedCodesIterator() {
		if (m_extender != null) {
			Map map = m_extender.getMapCodesMap();
			if (map != null)
				return map.keySet().iterator();
		}
		// Gives callers an empty iterator in place of null; its next() returns null instead of
		// throwing.
		return new NullIterator();
	}

	private static class NullIterator implements Iterator {
		public boolean hasNext() {
			return false;
		}

		public Object next() {
			return null;
		}
		
		public void remove() {}
	}

	/**
	 * Returns the whole suffix map, not the entry, and only when that map has a key for the
	 * message type.
	 */
	Map getLoopSuffixMap(String msgType) {
		if (m_extender != null) {
			Map map = m_extender.getLoopSuffixMap();
			if (map != null && map.containsKey(msgType))
				return map;
		}
		return null;
	}

	// direction 1 is to XML, otherwise from XML
	boolean getAuto() {
		// 'b' is true in both directions and 'n' never. 't' is true only while m_direction is 1,
		// and 'f' whenever it is not 1, which includes the idle value 0.
		return m_auto == 'b' || m_auto == (m_direction == 1 ? 't' : 'f');
	}

	boolean getClean() {
		return m_clean == 'b' || m_clean == (m_direction == 1 ? 't' : 'f');
	}

	public EDITokenizer getEDITokenizer() {
		return m_ediTokenizer;
	}

	void setEDITokenizer(EDITokenizer ediTokenizer) {
		this.m_ediTokenizer = ediTokenizer;
	}

	Parser getParser() {
		return m_sr;
	}

	public Dialect getDialect() {
		// Null until a parser exists for this run.
		return (m_sr == null) ? null : m_sr.getDialect();
	}

	private StrBuilder m_unparsedSegment = null;

	public void setConverterListener(ConverterListener listener) {
		super.setConverterListener(listener);
		// The typed reference lets newLine report segment numbers without a cast on every segment.
		if (listener instanceof EDIParserListener)
			m_edipl = (EDIParserListener) listener;
	}

	/**
	 * The converter listener when it is an EDIConverterListener, else null.
	 */
	EDIConverterListener getEDIConverterListener() {
		ConverterListener listener = getConverterListener();
		return (listener instanceof EDIConverterListener) ? (EDIConverterListener) listener : null;
	}

	/**
	 * The line break written after each segment when segments end a line (eol=yes).
	 */
	String getEndOfLine() {
		return System.getProperty("line.separator");
	}

	/**
	 * Setting m_xw to non-null makes next() convert EDI instead of building a schema, and m_bof
	 * makes the next call redo the setup.
	 */
	protected void initToXml(XWriter xw) {
		m_direction = 1;
		m_line = 0;
		m_xw = xw;
		m_xsd = null;
		m_qw = null;
		m_bof = true;
		m_sr = null;
	}

	public boolean next() throws Exception {
		if (m_xw == null) // XSD
			return nextXsd();
		SegWrapper segWrapper;
		boolean first = false;
		// The counter moves before the segment is read, so the number passed to getSegment and
		// releaseSegment is the current segment's number.
		newLine();
		if (m_bof) {
			// Parameters are read here, on the first call, before the symbol set, charset and
			// parser that depend on them are built.
			updateParams();
			if (!getIndent()) {
				m_xw.indent(false, 0, ' ', null);
			}
			newSymbolAndCharset();
			UnoReader reader;
			// A character source is read as is; a byte source is decoded with the "encoding"
			// parameter.
			if (isSourceACharacterStream())
				reader = new UnoReader(this, getSourceAsCharacterStream());
			else
				reader = new UnoReader(this, getSourceAsByteStream(), getAdapterParam("encoding"));
			m_sr = new Parser(this, reader);
			m_bof = false;
			// firstSegment writes the root element and segment 1 itself, so the write below is
			// skipped for it.
			segWrapper = firstSegment();
			first = true;
		} else {
			segWrapper = m_sr.getSegment(getLine());
		}
		// No segment means the input has ended: finish the document and stop the loop.
		if (segWrapper == null) {
			lastSegment();
			return false;
		}
		if (!first) {
			try {
				// When an HL7 restart segment is found, an MST segment with the same number is
				// written before it.
				if ((m_sr.getDialect() instanceof HL7) && (((HL7) m_sr.getDialect()).isRestart(segWrapper.getBuffer()))) {
					m_sr.getDialect().notifyMST();
					m_sr.getDialect().createSegment("MST", getLine()).writeXML(m_xw);
				}
				// Prepare for disconnected segment processing and serialize
				segWrapper.setDialect(m_sr.getDialect());
				segWrapper.getSegment().writeXML(m_xw);
			} catch (SAXException se) {
				try {
					m_xw.endStream();
				} catch (SAXException se2) {
					// ignore
				}
				throw se;
			}
		}
		// Tells the parser that the segment with this number, including segment 1, has been
		// handled.
		m_sr.releaseSegment(getLine());
		return true;
	}

	/**
	 * The order matters: the symbol set comes from the URI, then segment 1 is read so the dialect
	 * is known, then the tokenizer, checks and root element are built from that dialect. With no
	 * segment 1 it returns null before any element is started.
	 */
	private SegWrapper firstSegment() throws Exception {
		m_symbol.assignFromURI(this);
		SegWrapper segWrapper = m_sr.getSegment(1);
		if (segWrapper == null)
			return null;
		setEDITokenizer(getDialect().createEDITokenizer(this));
		// Long naming needs a name from the parser; setLonger(false) also moves a comment-name
		// choice back to bit 0.
		if (getLonger() && (m_sr.getName() == null))
			setLonger(false);
		if (getDialect() instanceof EDIFACT)
			((EDIFACT) getDialect()).initialSegmentCheck(segWrapper.getBuffer());
		// Both are interned, using an empty string when unset; the namespace is declared only when
		// at least one of them is non-empty.
		m_prefix = getNameTable().Add(m_prefix == null ? "" : m_prefix);
		m_uri = getNameTable().Add(m_uri == null ? "" : m_uri);
		if (m_prefix.length() + m_uri.length() > 0)
			m_xw.namespace(m_prefix, m_uri);
		// The root element is named after the parser's name, or "EDI" when it has none.
		String code = getNameTable().Add(m_sr.getName() == null ? "EDI" : m_sr.getName());
		m_xw.startElement(code);
		try {
			// Prepare for disconnected segment processing and serialize
			segWrapper.setDialect(m_sr.getDialect());
			segWrapper.getSegment().writeXML(m_xw);
		} catch (SAXException se) {
			try {
				m_xw.endStream();
			} catch (SAXException se2) {
				// ignore
			}
			throw se;
		}
		return segWrapper;
	}

	/**
	 * E60 is raised only when the dialect did not end on its final segment, auto-finishing is off
	 * or failed, strict checks are on, the dialect needs a finale and its context is not the interchange end.
	 * leave(0) then closes every element still open.
	 */
	private void lastSegment() throws Exception {
		Dialect d = m_sr.getDialect();
		String name = d == null || d.current() == null ? "" : d.current().name();
		if (d != null && !d.isFinale(name)) { // don't complain if naturally finished
			if (!getAuto() || !d.autoFinale(m_xw, m_line)) {
				if (getStrictChecks() && m_sr.getDialect().needsFinale() && m_sr.getDialect().getContext() != Dialect.CONTEXT_END_INTERCHANGE) {
					error(Erc.E60, EDIContext.EMPTY_CONTEXT);
				}
			}
		}
		// Closes every element still open, then marks the adapter idle.
		m_xw.leave(0);
		m_direction = 0;
	}

	// TOXSD
	private XWriter m_xsd = null;
	private Writer m_qw = null;
	private Flags m_flags = null;

	/**
	 * A null m_xw makes next() build a schema. Element names go through the name table by way of
	 * the wrapping writer.
	 */
	protected void initToXsd(XWriter xsd, Writer qw) throws InternalConverterError, IOException, Exception {
		m_xw = null;
		m_qw = qw;
		m_xsd = null;
		m_flags = null; // each schema takes its flags from its own parameters or sample
		if (xsd != null)
			m_xsd = new XWriterInterner(xsd, getNameTable());
	}

	/**
	 * The whole schema is written in one call, which always returns false. Clearing both writers
	 * at the end makes any later call return at once.
	 */
	private boolean nextXsd() throws Exception {
		if (m_xsd == null && m_qw == null)
			return false;
		if (m_flags == null) { // haven't gone around the loop yet
			// the writers are hidden while the flags are built
			XWriter xsd = m_xsd;
			Writer qw = m_qw;
			m_xsd = null;
			m_qw = null;
			m_flags = new Flags(this);
			m_xw = null;
			m_xsd = xsd;
			m_qw = qw;
		}
		// Dialect names are compared in upper case, and "EDIG@S" is accepted for EDIGAS. An
		// unknown name writes nothing, but the stream is still ended.
		String dialect = m_flags.getDialectName().toUpperCase();
		if ("CARGO".equals(dialect))
			CARGO.getSchema(m_xsd, m_qw, m_flags);
		else if ("EANCOM".equals(dialect))
			EANCOM.getSchema(m_xsd, m_qw, m_flags);
		else if ("EDIFACT".equals(dialect))
			EDIFACT.getSchema(m_xsd, m_qw, m_flags);
		else if ("EDIGAS".equals(dialect) || "EDIG@S".equals(dialect))
			EDIGAS.getSchema(m_xsd, m_qw, m_flags);
		else if ("HL7".equals(dialect))
			HL7.getSchema(m_xsd, m_qw, m_flags);
		else if ("HIPAA".equals(dialect))
			HIPAA.getSchema(m_xsd, m_qw, m_flags);
		else if ("IATA".equals(dialect))
			IATA.getSchema(m_xsd, m_qw, m_flags);
		else if ("NCPDP".equals(dialect))
			NCPDP.getSchema(m_xsd, m_qw, m_flags);
		else if ("TRADACOMS".equals(dialect))
			TRADACOMS.getSchema(m_xsd, m_qw, m_flags);
		else if ("X12".equals(dialect))
			X12.getSchema(m_xsd, m_qw, m_flags);
		if (m_xsd != null)
			m_xsd.endStream();
		m_xsd = null;
		m_qw = null;
		return false;
	}

	boolean useSample() {
		try {
			// A sample is read only when a source exists and at least one of dialect, message and
			// version is missing; any exception counts as no sample.
			return getSource() != null && (AdapterHelpers.isEmpty(getAdapterParam("dialect")) || AdapterHelpers.isEmpty(getAdapterParam("message"))
					|| AdapterHelpers.isEmpty(getAdapterParam("version")));
		} catch (Exception e) {
			return false;
		}
	}

	protected XHandler getXHandlerImpl() throws IOException {
		// Marks the from-XML direction for getAuto and getClean and restarts segment numbering.
		// The output writer is created lazily.
		m_direction = -1;
		m_line = 0;
		m_nativeOutput = null;
		return new Handler(this);
	}

	private UnoWriter m_nativeOutput = null;

	/**
	 * Created on first use from the result stream, or from the byte stream with the "encoding"
	 * parameter, and reused until completed().
	 */
	UnoWriter getNativeOutput() throws ConverterException, IOException {
		if (m_nativeOutput == null) {
			if (isResultACharacterStream())
				m_nativeOutput = new UnoWriter(this, getResultAsCharacterStream());
			else
				m_nativeOutput = new UnoWriter(this, getResultAsByteStream(), getAdapterParam("encoding"));
		}
		return m_nativeOutput;
	}

	/**
	 * Clearing the writer makes the next run create a new one.
	 */
	void completed() throws IOException {
		m_nativeOutput = null;
		OnInputFinished();
		m_direction = 0;
	}

	// ooERROR HANDLING
	String unknown(String code, int depth, int unique, int segment, int element, String defaults) {
		Dialect d = getDialect();
		if (d == null)
			return null;
		Segment s = d.current();
		if (s == null)
			return null;
		EDIConverterListener cl = getEDIConverterListener();
		if (cl != null)
			return cl.unknownCodelistValue(s.name(), depth, unique, segment, element, code, defaults);
		return null;
	}

	/**
	 * Returns -1 when no EDIConverterListener is set.
	 */
	int invalid(char ch) {
		EDIConverterListener cl = getEDIConverterListener();
		if (cl != null)
			return cl.invalidCharacter(ch, getCharset().forced());
		return -1;
	}

	void warning(int errorNumber, EDIContext context) throws ConverterException {
		warning(errorNumber, context, null, null, null, null, null);
	}

	void warning(int errorNumber, EDIContext context, String s1) throws ConverterException {
		warning(errorNumber, context, s1, null, null, null, null);
	}

	void warning(int errorNumber, EDIContext context, String s1, String s2) throws ConverterException {
		warning(errorNumber, context, s1, s2, null, null, null);
	}

	void warning(int errorNumber, EDIContext context, String s1, String s2, String s3) throws ConverterException {
		warning(errorNumber, context, s1, s2, s3, null, null);
	}

	void warning(int errorNumber, EDIContext context, String s1, String s2, String s3, String s4, String s5) throws ConverterException {
		// An ignored number is dropped before any message is built.
		if ((m_ignoreError.length > errorNumber) && m_ignoreError[errorNumber])
			return;
		warning(errorBuilder(errorNumber, context, 'W', null, s1, s2, s3, s4, s5));
	}

	void error(int errorNumber, EDIContext context) throws ConverterException {
		error(errorNumber, context, null, null, null, null, null);
	}

	void error(int errorNumber, EDIContext context, String s1) throws ConverterException {
		error(errorNumber, context, s1, null, null, null, null);
	}

	void error(int errorNumber, EDIContext context, String s1, String s2) throws ConverterException {
		error(errorNumber, context, s1, s2, null, null, null);
	}

	void error(int errorNumber, EDIContext context, String s1, String s2, String s3) throws ConverterException {
		error(errorNumber, context, s1, s2, s3, null, null);
	}

	void error(int errorNumber, EDIContext context, String s1, String s2, String s3, String s4) throws ConverterException {
		error(errorNumber, context, s1, s2, s3, s4, null);
	}

	/**
	 * Ignored numbers are dropped first. For HL7, a dialect table entry starting with "*W" turns
	 * the error into a warning; if the table cannot be read, it stays an error. For other
	 * dialects, that entry only changes the severity letter inside errorBuilderStateful.
	 */
	void error(int errorNumber, EDIContext context, String s1, String s2, String s3, String s4, String s5) throws ConverterException {
		if ((m_ignoreError.length > errorNumber) && m_ignoreError[errorNumber])
			return;
		Dialect dialect = getDialect();
		if (dialect instanceof HL7) {
			try {
				Bag table = dialect.getResource(dialect.getCode() + "TE", "ALL", null, false);
				if (table != null) {
					String mapped = table.get(Integer.toString(errorNumber));
					if (mapped != null) {
						if (mapped.startsWith("*W")) { // the dialect table demotes this error to a warning
							warning(errorNumber, context, s1, s2, s3, s4, s5);
							return;
						}
					}
				}
			} catch (IOException ioe) {
			}
		}
		error(errorBuilder(errorNumber, context, 'E', null, s1, s2, s3, s4, s5));
	}

	void fatal(int errorNumber, EDIContext context) throws ConverterException {
		fatal(errorNumber, context, null, null, null, null, null);
	}

	void fatal(int errorNumber, EDIContext context, String s1) throws ConverterException {
		fatal(errorNumber, context, s1, null, null, null, null);
	}

	void fatal(int errorNumber, EDIContext context, String s1, String s2) throws ConverterException {
		fatal(errorNumber, context, s1, s2, null, null, null);
	}

	void fatal(int errorNumber, EDIContext context, String s1, String s2, String s3) throws ConverterException {
		fatal(errorNumber, context, s1, s2, s3, null, null);
	}

	void fatal(int errorNumber, EDIContext context, String s1, String s2, String s3, String s4) throws ConverterException {
		fatal(errorNumber, context, s1, s2, s3, s4, null);
	}

	/**
	 * The ignore list is not checked here, so no fatal error number can be suppressed by "ignore".
	 */
	void fatal(int errorNumber, EDIContext context, String s1, String s2, String s3, String s4, String s5) throws ConverterException {
		fatal(errorBuilder(errorNumber, context, 'F', null, s1, s2, s3, s4, s5));
	}

	/**
	 * Builds the exception describing an error or warning.
	 * 
	 * @param errorNumber
	 *            uniquely identifies the error or warning
	 * @param context
	 *            of the error with pointers to various syntactical entities
	 * @param severity
	 *            'E' for error, 'F' for fatal error or 'W' for warning
	 * @param cause
	 *            the underlying cause, otherwise null
	 * @param s1
	 *            optional replaceable text
	 * @param s2
	 *            optional replaceable text
	 * @param s3
	 *            optional replaceable text
	 * @param s4
	 *            optional replaceable text
	 * @param s5
	 *            optional replaceable text
	 * @return the exception, or null when called while another one is being built
	 */
	public EDIConverterException errorBuilder(int errorNumber, EDIContext context, char severity, Throwable cause, String s1, String s2, String s3, String s4, String s5) {
		// Guards against reentry: a call made while another exception is being built returns null
		// instead of recursing.
		if (m_inErrorBuilder)
			return null;
		m_inErrorBuilder = true;
		try {
			return errorBuilderStateful(errorNumber, context, severity, cause, s1, s2, s3, s4, s5);
		} finally {
			m_inErrorBuilder = false;
		}
	}

	private boolean m_inErrorBuilder;

	/**
	 * The message begins with "[DDE", the severity letter and the number formatted by
	 * AdapterHelpers.toString, then a label and the translated text. Dialect, version, message
	 * type, context, native error and explanation follow, each on its own indented line.
	 */
	private EDIConverterException errorBuilderStateful(int errorNumber, EDIContext context, char severity, Throwable cause, String s1, String s2, String s3, String s4,
			String s5) {
		Dialect d = getDialect();
		Segment dialectSegment = d == null ? null : d.current();
		String dialectError = null;
		int cli = -1;
		if (d != null) {
			try {
				Bag table = d.getResource(d.getCode() + "TE", "ALL", null, false);
				if (table != null)
					dialectError = table.get("" + errorNumber);
				// Table entries have the form "table,native" and may start with "*W,". Example:
				// "*W,TBL,123" gives severity 'W' and the line "Native error: 123, in table: TBL".
				// "*W" alone only changes the severity, and an entry with no comma adds no native
				// line.
				if (dialectError != null) {
					cli = dialectError.indexOf(',');
					if (dialectError.startsWith("*W")) { // the dialect table demotes this error to a warning
						severity = 'W';
						if (cli == -1) {
							dialectError = null;
						} else {
							dialectError = dialectError.substring(cli + 1);
							cli = dialectError.indexOf(',');
						}
					}
				}
			} catch (IOException ioe) {
			}
		}
		StrBuilder sb = new StrBuilder(250);
		sb.append("[DDE" + severity);
		sb.append(AdapterHelpers.toString(errorNumber, 10, 4));
		sb.append("] ");
		switch (severity) {
			case 'E':
				sb.append("ERROR");
				sb.append(' ');
				break;
			case 'F':
				sb.append("FATAL ERROR");
				sb.append(' ');
				break;
			case 'W':
				sb.append("WARNING");
				sb.append(' ');
				break;
		}
		sb.append(Translate.format("edi.error." + Integer.toString(errorNumber), s1, s2, s3, s4, s5));
		String version = null;
		String name = (dialectSegment == null) ? null : dialectSegment.elementNameForError(context);
		String EOL = System.getProperty("line.separator") + "  ";
		if (d != null) {
			sb.append(EOL);
			sb.append("Dialect: ");
			sb.append(d.getName());
			version = errorVersion(d);
			if (version != null)
				sb.append(EOL + "Version: " + version);
			if (d.getMessageType() != null)
				sb.append(EOL + "Message: " + d.getMessageType());
		}
		String segmentName = context.getSegmentName();
		StrBuilder segmentBuilder = null;
		// When the context names no segment, the raw segment text comes from m_unparsedSegment if
		// set, and from the parser's buffer otherwise.
		if (segmentName == null) {
			if (m_unparsedSegment != null)
				segmentBuilder = m_unparsedSegment;
			else if (m_sr != null)
				segmentBuilder = m_sr.getBuffer();
			if (segmentBuilder != null) {
				Parser.getBufferInitial(segmentBuilder);
			}
		}
		context.formatErrorMessage(sb);
		if (cli != -1)
			sb.append(EOL + "Native error: " + dialectError.substring(cli + 1) + ", in table: " + dialectError.substring(0, cli));
		String s = getErrorExplanationString(errorNumber);
		if (s.length() > 0) {
			sb.append("\n\n");
			sb.append(StrBuilder.wrapTo(s, sb.getMaxLineLength()));
		}
		EDIConverterException e;
		if (cause == null)
			e = new EDIConverterException(sb.toString(), context);
		else
			e = new EDIConverterException(sb.toString(), cause, context);
		e.setParameters(s1, s2, s3, s4, s5);
		// 0 means no segment has been counted yet, so no line is attached.
		if (m_line != 0)
			e.setLine(m_line);
		if (segmentBuilder != null)
			e.setSegment(segmentBuilder);
		// The parsed segment replaces the raw text set just above. The token and its value are
		// added only when the context holds a token address.
		if (dialectSegment != null) {
			e.setSegment(dialectSegment);
			if (context.hasTokenAddress()) {
				e.setToken(dialectSegment.getEnclosingToken(context));
				e.setData(dialectSegment.getTokenValue(context.getAddr()));
			}
		} else if (m_unparsedSegment != null)
			e.setSegment(m_unparsedSegment);
		if (d != null) {
			e.setTransactionSet(d.getMessageType());
			e.setVersion(version);
			e.setDialect(d);
		}
		if (name != null)
			e.setElement(name);
		e.setError(errorNumber);
		e.setSeverity(severity);
		if (cli != -1)
			e.setNativeError(dialectError.substring(0, cli), dialectError.substring(cli + 1));
		return e;
	}

	/**
	 * The parts are joined with ';'. The codelist part always contains '/', even when one side is
	 * null. For example, syntax 4 release 1 with agency "UN" gives "syntax=4/1;agency=UN". A
	 * dialect without any of these parts gives null.
	 */
	private String errorVersion(Dialect d) {
		StrBuilder sb = new StrBuilder();
		String sv = d.getSyntaxVersion();
		String sr = d.getSyntaxRelease();
		if (sv != null || sr != null) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append("syntax=");
			if (sv != null)
				sb.append(sv);
			if (sr != null) {
				sb.append('/');
				sb.append(sr);
			}
		}
		String vc = d.getCodeListVersion();
		String sc = d.getSystemVersion();
		if (vc != null || sc != null) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append("codelist=");
			if (vc != null)
				sb.append(vc);
			sb.append('/');
			if (sc != null)
				sb.append(sc);
		}
		// Example: message version "D" with release "96A" gives "message=D/96A".
		String vm = d.getMessageVersion();
		String rm = d.getMessageRelease();
		if (vm != null || rm != null) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append("message=");
			if (vm != null)
				sb.append(vm);
			if (rm != null) {
				sb.append('/');
				sb.append(rm);
			}
		}
		String agency = d.getControllingAgency();
		if (agency != null) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append("agency=");
			sb.append(agency);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * "edi.long.N" holds the correction and the explanation separated by '|'. The correction is
	 * the text before it, or "" when there is no separator or the lookup fails.
	 */
	public static String getErrorCorrectionString(int errorNumber) {
		try {
			String s = Translate.format("edi.long." + errorNumber);
			int index = s.indexOf('|');
			if (index < 0)
				return "";
			return s.substring(0, index);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * With no separator, the whole text is the explanation. A failed lookup gives "".
	 */
	public static String getErrorExplanationString(int errorNumber) {
		String s = "";
		try {
			s = Translate.format("edi.long." + errorNumber);
			int index = s.indexOf('|');
			if (index >= 0)
				s = s.substring(index + 1); // text after the separator
		} catch (Exception e) {
			return "";
		}
		return s;
	}
}
