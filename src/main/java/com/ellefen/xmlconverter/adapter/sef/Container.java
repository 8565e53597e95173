/*
 * Parses one SEF row of the form NAME=body[+rules][,mask,...] into a template list of UseElements,
 * a flat list of rule pairs and a list of masks, and leaves XML output to the subclass generate
 * method. The constructor reads the body left to right, sending '{' groups to braces and '['
 * elements to brackets. braces recurses and re-reads its body once per repeat, and both return the
 * next ordinal, so numbering carries across the whole row. Rules after '+' become when/test pairs
 * through Ruler.parse. Masks are parsed last because each mask copies its defaults from the
 * finished m_list by position.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Class for parsing Composite and Segment definitions
 */
abstract class Container {
	protected String		m_name;			// Name of this container
	/**
	 * Template elements in parse order; getElement uses list position, not the stored ordinal, as
	 * its 1-based index.
	 */
	protected ArrayList	m_list;			// List of UseElements
	/**
	 * Alternates the when-string and the test-string from Ruler.parse, so its size is always even;
	 * Segment.generate reads it two entries at a time.
	 */
	protected ArrayList	m_rule;			// List of rules (pairs of rule and test)
	/**
	 * Slot 0 holds null and stands for the unmasked template; slot k holds the kth mask of the
	 * row.
	 */
	protected ArrayList	m_mask;			// List of Masks (with ArrayList of UseElements)
	/**
	 * Set by a '...' in the body or by a '{>1' group.
	 */
	protected boolean		m_grows;		// Flag for growing containers
	
	String getName() {return m_name;}
	
	UseElement getElement(int ordinal) {
		// ArrayList.get throws IndexOutOfBoundsException when ordinal is 0 or past the end of
		// m_list.
		return (UseElement)m_list.get(ordinal - 1);
	}

	// Parses NAME=elements, optional +rules and optional ,masks
	Container(String str, String table, boolean segment) throws SEFParserException, IOException {
		m_list = new ArrayList();
		m_rule = new ArrayList();
		m_mask = new ArrayList();
		m_mask.add(null);
		// Isolate name
		int equal = str.indexOf('=');
		if(equal == -1)
			throw new SEFParserException(Translate.format("sef.unknown",segment?".SEGS":".COMS",str));
		m_name = str.substring(0,equal).trim();
		m_name = SEF.convertMaskNameToPdsName(m_name);
		StringReaderBackup sr = new StringReaderBackup(str);
		sr.skip(equal+1);
		// Parse the row
		int ordinal = 1;
		int x;
		for(;;) {
			x = sr.read();
			// A ',' or '+' ends the body and stays in x for the rule and mask stages below.
			if(x == -1 || x == ',' || x == '+')
				break;
			else if(x == '{')					// Repeating group
				ordinal = braces(sr,ordinal,table,segment);
			else if(x == '[')					// Element
				ordinal = brackets(sr,ordinal,table,segment);
			else if(x == '.' && sr.read() == '.' && sr.read() == '.')
				m_grows = true;
			else
				throw new SEFParserException(Translate.format("sef.cont.syntax",str));
		}
		// Process the Long-versions
		if(x == '+') {						// Long format
			x = sr.read();
			while(x=='R'||x=='C'||x=='E'||x=='L'||x=='P'||x=='D') {
				StrBuilder sb = new StrBuilder();
				if(x == 'D') {
					char cond = '-';		// default
					x = sr.read();
					// A D rule needs a digit 1 to 7 and a parenthesised list, e.g. D5(01,02,03); a
					// missing digit or '(' reaches the error below.
					if(x>='1' && x<='7') {
						cond = (char)x;		// is value rule
						x = sr.read();
					}
					if(cond != '-' && x == '(') {
						x = sr.read();
						while(x != ')' && x != -1) {
							sb.append((char)x);
							x = sr.read();
						}
						if(x == -1)
							throw new SEFParserException(Translate.format("sef.cont.paren",sr.toString()));
						x = sr.read();
						// Every rule needs at least two positions.
						String[] args = Str.split(sb.toString(),',');
						if(args.length < 2)
							throw new SEFParserException(Translate.format("sef.cont.more",Character.toString(cond),m_name));
						String[] pair = Ruler.parse(m_name,cond,args);
						m_rule.add(pair[0]);
						m_rule.add(pair[1]);
					}
					else
						throw new SEFParserException(Translate.format("sef.cont.dont",Character.toString((char)x),sr.toString()));
		         }
		         else {		// not data
		        	 		char type = (char)x;
		        	 		// Digits are grouped into two-digit positions
		        	 		boolean calc = true;
		        	 		x = sr.read();
		        	 		// Trace for R0102: '0' and '1' build 01, a comma goes in before the
		        	 		// third digit, and the result splits into 01 and 02; an odd digit
		        	 		// count leaves a one-digit last position.
		        	 		while(x >= '0' && x <= '9') {
		        	 			if(calc && sb.length() > 0)
		        	 				sb.append(',');
		        	 			sb.append((char)x);
		        	 			x = sr.read();
		        	 			calc = !calc;
		        	 		}
		        	 		String[] args = Str.split(sb.toString(),',');
		        	 		if(args.length < 2)
		        	 			throw new SEFParserException(Translate.format("sef.cont.more",Character.toString((char)x),m_name));
		        	 		String[] pair = Ruler.parse(m_name,type,args);
		        	 		m_rule.add(pair[0]);
		        	 		m_rule.add(pair[1]);
		         	}
            }
			// Only a mask list or the end of the row may follow the rules.
			if(x != -1 && x != ',')
				throw new SEFParserException(Translate.format("sef.cont.extra2",segment?".SEGS":".COMS",str));
		}
		// Process the Mask-versions
		while(x == ',') {
			x = sr.read();
			StrBuilder sb = new StrBuilder();
			// Each mask runs to the next comma, so two commas in a row give a mask made only of
			// template copies marked '.'.
			while(x != -1 && x != ',') {
				sb.append((char)x);
				x = sr.read();
			}
			m_mask.add(mask(sb.toString(),m_list,segment));
		}
		if(x != -1)
			throw new SEFParserException(Translate.format("sef.cont.extra",segment?".SEGS":".COMS",str));
	}
	
	/**
	 * Reads one usage marker per template element in order, then an optional requirement M, O, C
	 * or X, an optional [min:max:len] where the third value is taken only for segments, and an
	 * optional *digits that renames the element. Each marker takes the next m_list element as its
	 * defaults, so more markers than template elements fail in getElement.
	 */
	private Mask mask(String str, ArrayList model, boolean segment) throws SEFParserException, IOException {
		Mask mask = new Mask();
		StringReaderBackup sr = new StringReaderBackup(str);
		int i = sr.read();
		int ordinal = 0;
		while(i != -1 && i != ',') {
			++ordinal;
			// Default from 'master template'
			UseElement e = getElement(ordinal);
			int max = e.getMaximum();
			int min = e.getMinimum();
			int pos = e.getOrdinal();
			int rpt = e.getRepeat();
			char req = e.getRequired();
			char marked = e.getMarked();
			String name = e.getName();
			// Usage marker
			if(i == '@')
				marked = '!';
			else if(i == '+')
				marked = ' ';
			else if(i == '-')
				marked = '-';
			else if(i == '#')
				marked = '.';
			else if(i == '~')
				marked = '~';
			else if(i == '&')
				marked = '&';
			else if(i == '$')
				marked = '$';
			else if(i == '.')			// Keep the template marker
				;
			else
				throw new SEFParserException(Translate.format("sef.cont.usage",Integer.toString(i),segment?".SEGS":".COMS",str));
			// Optional changes
			i = sr.read();
			if(i == 'M' || i == 'O' || i == 'C' || i == 'X') {
				req = (char)i;
				i = sr.read();
			}
			if(i == '[') {
				// New Min, Max, and/or Len
				i = sr.read();
				if(i>='0' && i<='9') {
					// New Min
					sr.backup();
					// The first digit was already read, so it is pushed back before SEF.number
					// reads the whole minimum.
					min = SEF.number(sr);
					i = sr.read();
				}
				if(i == ':') {
					// New Max
					max = SEF.number(sr);
					i = sr.read();
				}
				// The third value replaces the element's repeat count.
				if(i == ':' && segment) {
					// New Len
					rpt = SEF.number(sr);
					i = sr.read();
				}
				if(i != ']')
					throw new SEFParserException(Translate.format("sef.cont.brack",str));
				i = sr.read();
			}
			if(i == '*') {
				// New Pos
				StrBuilder sb = new StrBuilder(name);
				// Drops a dash suffix, unless the dash comes first, before appending '*' and the
				// digits: AB-2 with *3 becomes AB*3 before conversion.
				if(sb.indexOf('-')>0) sb.setLength(sb.indexOf('-'));
				sb.append('*');
				i = sr.read();
				while(i>='0'&&i<='9') {
					sb.append((char)i);
					i = sr.read();
				}
				name = SEF.convertMaskNameToPdsName(sb.toString());
			}
			e = new UseElement(name,pos,req,rpt,min,max,marked);
			mask.addElement(e);
		}
		// Insert un-mentioned template elements
		for(ordinal = mask.size(); ordinal < m_list.size(); ++ordinal) {
			// Default from 'master template'
			UseElement u2 = getElement(ordinal+1);
			UseElement u3 = new UseElement(u2.getName(),u2.getOrdinal(),u2.getRequired(),u2.getRepeat(),u2.getMinimum(),u2.getMaximum(),'.');
			mask.addElement(u3);
		}
		return mask;
	}
	
	/**
	 * Parses a repeat group after its '{': an optional count (digits, or >1 for unbounded, which
	 * also sets m_grows) and then a body of elements and nested groups. The body is re-read from a
	 * saved position once per repeat, so {2[A][B]} starting at ordinal 1 adds A@1, B@2, A@3, B@4
	 * and returns 5. A count of 0 or no count means one pass.
	 */
	private int braces(StringReaderBackup sr, int i, String table, boolean segment) throws SEFParserException, IOException {
		int x = sr.read();
		if(x == -1)
			throw new SEFParserException(Translate.format("sef.cont.brace",sr.toString()));
		// Parse [repeat]:
	    int repeat = 0;
	    if(x == '>') {			// n>1
	    	x = sr.read();
	    	if(x != '1')
				throw new SEFParserException(Translate.format("sef.cont.number",Character.toString((char)x)));
	    	m_grows = true;
	    	repeat = 1;
	    	x = sr.read();
	    }
	    else {						// n
			while(x>='0'&& x<= '9') {
				repeat = 10*repeat + x - '0';
				x = sr.read();
			}
			if(repeat == 0) repeat = 1;
	    }
		if(x == '[' || x == '{') {
			// repeat that number of times
			int save = sr.seek();
			int rep = repeat, y = x;
			while(rep > 0) {
				if(x == '{') {
					i = braces(sr,i,table,segment);
					x = sr.read();
				}
				else if(x == '[') {
					i = brackets(sr,i,table,segment);
					x = sr.read();
				}
				else if(x == '}' || x == -1 ) {
					// End of input counts down like '}' so the loop ends, and is then reported as
					// unbalanced below.
					if(--rep == 0) {
						break;
					}
					sr.seek(save);
					x = y;
				}
				else
					throw new SEFParserException(Translate.format("sef.cont.expect",sr.toString()));
			}
			if(x == -1)
				throw new SEFParserException(Translate.format("sef.cont.unbal",sr.toString()));
		}
		else
			throw new SEFParserException(Translate.format("sef.cont.repeat",sr.toString()));
		return i;
	}
	
	private int brackets(StringReaderBackup sr, int i, String table, boolean segment) throws SEFParserException, IOException {
		// Build name
		StrBuilder sb = new StrBuilder();
		int x = sr.read();
		char  c = ' ';
		if(x == '.' || x == '!' || x == '$' || x == '-' || x == '&' || x == '~') {
			c = (char)x;
			x = sr.read();
		}
		while(x != '@' && x != ';' && x != ':' && x != ',' && x != ']' && x != -1) {
			sb.append((char)x);
			x = sr.read();
		}
	    int min = 0;     // no new minimum
	    int max = 1;     // maximum cardinality is 1
	    int rpt = 1;     // maximum repetition is 1
	    char req = (table.equals("X") || table.equals("T")) ? 'O' : 'C';  // no new requirement; base on table
		if(x == '@') {
			// Parse [position]@:
			i = SEF.number(sr);
			x = sr.read();
		}
		if(x == ';') {
			// Parse [minimum];:
			min = SEF.number(sr);
			x = sr.read();
		}
		if(x == ':') {
			// Parse [maximum]:
			max = SEF.number(sr);
			x = sr.read();
		}
		if(x == ',') {
			// Parse [required]:
			x = sr.read();
			if(x == 'M' || x == 'O' || x == 'C' || x == 'X') {
				req = (char)x;
				x = sr.read();
			}
		}
		if(x == ',') {
			// Parse [repeat]:
			x = sr.read();
			rpt = 0;
		    if(x == '>') {			// n>1
		    	x = sr.read();
		    	if(x != '1')
					throw new SEFParserException(Translate.format("sef.cont.number",Character.toString((char)x)));
		    	x = sr.read();
		    }
		    else {						// n
				while(x>='0'&& x<= '9') {
					rpt = 10*rpt + x - '0';
					x = sr.read();
				}
				if(rpt == 0) rpt = 1;
		    }
		}
		if(x != ']')
			throw new SEFParserException(Translate.format("sef.cont.close",Integer.toString(sr.seek()),sr.toString()));
		String name = SEF.convertMaskNameToPdsName(sb.toString());
		UseElement use = new UseElement(name,i,req,rpt,min,max,c);
		m_list.add(use);
		return i + 1;
	}

	abstract void generate(XWriter writer, Names names, Map text) throws Exception;
}
