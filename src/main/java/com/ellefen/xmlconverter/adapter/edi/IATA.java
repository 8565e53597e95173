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

import org.xml.sax.SAXException;

//======================================================================================================================
// IATA is an EDIFACT sub-dialect.
//======================================================================================================================
public class IATA
	extends EDIFACT
{
	//
	// Initialise IATA dialect with the specified I/O streams or null
	//
	public IATA(
		EDI process,
		UnoWriter output,
		Parser parser)
	throws ConverterException
	{
		super(process, output, parser);
		// The authorization check runs after the EDIFACT setup, so its exception is thrown from a
		// fully built parent.
		ConverterFactory.isAuthorized (4);
	}

	//
	// Create a dialect listing object used for listing info without performing conversions.
	//
	public IATA()
	throws ConverterException
	{
		this(new EDI(), null, null);
	}

	//
	// Getters
	//
	@Override
	public char getCode()
	{
		return 'I';
	}
	@Override
	public String getName()
	{
		return "IATA";
	}

	//
	// Search IATA resources first, then the EDIFACT equivalents.
	//
	public Bag getResource(String type, String version, String message, boolean mustExist)
		throws IOException
	{
		// IATA resource types start with 'I'. They are tried first, and need not exist.
		if (type.charAt(0) == 'I')
		{
			Bag r = super.getResource(type, version, message, false);
			if (r != null)
				return r;
		}
			
		// The "ADD" version has no EDIFACT fallback.
		if ("ADD".equals(version))
			return null;
			
		// The EDIFACT equivalent replaces the first letter, for example "ISB" becomes "ESB". It is
		// skipped only when a parser and a controlling agency exist and the type's second letter
		// is 'T'.
		if (m_parser == null || getControllingAgency() == null || type.charAt(1) != 'T')
		{
			Bag r = super.getResource('E' + type.substring(1), version, message, false);
			if (r != null)
				return r;
		}
		return super.getResource(type, version, message, mustExist);
	}
	
	//
	// Default controlling agency of IATA messages
	//
	protected String getDefaultControllingAgency()
	{
			return "IA";
	}

	//
	// Describe the syntax identifier of UNB/UIB.
	//
	String specialHandling(Segment segment, int[] from, Runtype runtype, String value)
		throws IOException
	{
		// Only the syntax identifier 0001 of UNB or UIB qualifies. Example: "UNOC" gives "UN/ECE
		// level C" and "IATB" gives "UN/ECE level B (IATA)".
		if (from[0] == 1  && (from[2] == 0 || from[2] == 1)					// Context quad check
				&& segment.name().length() == 3 && segment.name().charAt(0) == 'U' && (segment.name().charAt(1) == 'N' || segment.name().charAt(1) == 'I') && segment.name().charAt(2) == 'B'	// Segment check
				&& value.length() == 4 && "0001".equals(runtype.code()) // Element check
			)
		{
			if (value.startsWith("UNO") )
			{
				char level = value.charAt(3);
				if ("ABCDEFGHIJKQWXYZ".indexOf(level) != -1 )
					{ return "UN/ECE level " + level; }
			}
			else if (value.startsWith("IAT"))
			{
				char level = value.charAt(3);
				if ("ABCDEFGHIJKQWXYZ".indexOf(level) != -1 )
					{ return "UN/ECE level " + level + " (IATA)"; }
			}
		}
		return null;
	}
	
	/** 
	*** Test the first UNB for IATA-ness, then the controlling agency of the first message header.
	**/
	public static boolean sniffIATA(EDI process, Parser parser, char[] unbHead)
	throws IOException
	{
		Symbol symbolDef = process.getSymbol();		// For fast-path checks

		if (sniffIATAinUNB(process, unbHead, symbolDef))
			return true;
		
		return sniffIATAinUNH(process, parser, symbolDef);
	}

	//
	// Check for a UNB/UIB with an IATA syntax identifier
	//
	private static boolean sniffIATAinUNB(EDI process, char[] unbHead, Symbol symbolDef)
	{
		// The nine characters cover a layout like "UNB+IATB:": tag, element separator, IAT, level,
		// then a separator.
		if (unbHead.length < 9)
			return false;	// Complete failure
		
		if (unbHead[0] != 'U')
			return false;
		if (unbHead[1] != 'I' && unbHead[1] != 'N')
			return false;
		if (unbHead[2] != 'B')
			return false;				// Not UNB or UIB

		if (unbHead[3] != symbolDef.charElement())
			return false;
		
		if (unbHead[4] != 'I')
			return false;
		if (unbHead[5] != 'A')
			return false;
		if (unbHead[6] != 'T')
			return false;

		// This level set is narrower than the one accepted in specialHandling.
		if ("ABCDEFGHIJKXY".indexOf(unbHead[7]) == -1)		// Check legal value of UNB.S001.0001
			return false;
		
		if (unbHead[8] != symbolDef.charElement() && unbHead[8] != symbolDef.charComponent())
			return false;
		
		return true;
	}

	//
	// UNB was inconclusive. Scan the first message header.
	//
	private static boolean sniffIATAinUNH(EDI process, Parser parser, Symbol symbolDef)
	throws IOException
	{
		char element = symbolDef.charElement(), component = symbolDef.charComponent(), release = symbolDef.charRelease();

		String agency = null;
		// Only the first three segments are examined. The first UNH or UIH decides the result.
		for (int i = 1; i < 4; ++ i)
		{
			SegWrapper segment = parser.getSegment(i);
			if (segment == null)
				break;
			if (segment.getName().equals("UNB") || segment.getName().equals("UIB"))
			{
				String value = AdapterHelpers.nth(AdapterHelpers.nth(segment.getBuffer(), 2, element, release), 1, component, release);
				if (value.startsWith("UNO"))
					process.getCharset().setRepertoire(value);
			}
			else if (segment.getName().equals("UNH"))
			{
				agency = AdapterHelpers.nth(AdapterHelpers.nth(segment.getBuffer(), 3, element, release), 4, component, release);
				return "IA".equals(agency);
			}
			else if (segment.getName().equals("UIH"))
			{
				// UIH carries the message identifier one element earlier than UNH, and its agency
				// one component later, after the message type sub-function.
				agency = AdapterHelpers.nth(AdapterHelpers.nth(segment.getBuffer(), 2, element, release), 5, component, release);
				return "IA".equals(agency);
			}
		}
		// When no header appears within three segments, agency is still null and the result is
		// false.
		return "IA".equals(agency);
	}

	//
	// Dialect-specific - Combine versions
	//
	String getVerRel(String version, String release)
	{
		if (release == null)
			release = "";
		if (version == null)
			version = "";
		
		return version + release;
	}
	
	//
	// Split version into version and release.
	//
	String[] getVerRel(String v)
	{
		// Needs at least three characters. For example, "921" gives {"92", "1"}.
		return new String[] { v.substring(0, 2), v.substring(2, 3) };
	}

	//
 	// Look if the indicated version supports the interactive protocol
 	//
 	protected boolean supportsInteractive(String version)
 	{
 		// The listed versions have no interactive support. calculateHeaderVersion gives them
 		// syntax 3 headers.
 		return "921,931,932,941,942,951,952".indexOf(version) == -1;
 	}

	/**
	*** Get the list of available IATA body versions.
	**/
	public String[] getBodyVersionList()
	{
		return getVersions().split(",");
	}
	
	/** 
	*** Returns a comma-separated list of IATA versions that are candidates for the message body. The list is dynamically created at every call
	*** from the message directories found.
	**/
	public static String getVersions()
	{
		return getVersions("IMB");
	}

	//
	// List the versions from 1992 to next year for which the given dictionary exists
	//
	protected static String getVersions(String dictionary)
	{
		EDIFACT dict;
		try
			{ dict = new EDIFACT(); }
		catch (ConverterException e)
			{ return e.getMessage(); }

		StrBuilder buf = new StrBuilder(100);
		StrBuilder v = new StrBuilder("???");

		// The range runs through next year so that directories released early are found.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
		for (int year = 1992; year <= currentYear; ++year)
		{
			// The version is the two-digit year plus a subset digit. For example, 2003 yields
			// "031" through "039".
			v.setCharAt(0, (char) ('0' + year % 100 / 10));
			v.setCharAt(1, (char) ('0' + year % 10));

			for (char subset = '1'; subset <= '9'; ++subset)
			{
				v.setCharAt(2, subset);
				try
				{
					if (dict.getResource(dictionary, v.toString(), null, false) != null)
					{
						if (buf.length() > 0)
							buf.append(',');
						buf.append(v);
					}
				}
				catch (IOException e)
					{ continue; }
			}
		}
		return buf.toString();
	}

	//
	// List the messages of a version. On error the error message is returned.
	//
	public static String getMessages(String version)
	{
		try
		{
			IATA dialect = new IATA();
			return EDIFACT.getMessages(dialect, "IMB", version);
		}
		catch (ConverterException e)
		{
			return e.getMessage();
		}
	}

	//
	// Generate an XML Schema and/or template into the given URLs. Returns "" on success, else the error message.
	//
	public static String getSchema(String schemaUrl, String templateUrl, String user, int stylus, String version, String message)
		throws IOException
	{
		EDI process = new EDI();
		process.setAdapterParam("dialect", "IATA");
		process.setAdapterParam("version", version);
		process.setAdapterParam("message", message);
		if (user != null && user.length() > 0)
			process.setAdapterParam("user", user);
		process.updateParams();

		Flags flags;
		OutputStream schemaStream;
		OutputStream templateStream;
		XWriter2Text xml;
		OutputStreamWriter text;
		IOException failed = null;
		try
		{
			flags = new Flags(process);
			flags.setFlagsFromStylus(stylus);
			schemaStream = null;
			templateStream = null;
			xml = null;
			text = null;
		}
		catch (Exception e)
		{
			return e.getMessage();
		}

		try
		{
			if (schemaUrl != null && schemaUrl.length() > 0)
			{
				schemaStream = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(schemaUrl).getCanonical(), null);
				xml = new XWriter2Text(schemaStream, "UTF-8");
			}
			if (templateUrl != null && templateUrl.length() > 0)
			{
				templateStream = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(templateUrl).getCanonical(), null);
				text = new OutputStreamWriter(templateStream, "UTF-8");
			}
			getSchema(xml, text, flags);
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		finally
		{
			// The inner getSchema has already flushed the writers in its finally block, so closing
			// only the raw streams does not lose buffered text.
			if (schemaStream != null)
			{
				try { schemaStream.flush(); } catch (IOException e) { failed = e; }
				try { schemaStream.close(); } catch (IOException e) { failed = e; }
			}
			if (templateStream != null)
			{
				try { templateStream.flush(); } catch (IOException e) { failed = e; }
				try { templateStream.close(); } catch (IOException e) { failed = e; }
			}
		}
		// An empty string means success. Every failure, a failed flush or close too, returns the
		// exception message instead.
		return failed == null ? "" : failed.getMessage();
	}

	//
 	// Generate an XML Schema and/or template for a subset and/or version of IATA.
 	//
 	// @param xml             Destination for schema, null if not requested
 	// @param text            Template destination or null if not requested
 	// @param flags           See Flags.java
 	//
 	public static void getSchema(XWriter xml, Writer text, Flags flags)
 		throws Exception
 	{
 		// The cast requires the "dialect" parameter to be IATA.
 		IATA edifact = (IATA) flags.getDialect();
 		String message = flags.getMessageSequence()[0].getMessage();
 		
 		if (!edifact.supportsInteractive(flags.getVersion()))
 			flags.setInteractive(false);
 
 		String[] dictionary = edifact.loadDictionary(null, flags.getVersion(), message);
 		String messageDefinition = dictionary[0];
 
 		flags.setHeading(edifact.calculateHeaderVersion(flags.getVersion()));
 		// The EDIFACT syntax number comes from the header version. For example, "40100" gives "4"
 		// and "30000" gives "3".
 		flags.setSyntax(flags.getHeading().charAt(0) == '4' ? "4" : "3");
 		flags.setEdifactGroups(messageDefinition);

 		try
 		{
 			if (xml != null)
 				new com.ellefen.xmlconverter.adapter.edi.Schema(flags).emitSchema(xml);
 			if (text != null)
 				edifact.emitTemplate(text, flags);
 		}
 		catch (SAXException e)
 		{
 			// A wrapped IOException is rethrown unchanged. Any other SAX failure becomes an
 			// IOException with the original as its cause.
 			if (e.getException() instanceof IOException)
 				throw (IOException) e.getException();
 			IOException wrapped = new IOException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
 		}
 		finally
 		{
 			if (xml != null)
				xml.flush();
			if (text != null)
				text.flush();
 		}
 	}

	//
 	// Choose the header version for a body version
 	//
	protected String calculateHeaderVersion(String version)
	{
		//
		// Versions without interactive support use syntax 3 headers.
		//
		if (!supportsInteractive(version))
			return "30000";
		
		//
		// Use 4 headers for body version 9..., 4.1 header otherwise
		//
		if (version.charAt(0) == '9')
			return "40000";
		
		return "40100";
	}

	/**
	*** Import all necessary cartridges. Protocol header is read-only but body must always import the protocol 
	*** header corresponding to its syntax version
	**/
	String[] loadDictionary(String userHeader, String userBody, String message)
		throws IOException
	{
		
		if (userHeader == null)
			userHeader = calculateHeaderVersion(userBody);

 		// m_v4 and m_v3 follow the header version, not the body version.
 		m_v4 = userHeader.charAt(0) == '4';
 		m_v3 = ! m_v4;
		
		// Without a body version, only the header cartridges are loaded.
		if (userBody == null) 
		{	
 			loadSegments("ISH", userHeader, normal);
 			loadComposites("ICH", userHeader, normal);
 			loadElements("IEH", userHeader, normal);
		}
		else
		{
 			loadGroups("IGB", userBody, message, normal);
			loadSegments("ISH", userHeader, normal);
			loadSegments("ISB", userBody, prepend);
			loadComposites("ICH", userHeader, normal);
			loadComposites("ICB", userBody, prepend);
			loadElements("IEH", userHeader, normal);
			loadElements("IEB", userBody, prepend);
		}
		
		return new String[] { userHeader, null };
	}

	public MessageDefinition getMessageDefinition(String version, String message, boolean enforce)
		throws IOException
	{
 		loadGroups ("IGB", version, message, normal);
 		return getMessageDefinition();
	}

	public void loadSegmentCache(String userBody)
		throws IOException
	{
		loadSegments("ISH", calculateHeaderVersion(userBody), normal);
		loadSegments("ISB", userBody, prepend);
	}

	public void loadCompositeCache(String userBody)
		throws IOException
	{
		loadComposites("ICH", calculateHeaderVersion(userBody), normal);
		loadComposites("ICB", userBody, prepend);
	}

	public void loadElementCache(String userBody)
		throws IOException
	{
		loadElements("IEH", calculateHeaderVersion(userBody), normal);
		loadElements("IEB", userBody, prepend);
	}

	public void loadMessageCache(String userBody, String messageName)
		throws IOException
	{
		loadMessages("IMB", userBody, normal);
	}
}
