package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.Writer;

/**
 * HL7 version 2 dialect. Segments end with a carriage return; the header segments MSH, FHS and BHS
 * carry the field separator as field 1 and the encoding characters (component, repetition,
 * escape, subcomponent) as field 2. A file runs from FHS to FTS, a batch from BHS to BTS, a
 * message from MSH up to the next header or trailer: messages have no trailer of their own, so
 * a synthetic MST segment, never written to HL7, closes each of them.
 * <p>
 * MSH-12 gives the version (e.g. "2.3", kept as "23" for the tables) and MSH-9 the message
 * structure (MSH-9.3, else message code and trigger event joined by '_', e.g. ADT_A01).
 * Tables: HSB segments, HCB data type components, HEB fields and data types, HMH messages,
 * HGB message structures and HTB code tables, all keyed by that version.
 */
public class HL7 extends StandardDialect {

    /** name of the synthetic message trailer */
    static final String MST = "MST";

    /** the HL7 versions looked for by getVersions */
    private static final String KNOWN_VERSIONS = "2.1,2.2,2.3,2.3.1,2.4,2.5,2.5.1,2.6,2.7,2.7.1,2.8,2.8.1,2.8.2";

    /** the escape character of the encoding characters, '\\' unless MSH-2 says otherwise */
    private char m_escape = '\\';

    /** a message was started by MSH and not yet closed by MST */
    private boolean m_inMessage = false;

    public HL7(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
    }

    public HL7() throws ConverterException {
        this(new EDI(), null, null);
    }

    public char getCode() {
        return 'H';
    }

    public String getName() {
        return "HL7";
    }

    char getEscape() {
        return m_escape;
    }

    /********************************
        SNIFFING
    ********************************/

    /**
     * HL7 data starts with MSH, FHS or BHS, the field separator and the encoding characters, e.g.
     * "MSH|^~\&|". The segment terminator is the first carriage return or line feed.
     * @return an HL7 dialect, or null when the data is not HL7
     */
    static Dialect sniff(UnoBuffer in, Parser parser) throws IOException {
        int pos = 0;
        for (; " \t\r\n\0".indexOf((char) in.peekChar(pos)) >= 0; ++pos) {
        }
        if (!in.matches("MSH", pos) && !in.matches("FHS", pos) && !in.matches("BHS", pos)) {
            return null;
        }
        char[] head = new char[9];
        if (in.peek(head, pos) == -1) {
            return null;
        }
        char field = head[3];
        if (Character.isLetterOrDigit(field) || Character.isWhitespace(field)) {
            return null;
        }
        // The encoding characters run up to the next field separator: component, repetition,
        // escape and subcomponent, the last ones optional.
        int n = 0;
        for (; n < 4 && head[4 + n] != field; n++) {
            if (Character.isLetterOrDigit(head[4 + n]) || Character.isWhitespace(head[4 + n])) {
                return null;
            }
        }
        if (n == 0) {
            return null;
        }
        Symbol sym = parser.getSymbol();
        sym.forceElement(field);
        sym.forceComponent(head[4]);
        if (n > 1) {
            sym.forceRepeat(head[5]);
        }
        if (n > 3) {
            sym.forceTertiary(head[7]);
        }
        if (sym.peekSegment() == Symbol.UNDEFINED) {
            for (int i = pos + 4; ; i++) {
                int c = in.peekChar(i);
                if (c == -1) {
                    sym.hintSegment('\r');
                    break;
                }
                if (c == '\r' || c == '\n') {
                    sym.forceSegment((char) c);
                    break;
                }
            }
        }
        EDI edi = parser.getEDI();
        parser.setSegmenter(new GenericSegmenter(edi, in));
        HL7 dialect = new HL7(edi, null, parser);
        if (n > 2) {
            dialect.m_escape = head[6];
        }
        return dialect;
    }

    /********************************
        HEADER SEGMENTS
    ********************************/

    /** MSH, FHS and BHS carry the separators in fields 1 and 2. */
    boolean isHeaderSegment(String name) {
        return "MSH".equals(name) || "FHS".equals(name) || "BHS".equals(name);
    }

    /** Empty fields are written as "" when the EDI parameter empty is quotes. */
    boolean useQuotes() {
        return m_edi.getHandleHL7Empty() == 'q';
    }

    /** EDI to XML: a header segment may change the separators for the segments after it. */
    void doMSHforEDItoXML(HL7Segment segment) throws ConverterException {
        setSeparators(segment.getValueRep1(1), segment.getValueRep1(2), false);
    }

    /**
     * XML to EDI: the separators written are those of fields 1 and 2; when the XML has none, the
     * HL7 defaults | and ^~\&amp; are written into the segment.
     */
    void doMSHforXMLtoEDI(HL7Segment segment) throws ConverterException {
        String field = segment.getValueRep1(1);
        String encoding = segment.getValueRep1(2);
        if (AdapterHelpers.isEmpty(field)) {
            field = m_symbol.peekElement() == Symbol.UNDEFINED ? "|" : String.valueOf(m_symbol.peekElement());
            segment.setValueRep1(1, field);
        }
        if (AdapterHelpers.isEmpty(encoding)) {
            encoding = "^~\\&";
            segment.setValueRep1(2, encoding);
        }
        setSeparators(field, encoding, true);
        if (m_symbol.peekSegment() == Symbol.UNDEFINED) {
            m_symbol.hintSegment('\r');
        }
    }

    private void setSeparators(String field, String encoding, boolean always) {
        if (!AdapterHelpers.isEmpty(field)) {
            m_symbol.forceElement(field.charAt(0));
        }
        if (AdapterHelpers.isEmpty(encoding)) {
            return;
        }
        m_symbol.forceComponent(encoding.charAt(0));
        if (encoding.length() > 1) {
            m_symbol.forceRepeat(encoding.charAt(1));
        }
        if (encoding.length() > 2) {
            m_escape = encoding.charAt(2);
        }
        if (encoding.length() > 3) {
            m_symbol.forceTertiary(encoding.charAt(3));
        }
    }

    /********************************
        RESTART
    ********************************/

    /** XML to EDI: a header or trailer segment while a message is open closes that message. */
    boolean isRestart(String name) {
        return m_inMessage && ("MSH".equals(name) || "BHS".equals(name) || "BTS".equals(name) || "FHS".equals(name) || "FTS".equals(name));
    }

    /** EDI to XML: the same test on the raw segment. */
    boolean isRestart(StrBuilder raw) {
        return isRestart(Parser.getBufferInitial(raw));
    }

    /********************************
        CONTEXT
    ********************************/

    void deduceContext(Segment segment) throws IOException {
        m_context = CONTEXT_NONE;
        String name = segment.name();
        if (name.equals("MSH")) {
            contextMSH(segment);
            m_context = CONTEXT_START_MESSAGE;
        }
        else if (name.equals(MST)) {
            // The message ends here; segments up to the next MSH belong to no message.
            m_inMessage = false;
            setMessageType(null);
            setMessageName(null);
            m_context = CONTEXT_END_MESSAGE;
        }
        else if (name.equals("FHS")) {
            incrementAllReset();
            forget();
            loadDefaultTables();
            m_context = CONTEXT_START_INTERCHANGE;
        }
        else if (name.equals("BHS")) {
            loadDefaultTables();
            setGroup(segment);
            m_context = CONTEXT_START_GROUP;
        }
        else if (name.equals("BTS")) {
            unsetGroup(segment);
            m_context = CONTEXT_END_GROUP;
        }
        else if (name.equals("FTS")) {
            m_context = CONTEXT_END_INTERCHANGE;
        }
    }

    /** MSH: message structure and version, then the tables of that version. */
    private void contextMSH(Segment segment) throws IOException {
        String version = segment.getValueRep1(12);
        if (AdapterHelpers.isEmpty(version)) {
            version = segment.getValueRep1(12, 1);
        }
        version = internal(AdapterHelpers.trimWhitespace(version));

        String type = AdapterHelpers.trimWhitespace(segment.getValueRep1(9, 3));
        if (AdapterHelpers.isEmpty(type)) {
            String code = AdapterHelpers.trimWhitespace(segment.getValueRep1(9, 1));
            String event = AdapterHelpers.trimWhitespace(segment.getValueRep1(9, 2));
            type = AdapterHelpers.isEmpty(event) ? code : code + '_' + event;
        }
        m_inMessage = true;
        if (AdapterHelpers.isEmpty(version)) {
            setMessageType(type);
            return;
        }
        setMessageVersion(version);
        setSystemVersion(version);
        setCodeListVersion(version);
        // Events that share a message structure are listed as "<code>_<event>*=<structure>".
        if (type != null && type.indexOf('_') != -1) {
            loadMessages("HMH", version, normal);
            String structure = lookupMessage(type + '*');
            if (structure != null) {
                type = structure;
            }
        }
        setMessageType(type);
        if (type != null) {
            String name = lookupMessage(type, "HMH", version, new StandardContext((StandardSegment) segment, 9, 0, 0, 1));
            if (name != null) {
                setMessageName(name);
            }
        }
        loadDictionary(null, version, type);
    }

    /**
     * File and batch headers carry no version: the tables are those of the version last loaded,
     * else of the first message ahead, else of the newest version present.
     */
    private void loadDefaultTables() throws IOException {
        if (getMessageVersion() != null) {
            return;
        }
        String version = null;
        if (m_parser != null && m_out == null) {
            char field = m_symbol.peekElement();
            char component = m_symbol.peekComponent();
            for (int i = 1; i <= 10 && version == null; i++) {
                SegWrapper seg = m_parser.getSegment(i);
                if (seg == null) {
                    break;
                }
                if (seg.getName().equals("MSH")) {
                    // nth counts the tag as field 1, which makes MSH-n field n from MSH-2 on.
                    String vid = AdapterHelpers.nth(seg.getBuffer(), 12, field, Symbol.UNDEFINED);
                    version = internal(AdapterHelpers.nth(vid, 1, component, Symbol.UNDEFINED));
                }
            }
        }
        if (AdapterHelpers.isEmpty(version)) {
            String[] all = getBodyVersionList();
            version = all.length == 0 ? null : all[all.length - 1];
        }
        if (!AdapterHelpers.isEmpty(version)) {
            setSystemVersion(version);
            setCodeListVersion(version);
            loadDictionary(null, version, null);
        }
    }

    boolean isGroupStart(String name) {
        return name.equals("BHS");
    }

    boolean isGroupEnd(String name) {
        return name.equals("BTS");
    }

    boolean isFinale(String name) {
        return name.equals("FTS");
    }

    boolean isReset(String name) {
        return name.equals("FTS");
    }

    /** Files and batches are optional in HL7. */
    boolean needsFinale() {
        return false;
    }

    /** At the end of the data a message still open is closed by MST. */
    boolean autoFinale(XWriter out, int line) throws Exception {
        if (m_inMessage) {
            notifyMST();
            Segment mst = createSegment(MST, line);
            if (out != null) {
                mst.writeXML(out);
            }
            else {
                mst.writeEDI(m_out);
            }
        }
        return true;
    }

    /** XML message elements are message structures, e.g. ADT_A01. */
    protected boolean isMessageElement(String name) {
        if (name == null || name.length() < 5 || name.length() > 8 || name.charAt(3) != '_') {
            return false;
        }
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (i != 3 && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                return false;
            }
        }
        return !name.startsWith("GROUP");
    }

    /** Keep the header segments for later checks. */
    void memorize(Segment segment) {
        m_current = segment;
        if (segment != null && (isHeaderSegment(segment.name()) || segment.name().equals("EVN"))) {
            super.memorize(segment);
        }
    }

    /** XML to EDI: batch and file counts are filled in when missing. */
    protected void autofill(Segment segment, boolean done) throws EDIConverterException {
        if (!done || !m_edi.getAuto()) {
            return;
        }
        autofill(segment, "BTS", 1, 0, "?ms", 0, 0, null);
        autofill(segment, "FTS", 1, 0, "?gs", 0, 0, null);
    }

    /********************************
        TYPES
    ********************************/

    public String getExternalTypes() {
        return "ST,ID,IS,NM,SI,DT,TM,TS,DTM,TX,FT";
    }

    public String translateInternalToExternalType(String name) {
        int star = name.indexOf('*');
        if (star >= 0) {
            return "ID" + name.substring(star);
        }
        switch (name.charAt(0)) {
            case 'd': return "DT";
            case 'm': return "TS";
            case 'n': return "NM";
            case 's': return "ST";
            case 't': return "TM";
            case 'w': return "TX";
            default:  return super.translateInternalToExternalType(name);
        }
    }

    /**
     * Values are checked by type: s (text, kept as is), n (number), d (YYYY[MM[DD]]), t
     * (HH[MM[SS[.S...]]][+/-ZZZZ]) and m (date and time). For dates and times the ISO form is
     * returned as the comment. The HL7 null value "" is passed on unchanged.
     */
    String[] typecheck(boolean strict, EDIContext context, String type, Runtype rt, int scale, int minimum, int maximum, String value) throws ConverterException {
        if (value == null) {
            value = "";
        }
        String extra = null;
        if (!value.equals("\"\"") && value.length() > 0) {
            switch (type.charAt(0)) {
                case 'n':
                    if (!isNumber(value.trim())) {
                        m_edi.error(Erc.E12, context, value, null, null, null, rt.code());
                    }
                    break;
                case 'd':
                    extra = isoDateTime(value.trim(), 8, context);
                    break;
                case 'm':
                    extra = isoDateTime(value.trim(), 14, context);
                    break;
                case 't':
                    extra = isoTime(value.trim(), context);
                    break;
                default:
                    break;
            }
        }
        if (maximum != -1 && value.length() > maximum) {
            m_edi.error(Erc.E5, context, "" + value.length(), "" + maximum, null, context.getElementName(), "" + value.length());
        }
        return new String[] { value, extra };
    }

    private static boolean isNumber(String s) {
        int i = 0;
        if (s.length() > 0 && (s.charAt(0) == '+' || s.charAt(0) == '-')) {
            i++;
        }
        boolean digit = false;
        boolean dot = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
            }
            else if (c == '.' && !dot) {
                dot = true;
            }
            else {
                return false;
            }
        }
        return digit;
    }

    /**
     * YYYY[MM[DD[HH[MM[SS[.S...]]]]]][+/-ZZZZ] with at most digits digits before the fraction.
     * @return the ISO form, e.g. 1988-08-18T11:26, or null after reporting E11
     */
    private String isoDateTime(String s, int digits, EDIContext context) throws ConverterException {
        String zone = "";
        int z = Math.max(s.indexOf('+'), s.indexOf('-'));
        if (z != -1) {
            zone = s.substring(z);
            s = s.substring(0, z);
        }
        String fraction = "";
        int f = s.indexOf('.');
        if (f != -1) {
            fraction = s.substring(f);
            s = s.substring(0, f);
        }
        int len = s.length();
        if (len < 4 || len > digits || len % 2 != 0 || !allDigits(s) || !allDigits(fraction.length() > 0 ? fraction.substring(1) : "")
            || (zone.length() > 0 && (zone.length() != 5 || !allDigits(zone.substring(1))))) {
            m_edi.error(Erc.E11, context, s + fraction + zone);
            return null;
        }
        int[] part = new int[6];
        for (int i = 0; i < 6; i++) {
            int at = i == 0 ? 0 : 2 + 2 * i;
            part[i] = at + (i == 0 ? 4 : 2) <= len ? AdapterHelpers.toInteger(s.substring(at, at + (i == 0 ? 4 : 2))) : -1;
        }
        if ((part[1] != -1 && (part[1] < 1 || part[1] > 12)) || (part[2] != -1 && (part[2] < 1 || part[2] > 31))
            || (part[3] > 23) || (part[4] > 59) || (part[5] > 59)) {
            m_edi.error(Erc.E11, context, s + fraction + zone);
            return null;
        }
        StrBuilder iso = new StrBuilder(32);
        iso.append(s.substring(0, 4));
        if (part[1] != -1) {
            iso.append('-').append(s.substring(4, 6));
        }
        if (part[2] != -1) {
            iso.append('-').append(s.substring(6, 8));
        }
        if (part[3] != -1) {
            iso.append('T').append(s.substring(8, 10));
            iso.append(':').append(part[4] != -1 ? s.substring(10, 12) : "00");
        }
        if (part[5] != -1) {
            iso.append(':').append(s.substring(12, 14)).append(fraction);
        }
        if (zone.length() > 0) {
            iso.append(zone.substring(0, 3)).append(':').append(zone.substring(3));
        }
        return iso.toString();
    }

    /** HH[MM[SS[.S...]]][+/-ZZZZ] @return HH:MM[:SS[.S...]], or null after reporting E11 */
    private String isoTime(String s, EDIContext context) throws ConverterException {
        String date = isoDateTime("00010101" + s, 14, context);
        return date == null ? null : date.substring(date.indexOf('T') + 1);
    }

    private static boolean allDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /********************************
        VERSIONS AND TABLES
    ********************************/

    /** "2.3.1" becomes "231". */
    private static String internal(String version) {
        return version == null ? null : version.replaceAll("\\.", "");
    }

    public String getInternalVersion(String external) {
        return internal(external);
    }

    /** "231" is written as "2.3.1". */
    public String getExternalVersion(String version) {
        if (version == null || version.indexOf('.') != -1) {
            return version;
        }
        StrBuilder sb = new StrBuilder(8);
        for (int i = 0; i < version.length(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(version.charAt(i));
        }
        return sb.toString();
    }

    String[] loadDictionary(String hv, String bv, String msg) throws IOException {
        if (bv == null) {
            bv = hv;
        }
        if (bv == null) {
            return new String[] { null, null };
        }
        loadSegments("HSB", bv, normal);
        loadComposites("HCB", bv, normal);
        loadElements("HEB", bv, normal);
        if (msg != null) {
            loadGroups("HGB", bv, msg, normal);
        }
        return new String[] { bv, null };
    }

    public MessageDefinition getMessageDefinition(String version, String message, boolean deep) throws IOException {
        loadGroups("HGB", version, message, normal);
        return getMessageDefinition();
    }

    public void loadSegmentCache(String version) throws IOException {
        loadSegments("HSB", version, normal);
    }

    public void loadCompositeCache(String version) throws IOException {
        loadComposites("HCB", version, normal);
    }

    public void loadElementCache(String version) throws IOException {
        loadElements("HEB", version, normal);
    }

    public void loadMessageCache(String version, String message) throws IOException {
        loadMessages("HMH", version, normal);
    }

    public String getMessageStartName() {
        return "MSH";
    }

    public String getMessageEndName() {
        return MST;
    }

    public String[] getBodyVersionList() {
        String list = getVersions();
        if (list.length() == 0) {
            return new String[0];
        }
        String[] versions = list.split(",");
        for (int i = 0; i < versions.length; i++) {
            versions[i] = internal(versions[i]);
        }
        return versions;
    }

    public String[] getHeaderVersionList() {
        return getBodyVersionList();
    }

    /** The HL7 versions, dotted, for which a message table exists. */
    public static String getVersions() {
        HL7 dialect;
        try {
            dialect = new HL7();
        }
        catch (ConverterException e) {
            return e.getMessage();
        }
        String[] known = KNOWN_VERSIONS.split(",");
        StrBuilder buf = new StrBuilder(60);
        for (int i = 0; i < known.length; i++) {
            dialect.listVersion(buf, "HMH", internal(known[i]), known[i]);
        }
        return buf.toString();
    }

    /** Lines "version=message=title" for the comma-separated versions; shared structures are left out. */
    public static String getMessages(String versions) {
        try {
            return EDIFACT.getMessages(new HL7(), "HMH", internal(versions));
        }
        catch (ConverterException e) {
            return e.getMessage();
        }
    }

    public static void getSchema(XWriter xwriter, Writer twriter, Flags flags) throws Exception {
        HL7 dialect = (HL7) flags.getDialect();
        String message = flags.getMessageSequence()[0].getMessage();
        dialect.setCodeListVersion(flags.getVersion());
        dialect.setSystemVersion(flags.getVersion());
        dialect.loadDictionary(null, flags.getVersion(), message);
        emitSchema(dialect, xwriter, twriter, flags);
    }

    /** Template of one message: MSH with separators, type and version, then the body. */
    public void emitTemplate(Writer out, Flags flags) throws IOException {
        String message = flags.getMessageSequence()[0].getMessage();
        String code = message;
        String event = null;
        int under = message.indexOf('_');
        if (under != -1) {
            code = message.substring(0, under);
            event = message.substring(under + 1);
        }
        Template template = new Template(out, this, flags);
        template.emitLocals();
        template.emitOpen(getName());
        template.emitOpen(message);
        template.startSegment("MSH");
        template.emitElement(1, 0, 0, "|");
        template.emitElement(2, 0, 0, "^~\\&");
        template.emitElement(7, 0, 0, "{ local:thisDate(8) }{ local:thisTime() }");
        template.emitOpenComposite(9, 0, 0);
        template.emitElement(9, 1, 0, code);
        if (event != null) {
            template.emitElement(9, 2, 0, event);
        }
        template.emitClose();
        template.emitElement(10, 0, 0, "MESSAGENUMBER");
        template.emitElement(12, 0, 0, getExternalVersion(flags.getVersion()));
        template.endSegment();
        template.emitBody(1, 0);
        template.emitClose();
        template.emitClose();
    }

    Segment createSegment(String name, int segNum) throws ConverterException {
        return new HL7Segment(this, name, segNum);
    }

    Segment createSegment(String name, StrBuilder raw, int segNum) throws ConverterException {
        return new HL7Segment(this, name, raw, segNum);
    }
}
