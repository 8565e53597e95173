package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.platform.Base64;
import com.ellefen.xmlconverter.adapter.platform.Numbers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

import org.xml.sax.SAXException;

public class X12 extends StandardDialect {

    public X12(EDI edi, UnoWriter unoWriter, Parser parser) throws ConverterException {
		super(edi, unoWriter, parser);
		ConverterFactory.isAuthorized(1);
    }

    public X12() throws ConverterException {
		this(new EDI(), null, null);
    }

	// Version flags, set from the ISA and GS segments.
	protected boolean m_pre00303 = false;
	protected boolean m_pre00400 = false;
	protected boolean m_pre00402 = false;

	public char getCode() {
		return 'X';
	}

	public String getName() {
		return "X12";
	}

	// WHEN FALSE, getResource ONLY DOES EXACT LOOKUPS
	protected boolean m_digdeep = true;

	// (OVERRIDE) RETURN THE DICTIONARY RESOURCE FOR A GIVEN VERSION.
	// IF NOTHING IS FOUND AND m_digdeep IS SET, RELATED VERSION TAGS
	// ARE TRIED BEFORE THE FINAL LOOKUP.
	public Bag getResource(String kind, String version, String name,
						   boolean mustExist) throws IOException {

		// look for a single entry first
		Bag list = super.getResource(kind, version, name, false);
		// Every lookup before the last passes false for mustExist so that a miss falls through to
		// the next candidate; only the final exact lookup uses the caller's mustExist.
		if (list != null) {
			return list;
		}

		// if the version is too long AND we should look for it (dig deep is on),
		// try again with its first six characters
		if (m_digdeep && version.length() > 6) {
			// A version longer than six characters is retried as its first six, e.g. "004010X098" is
			// retried as "004010".
			list = super.getResource(kind, version.substring(0,6), name, false);
			if (list != null) {
				return list;
			}
		}

		// we still haven't found it; if dig deep is on, search again for
		// six-character versions starting with "00"
		if (m_digdeep && version.length() == 6 && version.startsWith("00")) {
			// A release ending in "000" falls back to its "10" release, e.g. "004000" is retried
			// as "004010".
			if (version.endsWith("000")) {
				list = super.getResource(kind,
							version.substring(0, 4)+"10", name, false);
				if (list != null) {
					return list;
				}
			}
			else
				if (version.endsWith("1") || version.endsWith("2")) {
					// A release ending in 1 or 2 falls back to the same release ending in 0, e.g.
					// "004012" is retried as "004010".
					list = super.getResource(kind,
								version.substring(0, 5)+'0', name, false);
					if (list != null) {
						return list;
					}
				}
		}

		// We've exhausted all the possibilities, just do the original lookup
		return super.getResource(kind, version, name, mustExist);
	}

	// (OVERRIDE) RETURN THE DICTIONARY VALUE OF THE GIVEN CODE. FIVE-CHARACTER
	// CODES OF ELEMENT 103 ARE LOOKED UP AS TWO PARTS.
	public Object getValue(String tag, String code, String defVal)
		throws IOException {
		if (code == null) {
			return null;
		}

		// A five-character code is looked up as a three-character part and a two-character part,
		// joined as "first - second"; if either part has no String value, the whole code is looked
		// up instead.
		if ("103".equals(tag) && code.length() == 5 ) {
			Object aa = super.getValue(tag, code.substring(0,3), defVal);
			Object bb = super.getValue(tag, code.substring(3), defVal);
			if (aa instanceof String && bb instanceof String) {
				return ((String)aa)+" - "+((String)bb);
			}
		}
		return super.getValue(tag, code, defVal);
	}

    String specialHandling(Segment seg, int[] addr, Runtype ifc,
						   String val) throws IOException {
		// GS08 with element 480 is normalized to six digits before the lookup, and the raw value
		// is kept in parentheses after the description.
		if (addr[0] == 8 && addr[2] == 0 && seg.name().equals("GS")
				&& "480".equals(ifc.code())) {
			Object xx = getValue(ifc.table(), cleanISA12(val, 6), null);
			if (xx instanceof String) {
				return ((String)xx)+" ("+val+')';
			}
        }
		// ISA12 with element I11 is normalized to five digits before the lookup; the result has
		// the form "description (raw value)".
		if (addr[0] == 12 && addr[2] == 0 && seg.name().equals("ISA")
				&& "I11".equals(ifc.code())) {
			Object xx = getValue(ifc.table(), cleanISA12(val, 5), null);
			if (xx instanceof String) {
				return ((String)xx)+" ("+val+')';
			}
        }
		return null;
    }

    /** TRACKED BY (OVERRIDES) getMessageStart AND getMessageEnd. **/
    private String m_msg = null;


    /** IF THE GIVEN SEGMENT REPRESENTS THE START OF A MESSAGE, BUILD
        A VIRTUAL MESSAGE TAG FOR THE START, AND RETURN THAT TAG.          */
    String getMessageStart(Segment currentSegment) throws ConverterException {
		if (!currentSegment.name().equals("ST")) {
				return null;
        }

		String type = AdapterHelpers.trimWhitespace(
							currentSegment.getValueRep1(1));
		// Remembered so that the matching SE can return the same tag.
		m_msg = tag(formatMessageTag(type), 0, 0, 0, null);
		return m_msg;
    }

    public String formatMessageTag(String n) {
	return "TS_"+n;
    }

    public String decomposeTag(String s) {
	if (s.startsWith("TS_"))
	    return s.substring(3);
	return super.decomposeTag(s);
    }


    /** IF THE GIVEN SEGMENT REPRESENTS THE END OF A MESSAGE, CLEAR
        THE MESSAGE TAG, AND RETURN THE PREVIOUS VALUE  (OVERRIDE)         **/
    String getMessageEnd(Segment currentSegment) {
		if (!currentSegment.name().equals("SE")) {
				return null;
        }

		// Clearing the tag means a second SE without a new ST gets null.
		String x = m_msg;
		m_msg = null;
		return x;
    }

    /** RETURN TRUE IF TERM IS THE RESET TAG (IEA) FOR THIS DIALECT.      **/
    boolean isReset(String term) {
		// The tag matches only when it stands alone or is followed by the element separator, so a
		// longer tag such as "IEAX" is not taken for IEA.
		return (term.length() >= 3) &&
				(term.charAt(0) == 'I') &&
				(term.charAt(1) == 'E') &&
				(term.charAt(2) == 'A') &&
				((term.length() == 3) ||
						(term.charAt(3)==m_symbol.charElement()));
    }

    /** RETURN TRUE IF TERM IS THE START OF MESSAGE (IE ST) SEGMENT.      **/
    boolean isMessageStart(String term) {
		return (term.length() >= 2) &&
				(term.charAt(0) == 'S') &&
				(term.charAt(1) == 'T') &&
				((term.length() == 2) ||
						(term.charAt(2) == m_symbol.charElement()));
    }


    /** RETURN TRUE IF TERM IS THE END OF MESSAGE (IE SE) SEGMENT.        **/
    boolean isMessageEnd(String term) {
		return (term.length() >= 2) &&
				(term.charAt(0) == 'S') &&
				(term.charAt(1) == 'E') &&
				((term.length() == 2) ||
						(term.charAt(2) == m_symbol.charElement()));
    }


    /** RETURN TRUE IF TERM IS THE FINALE (IE IEA) TAG FOR THIS DIALECT.   **/
    boolean isFinale(String term) {
		return (term.length() >= 3) &&
				(term.charAt(0) == 'I') &&
				(term.charAt(1) == 'E') &&
				(term.charAt(2) == 'A') &&
				((term.length() == 3) ||
						(term.charAt(3) == m_symbol.charElement()));
    }

    /**
     * IF AN ISA CONTROL NUMBER IS REMEMBERED, BUT THERE IS NO FINALE
     * OF INTERCHANGE (IEA), THEN CREATE ONE. OTHERWISE, DO NOTHING.
     * RETURN A BOOLEAN INDICATING SUCCESS.
	 */
    boolean autoFinale(XWriter w, int n) throws Exception {
		// An IEA that was already seen needs no synthetic one.
		if (memorized("IEA")) {
			return true;
        }

		// The IEA is built only when ISA13 was remembered; with no writer it goes to the EDI
		// output, otherwise to the XML writer.
		String x = remember("ISA",13);
		if (x != null) {
			Segment rseg = createSegment("IEA",n);
			if (w == null) {
				rseg.writeEDI(m_out);
			}
			else {
					rseg.writeXML(w);
			}
			return true;
        }
		return false;
	}

    /** RETURN TRUE IF TERM IS THE START OF A GROUP (IE GS) SEGMENT.      **/
    boolean isGroupStart(String term) {
		return (term.length() >= 2) &&
				(term.charAt(0) == 'G') &&
				(term.charAt(1) == 'S') &&
				((term.length() == 2) ||
						(term.charAt(2) == m_symbol.charElement()));
    }


    /** RETURN TRUE IF TERM IS THE END OF A GROUP (IE GE) SEGMENT.        **/
    boolean isGroupEnd(String term) {
		return (term.length() >= 2) &&
				(term.charAt(0) == 'G') &&
				(term.charAt(1) == 'E') &&
				((term.length() == 2) ||
						(term.charAt(2) == m_symbol.charElement()));
    }

	/**
	 <p>Return all message versions for which X12 resource data is present.
	 A version is a six-digit code: three digits for the major release,
	 two digits for the minor release and one final digit.</p>
	 <p>The result is a comma-delimited string.</p>
	 */
	public static String getVersions() {
		X12 xh;
		try {
			xh = new X12();
		}
		catch (ConverterException ce) {
			return ce.getMessage();
		}

		/* LOOP THROUGH THE MAJOR RELEASES FROM 001 UP TO TWO YEARS PAST
		   THE CURRENT YEAR, AND THROUGH THEIR MINOR RELEASES 00 TO 99.
		   A MAJOR RELEASE IS LEFT AFTER FIVE MINOR RELEASES WITHOUT
		   ANY RESOURCES.  */
		StrBuilder sb = new StrBuilder(100);
		// Major releases are tried up to two years past the current year, taken modulo 1000; a
		// current year of 2024 gives 26, so "001" to "026" are probed.
		int maxYear = (Calendar.getInstance().get(Calendar.YEAR)+2) % 1000;
		int ii, rm;
		char c1;
		char c4;
		boolean any;
		String xx;
		StrBuilder sb2 = new StrBuilder("??????");
		// 1000+ii is used to get three zero-padded digits, e.g. ii=7 gives "1007", so characters 1
		// to 3 are "007".
		for (ii=1; ii<=maxYear; ii++) {
			xx = Integer.toString(1000+ii);
			sb2.setCharAt(0,xx.charAt(1));
			sb2.setCharAt(1,xx.charAt(2));
			sb2.setCharAt(2,xx.charAt(3));
			rm = 5;
			// 'd' is 100, so c1 runs from 0 to 99; 100+c1 supplies the two zero-padded minor
			// digits.
			for (c1=0; c1<'d'; c1++) {
				xx = Integer.toString(100+c1);
				sb2.setCharAt(3,xx.charAt(1));
				sb2.setCharAt(4,xx.charAt(2));

				// check for all digits
				any = false;
				StrBuilder sb3 = new StrBuilder();
				for (c4='0'; c4<='9'; c4++) {
					sb2.setCharAt(5,c4);

					String key = sb2.toString();
					// Deep lookups are turned off so that only exact six-digit keys count as
					// present; the finally block turns them back on even if the lookup fails.
					xh.m_digdeep = false;
					try {
						if (xh.getResource("XMB", key, null, false) != null) {
							if (sb3.length()>0) {
								sb3.append(',');
							}
							sb3.append(sb2.toString());
							any = true;
						}
					}
					catch (IOException ie) {
					}
					finally {
						xh.m_digdeep = true;
					}
				}
				if (any) {
					if (sb.length()>0) {
						sb.append(',');
					}
					sb.append(sb3);
					continue;
				}

				// rm is not reset by a hit, so a major release is abandoned at its fifth empty
				// minor release in total, not at the fifth in a row.
				if (--rm == 0) {
					break;
				}
			}
		}

		return sb.toString();
	}

	/** Return a list of supported body versions, as loaded by getResource */
	public String[] getBodyVersionList() {
		String s = getVersions();
		// An empty version list still yields one empty element, because splitting an empty string
		// gives an array of one empty string.
		return s.split(",");
	}

	/** Return a list of supported header versions, as loaded by getResource */
	public String[] getHeaderVersionList() {
		return null;
	}

	/**
	 Return the messages associated with a comma-delimited list of versions,
	 as listed in the "XMB" resource data.
	 <p>
	 The result has one line per message, sorted within each version.  Each
	 line holds the version, the X12 message key and the message name,
	 delimited by equals signs.</p>
	 <p>Messages that end with an asterisk are omitted.</p>
	 */
	public static String getMessages(String version) {
		X12 xh;
		try {
			xh = new X12();
		}
		catch (ConverterException ce) {
			return ce.getMessage();
		}

		StrBuilder sb = new StrBuilder(1000);
		String key;
		// Each comma-delimited key is handled in turn; a read failure for one version is swallowed
		// and leaves only the messages gathered before it.
		while (version.length()>0) {
			if (version.indexOf(',')==-1) {
				key=version;
				version="";
			}
			else {
				key=version.substring(0,version.indexOf(','));
				version=version.substring(version.indexOf(',')+1);
			}
			Iterator i;
			// The key is "version=message", so the lines are sorted by message within each
			// version, and versions keep their input order.
			TreeMap tm = new TreeMap();
			try {
				for (i = xh.listMessages("XMB",key); i.hasNext();) {
					String t = (String)i.next();
					// Messages whose key ends in an asterisk are left out.
					if (t.charAt(t.length()-1)=='*') {
						continue;
					}
					String msgName = xh.lookupMessage(t,"XMB",key, null);
					t=key+"="+t;
					tm.put(t,t+'='+msgName);
				}
			}
			catch (IOException ie) {
			}
			for (i=tm.values().iterator(); i.hasNext();) {
				if (sb.length()>0) {
					sb.append('\n');
				}
				sb.append((String)i.next());
			}
		}
		return sb.toString();
	}

	/**
	 Write the schema and/or the template for a specific X12 message to
	 the given locations.  Returns an error message, or an empty string
	 on success.
	 */
	public static String getSchema(String destSchema,
				String destTemplate, String user, int stylus,
				String version, String key) throws IOException {
		EDI jedi = new EDI();
		jedi.setAdapterParam("dialect", "X12");
		jedi.setAdapterParam("version", version);
		jedi.setAdapterParam("message", key);
		if (user!=null && user.length()>0) {
			jedi.setAdapterParam("user", user);
		}
		jedi.updateParams();

		Flags o;
		OutputStream os = null;
		OutputStream ot = null;
		XWriter2Text xw = null;
		OutputStreamWriter osw = null;
		IOException failed = null;
		StUrl sut;
		try {
			o = new Flags(jedi);
			o.setFlagsFromStylus(stylus);

			if (destSchema!=null && destSchema.length()>0) {
				sut = StUrl.newInstance(destSchema);
				os = FileHelpers.getStaticResolver().createOutputStream(sut.getCanonical(),null);
				xw = new XWriter2Text(os, "UTF-8");
			}
			if (destTemplate!=null && destTemplate.length()>0) {
				sut = StUrl.newInstance(destTemplate);
				ot = FileHelpers.getStaticResolver().createOutputStream(sut.getCanonical(),null);
				osw = new OutputStreamWriter(ot, "UTF-8");
			}
			getSchema(xw, osw, o);
		}
		catch (Exception ee) {
			return ee.getMessage();
		}
		finally {
			// The inner getSchema flushes both writers in its finally block, so the UTF-8 encoders
			// are emptied before the underlying streams are flushed and closed here.
			if (os!=null) {
				try {
					os.flush();
				}
				catch(IOException ie) {
					failed = ie;
				}
				try {
					os.close();
				}
				catch(IOException ie) {
					failed = ie;
				}
			}
			if (ot!=null) {
				try {
					ot.flush();
				}
				catch(IOException ie) {
					failed = ie;
				}
				try {
					ot.close();
				}
				catch(IOException ie) {
					failed = ie;
				}
			}
		}
		// A failed flush or close is reported as well.
		return failed == null ? "" : failed.getMessage();
	}

	public static void getSchema(XWriter schWriter,
								 Writer tmpWriter,
								 Flags flags) throws Exception {
		X12 xh = (X12)flags.getDialect();

		Flags.FlagsMessage xf = flags.getMessageSequence()[0];
		String key = xf.getMessage();
		xf = flags.getMessageSequence()[0];
		// The version is normalized to six digits before the dictionary is loaded, e.g. "4010"
		// becomes "004010".
		xf.setVersion(cleanISA12(xf.getVersion(), 6));

		xh.loadDictionary(null, flags.getVersion(), key);
		try {
			if (schWriter!=null) {
				Schema sch = new Schema(flags);
				sch.emitSchema(schWriter);
			}
			if (tmpWriter!=null) {
				xh.emitTemplate(tmpWriter,flags);
			}
		}
		catch (SAXException se) {
			// Callers see only IOException; a wrapped IOException is rethrown as it is, and any
			// other SAXException is wrapped with itself as the cause.
			if (se.getException() instanceof IOException) {
				throw (IOException)se.getException();
			}
			else {
				IOException ioe =
						new IOException(se.getMessage());
				ioe.initCause(se);
				throw ioe;
			}
		}
		finally {
						if (schWriter!=null) {
							schWriter.flush();
						}
			if (tmpWriter!=null) {
				tmpWriter.flush();
			}
		}
	}

	/**
	 Load the dictionary tables for a given version and message type
	 (OVERRIDES).  The user id is not used.
	 The method returns an array containing the code list version, and
	 the conformance version (always null) respectively.
	 */
	String[] loadDictionary(String userid, String version, String msgt)
			throws IOException {

		loadGroups("XGB", version, msgt, normal);
		loadSegments("XSB", version, normal);
		loadComposites("XCB", version, normal);
		loadElements("XEB", version, normal);
		loadInterceptions(version);
		// The first entry is the code list version; the second is always null.
		return new String[] {version, null};
	}

	/**
	 Given a message type, load its message map and return its definition.
	 A four-character message type is cut to its first three characters.
	 */
	public MessageDefinition getMessageDefinition(String version,
		String mTag, boolean loadSegs) throws IOException {
		// A four-character message type keeps only its first three characters.
		if (mTag!=null && mTag.length()==4) {
			mTag=mTag.substring(0,3);
		}
		// ONLY THE MESSAGE MAP
		loadGroups("XGB", version, mTag, normal);

		return getMessageDefinition();
	}

	/**
	 Load segments for a given version.
	 */
	public void loadSegmentCache(String version) throws IOException {
		loadSegments("XSB", version, normal);
	}


	/** (OVERRIDE) Load composites for a given version. */
	public void loadCompositeCache(String version) throws IOException {
		loadComposites("XCB", version, normal);
	}


	/**
	 Load elements for a given version.
	 */
	public void loadElementCache(String version) throws IOException {
		loadElements("XEB", version, normal);
	}


	/**
	 Load the message list for a given version; the key is ignored.
	 */
	public void loadMessageCache(String version, String key)
			throws IOException {
		loadMessages("XMB", version, normal);
	}


    /** RETURN THE TAG FOR THE START OF A STANDARD MESSAGE (IE ST).        **/
    public String getMessageStartName() {
		return "ST";
    }


	/** RETURN THE TAG FOR THE END OF A STANDARD MESSAGE (IE SE).          **/
    public String getMessageEndName() {
		return "SE";
    }

    /** RETURN THE CURRENT VERSION/RELEASE (OVERRIDE) */
    protected String m_version = null;
    public String getVerRel() {
		return m_version;
	}


	// (OVERRIDE) THE VERSION IS USED AS IT IS
	String getVerRel(String version, String release) { return version; }

    /** RETURN TRUE IF THE GIVEN NAME IS A TAG FOR A MESSAGE ELEMENT. THIS
     *  IS  DETERMINED HEURISTICALLY. (OVERRIDE)                          */
    protected boolean isMessageElement(String term) {
	        // For example, "TS_850" is a message element, while "TS_85" and "TS_85A" are not.
	        if (term==null || term.length()!=6) {
				return false; // MUST BE SIX CHARACTERS LONG
			}
			if (!term.startsWith("TS_")) {
                return false; // MUST START WITH "TS_" PREFIX STRING
            }
			for (int ii=3; ii<6; ii++) { // MUST BE DIGITS AS LAST 3 CHARS
				if (term.charAt(ii)<'0' || term.charAt(ii)>'9') {
					return false;
                }
            }
            return true;
    }


	/**
	 * FORMAT A LITERAL STRING TO ENSURE THAT IT'S A VALID FIVE OR SIX
	 * CHARACTER NUMERIC DEFINITION FOR A VERSION.  DIGITS
	 * ARE EXTRACTED FROM IT, AND THEN ZERO PADDING IS ADDED ON THE LEFT
	 * AND RIGHT.  IF THE STRING IS NULL, ZEROS ARE RETURNED INSTEAD.
     */
	public static String cleanISA12(String vers, int sig) {
		if (vers==null) {
			return (sig==5 ? "00000" : "000000");
		}
		// All digits are gathered into one integer, so separators and letters are ignored and
		// leading zeros are lost.
		int acc = 0;
		for (int ii=0; ii<vers.length(); ii++) {
			if (vers.charAt(ii)<'0' || vers.charAt(ii)>'9') {
				continue;
			}
			acc = acc*10+vers.charAt(ii)-'0';
		}
		String ss = Integer.toString(acc);
		// Two zeros are put back on the left and three on the right before cutting to sig
		// characters. For example, "004010" gives 4010, then "004010000", so six digits give
		// "004010" and five give "00401". "004010X098A1" gives 40100981, so six digits give
		// "004010".
		ss="00"+ss+"000";
		return ss.substring(0,sig);
	}


 	public void resniff(String first, UnoBuffer data, EDI edi)
		 throws IOException {
		 // Only an ISA restarts separator detection; the symbols are reset first so that values
		 // from the previous interchange do not carry over.
		 if (first.equals("ISA")) {
			 edi.getSymbol().reset();
			 sniffISA(data, 0, edi);
		}
	}


	/** SNIFF THE X12 ISA SEGMENT, AND SET THE SEPARATORS FROM IT. */
	static void sniffISA(UnoBuffer data, int start, EDI edi)
		throws IOException {
		// Take 106 characters
		char[] first106 = new char[106];
		if (data.peek(first106, start)==-1) {
			edi.error(Erc.E99, new EDIContext("ISA", null), "ISA");
		}
		// Later refills read from just past the 106 characters already peeked.
		start += first106.length;

		// Take the separators from their fixed positions.  They may
		// hold garbage when the ISA is not of fixed length.
		char elem  = first106[3];
		// In a fixed-length ISA, ISA11 is at character 82, ISA16 at 104 and the segment terminator
		// at 105.
		char repet = first106[82];
		char comp  = first106[104];
		char seg   = first106[105];

		// If the element separator is missing from any of its fixed
		// positions, split the ISA on it and take the separators from
		// ISA11 and ISA16 instead.
		if ( (elem != first106[ 6])
				|| (elem != first106[17])
				|| (elem != first106[20])
				|| (elem != first106[31])
				|| (elem != first106[34])
				|| (elem != first106[50])
				|| (elem != first106[53])
				|| (elem != first106[69])
				|| (elem != first106[76])
				|| (elem != first106[81])
				|| (elem != first106[83])
				|| (elem != first106[89])
				|| (elem != first106[99])
				|| (elem != first106[101])
				|| (elem != first106[103])
			) {
			String x = new String(first106);
			// At most 17 parts are kept: element 11 is ISA11, and element 16 holds ISA16 followed
			// by the segment terminator.
			String elements[] = Str.split(x, elem, 17);
			if (elements.length>16) {
				if (elements[11]!=null && elements[11].length()<=1) {
					if (elements[16]!=null && elements[16].length()>1) {
						// An empty ISA11 is taken as 'U'.
						repet = (elements[11].length()==0 ? 'U'
								: elements[11].charAt(0));
						comp =  elements[16].charAt(0);
						seg =   elements[16].charAt(1);
					}
				}
			}
		}

		if (elem == repet || elem == comp || elem == seg ||
		    (!Symbol.isValidSeparator(comp)) ||
		    (!Symbol.isValidSeparator(seg))
		   ) {
			// The separators are not consistent; there may be CR/LF
			// characters in the middle of the ISA.

			// Strip CR/LF from the first 106
			int newLength = 0;
			// CR and LF are removed in place, and the characters after them move left.
			for (int jj = 0; jj < first106.length; jj++) {
				if (first106[jj] != '\r' &&
				    first106[jj] != '\n') {
					first106[newLength++] = first106[jj];
				}
			}

			// Fill up to 106 characters after stripping CR/LF
			while (newLength < first106.length) {
				// The gap left by removed line breaks is filled from the data that follows; past
				// the end of the data, spaces are used.
				int cc = data.peekChar(start++);
				if (cc==-1) {
					cc=' ';
				}
				first106[newLength++] = (char)cc;
			}

			// Set separators again
			repet = first106[82];
			comp =  first106[104];
			seg =   first106[105];
		}

		// REPORT IF THERE'S STILL CONFLICT IN SEPARATORS ASSIGNMENTS
        if (elem == repet || elem == comp || elem == seg ||
		    (!Symbol.isValidSeparator(comp)) ||
		    (!Symbol.isValidSeparator(seg))
		) {
			edi.error(Erc.E98, new EDIContext("ISA", null));
		}

		// SET SEPARATORS
		Symbol s = edi.getSymbol();
		s.forceElement(elem);
		s.forceRepeat(repet);
		s.forceComponent(comp);
		s.forceSegment(seg);

		// X12 has no release character
		s.offRelease();

		// Syntax versions before 00402 have no repetition separator
		if (AdapterHelpers.toInteger(cleanISA12(new String(first106,84,5),5))
				< 402) {
			// ISA12 is at characters 84 to 88, so "00401" gives 401, which is below 402, and the
			// repetition separator is turned off.
			s.offRepeat();
		}
		else {
			s.fixRepeat();
		}
	}


    /** CALLED BY parser TO DETERMINE WHETHER AN APPROPRIATE ADAPTER EXISTS
        FOR THE CURRENTLY-SPECIFIED DATA. IF SO, RETURN ITS INSTANCE.  IF
        NOT, RETURN NULL.
		*/
	static Dialect sniff(UnoBuffer data, Parser ing) throws IOException {

		int start;
		// Leading spaces, tabs, line breaks and NULs are skipped; at the end of the data, peekChar
		// gives -1, which is not in the set, so the loop stops.
		for (start=0; " \t\r\n\0".indexOf((char)data.peekChar(start))>=0;
						start++) {
		}

		// MUST IMMEDIATELY BEGIN WITH THE ISA TAG
		if (!data.matches("ISA", start)) {
			return null;
		}

		sniffISA(data, start, ing.getEDI());

		// SEGMENTS ARE READ FROM THE BUFFER FROM HERE ON
		ing.setSegmenter(new GenericSegmenter(ing.getEDI(), data));

		// DECIDE WHICH SUBDIALECT FLAVOR OF X12 TO USE
		String guide = null;
		boolean atis = false;
		EDI edi = ing.getEDI();
		// ATIS is tried first; HIPAA is tried only if ATIS was not detected, and plain X12 is used
		// when neither matches.
		if (edi.getAutoDetectATIS()) {
			atis = ATIS.sniffATIS(edi, ing);
		}
		if (!atis && edi.getAutoDetectHIPAA()) {
			guide = HIPAA.sniffHIPAA(edi, ing);
		}

		// CREATE APPROPRIATE DIALECT INSTANCE
		Dialect dr = null;
		if (atis) {
			dr = new ATIS(edi, null, ing);
		}
		else {
			if (guide != null) {
				dr = new HIPAA(edi, null, ing);
				((HIPAA)dr).setInitialVersion(guide);
			}
			else {
				dr = new X12(edi, null, ing);
			}
		}
		return dr;

	}


	/** RETURN TRUE IF, WITHIN THE FIRST h SEGMENTS, A USE OF ELEMENT c
	    IN THE MESSAGE CARRIES THE VALUE q.
		*/
	static boolean sniffX12(EDI ed, Parser ing, String c, String q, int h)
			throws IOException {

		// CREATE AN X12 ONCE ONLY
		String dvr = null;
		String dvm = null;
		X12 eh = new X12(ed, null, ing);
		char ele = ed.getSymbol().charElement();
		char sep = ed.getSymbol().charComponent();
		char esc = ed.getSymbol().charRelease();

		// TAKE A LOOK AT THE FIRST h SEGMENTS
		Dialect.Usage map = null;
		boolean ret = false;
		// The scan stops at the first SE or GE, at a failed table load, at an ST with no type or
		// no usage of element c, or at the first match.
		for (int ii=1; ii<=h; ii++) {

			// GET THE INCOMING SEGMENT ON THIS RUN
			SegWrapper seg = ing.getSegment(ii);
			if (seg == null) {
				break;
			}
			String name = seg.getName();

			// SNIFF FOR THE MESSAGE RELEASE
			if (name.equals("GS")) {
				// nth counts the segment tag as field 1, so field 9 is GS08 and field 2 is ST01.
				dvr = AdapterHelpers.nth(seg.getBuffer(), 9, ele, esc);
				eh.setMessageRelease(dvr);
			}

			// SNIFF FOR MESSAGE TYPE
			else if (name.equals(eh.getMessageStartName())) {
				dvm = AdapterHelpers.nth(seg.getBuffer(), 2, ele, esc);
				eh.setMessageType(dvm);
				try {
					eh.loadGroups("XGB", dvr, dvm, normal);
					eh.loadSegments("XSB", dvr, normal);
					eh.loadComposites("XCB", dvr, normal);
				} catch (EDIConverterException ce) {
					break;
				}

				// ALL DONE IF NO MESSAGE TYPE
				if (dvm == null) {
					break;
				}

				// SAVING MAPPING FOR THIS MESSAGE TYPE
				map = eh.findElementUsage(dvm, c);
				if (map == null) {
					break;
				}
			}

			// END OF MESSAGE OR GROUP, WE ARE FINISHED
			else if ("SE".equals(name) || "GE".equals(name)) {
				break;
			}

			else if (map!=null && map.contains(name)) {
				Iterator i = map.elements(name).iterator();
				String xx;
				while (!ret && i.hasNext()) {
					xx = (String)i.next();
					// A usage entry is either an element position or "element.component", e.g.
					// "3.2" means component 2 of element 3.
					int pos = xx.indexOf('.');
					if (pos==-1) {
						pos = Integer.parseInt(xx);
						xx = AdapterHelpers.nth(seg.getBuffer(), pos+1, ele, esc);
					}
					else {
						int pos1=pos;
						pos=Integer.parseInt(xx.substring(0,pos));
						pos1=Integer.parseInt(xx.substring(pos1+1));
						xx = AdapterHelpers.nth(seg.getBuffer(), pos+1, ele, esc);
						xx = AdapterHelpers.nth(xx, pos1, sep, esc);
					}
					if (q.equals(xx)) {
						ret = true;
					}
				}
				if (ret) {
					break;
				}
			}
		}

		// RESTORE BEFORE RETURNING
		if (dvm!=null) {
			// The message type and tables set while sniffing are cleared again; errors during this
			// unwinding are swallowed.
			eh.setMessageType(null);
			try {
				eh.loadSegments(null, null, normal);
				eh.loadComposites(null, null, normal);
				eh.loadElements(null, null, normal);
			}
			catch (Exception ie) {
				//swallow un-wind errors
			}
		}
		if (dvr!=null) {
			eh.setMessageRelease(null);
		}
		return ret;
	}


    boolean usesRepeat() {
		return !m_pre00402;
    }


    /**
	 Set the context of the current segment, which is done at the
	 start of processing in some adapters to help constrain conditions.
	 */
	void deduceContext(Segment current) throws IOException {
		// Any segment other than the envelope segments leaves the context at 0.
		m_context = CONTEXT_NONE;
		if (current.name().equals("ISA")) {
			contextISA(current);
			m_context = CONTEXT_START_INTERCHANGE;
		}
		else if (current.name().equals("GS")) {
			contextGS(current);
			m_context = CONTEXT_START_GROUP;
        }
        else if (current.name().equals("GE")) {
			contextGE(current);
			m_context = CONTEXT_END_GROUP;
        }
        else if (current.name().equals("ST")) {
			contextST(current);
			m_context = CONTEXT_START_MESSAGE;
        }
        else if (current.name().equals("SE")) {
			contextSE(current);
			m_context = CONTEXT_END_MESSAGE;
        }
        else if (current.name().equals("IEA")) {
			contextIEA(current);
			m_context = CONTEXT_END_INTERCHANGE;
		}
    }


    // CONTEXT HANDLERS
    //  These handlers are used to maintain context on the ISA, GS, ST
    //  segments respectively.  This paves the way for subsequent data to
    //  be processed.
	void contextISA(Segment current) throws IOException {

		// WE ARE IN A FRESH ENVELOPE
		incrementAllReset();

		// detect version
		m_version = cleanISA12(current.getValueRep1(12),5);
		// ISA12 is read as five digits, e.g. "00401", so the flags below compare against 303, 400
		// and 402.
		setSyntaxVersion(m_version);

		// check version
		m_pre00303 = (AdapterHelpers.toInteger(m_version) < 303);
		// These flags are computed before a release older than 00303 is raised to 00303, so they
		// still describe the release actually received.
		m_pre00400 = (AdapterHelpers.toInteger(m_version) < 400);
		m_pre00402 = (AdapterHelpers.toInteger(m_version) < 402);
		if (m_pre00303) {
			m_edi.warning(Erc.E66, new StandardContext((StandardSegment)current, 12, 0, 0, 1), getName(), m_version, "00303");
			m_version = "00303";
			setSyntaxVersion(m_version);
		}

		// set code list version to the present syntax version
		m_version = m_version + '0';
		// A "0" is appended to the five-digit syntax version to form a six-digit release, e.g.
		// "00401" becomes "004010", which keys the tables.
		setCodeListVersion(m_version);

		// Load segment tables for this version
		loadSegments("XSB",m_version,normal);
		loadComposites("XCB",m_version,normal);
		loadElements("XEB",m_version,normal);

		// special requirements
		loadSpecial("XHB",m_version,"CTT");

		// Load element interception table if any
		loadInterceptions(m_version);
    }

    void contextGS(Segment current) throws IOException {
		// start a new group, setting the group, and getting controlling org
		setGroup(current);
		setControllingAgency(current.getValueRep1(7));

		// detect version
		m_version = cleanISA12(current.getValueRep1(8),6);
		// GS08 is read as six digits, so the thresholds here are 3030 and 4020; m_pre00400 keeps
		// its ISA value.
		m_pre00303 = (AdapterHelpers.toInteger(m_version) < 3030);
		m_pre00402 = (AdapterHelpers.toInteger(m_version) < 4020);

		if (m_pre00303) {
			m_edi.warning(Erc.E66, new StandardContext((StandardSegment)current, 8, 0, 0, 1),
				getName(), m_version, "003030");
			m_version = "003030";
		}

		// Load the tables again when the message release changes
		if (getMessageRelease()==null ||
				!getMessageRelease().equals(m_version)) {
			// The tables are reloaded only when GS08 differs from the previous group, so
			// consecutive groups of one release reuse them.
			setCodeListVersion(m_version);
			setMessageRelease(m_version);
		    loadSegments("XSB",m_version,normal);
		    loadComposites("XCB",m_version,normal);
		    loadElements("XEB",m_version,normal);

			// SPECIAL TABLES NEED RE-LOADING IF VERSION HAS CHANGED
			loadSpecial("XHB",m_version,"CTT");

			// Load element interception table if any
			loadInterceptions(m_version);
		}
		if (getMessageRelease()!=null) {
			setMessageVersion(getSyntaxVersion());
			setSyntaxRelease(getMessageRelease());
		}
    }

    void contextGE(Segment current) throws IOException {
		// FINISH THE CURRENT GROUP
		unsetGroup(current);
	}

    void contextST(Segment current) throws IOException  {
		// SET THE MESSAGE TYPE
		String value = AdapterHelpers.trimWhitespace(current.getValueRep1(1));
		setMessageType(value);

		// CHECK FOR VALID MESSAGE TYPE WHEN VALIDATION IS ON
		String x = lookupMessage(value,"XMB",getCodeListVersion(),null);
		// An unknown message type is fatal only when validation is on; otherwise the message name
		// stays unset.
		if (x!=null) {
			setMessageName(x);
		}
		else if (m_edi.getValidate()) {
				m_edi.fatal(Erc.E52, new EDIContext(current),
					getMessageType(), getCodeListVersion());
		}

		// An ST with no GS08 release before it cannot load a message map.
		if (getMessageRelease()==null) {
			m_edi.fatal(Erc.E55, new EDIContext(current), "GS08", "GS");
			return;
		}
		loadGroups("XGB",getMessageRelease(),value,normal);
	}

	void contextSE(Segment current) throws IOException  {
		// FINISH THE CURRENT MESSAGE, CLEARING ITS TYPE
		setMessageType(null);
		setMessageName(null);
	}

	void contextIEA(Segment current) throws IOException  {
		// A group still open at IEA is reported once, and the flag is cleared so that it is not
		// reported again.
		if (m_ingroup) {
			m_edi.error(Erc.E76, new EDIContext(current),
						"GS", "GE");
			m_ingroup = false;
		}
	}

	protected long m_specialHash = 0;
	void incrementSpecialCount(String name) {
		if (m_specialCountSegment == null) {
			return;
		}
		if (m_specialCountSegment.equals(name)) {
			m_specialCount++;
		}
	}

	/* Accumulate a hash of the digits of the chosen element; a null value
	   starts a new message */
	void incrementSpecialHash(String name, int pos, int sub, int len,
				String value) {
		// A null value marks a new message: the CTT rules for its type are picked, and the hash
		// restarts at zero.
		if (value==null) {
			pickSpecial();
			m_specialHash = 0;
			return;
		}
		if (m_specialHashSegment == null) {
			return;
		}
		if (pos==m_specialHashPos &&
			sub==m_specialHashSub &&
			m_specialHashSegment.equals(name)) {
			long number = 0;
			boolean digitSeen = false;
			boolean stop = false;
			char c;
			int jj;
			for (jj=0; jj<value.length() && !stop; jj++) {
				c = value.charAt(jj);
				switch (c) {
					case '0': case '1': case '2': case '3': case '4':
					case '5': case '6': case '7': case '8': case '9':
						// Only digits are accumulated; signs and decimal points are skipped, so
						// "-12.50" adds 1250.
						number = number*10+c-'0';
						digitSeen=true;
						break;
					case '+': case '-': case '.':
						break;
					case ' ': case '\t': case '\r': case '\n':
						// Whitespace ends the number only after a digit has been seen; leading
						// blanks are passed over.
						stop=digitSeen;
						break;
					case 'E':
						// Digits read before an 'E' or any other character still count, e.g.
						// "12E3" adds 12.
						stop = true;
						break;
					default:
						stop = true;
				}
			}
			m_specialHash += number;
			return;
		}
	}

	// SPECIAL HANDLING FOR CTT
	// Per message type: the segment to count, and optionally the
	// segment.position[.sub] of the element to hash.
	protected Bag m_special = null;
	protected String m_specialCountSegment = null;
	protected String m_specialHashSegment = null;
	protected int m_specialHashPos = 0;
	protected int m_specialHashSub = 0;

	/** LOAD THE SPECIAL TABLE */
	private void loadSpecial(String tag, String version, String code)
			throws IOException {
		if (version==null) {
			m_special = null;
		}
		else {
			m_special = getResource(tag, m_version, code, false);
		}
	}


	/** INTERPRET THE SPECIAL TABLE WITH THE CONTEXT OF THE CURRENT MESSAGE */
	private void pickSpecial() {
		m_specialCountSegment = null;
		m_specialHashSegment = null;
		m_specialHashPos = 0;
		m_specialHashSub = 0;
		if (m_special == null) {
			return;
		}

		String xx = getMessageType();
		if (xx == null) {
			return;
		}
		// The table entry is either "COUNTSEG" or "COUNTSEG,HASHSEG.position" with an optional
		// ".sub", e.g. "AAA,BBB.2.1" counts AAA and hashes component 1 of element 2 of BBB.
		xx = m_special.get(xx);

		if (xx!=null) {
			int pos = xx.indexOf(',');
			if (pos == -1) {
				m_specialCountSegment = xx;
			}
			else {
				m_specialCountSegment = xx.substring(0, pos);
				String yy = xx.substring(pos+1);
				pos = yy.indexOf('.');
				m_specialHashSegment = yy.substring(0, pos);
				yy = yy.substring(pos+1);
				pos = yy.indexOf('.');
				if (pos==-1) {
					m_specialHashPos = Integer.parseInt(yy);
				}
				else {
					m_specialHashPos =
						Integer.parseInt(yy.substring(0, pos));
					m_specialHashSub =
						Integer.parseInt(yy.substring(pos+1));
				}
			}
		}
	}

    /** ADDITIONAL EXTENSIONS TO STORE ISA/IEA/GS/GE/ST/SE SEGS */
    void memorize(Segment x) {

		m_current = x;
		if (m_current == null) {
			return;
		}

		// MEMORIZE ISA/IEA/GS/GE/ST/SE; ISA STARTS AFRESH
		String name = x.name();
		// An ISA wipes all remembered segments before it is stored; only ISA, IEA, GS, GE, ST and
		// SE are remembered.
		if (name.length()==3
			&& name.charAt(0)=='I'
			&& (name.charAt(1)=='S' || name.charAt(1)=='E')
			&& name.charAt(2)=='A') {
			if (name.charAt(1)=='S') {
				forget();
			}
			super.memorize(x);
		}
		else if (name.length()==2) {
			if (name.charAt(0)=='G' && (name.charAt(1)=='S' ||
						name.charAt(1)=='E')) {
				super.memorize(x);
			}
			else if (name.charAt(0)=='S' && (name.charAt(1)=='T' ||
						name.charAt(1)=='E')) {
				super.memorize(x);
			}
		}
	}

	/** AUTOMATICALLY FILL IN SEGMENT VALUES */
    protected void autofill(Segment segG, boolean fixup) throws IOException {
		X12Segment seg = (X12Segment)segG;

		String name = seg.name();
		if (name.equals("ISA")) {
			if (m_edi.getAuto()) {
				autofill(seg,"ISA", 1, 0, "?eq", 0, 0, "00");
				autofill(seg,"ISA", 2, 0, "?eq", 0, 0, "          ");
				autofill(seg,"ISA", 3, 0, "?eq", 0, 0, "00");
				autofill(seg,"ISA", 4, 0, "?eq", 0, 0, "          ");
				autofill(seg,"ISA", 5, 0, "?eq", 0, 0, "ZZ");
				autofill(seg,"ISA", 7, 0, "?eq", 0, 0, "ZZ");
				autofill(seg,"ISA", 9, 0, "d6", 0, 0, null);
				autofill(seg,"ISA", 10, 0, "t4", 0, 0, null);
			}
			// Separators and ISA12 are normalized even when automatic filling is off.
			if (m_pre00402) {
				// Before 00402, ISA11 is a single digit or upper-case
				// letter; anything else becomes 'U'
				String x = seg.getValueRep1(11);
				char c = (x==null || x.length()==0 ? 'U' : x.charAt(0));
				// Before 00402, ISA11 must be a digit or an upper-case letter; anything else,
				// including an empty value, becomes 'U'.
				if (c < '0' || (c>'9' && c<'A') || c>'Z') {
					c = 'U';
				}
				seg.setValueRep1(11, Character.toString(c));
            }
            else {
				// From 00402 on, ISA11 carries the repetition separator
				String repspec;
				if ("I65".equals(seg.code(11))) {
					if (fixup) {
						// When fixing up, a valid repetition symbol is chosen and hinted so that
						// it differs from the other separators; otherwise the separator in use is
						// written.
						char c = getSymbol().getValidSymbol("ISA11",
								seg.getValueRep1(11),
								'p',
								seg.createContext(11, 0, 0, 0));
						m_symbol.hintNonmatching('p',
												  c,
												  Character.MAX_VALUE);
						repspec = Character.toString(c);
					}
					else {
						repspec = Symbol.encodeSymbol(getSymbol().charRepeat());
					}
					seg.setValueRep1(11, repspec);
				}
			}
			// ISA16 carries the component separator
			if ("I15".equals(seg.code(16))) {
				String repspec;
				if (fixup) {
					char c = getSymbol().getValidSymbol("ISA16",
														seg.getValueRep1(16),
														'c',
														seg.createContext(16, 0, 0, 0));
					m_symbol.hintNonmatching('c',
											  c,
											  Character.MAX_VALUE);
					repspec = Character.toString(c);
				}
				else {
					repspec = Symbol.encodeSymbol(getSymbol().charComponent());
				}
				seg.setValueRep1(16, repspec);
			}
			// Normalize the ISA12 version to five digits
			if ("I11".equals(seg.code(12))) {
				// ISA12 is written as five digits, e.g. "4010" becomes "00401".
				seg.setValueRep1(12,cleanISA12(seg.getValueRep1(12),5));
		    }
        }

		// Everything after this point is filled in only in automatic mode.
		if (!m_edi.getAuto()) {
			return;
		}

		if (name.equals("IEA")) {
			autofill(seg, "IEA", 1, 0, "pk", 0, 0, null);
			autofill(seg, "IEA", 2, 0, "ISA", 13, 0, null);
        }
        else if (name.equals("GE")) {
			autofill(seg, "GE", 1, 0, "ms", 0, 0, null);
			autofill(seg, "GE", 2, 0, "GS", 6, 0, null);
        }
        else if (name.equals("GS")) {

			// fill in GS4: six-digit date before 00400, eight-digit after.
			// If it is missing, use ISA09
			String dates = seg.getValueRep1(4);
			if (dates==null || dates.length()==0) {
				dates = remember("ISA", 9);
			}
			autofill(seg, "GS", 4, 0, (m_pre00400 ? "d6" : "d8"), 0, 0,
				dates);

			// fill in GS5 with a time as long as the given one (4 to 8
			// digits, else 4). If it is missing, use ISA10
            String times = seg.getValueRep1(5);
			if (times==null || times.length()==0) {
				times = remember("ISA", 10);
			}
			// The GS05 time format follows the given length when it is 4 to 8 characters, e.g.
			// "123045" uses "t6"; any other length uses "t4".
			String timeFormat = (times.length()<4 || times.length()>8 ? "t4"
					: "t"+times.length());
			autofill(seg, "GS", 5, 0, timeFormat, 0, 0, times);
        }
        else if (name.equals("SE")) {
			autofill(seg, "SE", 1, 0, "sg", 0, 0, null);
			autofill(seg, "SE", 2, 0, "ST", 2, 0, null);
        }
        else if (name.equals("CTT")) {
	        if (m_specialCountSegment != null) {
				autofill(seg, "CTT", 1, 0, "eq", 0, 0,
						Integer.toString(m_specialCount));
	        }
	        if (m_specialHashSegment != null) {
				// CTT02 keeps only the low ten digits of the hash, e.g. 12345678901 gives
				// 2345678901.
				autofill(seg, "CTT", 2, 0, "eq", 0, 0,
						Long.toString(m_specialHash % 10000000000L));
	        }
        }
	}
    /** VALIDATE FOR STANDARD HEADER SEGMENTS. */
    protected void validate(Segment seg) throws ConverterException {
		// Envelope checks are made only when strict checks are on.
		if (!m_edi.getStrictChecks()) {
				return;
        }

		if (seg.name().equals("IEA")) {
			validate(seg, "IEA", 2, 0, '=', "ISA", 13, 0,
				"Interchange Control Number in %1 and %2 should have same value");
			validate(seg, "IEA", 1, 0, '#', "pk", 0, 0,
				"%1 count of %3 incorrect; should have been %4");
			validate(seg, "IEA", 0, 0, '#', "gs|ge", 0, 0,
				"The number of 'group start' and 'group end' segments is not the same");
			validate(seg, "IEA", 0, 0, '#', "hr|tr", 0, 0,
				"The number of message headers and trailers is not the same");
		}
		else if (seg.name().equals("SE")) {
			validate(seg, "SE", 2, 0, '=', "ST", 2, 0,
				"The Transaction Set Control Number differs between the message start and end");
			validate(seg, "SE", 1, 0, '#', "sg", 0, 0,
				"%1 count of %3 is incorrect; should have been %4");
		}
		else if (seg.name().equals("GE")) {
			validate(seg, "GE", 2, 0, '=', "GS", 6, 0,
				"The group reference number differs between the group start and end");
			validate(seg, "GE", 1, 0, '=', "ms", 0, 0,
				"The number of messages within the group is wrong");
		}
		else if (seg.name().equals("ISA")) {
			validate(seg, "ISA", 13, 0, '!', "", 0, 0,
				"The Interchange Control Number is missing");
		}
	}


	/** RETURN LIST OF ALLOWABLE EDI TYPES (OVERRIDE) */
	public String getExternalTypes() {
		return "AN,B,DT,ID,N,N0,N1,N2,N3,N4,N5,N6,N7,N8,N9,R,TM";
	}

	/** PERFORM TYPE-CHECKING ON THE GIVEN ELEMENT VALUE.
		@param mode       not used by this dialect
		@param context    position of the element, for error reports
		@param multiType  internal type; its first character selects the check
		@param ifc		  the runtype of the element
		@param scale	  decimal scale applied to numeric values
		@param padFlag	  width to pad to; -1 means binary data is encoded
						  and numeric values take no decimals
		@param length     maximum length, or -1
		@param val        value to be checked
		@return the normalized value, plus the extra string from date and
				time checks
	 */
	String[] typecheck(boolean         mode,
				EDIContext      context,
				String			multiType,
				Runtype         ifc,
				int				scale,
				int             padFlag,
				int             length,
				String          val) throws ConverterException {

		// PROCEDURE SHOULD BE ABLE TO HANDLE NULL/EMPTY VALUES
		if (val==null) {
            val="";
		}

		int ii=0;
		int jj=val.length();
		int kk=0;
		StrBuilder sb = new StrBuilder(jj);
		String w = null;
		String extra = null;

		// TYPE-SPECIFIC TRIMMING
		// Dates, ids, numbers and times are trimmed on both sides,
		// strings only on the right, other types not at all.
		switch (multiType.charAt(0)) {
			// Falls through on purpose: these types are trimmed on the left and then on the right,
			// 's' only on the right, and other types not at all.
			case 'h':
			case 'd':
			case 'n':
			case 'i':
			case 'r':
			case 't':
				// Remove leading whitespace
				while (ii<jj && " \t\r\n".indexOf(val.charAt(ii)) != -1) {
					ii++;
				}
				// dropthrough to trim trailing
			case 's':
				// Remove trailing whitespace
				while (ii<jj && " \t\r\n".indexOf(val.charAt(jj-1)) != -1) {
					jj--;
				}
			default:
		}

		// ALLOW EMPTY VALUES THROUGH FOR OPTIONAL ELEMENTS
		if (!ifc.isMandatory() && ii==jj) {
			// An optional element that is blank after trimming is returned empty without any type
			// check.
			return new String[] {"",null};
		}

		// GET DECIMAL SEPARATOR, BECAUSE DEFAULT ISN'T ALLOWED FOR NUMBERS
		char decchr = m_symbol.charDecimal();

		// TYPE-SPECIFIC CASE
		boolean err = false;
		switch (multiType.charAt(0)) {
			case 'b':
				// With padFlag -1 each character is encoded as one byte, keeping its low eight
				// bits, and the result is Base64-encoded.
				if (padFlag == -1) {
					// Encode the characters as Base64
					kk = jj;
					byte[] raw = new byte[jj];
					int pos = 0;
					while (ii<jj) {
						raw[pos++] = (byte)val.charAt(ii++);
					}
					w = new String(Base64.toBase64(raw, 0, raw.length));
					break;
				}
				// Decode Base64, one character per byte
				byte[] decoded;
				try {
					decoded = Base64.fromBase64(val.toCharArray(), 0, val.length());
				}
				catch (IOException ie) {
					m_edi.error(Erc.E15, context,
										 (String)null, (String)null, (String)null,
										 (String)null, ifc.code());
					return new String[] {"",null};
				}
				char[] chars = new char[decoded.length];
				for (int nn=0; nn<decoded.length; nn++) {
					// The bytes are mapped to characters 0 to 255, e.g. byte -1 becomes character
					// 255.
					chars[nn] = (char)(decoded[nn]+256 & 0xff);
				}
				kk = chars.length;
				w = new String(chars);
				break;
            case 'd':
				// The second argument is false only for six-character dates, meaning a declared
				// maximum of 6, or no maximum and a six-character value.
				String[] xx = deduceDate(val,
							!(length == 6 || (length == -1 && jj == 6)),
							false);
				w = xx[0];
				extra = xx[1];

				// GET LENGTH OF THE CORRECTED FIELD
				kk = w.length();
				break;
			case 'i':
			case 'h':
				boolean hadAlpha=false;
				for (; ii<jj && !err; ii++) {
					char c = val.charAt(ii);
					// Only digits and upper-case letters are allowed; lower case is an error.
					if ((c >= '0' && c <= '9') ||
					    (c >= 'A' && c <= 'Z')) {
							hadAlpha |= !(c >= '0' && c <= '9');
							sb.append(c);
							kk++;
					}
					else {
						String vvv = c+"";
						m_edi.error(Erc.E80, context, vvv, "ID", val,
											 (String)null, ifc.code());
						err = true;
                    }
                }
				// pad ID if at all
				if (!err && padFlag>0) {
					while (kk<padFlag) {
						// An ID with a letter is padded with spaces on the right, and an all-digit
						// ID on the left, e.g. "A" becomes "A " and "7" becomes " 7" at width 2.
						if (hadAlpha) {
							// Left justified
							sb.append(' ');
						}
						else {
							// Right justified
							sb.insert(0, ' ');
						}
						kk += 1;
					}
				}
				w = sb.toString();
				break;
			case 'n':
				// HANDLE LEADING DASH IF IT IS THERE
				if (ii<jj && val.charAt(ii)=='-') {
					sb.append('-');
					ii++;
				}
				// SKIP LEADING ZEROS
				while (ii<jj && val.charAt(ii)=='0') {
					// Leading zeros are dropped, so "0012" becomes "12"; a value of zeros only
					// ends up as "0".
					ii++;
				}
				// COPY THE DIGITS, AND A DECIMAL POINT IF ALLOWED
				boolean decseen = false;
				for (; ii<jj && !err; ii++) {
					char c = val.charAt(ii);
					// A decimal separator is accepted only when padFlag is not -1; with -1 it is
					// rejected as a non-digit.
					if (!decseen &&
						c==decchr &&
						padFlag>-1) {
						sb.append('.');
						decseen = true;
						continue;
					}
					if (c < '0' || c > '9') {
						m_edi.error(Erc.E12, context,
											 val, (String)null, (String)null,
											 (String)null, ifc.code());
						err = true;
						break;
					}
					sb.append(c);
				}

				// APPLY THE DECIMAL SCALE
				if (!err && sb.length()>0 && scale!=0) {
					// The scale is applied as negative when padFlag is not -1, and as given when
					// it is -1.
					String u = Numbers.rescale(sb.toString(),
								(padFlag==-1 ? scale : -scale),
								getSymbol().charDecimal(), true);
					sb.setLength(0);
					sb.append(u);
				}

				// DROP THE FRACTION; ONLY ZEROS MAY FOLLOW THE DECIMAL POINT
				if (padFlag>-1) {
					// Trailing zeros after the decimal point are removed, and any fraction that
					// remains is reported before being cut off, e.g. "1.50" reports "1.5" and
					// keeps "1".
					int decPos = -1;
					for (jj=sb.length()-1; decPos==-1 && jj>=0; jj--) {
						if (sb.charAt(jj)==decchr
								|| sb.charAt(jj)=='.'
								|| sb.charAt(jj)==',') {
							decPos = jj;
						}
					}
					if (decPos>-1) {
						while (sb.charAt(sb.length()-1)=='0') {
							sb.deleteCharAt(sb.length()-1);
						}
						if ((sb.length()-1)!=decPos) {
							m_edi.error(Erc.E75, context,
									sb.toString(), (String)null, (String)null,
									(String)null, ifc.code());
						}
						sb.setLength(decPos);
					}
				}

				// LEFT PAD IF NEEDED
				if (!err && padFlag>0) {
					kk = digits(sb);
					while (kk<padFlag) {
						// Zeros go after a leading minus, and only digits count toward the width,
						// e.g. "-5" at width 3 becomes "-005".
						if (sb.length()>0 && sb.charAt(0)=='-') {
							sb.insert(1, '0');
						}
						else {
							sb.insert(0, '0');
						}
						kk += 1;
                    }
                }
				if (sb.length()==0) {
					w = "0";
				}
				else {
					w = sb.toString();
				}
				break;
			case 'r':
				// HANDLE LEADING DASH IF IT IS THERE
				boolean expseen = false;
				boolean expdash = false;
				int expval = 0;
				if (ii<jj && val.charAt(ii)=='-') {
					sb.append('-');
					ii++;
				}
				// LOOK FOR MANTISSA/EXPONENT COMBINATION
				decseen = false;
				for (; ii<jj && !err; ii++) {
					char c = val.charAt(ii);
					// Any of the decimal separator, '.' or ',' is written as '.'; a second one, or
					// one after the exponent, is an error.
					if (c==decchr ||
					    c=='.' ||
					    c==',') {
						if (decseen || expseen) {
							m_edi.error(Erc.E13, context,
												 val, (String)null,
												 (String)null, (String)null,
												 ifc.code());
							err = true;
                        }
						else {
							decseen = true;
							sb.append('.');
                        }
                    }
                    else {
						// 'E' also sets decseen, so a decimal mark after the exponent is rejected;
						// a '-' directly after 'E' makes the exponent negative.
						if (c=='E') {
							decseen = true;
							expseen = true;
							if (ii+1<jj && val.charAt(ii+1)=='-') {
								expdash = true;
								ii++;
                            }
						}
						else {
							if (c<'0' || c>'9') {
								m_edi.error(Erc.E12, context,
												     val, (String)null,
													 (String)null, (String)null,
													 ifc.code());
								err = true;
								break;
                            }
							if (expseen) {
								expval = expval*10+(c-'0');
							}
							else {
								sb.append(c);
                            }
                        }
                    }
                }
				// ADJUST FOR EXPONENT
				if (!err && sb.length()>0) {
					if (expdash) {
						expval = -expval;
                    }
					// The mantissa is shifted by the exponent, e.g. "1.5E-3" passes "1.5" with -3.
					String u = Numbers.rescale(sb.toString(), expval,
								getSymbol().charDecimal(), true);
					sb.setLength(0);
					sb.append(u);
                }
				// LEFT PAD, BASED ON PRECISION, IF NECESSARY
				if (!err && padFlag>0) {
					kk = digits(sb);
					while (kk<padFlag) {
						if (sb.length()>0 && sb.charAt(0)=='-') {
							sb.insert(1, '0');
						}
						else {
							sb.insert(0, '0');
						}
						kk += 1;
                    }
                }
				w = sb.toString();
				break;
			case 's':
				// REMOVE TRAILING WHITESPACE
				while (ii<jj && " \t\r\n".indexOf(val.charAt(jj-1)) != -1) {
					jj--;
				}
				// MOVE TO STRINGBUILDER
				sb.append(val.substring(ii,ii+jj));
				// The length used for the check includes the padding added below.
				kk = sb.length();
				// RIGHT PAD IF NECESSARY
				if (padFlag>0) {
					while (kk<padFlag) {
						sb.append(' ');
						kk++;
					}
				}
				w = sb.toString();
				break;
		    case 't':
				xx = deduceTime(val, jj, false);
				w = xx[0];
				extra = xx[1];

				// GET LENGTH OF THE CORRECTED FIELD
				kk = w.length();
				break;
			default:
				m_edi.fatal(Erc.E16, context,
									 translateInternalToExternalType(multiType),
									 (String)null, (String)null, (String)null,
									 ifc.code());
				w = "";
				break;
		}

		// CHECK MAXIMUM LENGTH OF THE FINAL INTERNAL VALUE
		if (length!=-1 && kk>length) {
			// The limit applies to the final internal value, after padding or encoding.
			m_edi.error(Erc.E5, context,
				kk+"", length+"",
				(String)null, context.getElementName(), ""+kk);
		}
		return new String[] {w,extra};
	}
	//
	// DIGITS COUNTS THE DECIMAL DIGITS IN THE BUFFER.
	//
	static int digits(StrBuilder sb) {
		// Signs and decimal points are not counted, so padding widths refer to digits only.
		int total=0;
		for (int kk=sb.length()-1; kk>=0; kk--) {
			char c = sb.charAt(kk);
			if (c >= '0' && c <= '9') {
				total++;
			}
		}
		return total;
	}


	/** EMIT DEFAULT X12 TEMPLATE (OVERRIDE) */
	public void emitTemplate(Writer w, Flags flags) throws IOException {
		Template t = new Template(w, this, flags);
		t.emitLocals();
		t.emitOpen(getName());
		t.startSegment("ISA");
		t.emitElement(1, 0,0, "00");
		t.emitElement(2, 0,0, "          ");
		t.emitElement(3, 0,0, "00");
		t.emitElement(4, 0,0, "          ");
		t.emitElement(5, 0,0, "ZZ");
		t.emitElement(6, 0,0, "ISENDER        ");
		t.emitElement(7, 0,0, "ZZ");
		t.emitElement(8, 0,0, "IRECEIVER      ");
		t.emitElement(9, 0,0, "{ local:thisDate(6) }");
		t.emitElement(10,0,0, "{ local:thisTime() }");
		// ISA11 carries the repetition separator from 00402 on; the release here has six digits.
		m_pre00402 = (AdapterHelpers.toInteger(flags.getVersion()) < 4020);
		if (usesRepeat()) {
			t.emitElement(11,0,0, Character.toString(getSymbol().charRepeat()));
		}
		else {
			t.emitElement(11,0,0, "U");
		}
		// ISA12 is the first five digits of the six-digit release, e.g. "004010" gives "00401".
		t.emitElement(12,0,0, flags.getVersion().substring(0,5));
		t.emitElement(13,0,0, "999999999");
		t.emitElement(14,0,0, "0");
		t.emitElement(15,0,0, "T");
		t.emitElement(16,0,0, Character.toString(getSymbol().charComponent()));
		t.endSegment();

		String mf = flags.getMessageSequence()[0].getMessage();
		t.startSegment("GS");
		Bag xf = getResource("XTF",flags.getVersion(), null, true);
		String xx = (String)(xf.get(mf));
		if (xx==null) {
			t.emitElement(1,  0,0, "??");
		}
		else if (xx.indexOf(',')==-1) {
			t.emitElement(1,  0,0, xx);
		}
		else {
			// A table entry with a comma gives the GS01 code from its first two characters and a
			// second value from the text after the comma.
			t.emitElement(null, 1,0,0, xx.substring(0,2), xx.substring(3));
		}
		t.emitElement(2,  0,0, "ASENDER");
		t.emitElement(3,  0,0, "ARECEIVER");
		// The third digit of the release is its major version, e.g. "003040" gives a six-digit date.
		if (flags.getVersion().charAt(2) <= '3') {
			t.emitElement(4,  0,0, "{ local:thisDate(6) }");
		}
		else {
			t.emitElement(4,  0,0, "{ local:thisDate(8) }");
		}
		t.emitElement(5,  0,0, "{ local:thisTime() }");
		t.emitElement(6,  0,0, "888888888");
		t.emitElement(7,  0,0, "X");
		t.emitElement(8,  0,0, flags.getVersion());
		t.endSegment();

		if (flags.getGroupWrapper()) {
			t.emitOpen("GROUP");
		}
				// The message element is nested inside the optional GROUP wrapper, which is closed
				// again before GE.
				t.emitOpen("TS_"+mf);
						t.startSegment("ST");
						t.emitElement(1,  0,0, mf);
						t.emitElement(2,  0,0, "777777777");
						t.endSegment();
						t.emitBody(1, 0);
						t.emitEmpty("SE");
					t.emitClose();
				if (flags.getGroupWrapper()) {
					t.emitClose();
				}
			t.emitEmpty("GE");
		t.emitEmpty("IEA");
		t.emitClose();
	}

    /** CREATE A SEGMENT OF A KNOWN TAG (NO TOKEN) (OVERRIDE). **/
    Segment createSegment(String tag, int segNum) throws ConverterException {
		return new X12Segment(this, tag, segNum);
    }

    /** CREATE A SEGMENT OF A KNOWN TAG ON A BUFFER (OVERRIDE). **/
    Segment createSegment(String tag, StrBuilder sb, int segNum) throws ConverterException {
		return new X12Segment(this, tag, sb, segNum);
	}

	/** EdiTokenizer factory method */
	EDITokenizer createEDITokenizer(EDI edi) {
		return new X12Tokenizer(edi, this);
	}

	static class X12Tokenizer extends EDITokenizerBase {

	protected X12 m_x12;

        public X12Tokenizer(EDI edi, Dialect dia) {
            super(edi, dia);
	    m_x12 = (X12)dia;

	}

	// the ISA segment has no repetition separator
	protected char getRepeat() {
	    // ISA11 holds the repetition character itself, so no character in the ISA is treated as a
	    // repetition separator.
	    if (getName().equals("ISA")) {
		return Symbol.UNDEFINED;
	    }
	    return super.getRepeat();
	}

	public void initTokenize() {
	    if (getName().equals("ISA")) {
		m_scanEnd--;
	    }
	}

	}

}
