package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class StandardSegment extends Segment {

  protected StandardTokenTree m_segment;

  public StandardSegment(Dialect dialect, String nameAndSuffix, int segNum) throws ConverterException {
    super(dialect, nameAndSuffix, null, segNum);
    m_segment = (StandardTokenTree)m_tokenTree;
  }
  
  public StandardSegment(Dialect dialect, String nameAndSuffix, StrBuilder input, int segNum) throws ConverterException {
    super(dialect, nameAndSuffix, input, segNum);
    m_segment = (StandardTokenTree)m_tokenTree;
  }
  
  protected int[] createAddr(int pos, int sub) {
    return m_segment.createAddr(pos, sub);
  }

  protected int[] createAddr(int pos, int sub, int tri) {
    return m_segment.createAddr(pos, sub, tri);
  }

  protected int[] createAddr(int pos, int sub, int tri, int rep) {
    return m_segment.createAddr(pos, sub, tri, rep);
  }

  /**
   * Finds the span of edi covered by an address laid out as {pos, rep, sub, tri}, which is not the
   * (pos, sub, tri, rep) order the accessor methods take. Each level narrows the range: first the
   * element between element delimiters, then the repetition, the component and finally the
   * subcomponent. Any level that is zero or absent stops the descent and returns the span found so
   * far.
   */
  protected Token createEnclosingToken(StrBuilder edi, int[] addr) {

    if (edi == null) return null;

    // Copy frequently used settings (for speed)
    boolean isx12 = _x12 && m_name.equals("ISA");
    char element = m_symbol.charElement();
    char component = m_symbol.charComponent();
    // For the X12 ISA segment the repeat delimiter is set to the highest char value, which
    // ordinary data never holds. The whole element then counts as repetition 1, and any higher
    // repetition falls through to missingTailToken.
    char repeat = (isx12 ? Symbol.UNDEFINED : m_symbol.peekRepeat());
    char release = (_hl7 ? Symbol.UNDEFINED : m_symbol.charRelease());
    // Only HL7 has a subcomponent delimiter and no release character; other dialects get the
    // highest char value, so that delimiter is effectively never matched.
    char tertiary = (_hl7 ? m_symbol.peekTertiary() : Symbol.UNDEFINED);
      
    int ptr = 0;
    int maxlen = edi.length();
    if (addr.length==0 || addr[0]==0) return new Token(null, ptr, maxlen);

    // Compute starting position
    int pos = 0, sub = 0, rep = 0, tri = 0; 
    if (addr.length >= 1) pos = addr[0];
    if (addr.length >= 2) rep = addr[1];
    if (addr.length >= 3) sub = addr[2];
    if (addr.length >= 4) tri = addr[3];
    // MSH is numbered one higher than its delimiters would suggest, because HL7 counts the field
    // separator after the segment name as field 1.
    if (m_msh) pos--;
      
    // Move pointer to correct element
    ptr = getNth(pos, edi, element, release, ptr, maxlen);
    if (ptr >= maxlen) return missingTailToken(edi, ptr, maxlen);
    
    // Compute maxlen for element
    int start = ptr;
    int maxlen2 = getEnd(edi, element, release, ptr, maxlen);
      
    // A char is never negative, so this tests for a zero repeat character, meaning the dialect
    // defines no repetition separator, or an address without a repetition.
    if (repeat <= 0 || rep <= 0) return new Token(null, start, maxlen2);
      
    // Move pointer to correct repetition
    ptr = getNth(rep-1, edi, repeat, release, start, maxlen2);
    if (ptr >= maxlen2) return missingTailToken(edi, ptr, maxlen2);
      
    // Compute maxlen for repetition
    start = ptr;
    maxlen2 = getEnd(edi, repeat, release, ptr, maxlen2);
      
    if (sub <= 0) return new Token(null, start, maxlen2);
      
    // Move pointer to correct component of repetition
    ptr = getNth(sub-1, edi, component, release, start, maxlen2);
    if (ptr >= maxlen2) return missingTailToken(edi, ptr, maxlen2);

    // Compute new length for component of element
    start = ptr;
    maxlen2 = getEnd(edi, component, release, ptr, maxlen2);
      
    if (tri <= 0) return new Token(null, start, maxlen2);
      
    // Move pointer to correct subcomponent of component
    ptr = getNth(tri-1, edi, tertiary, release, start, maxlen2);
    if (ptr >= maxlen2) return missingTailToken(edi, ptr, maxlen2);
    
    // Compute new length for subcomponent of component of element
    start = ptr;
    maxlen2 = getEnd(edi, tertiary, release, ptr, maxlen2);

    return new Token("", start, maxlen2);
      
  }

  /**
   * Returns the index just after the seek-th delimiter at or after ptr, or maxlen when there are
   * fewer than seek. A character after the release character is skipped, so an escaped delimiter
   * never counts. Example: in "DTM*a*b", seek 2 from 0 returns 6.
   */
  private int getNth(int seek, StrBuilder edi, char delimiter, 
    char release, int ptr, int maxlen) {
      
    if (seek == 0) return ptr;
      
    int count = 0;
    for (int i = ptr; i < maxlen; i++) {
      if (edi.charAt(i)==delimiter) {
        count++;
        if (count == seek) return i+1;
      }
      // A release at the last position of the range has nothing after it to skip, so the index
      // stays within maxlen.
      if (edi.charAt(i)==release && i+1 < maxlen) {
        i++;
      }
    }
    return maxlen;
  }

  /**
   * Returns the index of the next unescaped delimiter, or maxlen if there is none; this becomes
   * the exclusive end of the current level.
   */
  private int getEnd(StrBuilder edi, char delimiter, char release, int ptr, int maxlen) {
      
    for (int i = ptr; i < maxlen; i++) {
      if (edi.charAt(i)==delimiter) return i;
      if (edi.charAt(i)==release && i+1 < maxlen) i++;
    }
    return maxlen;
  }


  private Token missingTailToken(StrBuilder edi, int ptr, int maxlen) {
    if (ptr >= edi.length()) ptr = maxlen-1; // Fix-up for special case like "AAA*A*:"
    return new Token("", ptr, maxlen);

  }


  protected String getTokenValue(StandardContext c) {
    if (!c.hasTokenAddress()) return null;

    int rep = c.getRep();
    // Repetitions are 1-based; a field address with rep 0 cannot be resolved.
    if (c.getPos() > 0 && rep == 0) {
      throw new RuntimeException("Internal bug: Segment.getToken: rep==0");
    }

    Token token = m_segment.getToken(c.getAddr());
    if (token == null) return null;
    return token.getValue();
  }

  // ADAPTER METHODS
	String getTokenValue(int pos, int sub, int tri, int rep) {
    return m_segment.get(pos, sub, tri, rep);
	}

  String getValueRep1(int pos) {
    return m_segment.get(pos, 0, 0, 1);
  }
  String getValueRep1(int pos, int sub) {
    return m_segment.get(pos, sub, 0, 1);
  }
  String getValueRep1(int pos, int sub, int tri) {
    return m_segment.get(pos, sub, tri, 1);
  }

  /**
   * Validity is checked first, so invalid addresses yield null without reaching get.
   */
  String getTokenValueWithCheck(int pos, int sub, int tri, int rep) {
    if (!m_segment.isValid(pos, sub, tri, rep)) return null;
    return getTokenValue(pos, sub, tri, rep);
  }

	void setTokenValue(int pos, int sub, int tri, int rep, String value)
		throws ConverterException
	{
    Token token = m_segment.getToken(pos, sub, tri, rep);

		if (token == null) { // need to create all parent
			token = new Token(value);
			token.setContext(pos, sub, tri, rep);
			m_segment.newEDIToken(token);
		}
    else token.setValue(value);
	}

	/**
	 * Sets repetition 1 of the position, creating the token when absent, and returns the token
	 * that now holds the value.
	 */
	public Token setValueRep1(int pos, String value) 
		throws ConverterException
	{
    Token token = m_segment.getToken(pos, 1);
    if (token != null) token.setValue(value);
    else {
		  token = new Token(value);
		  m_segment.put(pos, 1, token);
    }
    return token;
	}

  public Token setValueRep1(int pos, int sub, String value)
    throws ConverterException 
  {
    Token token = m_segment.getToken(pos, sub, 1);
    if (token != null) token.setValue(value);
    else {
      token = new Token(value);
      m_segment.put(pos, sub, 1, token);
    }
    return token;
  }
  
	protected int repeat(int pos) { return m_segment.repeat(pos); }

  int getChildCount() { return m_segment.size(); }
  int getChildCount(int pos, int sub) { return m_segment.size(pos, sub); }
  int getChildCount(int pos, int sub, int tri) { return m_segment.size(pos, sub, tri); }

  boolean isParent(int pos, int sub) { return m_segment.parent(pos, sub); }
  boolean isParent(int pos, int sub, int tri) { return m_segment.parent(pos, sub, tri); }

  String getElementName(int[] addr) {
    return code(addr[0], addr[2], addr[3]);
  }

  // For error message only
  String elementNameForError(EDIContext ctx) {
    if (!ctx.hasTokenAddress()) return null;

    int pos = ctx.getPos();
    int sub = ctx.getSub();
    int tri = ctx.getTri();

    StrBuilder out = new StrBuilder();

    // Add name of element (if meaningful)
    String code = code(pos);
    if (code != null && !code.startsWith("Z_")) out.append(code);

    if (sub == 0) {
			if (m_struct != null) {
				Runtype runtype = m_struct.get(pos);
				if (runtype != null) {
					out.append(" (");
					out.append(runtype.type());
					out.append(')');
				}
			}
      return out.toString();
    }  

    // Add name of component (if and only if meaningful)
    code = code(pos, sub);
    if (code != null && !code.startsWith("Z_")) {
      out.append(':');
      out.append(code);
    }
    
    // Add name of subcomponent (if and only if meaningful)
    if (tri > 0) {
      code = code(pos, sub, tri);
      if (code != null && !code.startsWith("Z_")) {
        out.append(':');
        out.append(code);
      }
    }

    return out.toString();
  }


  String code(int pos) {
    return code(pos, 0, 0);
  }
  String code(int pos, int sub) {
    return code(pos, sub, 0);
  }

	protected String desc(int pos) {
    return desc(pos, 0, 0);
  }
	protected String desc(int pos, int sub) {
    return desc(pos, sub, 0);
  }

  protected StandardContext createContext(int pos, int sub, int tri, int rep) {
    return new StandardContext(this, pos, sub, tri, rep);
  }


  /*******************************************************
   *
   *
   * INPUT METHODS
   *
   *
   ******************************************************/

  /* 
     Normalization Process (single field)

      Look up the value by element name, table name or code,
      then try candidate values against the same lookup:
             AS IS (TRIM)
             UPPERCASE
             NO LEADING ZEROES
             ADD LEADING ZEROES
             SPECIAL DIALECT HANDLING
             UNKNOWN HANDLER
             NOT FOUND
  */
   
  private String[] table(Runtype runtype, int[] addr, String value, Token tie) 
    throws IOException 
  {
    if (value==null || value.length()==0 || runtype == null) return null;

    // RUNTYPE INTERCEPT
    String tableName[] = runtype.inters();
    // Intercept tables are first cleared and recorded in m_reset, then refilled with the intercept
    // result for this particular value.
    if (tableName != null) {
      for (int i=0; i<tableName.length; i++) {
        m_dialect.stuffTable(tableName[i], null);
        m_reset.add(tableName[i]);
      }
      tableName = m_dialect.intercept(runtype.code(), value);
      if (tableName != null) {
        for (int i=0; i<tableName.length; i++) {
          m_dialect.stuffTable(tableName[i], m_dialect.intercept(runtype.code(), value, tableName[i]));
          m_reset.add(tableName[i]);
        }
      }
    }

    boolean name = false;
    boolean table = false;
    boolean code = false;

    // TryName
    Object lookup = m_dialect.getValue(m_name, addr[0], addr[2], value);
    if (lookup instanceof String) return new String[]{(String)lookup};
    // getValue gives a String on a hit, NO_TABLE_MARKER when no such table exists, and something
    // else when the table exists but lacks the value. Name, table and code are tried in turn, and
    // only the first existing source is used by the normalization steps below.
    name = lookup != Dialect.NO_TABLE_MARKER;
  
    // TryTable
    if (!name && runtype.table() != null) {
      lookup = m_dialect.getValue(runtype.table(), value, null);
      if (lookup instanceof String) return new String[]{(String)lookup, value.trim()};
      table = lookup != Dialect.NO_TABLE_MARKER;
    }

    // TryCode
    if (!name && !table) {
      lookup = m_dialect.getValue(runtype.code(), value, null);
      if (lookup instanceof String) return new String[]{(String)lookup, value.trim()};
      code = lookup != Dialect.NO_TABLE_MARKER;
    }

    if (!name && !table && !code) return null;
    
    // OK, so far.. now try UPCASE 
    String temp = upcase(value).trim();
    // Compared by identity: upcase returns the same instance when trimming and uppercasing change
    // nothing, so an unchanged value is not looked up twice.
    if (temp != value) {
      if (name) lookup = m_dialect.getValue(m_name, addr[0], addr[2], temp);
      if (table) lookup = m_dialect.getValue(runtype.table(), temp, null);
      if (code) lookup = m_dialect.getValue(runtype.code(), temp, null);
      if (lookup != null) return new String[]{(String)lookup, value.trim()};
    }

    if (m_edi.getTrimLeadingZeros() && AdapterHelpers.isNumber(value)) {

      // If "0001", try "1"...
      if (value.charAt(0)=='0') {
        // Example: "0001" is trimmed and then tried as "1".
        temp = dezero(value.trim());
        if (temp != value) {
          if (name) lookup = m_dialect.getValue(m_name, addr[0], addr[2], temp);
          if (table) lookup = m_dialect.getValue(runtype.table(), temp, null);
          if (code) lookup = m_dialect.getValue(runtype.code(), temp, null);
          if (lookup != null) return new String[]{(String)lookup, temp};
        }
      }
      
      // If "1", try "01", "001", ... up to max length
      else {
        // Example: value "1" with maximum 3 tries "01" and then "001". Padding never goes past 10
        // characters.
        int max = (runtype.maximum() <= 10 ? runtype.maximum() : 10);
        temp = value.trim();
        while (temp.length() < max) {
          temp = '0'+temp;
          if (name) lookup = m_dialect.getValue(m_name, addr[0], addr[2], temp);
          if (table) lookup = m_dialect.getValue(runtype.table(), temp, null);
          if (code) lookup = m_dialect.getValue(runtype.code(), temp, null);
          if (lookup != null) return new String[]{(String)lookup, temp};
        }
      }
    }
    
    // Try dialect special handling
    if ((temp = m_dialect.specialHandling(this, addr, runtype, value)) != null)
      return new String[]{temp}; // exact value...

    // Try UnknownHandler
    lookup = m_edi.unknown(runtype.code(), addr[0], addr[2], addr[3], addr[1], value);
    if (lookup != null) return new String[]{(String)lookup, null}; // Note: don't bother restandardizing value here

    /* Nothing worked while looking up value.. */
    temp = name ? 
      (m_name + '-' + AdapterHelpers.toString(addr[0], 10, 0) +
       (addr[2]>0 ? ('-'+AdapterHelpers.toString(addr[2], 10, 0)) : "")) :
      (table ? runtype.table() : runtype.code());

    // A subset should not be used in validating a message...
    if (m_edi.getStrictLookup() && !runtype.hasSubset()) {
      m_edi.error(Erc.E8, createContext(addr[0], addr[2], addr[3], addr[1]), value, temp, null, null, temp);
    }

    return null;
  }

  // lstrip '0'
  private static String dezero(String value) {
    int i;
    for (i=1; i<value.length(); i++) if (value.charAt(i) != '0') break;
    if (i > 0) return value.substring(i);
    else return value;
  }

  // Trim spaces and convert to upper case (same instance if nothing changed)
  private static String upcase(String value) {
    int left = 0;
    int right = value.length();

    while (left < right && value.charAt(left) == ' ') left++;
    while (left < right && value.charAt(right-1) == ' ') right--;
    char[] out = new char[right-left];
    boolean copy = (left > 0 || right < value.length());
    
    for (int i=left; i<right; i++) {
      char ch = value.charAt(i);
      if (ch >= 'a' && ch <= 'z') {
        ch = (char)((ch-'a')+'A');
        copy = true;
      }
      out[i-left] = ch;
    }
    if (copy) return new String(out, 0, right-left);
    else return value;
  }
  
	/**
	 * Normalizes the token tree against the structure and reports shape errors. A bare value at a
	 * composite position or component is moved down to child 1 ("K->C"), and counts beyond the
	 * allowed numbers are reported. When the last defined element is marked cm(), the structure is
	 * expanded to the actual count so that extra occurrences are validated instead of rejected.
	 */
	protected void reorganize(boolean backmapping) throws IOException {
    boolean strictChecks = m_edi.getStrictChecks();
    boolean strictContent = m_edi.getStrictContent();
    boolean strictLength = m_edi.getStrictLength();
    boolean strictLookup = m_edi.getStrictLookup();

		if (m_struct == null) return;

    // Filter out conditions where no checks are made anyway
    if (!strictContent && !strictLength && !strictLookup && !strictChecks) return;

		int structSize = 0; // highest legal pos
		int segmentSize = 0; // highest actual pos
		int repeatActual = 0; // number reps actual;
		int repeatAllowed = 0; // number of reps allowed

		// A segment with no structure that the dialect also does not know is E47: an error when
		// validating, a warning otherwise. Nothing further is checked.
		if (m_struct.size() == 0 && m_dialect.lookupSegment(m_nameAndSuffix) == null) {	
      if (m_edi.getValidate()) 
        m_edi.error(Erc.E47, new EDIContext(this), null, null, null, null, m_name);
      else 
        m_edi.warning(Erc.E47, new EDIContext(this), null, null, null, null, m_name);
      
      return;
    }

		segmentSize = m_segment.size();

		structSize = m_struct.size(); // 1 based
		int maxPos = structSize;

		if (structSize > 0 && segmentSize > structSize 
				&& m_struct.get(structSize).cm()) { // last defined struct elt can repeat
			maxPos = segmentSize;
      m_struct.expand(maxPos); // expand m_struct to allow msg on high rpt
			structSize = maxPos;
		}
			
		if (segmentSize > structSize) { // specified more fields than dialect allows
			m_edi.error(Erc.E7, new EDIContext(this), ""+segmentSize, ""+structSize, this.name(), getBackMapString(), null);
		}

		//// go through each POSITION
		for(int cpos = 1; cpos <= maxPos; cpos++) {
			repeatActual = repeatAllowed = 0;
			repeatActual = m_segment.repeat(cpos);

			if (repeatActual == 0) continue; // no POS: nothing to check

			Runtype runtype = m_struct.get(cpos);

      // dialect runtype repeat is a bounds
			repeatAllowed = (runtype.repeat()==0 ? repeatActual : runtype.repeat());
			int loop = Math.min(repeatActual, repeatAllowed); // takeTheLesser

			if (repeatActual > repeatAllowed) { // too many reps
        m_edi.error(Erc.E1, 
                    createContext(cpos, 0, 0, 0),
                    ""+repeatActual, ""+repeatAllowed, null, null, runtype.code());
			}

			//// not complex POSITION
			if (!runtype.isComplex()) { // not complex: K->C
				for (int crep = 1; crep <= loop; crep++) {
					if (m_segment.parent(cpos, crep)) { // shouldn't have children!
            m_edi.error(Erc.E10, 
                        createContext(cpos, 0, 0, crep), 
                        null, null, null, null, null);
					}
				}
			}

			//// IS COMPLEX POSITION (x, M, or C)
			else {
				for (int crep = 1; crep <= loop; crep++) {

					//// Now, each REP (in this POS)
					int subActual = 0;
					int subAllowed = 0;

					// fix-up K->C
					Token token = m_segment.getToken(cpos, crep);
					if (token != null) {
						// When backmapping, an empty bare value is removed rather than moved to
						// component 1.
						if (backmapping) {
							if (token.getValue() != null && token.getValue().length() != 0) {
								m_segment.put(cpos, 1, crep, token); // make C and move on
							}
							else m_segment.put(cpos, crep, null);
						}
						else {
							m_segment.put(cpos, 1, crep, token); // make C and move on
						}
					}

					//// Now, for each REP (in this REP)
					subActual = m_segment.size(cpos, crep);              // specified few than
					subAllowed = m_struct.size(cpos);                    // dialect allows?
					if (subAllowed == 0) subAllowed = subActual;         //* see WARNING
					// * WARNING : difficult to check if I sent out more
					// than dialect allows or less than mapping allows - here (struc=0) I override

					if (subActual > subAllowed) {
					  // subAllowed is at least 1 here, since a zero from the structure was already
					  // replaced by subActual.
					  if (m_struct.get(cpos, subAllowed).cm()) { // last defined
						  m_struct.expand(cpos, subActual);
            }
					}

					if (subActual > subAllowed) { // too many specified: err msg
            m_edi.error(Erc.E18,
                        createContext(cpos, 0, 0, crep),                        
                        ""+subActual, ""+subAllowed, null, null, null);
          }

					int subLoop = Math.min(subActual, subAllowed);		
					
					//// Now, for each ELT (in this REP)
					for (int csub = 1; csub <= subLoop; csub++) {
						int triActual = 0;
						int triAllowed = 0;

						if (!m_struct.get(cpos, csub).isComplex()) { 	// original was K->C && not complex: second level
							if (m_segment.parent(cpos, csub, crep)) {
								m_edi.error(Erc.E10, 
                            createContext(cpos, csub, 0, crep),
                            null, null, null, null, null);
							}
              } else {

              //// WAS C->C

              // fix-up C->C (non-complex), work my way up
              Token token1 = m_segment.getToken(cpos, csub, crep);
              if (token1 != null) { // otherwise, leave the value alone...
                if (backmapping) {
                  // A token with a null value is removed; otherwise it moves to subcomponent 1.
                  if (token1.getValue() == null) {
                    m_segment.put(cpos, csub, crep, null); // remove token altogether
                  }
                  else {
                    m_segment.put(cpos, csub, 1, crep, token1); // retained in the right place
                  }
                }
                else {
                  if (token1.getValue() == null) m_segment.put(cpos, csub, crep, null);
                  else m_segment.put(cpos, csub, 1, crep, token1); // make C and move on
                }
              }
              
							triActual = m_segment.size(cpos, csub, crep);              // specified few than dialect allows?
							triAllowed = m_struct.size(cpos, csub);                    // specified more than dialect allows?
							if (triAllowed == 0)  triAllowed = triActual;

							if (triActual > triAllowed) {  // too many reps (allow expand)
							  if (m_struct.get(cpos, csub, triAllowed).cm() ) { // last defined
								  m_struct.expand(cpos, csub, triActual);
                }
							}
  						
							if (triActual > triAllowed) { // too many specified: err msg
                m_edi.error(Erc.E18,
                            createContext(cpos, csub, 0, crep),
                            ""+triActual, ""+triAllowed);
              }
						}
					} // end each ELT
				} // end each REP (in POS)
			} // end iscomplex
		} // end POS
	} // end reorganize()
  

  /**
   * Walks every position the structure defines, not just the ones present. A mandatory position
   * with no repetitions still gets one pass, so simple() can report it as missing (E4). addr is
   * filled as {pos, rep, sub, tri}.
   */
  protected void mandatory(boolean doTypeCheck) throws IOException {
    boolean optionalize = m_edi.getOptionalize();
    boolean strictChecks = m_edi.getStrictChecks();
    boolean strictContent = m_edi.getStrictContent();
    boolean strictLength = m_edi.getStrictLength();
    boolean strictLookup = m_edi.getStrictLookup();

    boolean commentValue = m_edi.getCommentValue();

		if (m_struct == null) return;

    // Filter out conditions where no checks are made anyway
    if (!strictContent && !strictLength && !strictLookup && !strictChecks) return;

    int[] addr = new int[4];
    Runtype runtype;
    Runtype subRuntype;
    Runtype triRuntype;
    int rep_loop;

    int pos_actual = m_struct.size();
    int pos_loop = pos_actual;
    for (addr[0] = 1; addr[0] <= pos_loop; addr[0]++) {
      addr[1] = addr[2] = addr[3] = 0;
      runtype = m_struct.get(addr[0]);
      rep_loop = m_segment.repeat(addr[0]);
      if (rep_loop == 0 && runtype.isMandatory()) rep_loop = 1;

      for (addr[1] = 1; addr[1] <= rep_loop; addr[1]++) {
        addr[2] = addr[3] = 0;
        if (!runtype.isComplex()) { // KKRR
					// The arguments land positionally: doTypeCheck fills the parameter named
					// strictChecks, and strictChecks fills the one named strictContent.
					simple(runtype, addr, doTypeCheck, 
                 strictChecks, commentValue, strictLength, optionalize, 0);
        }
        else {
					// A complex position is descended into only when it is mandatory and not
					// optionalized, or when it actually has components. An absent optional
					// composite is therefore never checked for missing members.
					if (!optionalize && runtype.isMandatory() || m_segment.parent(addr[0], addr[1])) {

          int sub_actual = m_struct.size(addr[0]);
          int sub_loop = sub_actual;

          for (addr[2] = 1; addr[2] <= sub_loop; addr[2]++) {
            
            addr[3] = 0;
            subRuntype = m_struct.get(addr[0], addr[2]);
            
            if (!subRuntype.isComplex()) { // LLYY
              simple(subRuntype, addr, doTypeCheck, 
                     strictChecks, commentValue, strictLength, optionalize,
                     (runtype.cm() ? addr[2] : 0));
            }

            else { // LLZZ

              if (!optionalize && subRuntype.isMandatory() && 
                  !_cargo && !m_segment.parent(addr[0], addr[2], addr[1])) {
                m_edi.error(Erc.E4, createContext(addr[0], addr[2], 0, addr[1]), null, null, null, null, subRuntype.code());
              }

              else if (!optionalize && subRuntype.isMandatory() || m_segment.parent(addr[0], addr[2], addr[1])) {
              
									int tri_actual = m_struct.size(addr[0], addr[2]);
									int tri_loop = tri_actual;
									
									for (addr[3] = 1; addr[3] <= tri_loop; addr[3]++) {
										triRuntype = m_struct.get(addr[0], addr[2], addr[3]);
										if (!triRuntype.isComplex()) {
                      simple(triRuntype, addr, doTypeCheck, 
                             strictChecks, commentValue, strictLength, optionalize,                             
                             (subRuntype.cm() ? addr[3] : 0));
                    } else {
                      // Only three levels exist; a complex runtype at the subcomponent level
                      // cannot be handled and is fatal.
                      m_edi.fatal(Erc.E50, createContext(addr[0], addr[2], addr[3], addr[1]));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  }

  /**
   * Checks and normalizes one leaf value at addr ({pos, rep, sub, tri}). It reports a missing
   * mandatory value, type-checks when strict content is on, and looks the value up. The token is
   * rewritten with the normalized value and gets the lookup result as its comment.
   */
  protected void simple(Runtype runtype, int[] addr, 
                        boolean strictChecks, boolean strictContent, 
                        boolean commentValue, boolean strictLength,
                        boolean optionalize, int comment_number
                        ) throws IOException {
    String[] value = null;
    Token tie = m_segment.getToken(addr);

    String tmp = (tie == null ? null : tie.getValue());

    // HL7 special logic for missing and empty values
    if (_hl7 && tmp == null) {
      if (!optionalize
        && runtype.isMandatory()
        && addr[3] == 0) {
        if (addr[2] > 0) 
          tie = m_segment.getToken(addr[0], addr[2], 1, addr[1]);
        else 
          tie = m_segment.getToken(addr[0], 1, addr[1]);          
        tmp = (tie == null ? null : tie.getValue());
      }
      if (!m_quotes && tmp == null && m_segment.has(addr)) {
        tmp = "";
        if (tie == null) {
          tie = new Token(tmp);
          tie.setContext(addr);
          m_segment.newEDIToken(tie);
        } else tie.setValue(tmp);
      }
    }

    if (!optionalize && runtype.isMandatory() && tmp == null && !runtype.isLiteral() && !_cargo) {
      m_edi.error(Erc.E4, createContext(addr[0], addr[2], addr[3], addr[1]), null, null, null, null, runtype.code());
    }

    // -1 disables the minimum or maximum length check in typecheck.
    int minimum = (strictChecks ? runtype.minimum() : -1);
    int maximum = (strictLength ? runtype.maximum() : -1);
      
    if (m_edi.getStrictContent()) value = m_dialect.typecheck(strictChecks, 
                                            createContext(addr[0], addr[2], addr[3], addr[1]),
                                            runtype.type(), runtype, runtype.scale(), minimum, maximum, tmp);
                                            
    else value = new String[]{tmp, null};

    if (strictChecks) commentValue = false; // no value comments while checking

    // table() returns a String[] of exactly 1 or 2 values: value, value-and-elementname
    switch (runtype.type().charAt(0)) {
    case 'd': // DATE
    case 'm': // MONEY
    case 't': // TIME
      if (commentValue && tie != null) tie.setComment(value[1]);
      break;
    default:
      String[] result = table(runtype, addr, tmp, tie);          
      if (result != null) {
        if (commentValue && tie != null) {
          if (comment_number > 1) tie.setComment(result[0]+Integer.toString(comment_number));
          else tie.setComment(result[0]);
        }
        if (result.length > 1) value[0] = result[1];
      }
      break;
    }

    // A token is written or created only when there was an original value, it is non-empty or
    // strict checks are on, and normalization produced a value. Absent values therefore never get
    // tokens here.
    if (tmp != null && (strictChecks || tmp.length() > 0) && value[0] != null) {
      if (tie == null) {
        tie = new Token(value[0]);
        tie.setContext(addr);
        m_segment.newEDIToken(tie);
      } else tie.setValue(value[0]);
    }
  }
	
	/**
	 * Writes the segment as EDI text. In trim modes '1', '2' and '3', delimiters are padded to the
	 * structure size at the position, component and subcomponent level respectively, even when
	 * trailing values are absent.
	 */
	protected void generateEDI(StrBuilder out) throws Exception {

    int position, repeat, subelt;   // looper variables for - pos, rep, sub

		// Backmapping: Trim "" and "U" - disallow c->K w/"U" value
    char trimDelims = m_edi.getTrimDelims();
		if (trimDelims == 'a' || trimDelims == 'y') 
      m_segment.truncate(m_quotes, trimDelims == 'a');
    
		// pre-processing: count elements in this segment
		int countPos = getChildCount();           // number actual pos I have

    if (trimDelims == '1' || trimDelims == '2' || trimDelims == '3') {
      countPos = Math.max(structure().size(), countPos);
    }

    out.append(name());

		// main loop: pos
    for (position = 1; position <= countPos; position++) {
      // The first delimiter after the segment name may differ from the element delimiter; the
      // highest char value means the dialect defines none.
      if (position <= 1 && m_symbol.peekFollowing() != Symbol.UNDEFINED) 
        out.append(m_symbol.charFollowing());
      else
        out.append(m_symbol.charElement());                     // write delimiter (star)
        
			// rep loop: pos REP
      for (repeat = 1; repeat <= repeat(position); repeat++) {
        if (repeat > 1) out.append(m_symbol.charRepeat());      // rep marker (^)

				if (isParent(position, repeat)) {

					int countSub = getChildCount(position, repeat);

          if (trimDelims == '2' || trimDelims == '3') {
            countSub = Math.max(structure().size(position), countSub);
          }

					// sub loop: SUB
          for (subelt = 1; subelt <= countSub; subelt++) {
            if (subelt > 1) out.append(m_symbol.charComponent());   // sub marker

						if (isParent(position, subelt, repeat)) {

							int countTri = getChildCount(position, subelt, repeat);

              if (trimDelims == '3') {
                countTri = Math.max(structure().size(position, subelt), countTri);
              }
              
              // tri loop: TRI
              for (int tri = 1; tri <= countTri; tri++) {
                if (tri > 1) out.append(m_symbol.charTertiary());
                
                String value = getTokenValue(position, subelt, tri, repeat);                
                if (value != null) {
                  escape(value, out);
                  m_dialect.incrementSpecialHash(name(), position, subelt, tri, value);
                }
							}
						} 
            else {
              String value = getTokenValue(position, subelt, 0, repeat);                
              if (value != null) {
                escape(value, out);
                m_dialect.incrementSpecialHash(name(), position, subelt, 0, value);
              }
						}
					}
				}
				
        else if (position == 1 && isMSH()) { // Special case: MSH has MSH-1 and MSH-2

          // Advancing position here also advances the outer loop. MSH-1 is the field separator
          // just written, and MSH-2 is written without escaping because it holds the encoding
          // characters themselves.
          position++;
          if (getTokenValue(position, 0, 0, repeat) != null)
            out.append(getTokenValue(position, 0, 0, repeat));		          
        }
            
        else {
          String value = getTokenValue(position, 0, 0, repeat);                
          if (value != null) {
            escape(value, out); // write value
            m_dialect.incrementSpecialHash(name(), position, 0, 0, value);
          }
        }

      } // FOR REP
    } // FOR POS
		
		out.append(m_symbol.charSegment()); // write delimiter (tilde)

    if (getEDI().getSegmentWrap() == -1) { // don't wrap segments, use newline to wrap
      char[] eol = m_dialect.eol();
      // When the line ending starts with the segment terminator, that character is skipped so it
      // is not written twice.
      if (eol.length > 0 && eol[0] == m_symbol.charSegment()) out.append(eol, 1, eol.length-1);
      else out.append(eol, 0, eol.length);
    }
	}

  // For code like GS08_Validation Code
  protected void startElement(XWriter out, String name, 
		int pos, int sub, int tri, int rep, String text) throws Exception {

    String tag = m_dialect.composeName(name, pos, sub, tri);

    // LOOKUP - code value named by the map code for this tag
		MapCode m = m_edi.getMapCode(tag);

    String stag, value;
    if (m != null && (value = getCodeValue(m, rep)) != null) {
			stag = tag + "_" + value;
      out.startElement(stag);
      out.attribute("tag", m_dialect.tag(tag, text));
    }

    else if ((stag = m_edi.doRename(tag)) != null) {
      out.startElement(stag);
      out.attribute("tag", m_dialect.tag(tag, text));
    }
    
    else out.startElement(m_dialect.tag(tag, text));
  }

	private String getCodeValue(MapCode m, int rep) throws ConverterException {
		return m_segment.get(m.getPos(), m.getSub(), m.getTri(), rep);
	}

	/**
	 * Writes the segment as nested XML: segment, position, component and subcomponent. Every
	 * startElement must be paired with one endElement, including the collapsed subcomponent case,
	 * which opens and closes neither.
	 */
	protected void generateXML(XWriter out) throws Exception {

    int position, repeat, subelt, tri; // looper variables for - pos, rep, sub

    Token token;

    boolean backmapping = m_edi.getBackmapping();

    if (m_messageStart != null) {
      startMiscElement(out, m_messageStart);
      if (m_edi.getBackmapping()) writeBackmappingAttributes(out);
    }
    else if (m_edi.getGroupMessages() && m_dialect.isGroupStart(m_name)) {
      startMiscElement(out, "GROUP");
    }

    // XML Setup
    m_dialect.writeSetup(m_name, out);
    startMiscElement(out, m_name);    
    if (backmapping) writeBackmappingAttributes(out, 0, 0, 0, 1, 0);

    // Backmapping: Trim "" and "U" - disallow c->K w/"U" value
    char trimDelims = m_edi.getTrimDelims();
		if (trimDelims == 'a' || trimDelims == 'y') 
      m_segment.truncate(m_quotes, trimDelims == 'a');
  
		// pre-processing: count elements in this segment
		int countPos = m_segment.size(); // number actual pos I have
    
    if (trimDelims == '1' || trimDelims == '2' || trimDelims == '3') {
      countPos = Math.max(m_struct.size(), countPos);
    }

		// main loop: POS
    for (position = 1; position <= countPos; position++) {
      //write out element

      int countRep = m_segment.repeat(position);
      if (trimDelims == '1' || trimDelims == '2' || trimDelims == '3') {
        countRep = Math.max(1, countRep);
      }

      // REP loop: POS REP
      for (repeat = 1; repeat <= countRep; repeat++) {

        // In modes a, n and y an empty, unrepeated, childless position is omitted. For HL7 without
        // quotes, "empty" means absent from the tree, so fields present with no value are still
        // written.
        if ((trimDelims == 'a' || trimDelims == 'n' || trimDelims == 'y')
          && (m_segment.repeat(position) <= 1
                && !m_segment.parent(position, repeat)
                && (_hl7 && !m_quotes ? !m_segment.has(position, repeat) : m_segment.get(position, repeat) == null))) 
          continue;
        
        token = m_segment.getToken(position, repeat); // C->K, could have Parent but not tokens(kkzz)

				startElement(out, m_name, position, 0, 0, repeat, (m_longer ? desc(position) : null));
        if (backmapping) writeBackmappingAttributes(                			
          out,position, 0, 0, repeat, getTokenOffset(token));

				// Under trim modes '2' and '3', a childless position whose structure has several
				// components is still opened as a composite, so its padded components get written.
				if (!m_segment.parent(position, repeat) 
          && (trimDelims != '2' && trimDelims != '3' || m_struct.size(position) <= 1))  { // has no children
          writeValueAttribute(out, token);
          writeFieldComment(out, position, 0, 0, false);
          writeElementText(out, token);
          incrementSpecialHash(position, 0, 0, token);
        }

				// if pos (KKRR) then end_element ; else (LLZZ, LLYY) sub loop: SUB REP
        else {
					// Turn off comment if pos has no name-- for HL7 only
					if (_hl7 && (m_cshort || m_clong)) {
						String comment = code(position);
						if (comment != null && comment.charAt(0) != '#') {
							if (m_cshort) out.comment(comment);
							else if (m_clong) {
								String d = desc(position);
								if (d == null) out.comment(comment);
								else out.comment(comment + ": " + d);
							}
						}
					}

          int countSub = m_segment.size(position, repeat);
          if (trimDelims == '2' || trimDelims == '3') {
            countSub = Math.max(m_struct.size(position), countSub);
          }

					// sub loop: SUB REP
          for (subelt = 1; subelt <= countSub; subelt++) {

						String subComment = code(position, subelt);
            // An HL7 component whose code starts with '#' and is the only one present loses its
            // long field comment.
            boolean collapseSubeltIntoPosition = _hl7 && subComment != null && subComment.charAt(0) == '#' && countSub == 1;

						if (trimDelims == 'a' || trimDelims == 'n' || trimDelims == 'y' || trimDelims == '1') {
							if (!m_segment.parent(position, subelt, repeat) 
								&& (_hl7 && !m_quotes ? !m_segment.has(position, subelt, repeat) : m_segment.get(position, subelt, repeat) == null)) {
								continue;
							}	
						}

            token = m_segment.getToken(position, subelt, repeat);
					
						startElement(out, m_name, position, subelt, 0, repeat, (m_longer ? desc(position, subelt) : null));
            if (backmapping) writeBackmappingAttributes(							
							out, position, subelt, 0, repeat, getTokenOffset(token));

						// if subelement has no children write out element kkzz kkzc kcrr, else kczk kczc && end_element
            if (!m_segment.parent(position, subelt, repeat) 
              && (trimDelims != '3' || m_struct.size(position, subelt) <= 1)) {
              writeValueAttribute(out, token);
							writeFieldComment(out, position, subelt, 0, collapseSubeltIntoPosition);
              writeElementText(out, token);
              incrementSpecialHash(position, subelt, 0, token);
            }


						else { 							// llzz   llyy
							// Turn off comment if subelt has no name-- for HL7 only
							subComment = null;
							if (_hl7 && (m_cshort || m_clong)) {
								subComment = code(position, subelt);
                if (subComment == null || subComment.charAt(0) == '#') subComment = null;
								else if (m_clong) {
									String d = desc(position, subelt);
									if (d != null) subComment = subComment + ": " + d;
								}
							}

							int countTri = m_segment.size(position, subelt, repeat);
              if (trimDelims == '3') {
                countTri = Math.max(m_struct.size(position, subelt), countTri);
              }

							for (tri = 1; tri <= countTri; tri++) {

								String triComment = code(position, subelt, tri);
                // An HL7 subcomponent whose code starts with '#' and is the only one is written
                // straight into the component element, without its own start and end tags.
                boolean collapseTriIntoPosition = _hl7 && triComment != null && triComment.charAt(0) == '#' && countTri == 1;

                token = m_segment.getToken(position, subelt, tri, repeat);

								if (trimDelims == 'a' || trimDelims == 'n' || trimDelims == 'y' || trimDelims == '1' || trimDelims == '2') {
									if (token == null || token.getValue() == null) {
										continue;
									} 
								}
							
								if (!collapseTriIntoPosition) { // don't write 3rd level in this collapsed case
									// The component comment is written once, just before the first
									// subcomponent that is output.
									if (subComment != null) { // if there's a comment from the SUBCOMPONENT, write it out (side-->3rd)
										out.comment(subComment);
										subComment = null;
									}

									startElement(out, m_name, position, subelt, tri, repeat, (m_longer ? desc(position, subelt, tri) : null));

									if (backmapping) writeBackmappingAttributes(										
										out, position, subelt, tri, repeat, getTokenOffset(token));									
								}

								writeValueAttribute(out, token);

								if (collapseTriIntoPosition && subComment != null) { // if there's a comment from the SUBCOMPONENT, write it out (over-3rd)
									out.comment(subComment);
									subComment = null;
								}
										
								writeFieldComment(out, position, subelt, tri, collapseTriIntoPosition);
								writeElementText(out, token);
                incrementSpecialHash(position, subelt, tri, token);
	
                if (collapseTriIntoPosition) 
                  continue;
                else 
                  out.endElement(); // end 3rd level
							}
              tri = 0; // NO-OP
						}
              
            out.endElement(); // end KKZZ or end llzz 
          }
          subelt = 0; // NO-OP
        } 

        out.endElement(); // end position
      } 
      repeat = 0; // NO-OP
    } // POS

    out.endElement(); // end segment 
  } // end generateXML()

  protected void writeFieldComment(XWriter out, int position, int subelt, int tri, boolean collapseTriIntoPosition) throws Exception {
		if (m_cshort) {
			out.comment(code(position, subelt, tri));
		}
		else if (m_clong && !collapseTriIntoPosition) {
			// Turn off comment if tri has no name
			String comment = code(position, subelt, tri);
			if (comment != null) {
				if (comment.charAt(0) != '#') {
					String d = desc(position, subelt, tri);
					if (d != null) comment = comment + ": " + d;
				}
				out.comment(comment);
			}
		}
  }
  
  protected void incrementSpecialHash(int pos, int sub, int tri, Token token) {
    if (token != null) {
      String value = token.getValue();
      if (value != null) m_dialect.incrementSpecialHash(m_name, pos, sub, tri, value);
    }
  }

  /**
   * X_ holds the address path, and S_ holds the segment number and token offset in hex, separated
   * by a space.
   */
  protected void writeBackmappingAttributes(XWriter out, 
    int pos, int sub, int tri, int rep, int offset) throws Exception { 

    StrBuilder out2 = new StrBuilder();

    appendBackmapValue(out2, pos, sub, tri, rep);      
    out.attribute("X_", out2.toString());
    
    out2.setLength(0);
    out2.appendHex(m_segNum);
    out2.append(' ');
    out2.appendHex(offset);
    out.attribute("S_", out2.toString());
  }

  // EDIContext context is StandardContext
  public void appendBackmapValue(StrBuilder out, EDIContext context) {
    if (context.hasTokenAddress()) {
      StandardContext c = (StandardContext)context;
      appendBackmapValue(out, c.getPos(), c.getSub(), c.getTri(), c.getRep());
    }
  }
  
  /**
   * The layout is message address, then "/segment address/" or "//", then the segment name, "/",
   * and pos, sub, tri and rep in hex. The four numbers follow each other without separators. The
   * segment address is dropped for fields reached through a wildcard cursor, but always kept for
   * the segment itself (pos 0).
   */
  private void appendBackmapValue(StrBuilder out2, int pos, int sub, int tri, int rep) {      

    if (m_msgAddress != null) out2.append(m_msgAddress);

    if (m_segAddress != null && (pos == 0 || !m_cursor.wasWildcard())) {
      out2.append('/');                
      out2.append(m_segAddress);
      out2.append('/');
    }
    
    else out2.append("//");

    out2.append(m_name);
    out2.append('/');
    
    out2.appendHex(pos);
    out2.appendHex(sub);
    out2.appendHex(tri);
    out2.appendHex(rep);      
  }

}
