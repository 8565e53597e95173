package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;


/**
 * EDIFACT is the descendent of {@link Dialect} for the EDIFACT data dialect. It
 * is mostly similar to other standard-like dialects, such as EANCOM, EDIGAS,
 * IATA and NCPDP, all of which are a sub-class under this class.
 */
public class EDIFACT extends StandardDialect {
	static final String NEWEST3 = "08A";
	static final String NEWEST4 = "40106";

	/**
	 * Without a parser there is no UNB to read the syntax from, so syntax 4 is assumed.
	 */
	public EDIFACT(EDI edi, UnoWriter out, Parser p)
			throws ConverterException {
		super(edi, out, p);
		if (p == null) {
			m_v4 = true;
		}
	}

	/**
	 * Construct an instance of EDIFACT. This constructor does not register an
	 * output engine or parser.
	 * 
	 * @exception ConverterException
	 *                a general failure, such as an invalid internal header.
	 */
	public EDIFACT() throws ConverterException {
		this(new EDI(), null, null);
	}

	public char getCode() {
		return 'E';
	}

	public String getName() {
		if (m_EANCOM != null) {
			return "EANCOM";
		}
		return "EDIFACT";
	}

	protected String getDefaultControllingAgency() {
		return "UN";
	}

	private boolean m_wroteUNA = false;

	protected boolean getWroteUNA() {
		return m_wroteUNA;
	}

	protected void setWroteUNA(boolean flag) {
		m_wroteUNA = flag;
	}

	// The type of interchange. If ' ' unknown; if 'I' interactive; if 'N'
	// batch.
	private char m_nix = ' ';

	private String m_msg = null;

	/*
	 * When writing out as EDI, determine if the segment being processed is the
	 * start of an EDIFACT message and if so return the obvious "Grouping".
	 */
	String getMessageStart(Segment seg) {
		if (seg.name().length() != 3) {
			return null;
		}
		// Both UNH and UIH start a message regardless of the current mode. The type is kept so the
		// matching trailer can return it.
		if (seg.name().charAt(0) == 'U' && "NI".indexOf(seg.name().charAt(1)) != -1
				&& seg.name().charAt(2) == 'H') {
			m_msg = getMessageType();
			return m_msg;
		}
		return null;
	}

	/*
	 * When writing out as EDI, determine if the segment being processed is the
	 * end of an EDIFACT message and if so return the obvious "Grouping".
	 */
	String getMessageEnd(Segment seg) {
		if (seg.name().length() != 3) {
			return null;
		}
		// Only the trailer of the current mode matches (UNT in batch, UIT interactive). Before the
		// mode is known m_nix is ' ' and nothing matches.
		if (seg.name().charAt(0) == 'U' && seg.name().charAt(1) == m_nix
				&& seg.name().charAt(2) == 'T') {
			String tmp = m_msg;
			m_msg = null;
			return tmp;
		}
		return null;
	}

	boolean isReset(String str) {
		// The name must be exactly three characters or be followed by the element separator, so
		// "UNZ+1" matches but "UNZX" does not.
		return str.length() >= 3 && str.charAt(0) == 'U'
				&& (str.charAt(1) == 'N' || str.charAt(1) == 'I')
				&& str.charAt(2) == 'Z'
				&& (str.length() == 3 || str.charAt(3) == m_symbol.charElement());
	}

	void deduceInteractiveMode(Segment seg) {
		if (seg.name().length() != 3) {
			return;
		}
		if (seg.name().charAt(0) != 'U') {
			return;
		}
		if (seg.name().charAt(1) != 'I' && seg.name().charAt(1) != 'N') {
			return;
		}
		switch (seg.name().charAt(2)) {
		case 'B':
			m_nix = seg.name().charAt(1);
			break;

		case 'Z':
			m_nix = ' ';
			break;
		}
	}

	boolean isInteractive() {
		return m_nix == 'I';
	}

	boolean isMessageStart(String str) {
		return str.length() >= 3 && str.charAt(0) == 'U' && str.charAt(1) == m_nix
				&& str.charAt(2) == 'H'
				&& (str.length() == 3 || str.charAt(3) == m_symbol.charElement());
	}

	/**
	 * Groups exist only in batch interchanges, so these never match while the mode is interactive
	 * or unknown.
	 */
	boolean isGroupStart(String str) {
		return str.length() >= 3 && str.charAt(0) == 'U' && str.charAt(1) == 'N'
				&& m_nix == 'N' && str.charAt(2) == 'G'
				&& (str.length() == 3 || str.charAt(3) == m_symbol.charElement());
	}

	boolean isGroupEnd(String str) {
		return str.length() >= 3 && str.charAt(0) == 'U' && str.charAt(1) == 'N'
				&& m_nix == 'N' && str.charAt(2) == 'E'
				&& (str.length() == 3 || str.charAt(3) == m_symbol.charElement());
	}

	boolean isMessageEnd(String str) {
		return str.length() >= 3 && str.charAt(0) == 'U' && str.charAt(1) == m_nix
				&& str.charAt(2) == 'T'
				&& (str.length() == 3 || str.charAt(3) == m_symbol.charElement());
	}

	boolean isFinale(String str) {
		return str.length() >= 3 && str.charAt(0) == 'U'
				&& (str.charAt(1) == 'N' || str.charAt(1) == 'I')
				&& str.charAt(2) == 'Z'
				&& (str.length() == 3 || str.charAt(3) == m_symbol.charElement());
	}

	/**
	 * Writes a closing UNZ only when no interchange trailer was seen but a UNB was. Without a UNB
	 * it returns false, and with a trailer already present it writes nothing and returns true.
	 */
	boolean autoFinale(XWriter xout, int line) throws Exception {
		if (!memorized("UNZ") && !memorized("UIZ")) {
			String unb = remember("UNB", 5);
			if (unb == null) {
				return false;
			}
			Segment unz = createSegment("UNZ", line);
			if (xout == null) {
				unz.writeEDI(m_out);
			}
			else {
				unz.writeXML(xout);
			}
			return true;
		}
		return true;
	}

	protected boolean m_v3 = false;

	protected boolean m_v4 = false;

	public Object getValue(String table, String key, String defVal)
			throws IOException {
		Object value = super.getValue(table, key, defVal);
		if (value != null) {
			return value;
		}
		// In table 0007 a missing "ZZ" falls back to the "ZZZ" entry.
		if ("0007".equals(table) && "ZZ".equals(key)) {
			return super.getValue(table, "ZZZ", defVal);
		}
		return value;
	}

	/**
	 * Body tables in the group, segment, element and message families ("EGB", "ESB", "EEB", "EMB")
	 * fall back to the matching header table, e.g. "ESB" -> "ESH". Composites ('C') do not. The
	 * required flag applies only to the final lookup.
	 */
	public Bag getResource(String kind, String version, String name,
			boolean required) throws IOException {
		// Body tables fall back to the matching header table.
		if ("GSEM".indexOf(kind.charAt(1)) != -1 && kind.charAt(2) == 'B') {

			Bag bag = super.getResource(kind, version, name, false);
			if (bag != null) {
				return bag;
			}
			bag = super.getResource((kind.substring(0, 2) + 'H'
					+ kind.substring(3)), version, name, false);
			if (bag != null) {
				return bag;
			}
		}
		return super.getResource(kind, version, name, required);
	}

	String specialHandling(Segment seg, int[] index, Runtype rt, String cell)
			throws IOException {

		// Only the UNB or UIB syntax identifier (code 0001) of the form "UNOx" gets a level
		// description, e.g. "UNOC" -> "UN/ECE level C". Other letters return null.
		if (index[0] == 1 && (index[2] == 0 || index[2] == 1)
				&& seg.name().length() == 3 && seg.name().charAt(0) == 'U'
				&& (seg.name().charAt(1) == 'N' || seg.name().charAt(1) == 'I')
				&& seg.name().charAt(2) == 'B' && cell.length() == 4
				&& "0001".equals(rt.code()) && cell.startsWith("UNO")) {

			char c = cell.charAt(3);
			if ("ABCDEFGHIJKQWXYZ".indexOf(c) != -1) {
				return "UN/ECE level " + c;
			}
		}
		return null;
	}

	/**
	 * Joins version and release into one key, e.g. ("90", "1") -> "901", ("D", "96A") -> "D96A". A
	 * null part counts as empty.
	 */
	String getVerRel(String version, String release) {
		if ("88".equals(release)) {
			return "881";
		}
		else if ("90".equals(release) && "1".equals(version)) {
			return "901";
		}
		else if ("901".equals(release)) {
			return "901";
		}
		else if ("90".equals(release) && "2".equals(version)) {
			return "902";
		}
		else if ("902".equals(release)) {
			return "902";
		}
		else if ("911".equals(release)) {
			return "911";
		}
		else if ("912".equals(release)) {
			return "912";
		}
		else if ("921".equals(release)) {
			return "921";
		}
		else if ("932".equals(release)) {
			return "932";
		}
		if (release == null) {
			release = "";
		}
		if (version == null) {
			version = "";
		}
		return version + release;
	}

	/**
	 * Inverse split: "902" -> {"90", "2"}, "D96A" -> {"D", "96A"}. The "4xxxx" header forms map to
	 * fixed pairs. Input needs at least one character; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	String[] getVerRel(String verrel) {
		if ("881".equals(verrel)) {
			return new String[] { "88", "1" };
		}
		else if ("901".equals(verrel)) {
			return new String[] { "90", "1" };
		}
		else if ("902".equals(verrel)) {
			return new String[] { "90", "2" };
		}
		else if ("911".equals(verrel)) {
			return new String[] { "1", "911" };
		}
		else if ("912".equals(verrel)) {
			return new String[] { "2", "912" };
		}
		else if ("921".equals(verrel)) {
			return new String[] { "1", "921" };
		}
		else if ("932".equals(verrel)) {
			return new String[] { "2", "932" };
		}
		else if ("30000".equals(verrel)){
			return new String[] { "D", "3" };
		}
		else if ("40000".equals(verrel)){
			return new String[] { "4", "1" };
		}
		else if ("40100".equals(verrel)){
			return new String[] { "4", "1" };
		}
		else {
			return new String[] { verrel.substring(0, 1), verrel.substring(1) };
		}
	}

	public String getExternalVersion(String internal) {
		// Two-character versions gain a dot, e.g. "31" -> "3.1"; others are returned unchanged.
		if (internal.length() == 2) {
			return "" + internal.charAt(0) + "." + internal.charAt(1);
		}
		return internal;
	}

	public String getExternalHeaderVersion() {
		String syntaxVer = getSyntaxVersion();
		if (syntaxVer == null) {
			return null;
		}
		// Syntax 1 and 2 are reported as 3, and a missing release as 0, so "2" with no release
		// gives "3.0".
		if (syntaxVer.equals("1") || syntaxVer.equals("2")) {
			syntaxVer = "3";
		}
		String syntaxRel = getSyntaxRelease();
		if (syntaxRel == null) {
			syntaxRel = "0";
		}
		return syntaxVer + "." + syntaxRel;
	}

    public static String getSyntaxes()
    {
        return "1,2,3,4";
    }


	public static String getVersions() {
		return getVersions("EMB");
	}

	public static String getHeadings(String syntax){
		if("4".equals(syntax)){
			return "40000,40001,40002,40003,40004,40005,40006,40007,40100,40101,40102,40103,40104,40105,40106";
		}
		return "901,902,911,912,94A,94B,95B,96A,96B,97A,99A,99B,00A,00B,01A,01B,01C,02A,02B,03A,03B,04A,04B,05A,05B,06A,06B,07A,07B,08A";
	}

	/**
	 * Output starts with the fixed syntax and legacy entries, then comes each directory found,
	 * e.g. "3.0,4.0,4.1,881,...,S93A,D96A,...".
	 */
	protected static String getVersions(String group) {
		EDIFACT edi;
		try {
			edi = new EDIFACT();
		}
		catch (ConverterException ce) {
			return ce.getMessage();
		}
		StrBuilder buf = new StrBuilder(100);
		StrBuilder version = new StrBuilder("D???");
		int final_year = Calendar.getInstance().get(Calendar.YEAR) + 1;

		if (buf.length() > 0) {
			buf.append(',');
		}
		buf.append("3.0");

		// Append version 4 support.
		if (buf.length() > 0) {
			buf.append(',');
		}
		buf.append("4.0");

		if (buf.length() > 0) {
			buf.append(',');
		}
		buf.append("4.1");

		if (buf.length() > 0) {
			buf.append(',');
		}
		buf.append("881,901,902,911,912,921,932,S93A");

		for (int year = 1990; year <= final_year; ++year) {
			// Builds "D" + decade digit + year digit + letter, e.g. 1996 gives "D96A".."D96Y". 'Z'
			// is never probed, and years run through next year.
			version.setCharAt(1, (char) ('0' + (((year - (year % 10)) % 100) / 10)));
			version.setCharAt(2, (char) ('0' + (year % 10)));
			for (char ch = 'A'; ch < 'Z'; ++ch) {
				version.setCharAt(3, ch);
				// Only versions whose group table exists are listed. Lookup failures are ignored.
				try {
					Bag bag = edi.getResource(group, version.toString(), null,
							false);
					if (bag != null) {
						if (buf.length() > 0) {
							buf.append(',');
						}
						buf.append(version);
					}
				}
				catch (IOException e) {
				}
			}
		}
		return buf.toString();
	}

    public String[] getBodyVersionList()
    {
        return getVersions().split(",");
    }

    public String[] getHeaderVersionList()
    {
        return new String[] {"40000", "40001", "40002", "40003", "40004", "40005", "40006", "40007", "40100", "40101"
                            ,"40102", "40103", "40104", "40105", "40106", "901", "902", "911", "912", "94A", "94B", "95B", "96A", "96B"
                            ,"97A", "99A", "99B", "00A", "00B", "01A", "01B", "01C", "02A", "02B", "03A", "03B", "04A", "04B"
                            ,"05A", "05B", "06A", "06B", "07A", "07B", "08A"};
    }

	public static String getMessages(String versions) {
		try {
			return getMessages(new EDIFACT(), "EMB", versions);
		}
		catch (ConverterException e) {
			return e.getMessage();
		}
	}

	/**
	 * versions is a comma list. Each entry yields newline-separated lines
	 * "version=message=description", sorted within that version. An empty list returns "".
	 */
	protected static String getMessages(Dialect edi, String prefix,
			String versions) {
		StrBuilder buf = new StrBuilder(1000);
		while (versions.length() > 0) {
			String version;
			if (versions.indexOf(',') == -1) {
				version = versions;
				versions = "";
			}
			else {
				version = versions.substring(0, versions.indexOf(','));
				versions = versions.substring(versions.indexOf(',') + 1);
			}

			// Convert from modern to ancient notation.
			String table = prefix;
			// For the body table, the syntax versions "3.0", "4.0" and "4.1" are looked up in the
			// header message table under their five-digit names.
			if (prefix.equals("EMB")) {
				if (version.equals("3.0")) {
					version = "30000";
					table = "EMH";
				}
				else if (version.equals("4.0")) {
					version = "40000";
					table = "EMH";
				}
				else if (version.equals("4.1")) {
					version = "40100";
					table = "EMH";
				}
			}
			TreeMap sorted = new TreeMap();

			try {
				Iterator it = edi.listMessages(table, version);
				while (it.hasNext()) {
					String msg = (String) it.next();
					// Entries whose key ends in '*' carry extra data rather than a message, and
					// are skipped.
					if (msg.charAt(msg.length() - 1) == '*') {
						continue;
					}

					String desc = edi.lookupMessage(msg, table, version, null);

					String key = version + '=' + msg;
					sorted.put(key, key + '=' + desc);
				}
			}
			catch (IOException e) {
			}

			Iterator it = sorted.values().iterator();
			while (it.hasNext()) {
				if (buf.length() > 0) {
					buf.append('\n');
				}
				buf.append((String) it.next());
			}
		}
		return buf.toString();
	}

	/**
	 * Generate the XML Schema for the specified message, and optionally
	 * generate the API Buider template.
	 * 
	 * @param xmlname
	 *            the output file or pathname of the XML Schema. If null then a
	 *            schema will not be generated.
	 * @param tplname
	 *            the output file or pathname of the API Builder template. If
	 *            null then a template will not be generated.
	 * @param user
	 *            comments to include in the header.
	 * @param stylus
	 *            {@link Flags} flags.
	 * @param version
	 *            the version of the message.
	 * @param msg
	 *            the name of the message to create the template and schema for.
	 * @return an empty string if the generation was successful, otherwise an
	 *         error message
	 */

	public static String getSchema(String xmlname, String tplname, String user,
			int stylus, String version, String msg) throws IOException {

		EDI edi;

		edi = new EDI();
		edi.setAdapterParam("dialect", "EDIFACT");
		edi.setAdapterParam("version", version);
		edi.setAdapterParam("message", msg);
		if (user != null && user.length() > 0) {
			edi.setAdapterParam("user", user);
		}
		edi.updateParams();

		Flags flags;
		OutputStream op = null;
		OutputStreamWriter tw = null;
		XWriter2Text xm = null;
		OutputStream outputSt = null;
		IOException failed = null;
		try {

			flags = new Flags(edi);
			flags.setFlagsFromStylus(stylus);
			if (xmlname != null && xmlname.length() > 0) {
				op = FileHelpers.getStaticResolver()
						.createOutputStream(
								StUrl.newInstance(xmlname).getCanonical(), null);
				xm = new XWriter2Text(op, "UTF-8");
			}
			if (tplname != null && tplname.length() > 0) {
				outputSt = FileHelpers.getStaticResolver()
						.createOutputStream(
								StUrl.newInstance(tplname).getCanonical(), null);
				tw = new OutputStreamWriter(outputSt, "UTF-8");
			}
			// The template writer has no close of its own. It is flushed inside this call, before
			// the finally block closes outputSt beneath it.
			getSchema(xm, tw, flags);

		}
		catch (Exception e) {
			return e.getMessage();
		}
		finally {
			if (op != null) {
				try {
					op.flush();
				}
				catch (IOException ioe) {
					failed = ioe;
				}
				try {
					op.close();
				}
				catch (IOException ioe) {
					failed = ioe;
				}

			}
			if (outputSt != null) {
				try {
					outputSt.flush();
				}
				catch (IOException ioe) {
					failed = ioe;
				}
				try {
					outputSt.close();
				}
				catch (IOException ioe) {
					failed = ioe;
				}

			}
		}
		// A failed flush or close is reported as well.
		return failed == null ? "" : failed.getMessage();
	}

	/**
	 * Maps a syntax and message version to a service segment system version, e.g. syntax 3 "D96A"
	 * -> "96A" and "D97B" -> "99A". The specific checks must stay ahead of the generic 'D' strip.
	 * Unlisted combinations return null.
	 */
	private static String getSystemFromSyntaxAndVersion(char syntax, String version) {
		switch(syntax) {
			case '1' :
			case '2' :
			case '3' :
				if(version.length() == 3 || version.equals("S93A") || version.equals("D93A")){
					return "000";
				}
				if(version.equals("D95A")){
					return "94B";
				}
				if(version.equals("D97B") || version.equals("D98A") || version.equals("D98B")){
					return "99A";
				}
				if(version.length() == 4 && version.charAt(0)=='D') {
					return version.substring(1);
				}
				if(version.equals("30000")){
					return "08A";
				}
				break;
			case '4' :
				if(version.equals("D99A")){
					return "40000";
				}
				if(version.equals("D99B")){
					return "40001";
				}
				if(version.equals("D00A")){
					return "40002";
				}
				if(version.equals("D00B")){
					return "40003";
				}
				if(version.equals("D01A")){
					return "40004";
				}
				if(version.equals("D01B")){
					return "40005";
				}
				if(version.equals("D01C")){
					return "40006";
				}
				if(version.equals("D02A")){
					return "40007";
				}
				if(version.equals("D02B")){
					return "40100";
				}
				if(version.equals("D03A")){
					return "40101";
				}
				if(version.equals("D03B")){
					return "40102";
				}
				if(version.equals("D04A")){
					return "40103";
				}
				if(version.equals("D04B")){
					return "40103";
				}
				if(version.equals("D05A")){
					return "40103";
				}
				if(version.equals("D05B")){
					return "40103";
				}
				if(version.equals("D06A")){
					return "40103";
				}
				if(version.equals("D06B")){
					return "40104";
				}
				if(version.equals("D07A")){
					return "40105";
				}
				if(version.equals("D07B")){
					return "40105";
				}
				if(version.equals("D08A")){
					return "40106";
				}
				if(version.equals("40000")){
					return "40007";
				}
				if(version.equals("40100")){
					return "40106";
				}
				break;
			default :
				break;
		}
		return null;

	}

	/**
	 * Write out a template to a Writer for entry into API Builder.
	 * 
	 * @param xwriter
	 *            a {@link com.ellefen.xmlconverter.interfaces.XWriter} object. If
	 *            null no XML Schema is generated.
	 * @param twriter
	 *            a {@link java.io.Writer} object. If null no template is
	 *            generated.
	 * @param flags
	 *            the stylus flags.
	 */
	public static void getSchema(XWriter xwriter, Writer twriter, Flags flags)
			throws Exception {
		String[] map;
		// The dialect in flags must be an EDIFACT or subclass instance, otherwise the cast throws
		// ClassCastException.
		EDIFACT edi = (EDIFACT) flags.getDialect();

		String message = flags.getMessageSequence()[0].getMessage();
		map = edi.loadDictionary(null, flags.getVersion(), message);
		flags.setEdifactGroups(map[0]);

		// map[0] is the header version, e.g. "30000", so its first character is the syntax digit.
		String sysVersion = getSystemFromSyntaxAndVersion(map[0].charAt(0),
					flags.getVersion());
		if (sysVersion != null) {
			edi.setSystemVersion(sysVersion);
		}
		emitSchema(edi, xwriter, twriter, flags);
	}

	/**
	 * Header tables load normal and body tables prepend. With no body version only the
	 * header segments, composites and elements are loaded.
	 */
	String[] loadDictionary(String hv, String bv, String msg)
			throws IOException {
		if (hv == null) {
			hv = calculateHeaderVersion(bv);
		}
		if (bv == null) {
			loadSegments("ESH", hv, normal);
			loadComposites("ECH", hv, normal);
			loadElements("EEH", hv, normal);
		}
		else {
			loadGroups("EGH", hv, msg, normal);
			loadGroups("EGB", bv, msg, prepend);
			loadSegments("ESH", hv, normal);
			loadSegments("ESB", bv, prepend);
			loadComposites("ECH", hv, normal);
			loadComposites("ECB", bv, prepend);
			loadElements("EEH", hv, normal);
			loadElements("EEB", bv, prepend);
		}
		return new String[] { hv, null };
	}

	/**
	 * Null or under three characters defaults to "30000".
	 */
	protected String calculateHeaderVersion(String version) {
		if (version == null || version.length() < 3) {
			// Default header version
			return "30000";
		}
		else {
			String header = null;
			// Containment test on the list, so "01A" also matches via "D01A" and gives "40000".
			// Otherwise a '9' in the second position, as in "D96A", gives "30000", and everything
			// else gives "40100".
			if ("D99A,D99B,D00A,D00B,D01A,D01B,D01C,D02A".indexOf(version) != -1) {
				header = "40000";
			}
			else  if ("881,901,902,911,912,921,932,S93A".indexOf(version) != -1 || version.charAt(1) == '9') {
				header = "30000";
			}
			else {
				header = "40100";
			}
			return header;
		}
	}

	/*
	 * Override to load groups into cache.
	 */
	public MessageDefinition getMessageDefinition(String messageVersion,
			String messageType, boolean strict) throws IOException {
		loadGroups("EGH", "40100", messageType, normal);
		loadGroups("EGB", messageVersion, messageType, prepend);
		return getMessageDefinition();
	}

	public void loadSegmentCache(String messageVersion) throws IOException {
		loadSegments("ESH", "40100", normal);
		loadSegments("ESB", messageVersion, prepend);
	}

	/**
	 * Load a cache of composites
	 * 
	 * @param messageVersion
	 * @throws IOException
	 */
	public void loadCompositeCache(String messageVersion) throws IOException {
		loadComposites("ECH", "40100", normal);
		loadComposites("ECB", messageVersion, prepend);
	}

	/**
	 * Load a cache of element definitions
	 * 
	 * @param messageVersion
	 * @throws IOException
	 */
	public void loadElementCache(String messageVersion) throws IOException {
		loadElements("EEH", "40100", normal);
		loadElements("EEB", messageVersion, prepend);
	}

	/**
	 * Load a list of message types
	 * 
	 * @param messageVersion
	 * @param msg
	 * @throws IOException
	 */
	public void loadMessageCache(String messageVersion, String msg)
			throws IOException {
		loadMessages("EMH", "40100", normal);
		loadMessages("EMB", messageVersion, prepend);
	}

	/**
	 * Gets the messageStartName attribute of the EDI object
	 * 
	 * @return The messageStartName value
	 */
	public String getMessageStartName() {
		return "UNH,UIH";
	}

	/**
	 * Gets the messageEndName attribute of the EDI object
	 * 
	 * @return The messageEndName value
	 */
	public String getMessageEndName() {
		return "UNT,UIT";
	}

	/*
	 * An interchange header this long means the segment terminator was not
	 * recognized; report it as fatal.
	 */
	public void initialSegmentCheck(StrBuilder s) throws ConverterException {
		String name = null;
		if (s.length() > 352 && s.startsWith("UNB")) {
			name = "UNB";
		}
		else if (s.length() > 524 && s.startsWith("UIB")) {
			name = "UIB";
		}
		// The character just before the first UNH or UIH is reported as the intended terminator if
		// it is a valid separator. Otherwise a line end the parser recently consumed is used, and
		// E83 is raised only if neither exists.
		if (name != null) {
			int pos = s.indexOf(name.substring(0, 2) + 'H');
			int eol = -1;
			if (pos > 0 && Symbol.isValidSeparator(s.charAt(pos - 1))) {
				eol = s.charAt(pos - 1);
			}
			if (eol == -1) {
				eol = m_parser.getEatenEolLately();
			}
			if (eol == -1) {
				m_edi.fatal(Erc.E83, new EDIContext(name, this), name);
			}
			else {
				m_edi.fatal(Erc.E84, new EDIContext(name, this), Symbol
						.toUnicode((char) eol), name);
			}
		}
	}

	/**
	 * Determine if the given name looks like a message element.
	 * 
	 * Message elements are strings of exactly six, uppercase, alphabetic
	 * characters. There are exceptions however, as EANCOM and EDIGAS are both
	 * non-message elements belonging to the GSEB table for EDIFACT; however,
	 * both these elements are exactly six uppercase, alphabetic characters.
	 * 
	 * @param name
	 *            The String to examine.
	 * @return True if the name looks like a message element.
	 */
	protected boolean isMessageElement(String name) {
		if (name == null || name.length() != 6) {
			return false;
		}
		if (name.equals("EANCOM") || name.equals("EDIGAS")) {
			return false;
		}
		for (int i = 0; i < 6; ++i) {
			if (name.charAt(i) < 'A' || name.charAt(i) > 'Z') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps a three-character directory release to a syntax 4 header version, e.g. "03A" ->
	 * "40101". Unlisted releases give "40000" when their integer value is 90 or more, otherwise
	 * "40106".
	 */
	protected static String do3to4(String version) {
		if (version.equals("99A"))
			return "40000";
		if (version.equals("99B"))
			return "40001";
		if (version.equals("00A"))
			return "40002";
		if (version.equals("00B"))
			return "40003";
		if (version.equals("01A"))
			return "40004";
		if (version.equals("01B"))
			return "40005";
		if (version.equals("01C"))
			return "40006";
		if (version.equals("02A"))
			return "40007";
		if (version.equals("02B"))
			return "40100";
		if (version.equals("03A"))
			return "40101";
		if (version.equals("03B"))
			return "40102";
		if (version.equals("04A"))
			return "40102";
		if (version.equals("04B"))
			return "40102";
		if (version.equals("05A"))
			return "40102";
		if (version.equals("05B"))
			return "40102";
		if (version.equals("06A"))
			return "40103";
		if (version.equals("06B"))
			return "40104";
		if (version.equals("07A"))
			return "40105";
		if (version.equals("07B"))
			return "40105";
		if (version.equals("08A"))
			return "40106";
		if (AdapterHelpers.toInteger(version) >= 90) {
			return "40000";
		}
		return "40106";
	}
	/**
	 * Try to deduce the header and body versions of the CONTRL, AUTACK and
	 * KEYMAN service messages.
	 */
	private String[] deduceCONTRL(String syntaxVer, String syntaxRel,  String conv) {
		// Nothing can be deduced until UNH has set a message type.
		if (getMessageType() == null) {
			return null;
		}
		String hv = null;
		String bv = null; // bodyversion
		// Containment test on a comma list, so any substring of "CONTRL,AUTACK,KEYMAN" also
		// matches. The arguments are the UNH message version, release and code list version,
		// despite the parameter names.
		if ("CONTRL,AUTACK,KEYMAN".indexOf(getMessageType()) != -1) {
			// Version "D" (directory messages): release 1 or 2 gives "902" and release 3 gives
			// NEWEST3; any other release passes through unchanged. The header is do3to4 truncated
			// to three digits plus "00", e.g. "03A" -> "40101" -> "40100".
			if (syntaxVer.equals("D")) {
				String release = syntaxRel;
				if (release.equals("1") || release.equals("2")) {
					release = "902";
				}
				else if (release.equals("3")) {
					release = NEWEST3;
				}
				//Create the syntaxVersion of the CONTRL message
				String cont = do3to4(syntaxRel).substring(0, 3);
				String controlVersion = cont + "00";

				return new String[] { controlVersion , release };
			}
			else {
				// An empty code list version is treated the same as an absent one.
				if (conv != null && conv.length() == 0) {
					// strange case where an empty conv tag is found: resume normal processing                            
					conv = null;
				}
				// Numeric versions: 3 or lower gives {30000, 08A}, 4.0 gives {40000, 02A} and 4.1
				// gives {40100, 40106}, unless an explicit code list version is given for the
				// body. Other syntax 4 releases return {null, null}.
				int syntax = AdapterHelpers.toInteger(syntaxVer);
				int release = AdapterHelpers.toInteger(syntaxRel);
				if (syntax <= 3) {
					hv = "30000";
					bv = conv == null ? NEWEST3 : conv;
				}
				else if (syntax == 4 && release == 0) {
					hv = "40000";
					bv = conv == null ? "02A" : conv;
				}
				else if (syntax == 4 && release == 1) {
					hv = "40100";
					bv = conv == null ? NEWEST4 : conv;
				}
				return new String[] { hv, bv };
			}
		}
		return null;
	}
	/**
	 * EANCOM always looks the name up in the body message table by version and release. The others
	 * use the header table when a header version was deduced.
	 */
	private void deduceMessageName(Segment seg, String hv, EDIContext context)
			throws IOException {
		String name;
		if (this instanceof EANCOM ) {
			name = lookupMessage(getMessageType(), "" + getCode() + "MB", getVerRel(), context);
		}
		else {
			if (hv != null) {
				name = lookupMessage(getMessageType(), "" + getCode() + "MH", hv, context);
			}
			else {
				name = lookupMessage(getMessageType(), "" + getCode() + "MB", getVerRel(), context);
			}
		}
		// An unknown message is fatal only when validating. Otherwise the previous message name
		// stays.
		if (name != null) {
			setMessageName(name);
		}
		else if (m_edi.getValidate()) {
			m_edi.fatal(Erc.E52, context, getMessageType(), hv == null ? getVerRel() : hv);
		}

	}

	/**
	 * Resniff the dialect of this buffer. This only works on the stream version
	 * of the adapter.
	 * <p>
	 * This is typically called when a new segment header is encountered that
	 * indicates that the dialog has changed (perhaps due to multiple messages
	 * in the same stream).
	 * 
	 * @param name
	 *            the name of the segement about to be returned.
	 * @param in
	 *            a {@link com.ellefen.xmlconverter.adapter.edi.UnoBuffer} object.
	 * @param edi
	 *            a {@link com.ellefen.xmlconverter.adapter.edi.EDI} object.
	 */

	public void resniff(String name, UnoBuffer in, EDI edi) throws IOException {
		if (name.equals("UNA")) {
			char[] header = new char[9];
			// The symbol set is reset before the peek, so a truncated UNA leaves every separator
			// unset and reports E99.
			edi.getSymbol().reset();
			if (in.peek(header) == -1) {
				edi.error(Erc.E99, new EDIContext("UNA", this), "UNA");
			}
			else {
				sniffUNA(edi.getSymbol(), header);
			}

		}
	}

	/**
	 * UNA layout: offsets 3..8 hold the component, element, decimal, release, repeat and segment
	 * characters. For "UNA:+.? '" that gives ':', '+', '.', '?', repeat turned off because of the
	 * space, and '\''. A space at offset 6 or 7 disables that character instead of setting it.
	 */
	protected static void sniffUNA(Symbol sym, char[] header) {
		sym.forceComponent(header[3]);
		sym.forceElement(header[4]);
		sym.forceDecimal(header[5]);
		if (header[6] != ' ') {
			sym.forceRelease(header[6]);
		}
		else {
			sym.offRelease();
		}
		if (header[7] != ' ') {
			sym.forceRepeat(header[7]);
		}
		else {
			sym.offRepeat();
		}
		sym.forceSegment(header[8]);
	}

	static Dialect sniff(UnoBuffer in, Parser parser) throws IOException {
		int pos = 0;
		int posUNA = -1;
		int posUNB = -1;
		char[] bufUNB = null;
		Symbol sym = parser.getSymbol();

		// Eat previous segment separators or EOL.
		for (; " \t\r\n\0".indexOf((char) in.peekChar(pos)) >= 0; ++pos) {
		}

		// UNA
		if (in.matches("UNA", pos)) {
			char[] bufUNA = new char[9];
			if (in.peek(bufUNA, pos) == -1) {
				throw new ConverterException(
						"Premature EOF found in the UNA segment in the input.");
			}
			posUNA = pos;
			pos += bufUNA.length;
			sniffUNA(sym, bufUNA);
			// Eat previous segment separators or EOL.
			for (; "\r\n".indexOf((char) in.peekChar(pos)) >= 0; ++pos) {
			}
			// Fall through to UNB case
			if (!in.matches("UNB", pos) && !in.matches("UIB", pos)) {
				parser.getEDI().fatal(Erc.E97, EDIContext.EMPTY_CONTEXT);
				return null;
			}
		}

		// UNB Case
		if (in.matches("UNB", pos) || in.matches("UIB", pos)) {
			bufUNB = new char[11];
			if (in.peek(bufUNB, pos) == -1) {
				throw new ConverterException(
						"Premature EOF found in the UNB segment in the input.");
			}
			posUNB = pos;
			// UNB+SWIFT....
			// The element separator may only be deduced for a nonalphanumeric
			// character.
			if (sym.peekElement() == Symbol.UNDEFINED
					&& !Character.isLetterOrDigit(bufUNB[3])) {
				sym.forceElement(bufUNB[3]);
			}

			// The component separator may only be deduced if... it follows
			// within
			// the next maximum 5 characters
			// may not be the same as the element separator ...
			// may only be a nonalphanumeric character.
			if (sym.peekComponent() == Symbol.UNDEFINED
					&& Character.isLetter(bufUNB[4])
					&& Character.isLetter(bufUNB[5])
					&& Character.isLetter(bufUNB[6])
					&& Character.isLetter(bufUNB[7])
					&& !Character.isLetterOrDigit(bufUNB[8])
					&& bufUNB[8] != bufUNB[3]) {
				sym.forceComponent(bufUNB[8]);
			}

			// The segment terminator is deduced from the character in front
			// of the first UNH or UIH of a message.
			if (sym.peekSegment() == Symbol.UNDEFINED) {
				// start looking for UNH after 10 positions
				int checkPos = pos + 10;
				int maxPos = pos + 524;
				// Scan for the first UNH or UIH between 10 and 524 characters past the UNB start.
				// If none turns up in that window, the segment terminator is left unset and gets
				// the default hint below.
				while (checkPos < maxPos) {
					if (in.matches("UNH", checkPos)
							|| in.matches("UIH", checkPos)) {
						// scan back to skip white spaces
						for (; " \t\r\n"
								.indexOf((char) in.peekChar(checkPos - 1)) >= 0; --checkPos) {
						}
						if (!Character.isLetterOrDigit((char) in
								.peekChar(checkPos - 1))) {
							// before UNH we have a non alphanum => segsep
							sym.forceSegment((char) in
									.peekChar(checkPos - 1));
						}
						else {
							// before UNH we have an alphanum => force eol
							if (!Character.isLetterOrDigit((char) in
									.peekChar(checkPos))) {
								// this is white space => segsep
								sym.forceSegment((char) in.peekChar(checkPos));
							}
						}
						break;
					}
					checkPos++;
				}
			}

			// Hints are applied only for separators that are still unset after the UNA and UNB
			// checks, so forced values always win.
			if (sym.peekElement() == Symbol.UNDEFINED) {
				sym.hintElement('+');
			}
			if (sym.peekComponent() == Symbol.UNDEFINED) {
				sym.hintComponent(':');
			}
			if (sym.peekDecimal() == Symbol.UNDEFINED) {
				sym.hintDecimal('.');
			}
			if (sym.peekRelease() == Symbol.UNDEFINED) {
				sym.hintRelease('?');
			}
			if (sym.peekSegment() == Symbol.UNDEFINED) {
				sym.hintSegment('\'');
			}
		}

		// Neither UNA nor UNB/UIB was found. Input starting with "UN" is still reported as E97
		// because it resembles EDIFACT, but null is returned either way.
		if (posUNA == -1 && posUNB == -1) {
			if (in.matches("UN", pos)) {
				parser.getEDI().fatal(Erc.E97, EDIContext.EMPTY_CONTEXT);
			}
			return null; // Not me.
		}

		// UNA gets same treatment as UNB.
		EDI edi = parser.getEDI();

		parser.setSegmenter(new GenericSegmenter(edi, in));

		// **********************************************************************
		// EDIFACT Sub Classes - Check all of the sub classes since they may have
		// a version element.
		// **********************************************************************
		String unb = parser.element("U[IN]B.*", 1, 1);

		// The subdialect checks run in a fixed order and the first match wins. NCPDP and IATA
		// inspect the raw UNB characters; EDIGAS and EANCOM inspect the first UNB element. Plain
		// EDIFACT is the fallback.
		if( NCPDP.sniffNCPDP(edi, parser, bufUNB) ) {
			return new NCPDP(edi, null, parser);
		}else
		if( IATA.sniffIATA(edi, parser, bufUNB) ) {
			return new IATA(edi, null, parser);
		}else
		if( EDIGAS.sniffEDIGAS(edi, parser, unb) ) {
			return new EDIGAS(edi, null, parser);
		}else
		if( EANCOM.sniffEANCOM(edi, parser, unb) ) {
			return new EANCOM(edi, null, parser);
		}else {
		    return new EDIFACT(edi, null, parser);
		}
		
	}

	protected String m_EANCOM = null;

	void deduceContext(Segment segment) throws IOException {
		// Segments other than the service headers and trailers leave the context at 0.
		m_context = CONTEXT_NONE;

		if (segment.name().equals("UNA")) {
			contextUNA(segment);
		}
		else if (segment.name().equals("UNB") || segment.name().equals("UIB")) {
			contextUNB(segment);
			m_context = CONTEXT_START_INTERCHANGE;
		}
		else if (segment.name().equals("UNG") || segment.name().equals("UIG")) {
			contextUNG(segment);
			m_context = CONTEXT_START_GROUP;
		}
		else if (segment.name().equals("UNH") || segment.name().equals("UIH")) {
			contextUNH(segment);// new context including pointer to segment
								// context
			m_context = CONTEXT_START_MESSAGE;
		}
		else if (segment.name().equals("UNT") || segment.name().equals("UIT")) {
			contextUNT(segment);
			m_context = CONTEXT_END_MESSAGE;
		}
		else if (segment.name().equals("UNE") || segment.name().equals("UIE")) {
			contextUNE(segment);
			m_context = CONTEXT_START_GROUP;
		}
		else if (segment.name().equals("UNZ") || segment.name().equals("UIZ")) {
			contextUNZ(segment);
			m_context = CONTEXT_END_INTERCHANGE;
		}
	}

	void contextUNA(Segment segment) throws IOException {
	}

	void contextUNB(Segment segment) throws IOException {
		incrementAllReset();
		m_nix = segment.name().charAt(1);

		// Get Code Page
		String codepage = null;
		
		if(m_edi.getAuto() && m_edi.getStrictChecks())
		{
		  // Under auto mode with strict checks a forced charset replaces the UNB syntax
		  // identifier. When both are four characters only the last letter is taken from the
		  // forced one, e.g. "IATA" forced to "UNOB" becomes "IATB".
		  codepage = m_edi.getCharset().forced();
		}
		if (codepage != null) {
		  String defcodepage = segment.getValueRep1(1,1).trim();
		  if(defcodepage.length() == 4 && codepage.length()==4)
		   codepage = defcodepage.substring(0,3) + codepage.charAt(3);
		  segment.setValueRep1(1, 1, codepage);
		}
		else
		{
		  // Check Code Page
	      codepage = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 1));
	      // Without a forced charset, the syntax identifier must be listed in table 0001 (ITH for
	      // IATA, ETH otherwise); if not, E2 is fatal.
	      Bag bag = getResource((this instanceof IATA ? "ITH" : "ETH"), "ALL", "0001", true);
	      if (bag.get(codepage) == null) {
	        m_edi.fatal(Erc.E2, new EDIContext(segment), codepage);
	      }
		}
        
		if (this instanceof NCPDP) {
          m_edi.getCharset().setRepertoire("N");
        }
        else {
          m_edi.getCharset().setRepertoire(codepage);
        }
    
        // Check Syntax Version and Release
		// Determine 3 or 4 then gather the header version to load 
		String syntaxVer = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 2));
    	if( syntaxVer==null ) {
    		syntaxVer = "";
    	}
		setSyntaxVersion( syntaxVer );

		// Syntax 1-3 counts as version 3 and syntax 4 as version 4. NCPDP also treats syntax "0"
		// as version 4.
		m_v3 = (syntaxVer.equals("3") || syntaxVer.equals("2") || syntaxVer.equals("1"));
		m_v4 = (syntaxVer.equals("4"));
		if ((this instanceof NCPDP) && syntaxVer.equals("0")) {
			m_v4 = true;
		}
		
		// Interactive UIB under syntax 3 ends up neither v3 nor v4, which makes E78 fatal just
		// below.
		if (m_v3 && m_nix == 'I' ) {
		    m_v3 = false;		    
		}
		if(  !m_v3 && !m_v4 ){
		  m_edi.fatal(Erc.E78, new EDIContext(segment), syntaxVer);
		}

		// Check System/Version
		String sysver = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 3));
		if(sysver != null ) {
			setSystemVersion( sysver );
		}
		
		// Test Character Encoding
		String charenc = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 4));
		if (charenc != null) {
			Bag bag = getResource("ETH", "ALL", "0133", true);
			if (bag.get(charenc) == null) {
				m_edi.fatal(Erc.E42, new EDIContext(segment), charenc);
			}
		}		

    	String syntaxRel = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 5));
    	if(syntaxRel != null ) {
			setSyntaxRelease( syntaxRel );                    	
		}      	      	
		
	   
		// Determine 3 or 4 then gather the header version to load 		
		String hv = "30000"; //all default header segments set v.3.0
		// Only syntax release 1 uses the 4.1 header tables. Every other syntax 4 release uses 4.0,
		// and syntax 3 uses 30000.
		if (m_v4)
		{
        	// Handle elementary corner case.
			switch (AdapterHelpers.toInteger(getSyntaxRelease())) {
				case 1:
					hv = "40100";	// version 4.1 header form 4.1 syntax
					break;
				default:
					hv = "40000";	// version 4.0 header for all other versions
					break;
        	}
       	}       
       	setHeaderSegments(hv);
			
		// The system version defaults to the newest known for the syntax only when UNB has none.
		if( sysver == null ) {
                setSystemVersion( (m_v4 ? NEWEST4 : NEWEST3 ) );
	    }
	
		// bv is null, so only the header tables are loaded here. Body tables wait for UNH.
		loadDictionary(hv, null, null);		    		       	  	
	}

	/**
	 * Internal routine to make sure the interactive and batch tags (UNB/UIB,
	 * UNZ/UIZ...) do not get mixed.
	 * 
	 * @param segment
	 *            a {@link com.ellefen.xmlconverter.adapter.edi.Segment} object.
	 * @throws ConverterException
	 *             if this is the first B*, UCS or message seen and the version
	 *             is too old for interative EDIFACT.
	 */
	void testBorI(Segment segment) throws ConverterException {
		// The first service segment seen fixes the mode. After that, a segment of the other mode
		// (UN* vs UI*) raises E53 and skips the remaining check.
		if (m_nix == ' ') {
			m_nix = segment.name().charAt(1);
			// Since this is the first B*, UCS or message seen, if this is
			// interactive then see if this version allows it.
			if (m_nix == 'I' && !supportsInteractive(getVerRel())) {
				m_edi.error(Erc.E44, new EDIContext(segment), "UIH|UIT",
						getVerRel(), getName());
			}
		}
		else {
			if (segment.name().charAt(1) == m_nix) {
				// Good.
			}
			else {
				m_edi.error(Erc.E53, new EDIContext(segment));
				return;
			}
		}

		if (segment.name().charAt(1) == 'I' && m_v3) {
			m_edi.error(Erc.E44, new EDIContext(segment), "UIH|UIT",
					getVerRel(), getName());
			return;
		}

	}

	void contextUNG(Segment segment) throws ConverterException {
		testBorI(segment);
		setGroup(segment);
	}

	void contextUNE(Segment segment) throws ConverterException {
		testBorI(segment);
		unsetGroup(segment);
	}

	void contextUNH(Segment segment) throws IOException {
		// First check the type of message...
		int identifierPos = (m_nix == 'I' ? 1 : 2);
		StandardContext context = new StandardContext(
				(StandardSegment) segment, identifierPos, 0, 0, 1);
		
		
		String msgtype = AdapterHelpers.trimWhitespace(segment.getValueRep1(identifierPos, 1));

		String docname = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 4));
		
		// For NCPDP SCRIPT the message type is taken from element 1/4 rather than from the
		// identifier.
		if ((this instanceof NCPDP) && "SCRIPT".equals(msgtype) && docname != null) {
            setMessageType(docname);        
		}
		else
		{
            setMessageType(msgtype);        
		}

		//Check the EDI version information
		String msgver = AdapterHelpers.trimWhitespace(segment.getValueRep1((m_nix == 'I' ? 1 : 2), 2));
		setMessageVersion(msgver);

		String msgrel = AdapterHelpers.trimWhitespace(segment.getValueRep1((m_nix == 'I' ? 1 : 2), 3));		
		setMessageRelease(msgrel);	
		
    	String ca = null;
    	String association = null;    	
		String cv = null;

		if (m_v4 && m_nix == 'I') {
			ca = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 5));
			association = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 6));
		}
		
		// Check Code List (Conventional)
		if ((m_v3 || m_v4) && m_nix == 'N') {
			ca = AdapterHelpers.trimWhitespace(segment.getValueRep1(2, 4));
			association = AdapterHelpers.trimWhitespace(segment.getValueRep1(2, 5));
			if(m_v4) {
				cv = AdapterHelpers.trimWhitespace(segment.getValueRep1(2, 6));
			}
		}
		
    	if( ca != null ) {
			setControllingAgency(ca);
			// Controlling agency "IA" clears the system version instead of defaulting it.
			if( ca.equals("IA") ) {
				setSystemVersion(null);//Not necessarily NEWEST4!
			}
		}
		
		if( cv != null ) {
			setCodeListVersion(cv);
		}
		// Check for a EANCOM message (unless of course it's an NCPDP subdialect)
		if( getCode() == 'E' && !(this instanceof NCPDP ) ) {
			m_EANCOM = EANCOM.deduceVersion(ca, msgver, msgrel, association, msgtype);
			if (m_EANCOM != null) {
				ConverterFactory.isAuthorized(3);
				resetExtras();
				m_edi.getCharset().setEANCOM(true, null);
			}
			else {
				ConverterFactory.isAuthorized(2);
			}
		}
		if (cv == null){
			setCodeListVersion(getVerRel());
		}

    	// Special intervention to IATA sub dialect of EDIFACT
		if( this instanceof IATA ) {
			setHeaderSegments( calculateHeaderVersion(getVerRel()));
		}      	
	    if( this instanceof EANCOM) {
    		setHeaderSegments(getVerRel());
    	}

    	String conventions[] = null;
    	if( !(this instanceof EANCOM) && !(this instanceof IATA)) {
    		// CONTRL, AUTACK and KEYMAN messages take their versions from the
    		// syntax identifier rather than the message version.
			conventions = deduceCONTRL(msgver, msgrel, cv );
		}

		String hv = null;
		// For CONTRL, AUTACK and KEYMAN the deduced header version replaces the normal header and
		// body loading. Its body version is used as the code list version only when UNH gave none.
		if( conventions != null) {
			hv = conventions[0];
			if( cv == null )
			{
                setCodeListVersion(conventions[1]);
			}
		}

		//Actual lookup
		deduceMessageName(segment, hv, context);
		// The current segment cache is captured first. If loading finds no segments, it is put
		// back so that lookups still have the earlier definitions.
		Cache cache = getSegmentCache();
		if( hv != null)
		{
			loadSegments(""+getCode() + "SH", hv, normal);
			if(getSegmentsLoaded() == false) {
					putSegmentCache(cache);
				}
			loadComposites(""+getCode() + "CH", hv, prepend);
			loadElements( ""+getCode() + "EH", hv, prepend);
			loadGroups(""+getCode() + "GH", hv, getMessageType(),normal);
		}
		else
		{
			
			String verrel = getVerRel();
			String headerVersion = getHeaderSegments();
			String sysver = null;

			//Because v4 service segment versions are not kept separate as with D. versions
			// we have to emulate them here
            sysver = getSystemFromSyntaxAndVersion( m_v3 ? '3' : '4', verrel );

			if( sysver != null ) {
				setSystemVersion( sysver );
			}
    		
			loadSegments(""+getCode() + "SH", headerVersion, normal);
    		loadComposites(""+getCode() + "CH", headerVersion, normal);
    		loadElements(""+getCode() + "EH", headerVersion, normal);

			loadSegments(""+getCode() + "SB", verrel, prepend);
			if(getSegmentsLoaded() == false) {
				putSegmentCache(cache);
			}
    		loadComposites(""+getCode() + "CB", verrel, prepend);
			loadElements( ""+getCode() + "EB", verrel, prepend);
			loadGroups(""+getCode() + "GB", verrel, getMessageType(),normal);			
		}		
	}

	void contextUNT(Segment segment) throws IOException {
		testBorI(segment);
		// Message-level state is cleared at each trailer so the next UNH starts fresh.
		setMessageType(null);
		setMessageName(null);
		setControllingAgency(null);		
	}

	void contextUNZ(Segment segment) throws IOException {
		// A group still open at UNZ is reported and closed so the trailer check can continue.
		if (m_ingroup) {
			m_edi.error(Erc.E76, new EDIContext(segment), (m_nix == 'I' ? "UIG"
					: "UNG"), (m_nix == 'I' ? "UIE" : "UNE"));
			m_ingroup = false;
		}
		testBorI(segment);
	}

	/**
	 * Recall a segment. Converter remembers certain segments in order to
	 * autofill their corresponding closing segments.
	 * 
	 * @param segment
	 *            a {@link com.ellefen.xmlconverter.adapter.edi.Segment} object.
	 * @see Segment
	 */

	void memorize(Segment segment) {
		m_current = segment;
		if (segment == null) {
			return;
		}
		String name = segment.name();
		// Only the U[NI] service headers and trailers are remembered, though m_current is updated
		// for every segment, null included. A new interchange header clears earlier memory first.
		if (name.length() == 3 && name.charAt(0) == 'U'
				&& (name.charAt(1) == 'N' || name.charAt(1) == 'I')
				&& (name.charAt(2) == 'B' || name.charAt(2) == 'E'
						|| name.charAt(2) == 'G' || name.charAt(2) == 'H'
						|| name.charAt(2) == 'T' || name.charAt(2) == 'Z')) {
			if (name.charAt(2) == 'B') {
				forget();
			}
			super.memorize(segment);
		}
	}

	/*
	 * See {@link Dialect#autofill}
	 */

	protected void autofill(Segment seg, boolean done)
			throws EDIConverterException {
		// autofill UNB and UNG date portion based on syntax version
		if (seg.name().equals("UNB")) {
			autofill(seg, "UNB", 4, 1, m_v4 ? "d8" :"d6", 0, 0, null);
			autofill(seg, "UNB", 4, 2, "t4", 0, 0, null);
		}
		else if (seg.name().equals("UNG")) {
			autofill(seg, "UNG", 4, 1, m_v4 ? "d8" :"d6", 0, 0, null);
			autofill(seg, "UNG", 4, 2, "t4", 0, 0, null);
		}
		if (!m_edi.getAuto()) {
			return;
		}
		if (seg.name().equals("UNE")) {
			autofill(seg, "UNE", 2, 0, "UNG", 5, 0, null);
			autofill(seg, "UNE", 1, 0, "ms", 0, 0, null);
		}
		else if (seg.name().equals("UNH") && m_groupStartCount == m_groupEndCount + 1) {
			autofill(seg, "UNH", 2, 2, "UNG", 7, 1, null);
			autofill(seg, "UNH", 2, 3, "UNG", 7, 2, null);
		}
		else if (seg.name().equals("UNT")) {
			autofill(seg, "UNT", 1, 0, "sg", 0, 0, null);
			autofill(seg, "UNT", 2, 0, "UNH", 1, 0, null);
		}
		else if (seg.name().equals("UNZ")) {
			autofill(seg, "UNZ", 1, 0, "pk", 0, 0, null);
			autofill(seg, "UNZ", 2, 0, "UNB", 5, 0, null);
		}

	}

	/*
	 * See {@link Dialect#validate}
	 */
	protected void validate(Segment seg) throws ConverterException {
		// Control counts and references are compared only under strict checks.
		if (!m_edi.getStrictChecks()) {
			return;
		}
		if (seg.name().equals("UNZ")) {
			validate(seg, "UNZ", 2, 0, '=', "UNB", 5, 0,
					"Interchange Control Reference in %1 and %2 should have same value");
			validate(seg, "UNZ", 1, 0, '#', "pk", 0, 0,
					"%1 count of %3 incorrect; should have been %4");
			validate(seg, "UNZ", 0, 0, '#', "gs|ge", 0, 0,
					"The number of 'group start' and 'group end' segments is not the same");
			validate(seg, "UNZ", 0, 0, '#', "hr|tr", 0, 0,
					"The number of message headers and trailers is not the same");
		}
		else if (seg.name().equals("UNT")) {
			validate(seg, "UNT", 2, 0, '=', "UNH", 1, 0,
					"The message reference number differs between the message start and end");
			validate(seg, "UNT", 1, 0, '#', "sg", 0, 0,
					"%1 count of %3 is incorrect; should have been %4");
		}
		else if (seg.name().equals("UNH")) {
			validate(seg, "UNH", 2, 2, '?', "UNG", 7, 1,
					"The group Message version number differs from the header");
			validate(seg, "UNH", 2, 3, '?', "UNG", 7, 2,
					"The group Message release number differs from the header");
		}
		else if (seg.name().equals("UNE")) {
			validate(seg, "UNE", 2, 0, '=', "UNG", 5, 0,
					"The group reference number differs between the group start and end");
			validate(seg, "UNE", 1, 0, '=', "ms", 0, 0,
					"The number of messages within the group is wrong");
		}
	}

	/**
	 * Get the types of elements that the user can export this dialect to.
	 * 
	 * @return the types that can be chosen among A N and AN which correspond to
	 *         Alpha, Numeric and Alphanumeric respectively. string fashion.
	 */
	public String getExternalTypes() {
		return "A,N,AN";
	}

	/**
	 * Internal routine to perform translate a cell's background data into an
	 * string that will be sent out to the target format. Translation should try
	 * to enforce the data type and length.
	 * 
	 * @param strict
	 *            true when strict checks are on; not used here.
	 * @param context
	 *            the item from which this cell came.
	 * @param type
	 *            the internal type code (one character)
	 * @param rt
	 *            the run type object that allowed this field.
	 * @param scale
	 *            the decimal scale of the element; not used here.
	 * @param length
	 *            the width to pad the cell to, or -1.
	 * @param maximum
	 *            by the bizfile definition.
	 * @param cell
	 *            the contents of the cell.
	 * @return the pair of 1) the cell with value translated from internal
	 *         format, 2) the substitute code that was encountered.
	 * @exception ConverterException
	 *                an error that was not enacted in the error table.
	 */

	String[] typecheck(boolean strict, EDIContext context, String type,
			Runtype rt, int scale, int length, int maximum, String cell)
			throws ConverterException {

		if (cell == null) {
			cell = "";
		}

		boolean error = false;
		int i = 0;
		int len = cell.length();
		int pos = 0;

		/** Holds the converted content of the cell. */
		StrBuilder sb = new StrBuilder(len);

		// Convert
		switch (type.charAt(0)) {
		// Alphanumeric-only ("a") values: only trailing whitespace is removed, and CR and LF count
		// as whitespace only when m_clean is set. The first digit raises E17 and ends the copy.
		case 'a':
			String ws = (m_clean ? " \t\r\n" : " \t");
			// Drop trailing white space
			for (; i < len && ws.indexOf(cell.charAt(len - 1)) != -1; len--) {
			}
			// An optional cell that is empty or blank comes back as "" with no padding and no
			// length check.
			if (!rt.isMandatory() && i == len) {
				return new String[] { "", null };
			}
			for (; i < len; ++i) {
				char c = cell.charAt(i);
				if (c >= '0' && c <= '9') {
					m_edi.error(Erc.E17, context, cell, null, null, null, rt.code());
					error = true;
					break;
				}
				sb.append( c );                
				++pos;
			}

			if(!error)
			{
		        if (length != -1) {
		            while (pos < length) {
		              sb.append( ' ' );                
		              ++pos;
		            }
		          }
			}
			cell = sb.toString();
			break;
		// Numeric: when length is -1 the EDI decimal mark becomes '.'; otherwise '.' becomes the
		// EDI decimal mark. Whitespace is trimmed at both ends and one leading '-' is kept.
		case 'n':
			// Map between the EDI decimal mark and '.'
			final char src = length == -1 ? m_symbol.charDecimal() : '.';
			final char tgt = length == -1 ? '.' : m_symbol.charDecimal();
			boolean point = false;
			for (; i < len; i++) {
				if (" \t\r\n".indexOf(cell.charAt(i)) == -1) {
					break;
				}
			}
			for (; i < len && " \t\r\n".indexOf(cell.charAt(len - 1)) != -1; len--) {
			}
			if (i < len && cell.charAt(i) == '-') {
				sb.append('-');
				++i;
			}

			// pos counts digits and the inserted '0', but not the sign or the decimal mark. So
			// "-12.5" gives pos 3, and that is the figure checked against maximum.
			for (; i < len; i++) {

				char c = cell.charAt(i);
				if (c == src) {
					if (!point) {
						if (sb.length() > 0
								&& sb.charAt(sb.length() - 1) == '-') {
							// cell == "-.5" => new cell becomes: "-0.5"
							// a n element restriction check would otherwise
							// fail because n elements value of "-.5" is not
							// acceptable
							sb.append('0');
							++pos;
						}
						point = true;
						sb.append(tgt);
					}
					else {
						// A second decimal mark stops the conversion with E12. The cell is then
						// returned as far as it was converted, without padding.
						m_edi.error(Erc.E12, context, cell, null, null, null, rt.code());
						error = true;
						break;
					}
				}
				else if (c >= '0' && c <= '9') {
					sb.append( c );                
					++pos;
				}
				else {
					m_edi.error(Erc.E12, context, cell, null, null, null, rt.code());
					error = true;
					break;
				}
			}
			
			if(!error)
			{
			    if (sb.length() > 0 && sb.charAt(sb.length() - 1) == tgt) {
				    	sb.deleteCharAt(sb.length() - 1);
			    }
			}

			if (!rt.isMandatory() && sb.length() == 0) {
				return new String[] { "", null };
			}

			// Pad left with spaces
			if (!error && length != -1) {
				while (pos < length) {
					sb.insert( 0, ' ' );                
					++pos;
				}
			}
			cell = sb.toString();
			break;
		// String values keep embedded line feeds but drop every CR. They are padded on the right
		// to length.
		case 's':    
			ws = (m_clean ? " \t\r\n" : " \t");
			// Drop trailing white space
			for (; i < len && ws.indexOf(cell.charAt(len - 1)) != -1; len--) {
			}
			if (!rt.isMandatory() && i == len) {
				return new String[] { "", null };
			}
			for (int j = i; j < i + len; ++j) {
				final char c =  cell.charAt(j);
	            switch(c)
	            {
	                case '\n':
	                    sb.append( '\n' );                
	                    ++pos;
	                    break;            
	                case '\r':
	                    break;      // skip all CR
	                default:
	                    sb.append( c );                
	                    ++pos;
	                    break;            
	            }
			}

			// Pad right with spaces
			if (length != -1) {
				while (pos < length) {
					sb.append( ' ' );                
					++pos;
				}
			}
			cell = sb.toString();
			break;
		// An unknown internal type code is fatal, and the cell becomes "".
		default:
			m_edi.fatal(Erc.E16, context, translateInternalToExternalType(type), null, null,
					null, rt.code());
			cell = "";
			break;
		}

		// pos includes any padding, so a pad length above maximum also raises E5.
		if (maximum != -1 && pos > maximum) {
			m_edi.error(Erc.E5, context, "" + pos, "" + maximum, null, context
					.getElementName(), "" + pos);
		}
		return new String[] { cell, null };
	}

	/**
	 * Emit the template for API Builder.
	 * 
	 * @param out
	 *            the Writer to emit the template to.
	 * @param flags
	 *            the flags.
	 */

	public void emitTemplate(Writer out, Flags flags) throws IOException {
		Template template = new Template(out, this, flags);
		template.emitLocals();
		template.emitOpen(getName());
		// UIB is used only when interactive output is requested and the dictionary defines it.
		boolean interactive = (flags.getInteractive() && template.segmentExists("UIB"));

		String  conv = (interactive ? "UNOB" : "UNOC");
		if (this instanceof IATA) {
			 conv = interactive ? "IATB" : "IATA";
		}
		if ("EDIFACT".equals(getName()) && "912,911,902,901".indexOf(flags.getVersion()) != -1) {
			conv = "UNOB";
		}
		String qual = "ZZZ";
		if ("EDIFACT".equals(getName()) && "912,911,902,901,881".indexOf(flags.getVersion()) != -1) {
			qual = "ZZ";
		}		
		if (this instanceof EANCOM || this instanceof EDIGAS) {
			qual = "14";
		}
		if (interactive) {
			template.startSegment("UIB");
			template.emitOpenComposite(1, 0, 0);
			template.emitElement(1, 1, 0, (this instanceof IATA ? "IATB" : "UNOB"));
			template.emitElement(1, 2, 0, flags.getHeading().substring(0, 1));
			if (template.getRuntype(1, 3, 0) != null && getSystemVersion() != null) {
				template.emitElement(1, 3, 0, getSystemVersion());
			}
			template.emitClose();
			template.emitOpenComposite(6, 0, 0);
			template.emitElement(6, 1, 0, "ISENDER");
			template.emitElement(6, 2, 0, qual);
			template.emitClose();					
			template.emitOpenComposite(7, 0, 0);
			template.emitElement(7, 1, 0, "IRECIPIENT");
			template.emitElement(7, 2, 0, qual);
			template.emitClose();					
			template.emitOpenComposite(8, 0, 0);
			template.emitElement(8, 1, 0, "{ local:thisDate(8) }");
			template.emitElement(8, 2, 0, "{ local:thisTime() }");
			template.emitClose();
			template.endSegment();
		}
		else {
			template.startSegment("UNB");
			template.emitOpenComposite(1, 0, 0);
			template.emitElement(1, 1, 0, conv);
			template.emitElement(1, 2, 0, flags.getHeading().substring(0, 1));
			if (template.getRuntype(1, 3, 0) != null && getSystemVersion() != null) {
				template.emitElement(1, 3, 0, getSystemVersion());
			}
			template.emitClose();
			template.emitOpenComposite(2, 0, 0);
			template.emitElement(2, 1, 0, "ISENDER");
			template.emitElement(2, 2, 0, qual);
			template.emitClose();					
			template.emitOpenComposite(3, 0, 0);
			template.emitElement(3, 1, 0, "IRECIPIENT");
			template.emitElement(3, 2, 0, qual);
			template.emitClose();					
			template.emitOpenComposite(4, 0, 0);
			// Headings up to syntax 3 use six-digit dates and later ones use eight. The
			// interactive header always uses eight.
			if(flags.getHeading().charAt(0) <= '3'){
  			    template.emitElement(4, 1, 0, "{ local:thisDate(6) }");
			} else {
  			    template.emitElement(4, 1, 0, "{ local:thisDate(8) }");
  			}
			template.emitElement(4, 2, 0, "{ local:thisTime() }");
			template.emitClose();
			template.emitElement(5, 0, 0, "ICONTROL");
			template.endSegment();
		}
		if (flags.getGroupWrapper()) {
			template.emitOpen("GROUP");
		}

		String message = flags.getMessageSequence()[0].getMessage();
		template.emitOpen(message);

		String contrlVer = null;
		String gmh = null;
		String[] verrel;
		// A GMH entry is ';'-separated: field 1 the message, 2 the version and release, 3 the
		// control version, 4 the BGM codes, of which only the first comma-separated one is used.
		if (this instanceof EDIGAS) {
			gmh = getResource("GMH", flags.getVersion(), null, true).get(
					message);
			message = AdapterHelpers.nth(gmh, 1, ';', '\0');
			contrlVer = AdapterHelpers.nth(gmh, 3, ';', '\0');
			verrel = getVerRel(AdapterHelpers.nth(gmh, 2, ';', '\0'));
		}
		else if (this instanceof EANCOM) {
			// EANCOM keeps the control version under the message name plus '*'. Its first three
			// characters are prefixed with "EAN".
			contrlVer = getResource("EMB", flags.getVersion(), null,
					true).get(message + '*');
			if (contrlVer != null) {
				contrlVer = "EAN" + contrlVer.substring(0, 3);
			}
            verrel = getVerRel(flags.getVersion());
		}
		else {
            verrel = getVerRel(flags.getVersion());
        }
		if (interactive) {
			template.startSegment("UIH");
			template.emitOpenComposite(1, 0, 0);
			template.emitElement(1, 1, 0, message);
			template.emitElement(1, 2, 0, verrel[0]);
			template.emitElement(1, 3, 0, verrel[1]);
			template.emitElement(1, 5, 0, getDefaultControllingAgency());
			if (contrlVer != null) {
				template.emitElement(1, 6, 0, contrlVer);
			}
			template.emitClose();
			template.endSegment();
		}
		else {
			template.startSegment("UNH");
			template.emitElement(1, 0, 0, "MESSAGENUMBER");
			template.emitOpenComposite(2, 0, 0);
			template.emitElement(2, 1, 0, message);
			template.emitElement(2, 2, 0, verrel[0]);
			template.emitElement(2, 3, 0, verrel[1]);
			template.emitElement(2, 4, 0, getDefaultControllingAgency());
			if (contrlVer != null) {
				template.emitElement(2, 5, 0, contrlVer);
			}
			template.emitClose();
			template.endSegment();
		}
		if (gmh != null) {
			String bgm = AdapterHelpers.nth(gmh, 4, ';', '\0');
			if (bgm != null && bgm.length() > 0) {
				int sep = bgm.indexOf(',');
				if (sep != -1) {
					bgm = bgm.substring(0, sep);
				}
				template.startSegment("BGM");
				template.emitOpenComposite(1, 0, 0);
				template.emitElement(1, 1, 0, bgm);
				template.emitClose();
				template.endSegment();
			}
		}
		// When a BGM segment was already written for EDIGAS, the body starts at its second segment
		// so BGM is not emitted twice.
		int body = 1;
		if (this instanceof EDIGAS && !"CONTRL".equals(message)) {
			body = 2;
		}
		template.emitBody(body, 0);
		template.emitEmpty(interactive ? "UIT" : "UNT");
		// Closes the message, then the optional group wrapper, then the interchange, in the
		// reverse order they were opened.
		template.emitClose();
		if (flags.getGroupWrapper()) {
			template.emitClose();
		}
		template.emitEmpty(interactive ? "UIZ" : "UNZ");
		template.emitClose();
	}

	/**
	 * Construct a new segment of the correct type for this dialect.
	 * 
	 * @param name
	 *            of the segment to construct
	 * @param segNum
	 *            line number of segment
	 * @return new segment.
	 */
	Segment createSegment(String name, int segNum) throws ConverterException {
		return new EDIFACTSegment(this, name, segNum);
	}

	Segment createSegment(String name, StrBuilder raw, int segNum)
			throws ConverterException {
		return new EDIFACTSegment(this, name, raw, segNum);
	}
}
