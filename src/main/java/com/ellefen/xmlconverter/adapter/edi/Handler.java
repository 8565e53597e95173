package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

import org.xml.sax.Attributes;

//======================================================================================================================
// SAX handler that turns XML events into EDI segments.
//======================================================================================================================
class Handler extends XHandlerBase
{
	//
	// PIs may be passed before the dialect is known. So collect any PIs in a list and process them later.
	//
	private LinkedList m_pi = new LinkedList();

	//
	// Dialect and symbol.
	//
	private Dialect m_dialect = null;
	private Symbol  m_symbol;
	
	//
	// Buffer is reused to minimise GC.
	//
	private StrBuilder m_chars;
	private StrBuilder m_charbuffer = new StrBuilder (100);

	//
	// Nesting depth of XML tree. Depth 0 immediately below document.
	//
	private int m_depth = 0;

	//
	// Stack of open tags, popped at the end of each element
	//
	private Stack m_tagStack;

	//
	// True if values are taken from the "value" attribute instead of element text.
	//
	private boolean m_valueInAttribute;
	
	//
	// For write-thru output of segments, in order of assignment.
	//
	private UnoWriter m_output;

	//
	// Set true at end of document. Protects against finishing the document twice.
	//
	private boolean m_eof = false;
	
	//
	// Current segment coordinates.
	//
	private int  m_rep;
	private int  m_pos;
	private int  m_sub;
	private int  m_tri;

	//
	// Tag names of levels 2 to 5.
	//
	private String  m_level2 = null;
	private String  m_level3 = null;
	private String  m_level4 = null;
	private String  m_level5 = null;
	
	//
	// Number of digits encoded in the Xml tag. 0 = number follows the last dot.
	//
	private int m_tagDigits;

	//
	// State variables
	//
	private Segment m_segment;
	private Segment m_lastSegment;
	private int     m_level;  // Tree depth, including group elements

	//
	// Contain back-references to root controller functions
	//
	private Parser  m_parser;
	private EDI m_edi;

	//
	// Construct a handler that writes EDI from XML events.
	// @param The managed process. Needed as a control block for symbols.
	//
	public Handler(EDI edi)
	{
		m_tagStack = new Stack();
		m_edi= edi;
		m_output = null;
	}
	
	//
	// XMLReader Implementations
	//
	public void startDocument()
		throws Exception
	{
		//
		// Dialect is allocated at the first meaningful element. PIs collected in a list are replayed at this point.
		//
		if (m_level == 1 && m_dialect != null)
		{
			m_tagDigits = m_dialect.getTagDigits();

			m_parser.setDialectFromXML(m_dialect);

			m_dialect.setEol(m_edi.getEndOfLine(), m_edi.getSegmentWrap());
			m_dialect.setCentury(m_edi.getCentury());

			m_symbol.assignFromURI(m_edi);               // Set default symbol on which only PIs will further operate
			
			Iterator ii = m_pi.iterator();
			while (ii.hasNext())
			{
				String arg1 = (String) ii.next();
				String arg2 = (String) ii.next();
				processingInstruction(arg1,arg2);
			}
			m_pi = null;
		}
	}

	//
	// Define a new segment.
	//
	public void startElement(String uri, String name, String qName, Attributes attributes)
		throws Exception
	{
		// A "tag" attribute overrides the element name, so the dialect, segment and position
		// checks below all use it.
		String arg = attributes.getValue("tag");
		if (arg != null)
			name = arg;

		// m_level counts every element, group wrappers included, and is decremented in endElement
		// before the group test, so it reaches 0 exactly when the outermost element closes.
		m_level++;
		
		// Only the first element reaches this block. An unknown name raises E37.
		if (m_dialect == null)
		{
			// First element seen names the dialect
			
			m_dialect = dialectFactory(name);		// Output object and params are created here
			if (m_dialect == null)
           		m_edi.fatal (Erc.E37, EDIContext.EMPTY_CONTEXT, name);
			// SAX calls startDocument before any element, while m_level is 0 and there is no
			// dialect, so that call does nothing. This call runs the setup once m_level is 1.
			// Queued PIs are replayed there against the new symbol.
			startDocument();
			
			//
			// Shortcircuit to minimise overhead
			//
			m_valueInAttribute = m_edi.getValueLocation() == 2;
		}
		

		// The literal "GROUP" pushed here is matched by reference in endElement, so push this
		// constant and never a copy of the name.
		if (name.startsWith ("GROUP_") || name.startsWith("LOOP_") || name.equals("GROUP"))      // Accept major loops
		{
			m_tagStack.push("GROUP");
			return;
		}
		
		//
		// Group pseudo-elements don't count toward the nesting depth.
		//
		if (name.length() >= 8 && (name.startsWith("UNIQUE_") || name.indexOf("_GROUP_") >= 0 || name.indexOf("_UNIQUE_") >= 0))
		{
			m_tagStack.push("GROUP");
			return;
		}

		//
		// Tag is from an actual segment, not a LOOP_*
		//
		m_tagStack.push(name);		// Must be done AFTER checking for GROUP!
		
		// Message elements go on the tag stack but do not raise m_depth. endElement returns before
		// decrementing for them, so the counts stay balanced.
		if (m_dialect.isMessageElement(name))
		{
			m_dialect.setHandlerMessage(name);
			return;
		}

		// m_depth 1 is the dialect element, 2 a segment, 3 a position, 4 a component and 5 a
		// subcomponent. Deeper elements are ignored.
		++m_depth;
		switch (m_depth)
		{
		default:
			break;
			
		case 1: // Natural dialect
			break;
			
		case 2:	// Segment name
			if (m_segment != null)
	            m_edi.fatal (Erc.E57, new EDIContext (m_segment), name, m_segment.name()); // Starting a segment before ending the previous one

			// On an HL7 restart, an MST segment is written at once. Processing then falls through
			// to start the segment actually named.
			if ((m_dialect instanceof HL7) && (((HL7) m_dialect).isRestart(name)))
			{
				m_level2 = "MST";			// HL7 restart
				m_level3 = null;
				m_segment = m_dialect.createSegment(m_level2, m_edi.getLine());
				m_lastSegment = m_segment;
				m_rep = 1;
				m_pos = 0;
				m_sub = 0;
				m_tri = 0;
				m_segment.writeEDI(m_output);	
			}
			
        	// Clearing m_level3 makes the first position of each segment start with repetition 1.
        	m_level2 = prefixOnly(name);

			m_level3 = null;
			m_edi.newLine ();
			m_segment = m_dialect.createSegment(m_level2, m_edi.getLine());
			m_lastSegment = m_segment;
			m_rep = 1;
			m_pos = 0;
			m_sub = 0;
			m_tri = 0;
			break;

		case 3:	// position
			String name3 = prefixOnly (name);
			// Only consecutive elements with the same position name count as repetitions. For
			// example, C-1, C-1, C-2 give rep 1, 2, 1.
			if (m_level3 != null && m_level3.equals(name3))
				m_rep++;
			else
				m_rep = 1;
			m_level3 = name3;
			m_pos = levelNumber(m_level2, m_level3);
			m_sub = 0;
			m_tri = 0;
			if (m_valueInAttribute)
			{
				int index = attributes.getIndex("value");
				if (index >= 0)
					m_segment.setTokenValue (m_pos, 0, 0, m_rep, attributes.getValue(index)); 
			}
			else
			{
				// All levels share one buffer. Starting a child element clears whatever text the
				// parent had collected.
				m_chars = m_charbuffer;
				m_chars.setLength(0);		// May be reused here
			}

			// levelNumber returns 0 on a parse failure. Position 0 is treated as a malformed tag.
			if (m_pos <= 0)
	            m_edi.fatal (Erc.E58, new EDIContext (m_segment), name); // Malformed part tag
			break;

		case 4: //component or subcomponent
			m_level4 = prefixOnly (name);
			m_sub = levelNumber(m_level3, m_level4);
			m_tri = 0;
			if (m_valueInAttribute)
			{
				int index = attributes.getIndex("value");
				if (index >= 0)
					m_segment.setTokenValue(m_pos, m_sub, 0, m_rep, attributes.getValue(index));
			}
			else
			{
				m_chars = m_charbuffer;
				m_chars.setLength(0);
			}
			if (m_sub <= 0)
	            m_edi.fatal(Erc.E59, new EDIContext (m_segment), name);       // Malformed component tag
			break;
			
		case 5: //subcomponent
			m_level5 = prefixOnly(name);
			m_tri = levelNumber(m_level4, m_level5);
			if (m_valueInAttribute)
			{
				int index = attributes.getIndex("value");
				if (index >= 0)
					m_segment.setTokenValue(m_pos, m_sub, m_tri, m_rep, attributes.getValue(index));
			}
			else
			{
				m_chars = m_charbuffer;
				m_chars.setLength(0);
			}
			if (m_tri <= 0)
	            m_edi.fatal(Erc.E59, new EDIContext (m_segment), name);       // Malformed subcomponent tag

			break;
		}
	}

	//
	// Assign token value.
	//
	public void endElement(String uri, String name, String qName)
		throws Exception
	{
		String tag = (String) m_tagStack.pop();
		m_level--;

		// Group and message wrappers carry no value. The whole document can end on one of them
		// when it is the outermost element.
		if (tag == "GROUP" || m_dialect.isMessageElement(tag))
		{
			m_chars = null;
			if (m_level == 0)
				endDocument();
			return;
		}

		switch (m_depth)
		{
		default:
			break;
			
		case 1: // DIALECT			
			String tag1 = m_dialect.current() == null ? "" : m_dialect.current().name();

			// The finale check is skipped when auto mode can supply the finale. A missing finale
			// is only an error under strict checks and when the dialect needs one.
			if (!m_dialect.isFinale(tag1) && !(m_edi.getAuto() && m_dialect.autoFinale(null, 0)))
			{
				if (m_edi.getStrictChecks() && m_dialect.needsFinale())
             		m_edi.error (Erc.E60, new EDIContext (m_lastSegment));	// Missing finale at end of interchange
			}
			break;
			
		case 2:	// Segment name
			m_segment.writeEDI(m_output);
			m_segment = null;
			break;

		case 3:	// position
			// m_chars is null here when child components have already closed, so a position with
			// children writes no value of its own.
			if (m_chars != null)
			{ 
				// An empty element writes an empty value. Whitespace-only text, such as
				// pretty-print indentation, collapses to one space.
				if (m_chars.length() == 0)
					m_segment.setTokenValue(m_pos, 0, 0, m_rep, "");
				else if (m_chars.isWhitespace())					// Whitespace-only value is kept as a single space
					m_segment.setTokenValue(m_pos, 0, 0, m_rep, " ");
				else
					m_segment.setTokenValue(m_pos, 0, 0, m_rep, m_chars.toString());
			}
			m_pos = 0;
			break;

		case 4: //component
			if (m_chars != null)
			{
				if (m_chars.length() == 0)
					m_segment.setTokenValue(m_pos, m_sub, 0, m_rep, "");
				else if (m_chars.isWhitespace())					// Whitespace-only value is kept as a single space
					m_segment.setTokenValue(m_pos, m_sub, 0, m_rep, " ");
				else
					m_segment.setTokenValue(m_pos, m_sub, 0, m_rep, m_chars.toString());
			}
			m_sub = 0;
			break;
			
		case 5: //subcomponent
			if (m_chars != null)
			{
				if (m_chars.length() == 0)
					m_segment.setTokenValue(m_pos, m_sub, m_tri, m_rep, "");
				else if (m_chars.isWhitespace())					// Whitespace-only value is kept as a single space
					m_segment.setTokenValue(m_pos, m_sub, m_tri, m_rep, " ");
				else
					m_segment.setTokenValue(m_pos, m_sub, m_tri, m_rep, m_chars.toString());
			}
			m_tri = 0;
			break;
		}

		// Nulling m_chars drops text that follows a closed child, so mixed content is ignored.
		m_chars = null;
		m_depth--;
		if (m_depth == 0)
		{
			// m_eof makes this call harmless when a group wrapper has already ended the document.
			endDocument();
			m_lastSegment = null;
		}
	}

	//
	// Must be accepted in header
	//
	public void processingInstruction(String target, String data)
		throws Exception
	{
		if (m_dialect == null)
		{
			// Target and data are stored as consecutive entries. The replay in startDocument reads
			// them back two at a time.
			m_pi.add(target);
			m_pi.add(data);
		}
		else if ( ! m_symbol.assignFromPI(target, data))
			super.processingInstruction(target, data);
	}

	//
	// Whitespace must be accepted to enable pretty-printing
	//
	public void characters (char[] ch, int start, int length)
			throws Exception
	{
		// In value-in-attribute mode all element text is ignored, including the whitespace between
		// elements.
		if (m_depth == 0 || m_chars == null || m_valueInAttribute)		// Skip overhead if no element to take them into
			return;					// Rejected or value_in_attribute mode
		
		if (m_dialect instanceof HL7)
		{
			//  HL7: drop tabs, carriage returns and line feeds
			//
			char[] b = new char[length];
			int i = 0;
			while (length-- > 0)
			{
				char c = ch[start++];
				if (c != '\t' && c != '\r' && c != '\n')
					b[i++] = c;
			}
			m_chars.append(b, 0, i);
			return;
		}
		
		m_chars.append(ch, start, length);
	}

	//
	// A comment discards any whitespace collected so far in the current value
	//
	public void comment(char[] ch, int start, int length)
		throws Exception
	{
		if (m_depth == 0)			// Rejected
			return;
		
		//
		// Reset character buffer against accumulating whitespace
		//
		if (m_chars != null && m_chars.isWhitespace())
			m_chars.setLength(0);		
	}

	//
	// Flush output and signal completion, once only.
	//
	public void endDocument()
		throws Exception
	{
		// Flush and completion run at most once per handler.
		if (m_eof)
			return;
		m_eof = true;
		m_output.flush();
		m_edi.completed();
	}
	
	//
	// Internal utility functions
	//
	// Return the prefix part of the tag, discarding suffix counter.
	//
	private static String prefixOnly(String name)
	{
		// The cut is at the first '-' after the first ':', or after the start when there is no
		// colon. Examples: "NM1-2" gives "NM1" and "x:AB-3" gives "x:AB". A leading '-' leaves an
		// empty string.
		if (name != null)
		{
			int i = name.indexOf(':');
			i = name.indexOf('-', i+1);
			if (i > -1)
				name = name.substring(0, i);
		}
		return name;
	}
	
	//
	// Return the full tag position as encoded into segment names.
	//
	private int levelNumber(String previous, String current)
	{
		try
		{
			// With m_tagDigits == 0 the number follows the last dot. Otherwise exactly m_tagDigits
			// digits follow the parent's name, so the parent must be a prefix of the child.
			if (m_tagDigits == 0)
				return AdapterHelpers.toInteger(current, current.lastIndexOf('.') + 1);     // First character or after dot. Return 0 if parse error
			else		
				return AdapterHelpers.toInteger(10, current, previous.length(), m_tagDigits);
		}
		catch (RuntimeException e)
		{
			// Callers treat 0 as a malformed tag and raise a fatal error.
			return 0;		// Error
		}
	}

	//
	// Create an instance of a dialect class and the EDI
	//
	public Dialect dialectFactory(final String value)
		throws Exception
	{
		if (value == null)
			return null;
			
       	// These side effects happen before the name is checked, so they also happen for an unknown
       	// dialect name.
       	m_edi.newSymbolAndCharset();
       	m_symbol = m_edi.getSymbol();

       	m_edi.updateParams();
       	m_output = m_edi.getNativeOutput();

		if (value.equals("ATIS"))
		{
			m_parser = m_edi.newParser();
			return new ATIS(m_edi, m_output, m_parser);
		}
		if (value.equals("EANCOM"))
		{
			m_parser = m_edi.newParser();
			return new EANCOM(m_edi, m_output, m_parser);
		}
		if (value.equals("EDIFACT"))
		{
			m_parser = m_edi.newParser();
			return new EDIFACT(m_edi, m_output, m_parser);
		}
		if (value.equals("EDIGAS"))
		{
			m_parser = m_edi.newParser();
			return new EDIGAS(m_edi, m_output, m_parser);
		}
		if (value.equals("HIPAA"))
		{
			m_parser = m_edi.newParser();
			return new HIPAA(m_edi, m_output, m_parser);
		}
		if (value.equals("HL7"))
		{
			m_parser = m_edi.newParser();
			return new HL7(m_edi, m_output, m_parser);
		}
		if (value.equals("IATA"))
		{
			m_parser = m_edi.newParser();
			return new IATA(m_edi, m_output, m_parser);
		}
		if (value.equals("NCPDP"))
		{
			m_parser = m_edi.newParser();
			return new NCPDP(m_edi, m_output, m_parser);
		}
		if (value.equals("TRADACOMS"))
		{
			m_parser = m_edi.newParser();
			return new TRADACOMS(m_edi, m_output, m_parser);
		}
		if (value.equals("X12"))
		{
			m_parser = m_edi.newParser();
			return new X12(m_edi, m_output, m_parser);
		}

		// null makes startElement raise E37.
		return null;
	}

}
