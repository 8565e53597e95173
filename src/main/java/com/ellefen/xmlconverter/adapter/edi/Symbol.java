/*
 * Keeps the nine EDI delimiter roles (component, decimal, element, following, invalid, release,
 * repeat, segment, tertiary), each either UNDEFINED or a chosen character, and resolves them so
 * that no two roles share a character. Values arrive from adapter parameters (assignFromURI),
 * name/value pairs (assignFromPI), hint calls that only fill unset roles, or force calls that
 * overwrite. The char getters fill any role still unset from a per-role preference list in best. A
 * snapshot is taken at construction and at the end of assignFromURI, and reset restores it.
 * decodeSymbol turns text such as escapes, numbers or control names into a character, and
 * isValidSeparator decides which characters any path accepts.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.platform.Numbers;
import com.ellefen.xmlconverter.adapter.platform.XMLChar;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each instance reports its diagnostics through the EDI context it was built with.
 */
public class Symbol {
    
    /**
     * All roles start unset and are snapshotted, so reset before assignFromURI returns every role
     * to UNDEFINED.
     */
    public Symbol(EDI context) {
	m_edi = context;
	m_component = UNDEFINED;
	m_element = UNDEFINED;
	m_decimal = UNDEFINED;
	m_release = UNDEFINED;
	m_repeat = UNDEFINED;
	m_segment = UNDEFINED;
	m_tertiary = UNDEFINED;
	m_following = UNDEFINED;
	m_invalid = UNDEFINED;
	copyToStash();
    }

    /**
     * Restores the snapshot from the constructor or the last assignFromURI; later hints, forces,
     * off calls and lazily chosen defaults are discarded.
     */
    public void reset() {
	copyFromStash();
    }

    /**
     * Reverse lookup over the control-name table: each stored decimal string is parsed and
     * compared with sym. When several names share a code, the one returned depends on HashMap
     * iteration order; null means no name maps to sym.
     */
    static String lookupSymbol(char sym) {
	for (Iterator i = m_ctrl.entrySet().iterator(); i.hasNext();) {
	    Map.Entry entry = (Map.Entry)i.next();
	    String name = (String)entry.getKey();
	    if (Integer.parseInt((String)entry.getValue()) == sym)
		return name;
	}
	return null;
    }

    // Getters
    char charComponent() {
	// Lazily resolves the role on first read, then keeps the value until reset, an off call or a
	// force call changes it; the other char getters below follow the same pattern.
	if (m_component == UNDEFINED)
	    m_component = best(COMPONENT_CODE);
	return m_component;
    }
    
    char charElement() {
	if (m_element == UNDEFINED)
	    m_element = best(ELEMENT_CODE);
	return m_element;
    }
    
    char charDecimal() {
	if (m_decimal == UNDEFINED)
	    m_decimal = best(DECIMAL_CODE);
	return m_decimal;
    }

    char charRelease() {
	if (m_release == UNDEFINED)
	    m_release = best(RELEASE_CODE);
	return m_release;
    }

    char charInvalid() {
	// For the invalid role, best returns '_' when release is '?', and '?' otherwise.
	if (m_invalid == UNDEFINED)
	    m_invalid = best(INVALID_CODE);
	return m_invalid;
    }

    char charRepeat() {
	if (m_repeat == UNDEFINED)
	    m_repeat = best(REPEAT_CODE);
	return m_repeat;
    }

    char charSegment() {
	if (m_segment == UNDEFINED)
	    m_segment = best(SEGMENT_CODE);
	return m_segment;
    }

    char charTertiary() {
	if (m_tertiary == UNDEFINED)
	    m_tertiary = best(TERTIARY_CODE);
	return m_tertiary;
    }

    char charFollowing() {
	if (m_following == UNDEFINED)
	    m_following = best(FOLLOWING_CODE);
	return m_following;
    }

    /**
     * Returns the raw stored value without lazy resolution, so callers may see UNDEFINED (0xFFFF);
     * the other peek methods behave the same way.
     */
    public char peekComponent() {
	return m_component;
    }
    
    public char peekElement() {
	return m_element;
    }
    
    public char peekDecimal() {
	return m_decimal;
    }

    public char peekInvalid() {
	return m_invalid;
    }

    public char peekRelease() {
	return m_release;
    }

    public char peekRepeat() {
	return m_repeat;
    }

    public char peekSegment() {
	return m_segment;
    }

    public char peekTertiary() {
	return m_tertiary;
    }

    public char peekFollowing() {
	return m_following;
    }

    /**
     * Unsetting lets the next charRepeat or hintRepeat choose a repeat character again.
     */
    void offRepeat() {
	m_repeat = UNDEFINED;
    }

    void offRelease() {
	m_release = UNDEFINED;
    }

    /**
     * Any repeat value that fails isValidSeparator, UNDEFINED included, is replaced by the best
     * available choice after warning E63 with the old and new characters.
     */
    void fixRepeat() throws ConverterException {
	if (!isValidSeparator(m_repeat)) {
	    char rep = best(REPEAT_CODE);
	    m_edi.warning(Erc.E63, EDIContext.EMPTY_CONTEXT,
			  Character.toString(m_repeat),
			  Character.toString(rep));
	    m_repeat = rep;
	}
    }

    // Does not use context for diagnostic; if no matching symbol is found, does
    // not emit an error.  Rather, silently chooses a placeholder.
    char hintNonmatching(char whom, char candidate) 
    {
	return hintNonmatching(whom, candidate, UNDEFINED);
    }
    /**
     * Resolution order: the candidate if it is a valid separator, otherwise the role's current
     * value; if that is UNDEFINED or held by another role, try def; if def is also unavailable,
     * fall back to bestNonmatching. Whatever results is stored in the role, even UNDEFINED.
     */
    char hintNonmatching(char whom, char candidate, char def) {
	char what = candidate;
	if (!isValidSeparator(what)) {
	    what = getByUse(whom);
	}

	if (isUnavailable(whom, what)) {
	    what = def;
	    if (isUnavailable(whom, what)) {
		what = bestNonmatching(whom, what);
	    }
	}
	setByUse(whom, what);
	return what;
    }

    /**
     * A role that is still unset gets a fresh pick from the '*' preference list, with def as the
     * candidate. A role that already holds a value returns def unchanged. Invalid always avoids
     * the release character, and unknown codes give UNDEFINED.
     */
    private char bestNonmatching(char whom, char def) {
	switch (whom) {
	case COMPONENT_CODE:
	    if (m_component == UNDEFINED)
		return best('*', def);
	    break;
	case DECIMAL_CODE:
	    if (m_decimal == UNDEFINED)
		return best('*', def);
	    break;
	case ELEMENT_CODE:
	    if (m_element == UNDEFINED)
		return best('*', def);
	    break;
	case FOLLOWING_CODE:
	    if (m_following == UNDEFINED)
		return best('*', def);
	    break;
	case RELEASE_CODE:
	    if (m_release == UNDEFINED)
		return best('*', def);
	    break;
	case REPEAT_CODE:
	    if (m_repeat == UNDEFINED)
		return best('*', def);
	    break;
	case SEGMENT_CODE:
	    if (m_segment == UNDEFINED)
		return best('*', def);
	    break;
	case TERTIARY_CODE:
	    if (m_tertiary == UNDEFINED)
		return best('*', def);
	    break;
	case INVALID_CODE:
	    return m_release == '?' ? '_' : '?';
	default:
	    return UNDEFINED;
	}
	return def;
    }

    /**
     * Maps a role code to its field; unknown codes read as UNDEFINED.
     */
    private char getByUse(char whom) {
	switch (whom) {
	case COMPONENT_CODE:
	    return m_component;
	case DECIMAL_CODE:
	    return m_decimal;
	case ELEMENT_CODE:
	    return m_element;
	case FOLLOWING_CODE:
	    return m_following;
	case RELEASE_CODE:
	    return m_release;
	case REPEAT_CODE:
	    return m_repeat;
	case SEGMENT_CODE:
	    return m_segment;
	case TERTIARY_CODE:
	    return m_tertiary;
	case INVALID_CODE:
	    return m_invalid;
	default:
	    return UNDEFINED;
	}
    }

    /**
     * Counterpart of getByUse; unknown codes are ignored.
     */
    private void setByUse(char whom, char what) {
	switch (whom) {
	case COMPONENT_CODE:
	    m_component = what;
	    break;
	case DECIMAL_CODE:
	    m_decimal = what;
	    break;
	case ELEMENT_CODE:
	    m_element = what;
	    break;
	case FOLLOWING_CODE:
	    m_following = what;
	    break;
	case RELEASE_CODE:
	    m_release = what;
	    break;
	case REPEAT_CODE:
	    m_repeat = what;
	    break;
	case SEGMENT_CODE:
	    m_segment = what;
	    break;
	case TERTIARY_CODE:
	    m_tertiary = what;
	    break;
	case INVALID_CODE:
	    m_invalid = what;
	    break;
	default:
	    break;
	}
    }

    /**
     * The role's own current value is not counted, so asserting the character a role already holds
     * is allowed; any other role holding it, or what being UNDEFINED, makes it unavailable.
     */
    private boolean isUnavailable(char whom, char what) {
	if (what == UNDEFINED)
	    return true;
	if (whom != COMPONENT_CODE && m_component == what)
	    return true;
	if (whom != DECIMAL_CODE && m_decimal == what)
	    return true;
	if (whom != ELEMENT_CODE && m_element == what)
	    return true;
	if (whom != FOLLOWING_CODE && m_following == what)
	    return true;
	if (whom != INVALID_CODE && m_invalid == what)
	    return true;
	if (whom != REPEAT_CODE && m_repeat == what)
	    return true;
	if (whom != RELEASE_CODE && m_release == what)
	    return true;
	if (whom != SEGMENT_CODE && m_segment == what)
	    return true;	
	if (whom != TERTIARY_CODE && m_tertiary == what)
	    return true;
	return false;
    }

    /**
     * Hints fill only unset roles. The given character is used when it is a valid separator not
     * held by any role except invalid; otherwise the role's preference list decides.
     */
    void hintComponent(char component) {
	if (m_component == UNDEFINED)
	    m_component = best(COMPONENT_CODE, component);
    }

    void hintElement(char element) {
	if (m_element == UNDEFINED)
	    m_element = best(ELEMENT_CODE, element);
    }

    void hintDecimal(char dec) {
	if (m_decimal == UNDEFINED)
	    m_decimal = best(DECIMAL_CODE, dec);
    }

    /**
     * Unlike the other hints, the invalid character is stored as given, with no validation or
     * conflict check.
     */
    void hintInvalid(char invalid) {
	if (m_invalid == UNDEFINED)
	    m_invalid = invalid;
    }

    void hintRelease(char release) {
	if (m_release == UNDEFINED)
	    m_release = best(RELEASE_CODE, release);
    }

    void hintRepeat(char repeat) {
	if (m_repeat == UNDEFINED)
	    m_repeat = best(REPEAT_CODE, repeat);
    }

    void hintSegment(char seg) {
	if (m_segment == UNDEFINED)
	    m_segment = best(SEGMENT_CODE, seg);
    }

    void hintTertiary(char tertiary) {
	if (m_tertiary == UNDEFINED)
	    m_tertiary = best(TERTIARY_CODE, tertiary);
    }

    void hintFollowing(char following) {
	if (m_following == UNDEFINED)
	    m_following = best(FOLLOWING_CODE, following);
    }

    /**
     * Force methods overwrite unconditionally, with no validation or conflict check, and are not
     * saved to the snapshot, so reset undoes them.
     */
    public void forceComponent(char sym) {
	m_component = sym;
    }

    public void forceElement(char sym) {
	m_element = sym;
    }

    public void forceDecimal(char sym) {
	m_decimal = sym;
    }

    public void forceInvalid(char sym) {
	m_invalid = sym;
    }

    public void forceRelease(char sym) {
	m_release = sym;
    }

    public void forceRepeat(char sym) {
	m_repeat = sym;
    }

    public void forceSegment(char sym) {
	m_segment = sym;
    }

    public void forceTertiary(char sym) {
	m_tertiary = sym;
    }

    public void forceFollowing(char sym) {
	m_following = sym;
    }

    // Takes symbol settings from the adapter parameters
    void assignFromURI(EDI context) throws ConverterException {
	// The 1-based index selects the case in the switch below, so the order of m_symbols must match
	// those cases; a missing or empty parameter leaves its role untouched.
	for (int i = 1; i <= m_symbols.length; i++) {
	    String name = m_symbols[i - 1];
	    String sym = context.getAdapterParam(name);
	    
	    if (sym == null || sym.length() == 0) {
		continue;
	    }

	    char individual = UNDEFINED;

	    // If decoding fails and error returns, individual stays UNDEFINED; the hint then lets best
	    // pick a default, except hintInvalid, which stores UNDEFINED and so changes nothing.
	    try {
		individual = decodeSymbol(name, sym);
	    } catch (EDIInvalidSymbolException ex) {
		m_edi.error(Erc.E61, EDIContext.EMPTY_CONTEXT,
			    ex.getInput(), ex.getUsage());
	    }
	    
	    switch (i) {
	    case 1:
		hintComponent(individual);
		break;
	    case 2:
		hintDecimal(individual);
		break;
	    case 3:
		hintElement(individual);
		break;
	    case 4:
		hintFollowing(individual);
		break;
	    case 5:
		hintInvalid(individual);
		break;
	    case 6:
		hintRelease(individual);
		break;
	    case 7:
		hintRepeat(individual);
		break;
	    case 8:
		hintSegment(individual);
		break;
	    case 9:
		hintTertiary(individual);
		break;
	    }
	}
	// Snapshotting here makes reset return to the parameter-derived settings rather than
	// all-unset.
	copyToStash();
    }

    /**
     * Snapshot used by reset; paired with copyFromStash, field for field.
     */
    private void copyToStash() {
	m_resetComponent = m_component;
	m_resetElement = m_element;
	m_resetDecimal = m_decimal;
	m_resetInvalid = m_invalid;
	m_resetRelease = m_release;
	m_resetRepeat = m_repeat;
	m_resetSegment = m_segment;
	m_resetTertiary = m_tertiary;
	m_resetFollowing = m_following;
    }

    private void copyFromStash() {
	m_component = m_resetComponent;
	m_element = m_resetElement;
	m_decimal = m_resetDecimal;
	m_invalid = m_resetInvalid;
	m_release = m_resetRelease;
	m_repeat = m_resetRepeat;
	m_segment = m_resetSegment;
	m_tertiary = m_resetTertiary;
	m_following = m_resetFollowing;
    }

    /**
     * The candidate wins only if it is valid and differs from all eight delimiter roles; the
     * invalid role is not compared here. Otherwise the role's preference list decides.
     */
    private char best(char symbol, char candidate) {
	if (candidate != UNDEFINED && 
	    isValidSeparator(candidate) && 
	    candidate != m_component &&
	    candidate != m_decimal && 
	    candidate != m_element && 
	    candidate != m_following && 
	    candidate != m_release && 
	    candidate != m_repeat && 
	    candidate != m_segment && 
	    candidate != m_tertiary)
	    return candidate;
	return best(symbol);
    }

    /**
     * Builds the role's ordered preference string and removes every character already held by the
     * eight delimiter roles; the first remaining character is chosen. For decimal, the platform
     * decimal character is placed first.
     */
    private char best(char symbol) {
	StrBuilder accepts = null;
	switch (symbol) {
	case SEGMENT_CODE:
	    accepts = new StrBuilder("");
	    break;
	case ELEMENT_CODE:
	    accepts = new StrBuilder("");
	    break;
	case RELEASE_CODE:
	    accepts = new StrBuilder("");
	    break;
	case COMPONENT_CODE:
	    accepts = new StrBuilder("");
	    break;
	case DECIMAL_CODE:
	    accepts = new StrBuilder(9);
	    accepts.append(Numbers.getSystemDecimal());
	    accepts.append("");
	    break;
	case REPEAT_CODE:
	    accepts = new StrBuilder("");
	    break;
	case TERTIARY_CODE:
	    accepts = new StrBuilder("");
	    break;
	case FOLLOWING_CODE:
	    accepts = new StrBuilder("");
	    break;
	case INVALID_CODE:
	    {
		return m_release == '?' ? '_' : '?';
	    }
	default:
	    accepts = new StrBuilder("");
	    break;
	}

	yank(accepts, m_segment);
	yank(accepts, m_element);
	yank(accepts, m_release);
	yank(accepts, m_component);
	yank(accepts, m_decimal);
	yank(accepts, m_repeat);
	yank(accepts, m_tertiary);
	yank(accepts, m_following);
	return accepts.charAt(0);
    }

    /**
     * Removes occurrences of trial from the preference string so best cannot choose a character
     * another role already uses.
     */
    private void yank(StrBuilder accepts, char trial) {
	for (int pos = 0; pos < accepts.length(); pos++) {
	    if (accepts.charAt(pos) == trial) {
		accepts.deleteCharAt(pos);
	    }
	}
    }

    /**
     * Both duplicate and invalid symbols are downgraded to warnings (E56 and E61) and yield false;
     * true means the pair named a role and was applied.
     */
    boolean assignFromPI(String name, String value)
	throws ConverterException {
	try {
	    return assignFromPIImpl(name, value);
	} catch (EDIDuplicateSymbolException dex) {
	    m_edi.warning(Erc.E56, EDIContext.EMPTY_CONTEXT, dex.getUsage());
	} catch (EDIInvalidSymbolException ex) {
	    m_edi.warning(Erc.E61, EDIContext.EMPTY_CONTEXT, 
			  ex.getInput(), ex.getUsage());
	}
	return false;
    }

    /**
     * Returns false without any diagnostic when name or value is null, value is empty, or the name
     * matches no role.
     */
    private boolean assignFromPIImpl(String name, String value)
	throws EDIDuplicateSymbolException, EDIInvalidSymbolException {

	if (name == null || value == null || !name.startsWith("")
	    || value.length() == 0) {
	    return false;
	}

	int which = UNDEFINED;
	
	if (name.equals("edi_component"))
	    which = 'c';
	else if (name.equals("edi_decimal"))
	    which = 'd';
	else if (name.equals("edi_element"))
	    which = 'e';
	else if (name.equals("edi_following"))
	    which = 'f';
	else if (name.equals("edi_invalid"))
	    which = 'i';
	else if (name.equals("edi_release"))
	    which = 'r';
	else if (name.equals("edi_repeat"))
	    which = 'p';
	else if (name.equals("edi_segment"))
	    which = 's';
	else if (name.equals("edi_tertiary"))
	    which = 't';
	else return false;

	// substring(4) drops the "edi_" prefix, so "edi_segment" gives the usage name "segment".
	// Decoding happens before the conflict check, so an invalid value fails before any duplicate
	// test.
	char ch = decodeSymbol(name.substring(4), value);
	// Conflict rule: a role already set to a different character throws; the same character again
	// passes.
	switch (which) {
	case 'c':
	    if (m_component != UNDEFINED && m_component != ch)
		throw new EDIDuplicateSymbolException("component");
	    break;
	case 'd':
	    if (m_decimal != UNDEFINED && m_decimal != ch)
		throw new EDIDuplicateSymbolException("decimal");
	    break;
	case 'e':
	    if (m_element != UNDEFINED && m_element != ch)
		throw new EDIDuplicateSymbolException("element");
	    break;
	case 'f':
	    if (m_following != UNDEFINED && m_following != ch)
		throw new EDIDuplicateSymbolException("following");
	    break;
	case 'i':
	    if (m_invalid != UNDEFINED && m_invalid != ch)
		throw new EDIDuplicateSymbolException("invalid");
	    break;
	case 'p':
	    if (m_repeat != UNDEFINED && m_repeat != ch)
		throw new EDIDuplicateSymbolException("repeat");
	    break;
	case 'r':
	    if (m_release != UNDEFINED && m_release != ch) 
		throw new EDIDuplicateSymbolException("release");
	    break;
	case 's':
	    if (m_segment != UNDEFINED && m_segment != ch)
		throw new EDIDuplicateSymbolException("segment");
	    break;
	case 't':
	    if (m_tertiary != UNDEFINED && m_tertiary != ch)
		throw new EDIDuplicateSymbolException("tertiary");
	    break;
	}

	// Hints act only on unset roles, so a repeated identical value is a no-op that still returns
	// true.
	switch (which) {
	case 'c':
	    hintComponent(ch);
	    break;
	case 'd':
	    hintDecimal(ch);
	    break;
	case 'e':
	    hintElement(ch);
	    break;
	case 'f':
	    hintFollowing(ch);
	    break;
	case 'i':
	    hintInvalid(ch);
	    break;
	case 'p':
	    hintRepeat(ch);
	    break;
	case 'r':
	    hintRelease(ch);
	    break;
	case 's':
	    hintSegment(ch);
	    break;
	case 't':
	    hintTertiary(ch);
	    break;
	}
	return true;
    }

    /**
     * A character that XMLChar accepts is returned as itself; any other character is written in
     * the hex form from toUnicode.
     */
    public static String encodeSymbol(char ch) {
	if (XMLChar.isValid(ch))
	    return Character.toString(ch);
	return toUnicode(ch);
    }

    /**
     * ORing 0x10000 forces five hex digits and substring(1) drops the leading 1, giving four
     * zero-padded lowercase digits: 0x1D gives 1001d and then 001d.
     */
    public static String toUnicode(char ch) {
	StringBuffer sb = new StringBuffer();
	sb.append("");
	sb.append(Integer.toHexString(0x00010000| ch).substring(1));
	return sb.toString();
    }

    /**
     * Whitespace is stripped anywhere in the text, so " \\x 1D " parses the same as "\\x1D".
     */
    public static char decodeSymbol(String name, String symExpr)
	throws EDIInvalidSymbolException {

	String sym = symExpr;

	if (sym != null) {
	    StrBuilder trim = new StrBuilder(sym.length());
	    for (int pos = 0; pos < sym.length(); pos++) {
		char current = sym.charAt(pos);
		if (current == ' ' || current == '\t' || current == '\n' || 
		    current == '\r' || current == '\f')
		    continue;
		trim.append(current);
	    }
	    sym = trim.toString(); // Strip whitespace before parse
	}

	// ch stays -1 for null or empty input; the later cast makes it 0xFFFF (UNDEFINED), so that
	// input fails validation.
	int ch = -1;

	if (sym == null)
	    sym = "";
	else if (sym.length() > 0)
	    ch = sym.charAt(0);

	if (ch == '\\' && sym.length() > 1) {
	    switch (sym.charAt(1)) {
	    case 'n': ch = '\n'; break;
	    case 'r': ch = '\r'; break;
	    case 'f': ch = '\f'; break;
	    case 't': ch = '\t'; break;
	    case 'b': ch = '\b'; break;
	    case 'u': case 'x':
		ch = AdapterHelpers.toInteger(16, sym.substring(2));
		break;
	    case 'd':case '#':
		ch = AdapterHelpers.toInteger(sym.substring(2));
		break;
	    case '0': case '1': case '2': case '3': 
	    case '4': case '5': case '6': case '7':
		ch = AdapterHelpers.toInteger(8, sym.substring(2));
		break;
	    default:
		// Maybe just throw exception here, but in case a literal
		// backslash were intended, we continue with method flow.
	    }
	} else {
	    // Non-escape text is looked up case-insensitively in the control-name table ("tab" finds
	    // TAB, giving 9); otherwise only the first character is used, so "+x" gives '+'.
	    String ctrlExpr = (String)m_ctrl.get(sym.toUpperCase());
	    if (ctrlExpr != null) {
		ch = AdapterHelpers.toInteger(ctrlExpr);
	    }
	}

	// The exception's input text holds the quoted character followed by its four-digit hex code,
	// built the same way as toUnicode.
	if (!isValidSeparator((char) ch)) {
	    StringBuffer sb = new StringBuffer();
	    sb.append('"');
	    sb.append(Character.toString((char) ch));
	    sb.append("");
	    sb.append(Integer.toHexString(0x00010000| ch).substring(1));
	    sb.append(')');
	    throw new EDIInvalidSymbolException(name, sb.toString());
	}
	return (char) ch;
    }

    /**
     * Rejects UNDEFINED, space, ASCII digits and ASCII letters. Below 0xC0 everything else passes,
     * control characters included: '+' (0x2B) and 0x1D pass, 'A' fails. At 0xC0 and above only
     * 0xD7 and 0xF7 pass, so 0xE9 fails.
     */
    public static boolean isValidSeparator(char ch) {

	if (ch == UNDEFINED)
	    return false;
	
	if (ch == ' ' || (ch >= '0' && ch <= '9') ||
	    (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
	    return false;
	
	// Letters from Latin-1 upward are rejected, except the multiply and divide signs
	if (ch >= 0x00c0) {
	    if (ch == 0x00d7 || ch == 0x00f7)
		return true;
	    return false;
	}

	
	return true;
    }


    /**
     * Resolves a delimiter read from the input for role code without storing it in the role
     * fields. On an empty or single invalid character, the role's current valid value is
     * preferred. Otherwise, and whenever decoding fails, E73 or E61 is reported, as a warning in
     * auto mode and an error otherwise, and best supplies a fallback.
     */
    char getValidSymbol(String key, String inputExpr, char code,
			EDIContext ctx) throws ConverterException {
	String subName = null;
	char candidate = UNDEFINED;
	switch (code) {
	case COMPONENT_CODE:
	    subName = COMPONENT_NAME; 
	    candidate = m_component;
	    break;
	case DECIMAL_CODE:
	    subName = DECIMAL_NAME;
	    candidate = m_decimal;
	    break;
	case ELEMENT_CODE:
	    subName = ELEMENT_NAME;
	    candidate = m_element;
	    break;
	case FOLLOWING_CODE:
	    subName = FOLLOWING_NAME;
	    candidate = m_following;
	    break;
	case RELEASE_CODE:
	    subName = RELEASE_NAME;
	    candidate = m_release;
	    break;
	case REPEAT_CODE:
	    subName = REPEAT_NAME;
	    candidate = m_repeat;
	    break;
	case SEGMENT_CODE:
	    subName = SEGMENT_NAME;
	    candidate = m_segment;
	    break;
	case TERTIARY_CODE:
	    subName = TERTIARY_NAME;
	    candidate = m_tertiary;
	    break;
	case INVALID_CODE:
	    subName = INVALID_NAME;
	    candidate = m_invalid;
	    break;
	}

	if (inputExpr == null || inputExpr.length() == 0) {
	    if (candidate != UNDEFINED && isValidSeparator(candidate))
		return candidate;
	    if (m_edi.getAuto()) {
		m_edi.warning(Erc.E73, ctx, subName, key);		
	    } else {
		m_edi.error(Erc.E73, ctx, subName, key);
	    }
	    return best(code, UNDEFINED);	    
	}

	if (inputExpr.length() == 1 && !isValidSeparator(inputExpr.charAt(0))) {
	    if (candidate != UNDEFINED && isValidSeparator(candidate))
		return candidate;
	    if (m_edi.getAuto()) {
		m_edi.warning(Erc.E61, ctx, inputExpr, subName);		
	    } else {
		m_edi.error(Erc.E61, ctx, inputExpr, subName);
	    }
	    return best(code, UNDEFINED);
	} 
	try {
	    return decodeSymbol(subName, inputExpr);
	} catch (EDIInvalidSymbolException ex) {
	    if (m_edi.getAuto()) {
		m_edi.warning(Erc.E61, ctx, inputExpr, subName);
	    } else {
		m_edi.error(Erc.E61, ctx, inputExpr, subName);
	    }
	    return best(code, UNDEFINED);
	}
    }

    /**
     * Carries the role name so the warning can name which role conflicted.
     */
    static class EDIDuplicateSymbolException extends EDIConverterException {
	public EDIDuplicateSymbolException(String usage) {
	    super("", null);
	    m_usage = usage;
	}

	public String getUsage() { return m_usage; }
	
	private String m_usage;
    }
    
    /**
     * Carries both the role name and the formatted offending input for E61 messages.
     */
    static class EDIInvalidSymbolException extends EDIConverterException {
	public EDIInvalidSymbolException(String usage, String input) {
	    super("", null);
	    m_usage = usage;
	    m_input = input;
	}

	public String getUsage() { return m_usage; }
	public String getInput() { return m_input; }
	
	private String m_usage;	
	private String m_input;
    }

    /**
     * Marks an unset role; isValidSeparator rejects it, and every lazy getter and hint treats it
     * as "choose now".
     */
    static final char UNDEFINED = (char)0xFFFF;
    /**
     * Role codes used as switch keys throughout; repeat uses 'p' because 'r' is release.
     */
    static final char COMPONENT_CODE = 'c';
    static final char DECIMAL_CODE = 'd';
    static final char ELEMENT_CODE = 'e';
    static final char FOLLOWING_CODE = 'f';
    static final char INVALID_CODE = 'i';
    static final char RELEASE_CODE = 'r';
    static final char REPEAT_CODE = 'p';
    static final char SEGMENT_CODE = 's';
    static final char TERTIARY_CODE = 't';

    /**
     * Role names passed as usage strings in diagnostics; they match the m_symbols entries and the
     * suffixes of the edi_ names.
     */
    static final String COMPONENT_NAME = "component";
    static final String DECIMAL_NAME = "decimal";
    static final String ELEMENT_NAME = "element";
    static final String FOLLOWING_NAME = "following";
    static final String INVALID_NAME = "invalid";
    static final String RELEASE_NAME = "release";
    static final String REPEAT_NAME = "repeat";
    static final String SEGMENT_NAME = "segment";
    static final String TERTIARY_NAME = "tertiary";

    private EDI m_edi;
    private char m_component;
    private char m_element;
    private char m_decimal;
    private char m_invalid;
    private char m_release;
    private char m_repeat;
    private char m_segment;
    private char m_tertiary;
    private char m_following;

    /**
     * Snapshot of the nine roles, written by copyToStash and read back by reset.
     */
    private char m_resetComponent;
    private char m_resetElement;
    private char m_resetDecimal;
    private char m_resetInvalid;
    private char m_resetRelease;
    private char m_resetRepeat;
    private char m_resetSegment;
    private char m_resetTertiary;
    private char m_resetFollowing;

    static final String PLACEHOLDERS = "";

    /**
     * Maps uppercase control names to decimal code strings; read by decodeSymbol and lookupSymbol.
     */
    private static HashMap m_ctrl = new HashMap();
    /**
     * Parameter names read by assignFromURI; their order fixes the switch cases 1 to 9 there.
     */
    private static String[] m_symbols =
    { "component", "decimal", "element", "following", "invalid", "release",
      "repeat", "segment", "tertiary" };

    static {
	// Each value is a decimal code string, parsed whenever it is looked up; a later put with the
	// same key replaces the earlier entry.
	m_ctrl.put("", "0");
	m_ctrl.put("", "1");
	m_ctrl.put("", "2");
	m_ctrl.put("", "3");
	m_ctrl.put("", "4");
	m_ctrl.put("", "5");
	m_ctrl.put("", "6");
	m_ctrl.put("", "7");
	m_ctrl.put("BELL", "7");
	m_ctrl.put("", "8");
	m_ctrl.put("", "9");
	m_ctrl.put("TAB", "9");
	m_ctrl.put("", "10");
	m_ctrl.put("", "11");
	m_ctrl.put("FF", "12");
	m_ctrl.put("", "13");
	m_ctrl.put("", "14");
	m_ctrl.put("", "15");
	m_ctrl.put("", "16");
	m_ctrl.put("", "17");
	m_ctrl.put("", "17");
	m_ctrl.put("", "18");
	m_ctrl.put("", "19");
	m_ctrl.put("", "19");
	m_ctrl.put("", "20");
	m_ctrl.put("", "21");
	m_ctrl.put("", "22");
	m_ctrl.put("", "23");
	m_ctrl.put("CAN", "24");
	m_ctrl.put("", "25");
	m_ctrl.put("SUB", "26");
	m_ctrl.put("", "27");
	m_ctrl.put("", "28");
	m_ctrl.put("", "29");
	m_ctrl.put("", "30");
	m_ctrl.put("", "31");
	m_ctrl.put("DEL", "127");
	m_ctrl.put("", "130");
	m_ctrl.put("", "131");
	m_ctrl.put("", "132");
	m_ctrl.put("", "133");
	m_ctrl.put("", "134");
	m_ctrl.put("", "135");
	m_ctrl.put("", "136");
	m_ctrl.put("", "137");
	m_ctrl.put("", "138");
	m_ctrl.put("", "139");
	m_ctrl.put("", "140");
	m_ctrl.put("", "141");
	m_ctrl.put("", "142");
	m_ctrl.put("", "143");
	m_ctrl.put("", "144");
	m_ctrl.put("", "145");
	m_ctrl.put("", "146");
	m_ctrl.put("", "147");
	m_ctrl.put("", "148");
	m_ctrl.put("", "149");
	m_ctrl.put("", "150");
	m_ctrl.put("", "151");
	m_ctrl.put("", "152");
	m_ctrl.put("", "154");
	m_ctrl.put("", "155");
	m_ctrl.put("", "156");
	m_ctrl.put("", "157");
	m_ctrl.put("", "158");
	m_ctrl.put("", "159");
	m_ctrl.put("", "160");
	m_ctrl.put("", "173");
    }

}
