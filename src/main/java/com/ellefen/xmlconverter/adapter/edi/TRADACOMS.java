package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.Writer;

/**
 * TRADACOMS dialect. A transmission runs from STX to END, batches from BAT to EOB, and each
 * message from MHD to MTR. The tag is followed by '=', elements are separated by '+', components
 * by ':', the release character is '?' and segments end with an apostrophe.
 * <p>
 * MHD names the message type and its version (e.g. ORDERS:9). That version keys the body tables
 * (TSB, TCB, TEB, TGB, TMB) and, as system version, the code lists (TTB). The envelope segments
 * are read from the header tables keyed by the STX syntax version (TSH-1 for ANA:1). TMH tables
 * give, per file type, the sequence of messages that make up a file.
 */
public class TRADACOMS extends StandardDialect {

    /** version of the reconciliation message RSGRSG, the same for every file version */
    static final String RSGRSG_VERSION = "2";

    /** header table version when STX carries none */
    static final String DEFAULT_SYNTAX = "1";

    public TRADACOMS(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
    }

    public TRADACOMS() throws ConverterException {
        this(new EDI(), null, null);
    }

    public char getCode() {
        return 'T';
    }

    public String getName() {
        return "TRADACOMS";
    }

    /********************************
        SNIFFING
    ********************************/

    /**
     * A transmission starts with STX, followed by the separator '=' and the syntax identifier,
     * e.g. "STX=ANA:1+". The separators found there are forced; the rest get their defaults.
     * @return a TRADACOMS dialect, or null when the data is not TRADACOMS
     */
    static Dialect sniff(UnoBuffer in, Parser parser) throws IOException {
        int pos = 0;
        for (; " \t\r\n\0".indexOf((char) in.peekChar(pos)) >= 0; ++pos) {
        }
        if (!in.matches("STX", pos)) {
            return null;
        }
        char[] head = new char[10];
        if (in.peek(head, pos) == -1) {
            return null;
        }
        // The character after the tag must be a separator, and the syntax identifier must follow.
        if (Character.isLetterOrDigit(head[3]) || !Character.isLetter(head[4])) {
            return null;
        }
        Symbol sym = parser.getSymbol();
        sym.forceFollowing(head[3]);

        // "ANA:1+": the first separator after the identifier is the component separator, the
        // next different one the element separator.
        int i = 4;
        for (; i < head.length && Character.isLetterOrDigit(head[i]); i++) {
        }
        if (i < head.length && head[i] != head[3]) {
            sym.forceComponent(head[i]);
            for (i++; i < head.length && Character.isLetterOrDigit(head[i]); i++) {
            }
            if (i < head.length && head[i] != head[3] && head[i] != sym.peekComponent()) {
                sym.forceElement(head[i]);
            }
        }

        // The segment terminator is the character in front of the first message or batch header.
        if (sym.peekSegment() == Symbol.UNDEFINED) {
            for (int check = pos + 10; check < pos + 524; check++) {
                if ((in.matches("MHD", check) || in.matches("BAT", check)) && in.peekChar(check + 3) == head[3]) {
                    int back = check - 1;
                    for (; back > pos && " \t\r\n".indexOf((char) in.peekChar(back)) >= 0; --back) {
                    }
                    if (!Character.isLetterOrDigit((char) in.peekChar(back))) {
                        sym.forceSegment((char) in.peekChar(back));
                    }
                    break;
                }
                if (in.peekChar(check) == -1) {
                    break;
                }
            }
        }
        hintSeparators(sym);

        EDI edi = parser.getEDI();
        parser.setSegmenter(new GenericSegmenter(edi, in));
        return new TRADACOMS(edi, null, parser);
    }

    /** The separators fixed by the TRADACOMS syntax rules, for those still unset. */
    private static void hintSeparators(Symbol sym) {
        if (sym.peekFollowing() == Symbol.UNDEFINED) {
            sym.hintFollowing('=');
        }
        if (sym.peekElement() == Symbol.UNDEFINED) {
            sym.hintElement('+');
        }
        if (sym.peekComponent() == Symbol.UNDEFINED) {
            sym.hintComponent(':');
        }
        if (sym.peekRelease() == Symbol.UNDEFINED) {
            sym.hintRelease('?');
        }
        if (sym.peekSegment() == Symbol.UNDEFINED) {
            sym.hintSegment('\'');
        }
        if (sym.peekDecimal() == Symbol.UNDEFINED) {
            sym.hintDecimal('.');
        }
    }

    /********************************
        CONTEXT
    ********************************/

    void deduceContext(Segment segment) throws IOException {
        m_context = CONTEXT_NONE;
        String name = segment.name();
        if (name.equals("STX")) {
            contextSTX(segment);
            m_context = CONTEXT_START_INTERCHANGE;
        }
        else if (name.equals("BAT")) {
            setGroup(segment);
            m_context = CONTEXT_START_GROUP;
        }
        else if (name.equals("MHD")) {
            contextMHD(segment);
            m_context = CONTEXT_START_MESSAGE;
        }
        else if (name.equals("MTR")) {
            // The message ends here; segments up to the next MHD belong to no message.
            setMessageType(null);
            setMessageName(null);
            m_context = CONTEXT_END_MESSAGE;
        }
        else if (name.equals("EOB")) {
            unsetGroup(segment);
            m_context = CONTEXT_END_GROUP;
        }
        else if (name.equals("END")) {
            m_context = CONTEXT_END_INTERCHANGE;
        }
    }

    /** STX: syntax identifier and version (STDS), then the header tables. */
    private void contextSTX(Segment segment) throws IOException {
        incrementAllReset();
        hintSeparators(m_symbol);
        String syntax = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 2));
        if (AdapterHelpers.isEmpty(syntax)) {
            syntax = DEFAULT_SYNTAX;
        }
        setSyntaxVersion(AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 1)));
        setSyntaxRelease(syntax);
        setHeaderSegments(syntax);
        loadDictionary(syntax, null, null);
    }

    /** MHD: message type and version (TYPE), then the tables of that version. */
    private void contextMHD(Segment segment) throws IOException {
        String type = AdapterHelpers.trimWhitespace(segment.getValueRep1(2, 1));
        String version = AdapterHelpers.trimWhitespace(segment.getValueRep1(2, 2));
        setMessageType(type);
        if (AdapterHelpers.isEmpty(type) || AdapterHelpers.isEmpty(version)) {
            return;
        }
        setMessageVersion(version);
        setMessageRelease(null);
        setSystemVersion(version);
        setCodeListVersion(version);

        StandardContext context = new StandardContext((StandardSegment) segment, 2, 0, 0, 1);
        String name = lookupMessage(type, "TMB", version, context);
        if (name != null) {
            setMessageName(name);
        }
        String header = getHeaderSegments();
        loadDictionary(header == null ? DEFAULT_SYNTAX : header, version, type);
    }

    boolean isGroupStart(String name) {
        return name.equals("BAT");
    }

    boolean isGroupEnd(String name) {
        return name.equals("EOB");
    }

    boolean isFinale(String name) {
        return name.equals("END");
    }

    /** END closes the transmission; a new STX may follow. */
    boolean isReset(String name) {
        return name.equals("END");
    }

    /** XML message elements are the message types: six capitals, as the tables name them. */
    protected boolean isMessageElement(String name) {
        if (name == null || name.length() != 6) {
            return false;
        }
        for (int i = 0; i < 6; ++i) {
            if (name.charAt(i) < 'A' || name.charAt(i) > 'Z') {
                return false;
            }
        }
        return true;
    }

    /** Keep the envelope segments (headers and the trailers that validate reads) for later checks. */
    void memorize(Segment segment) {
        m_current = segment;
        if (segment == null) {
            return;
        }
        if (segment.name().equals("STX")) {
            forget();
        }
        if (segment.name().equals("STX") || segment.name().equals("MHD") || segment.name().equals("BAT")
                || segment.name().equals("MTR") || segment.name().equals("EOB") || segment.name().equals("END")) {
            super.memorize(segment);
        }
    }

    /**
     * XML to EDI: message references and segment counts are filled in when missing: MHD MSRF
     * counts the messages, MTR NOSG the segments of the message, EOB and END the messages.
     */
    protected void autofill(Segment segment, boolean done) throws EDIConverterException {
        if (!done || !m_edi.getAuto()) {
            return;
        }
        autofill(segment, "MHD", 1, 0, "?am", 0, 0, null);
        autofill(segment, "MTR", 1, 0, "?sg", 0, 0, null);
        autofill(segment, "EOB", 1, 0, "?ms", 0, 0, null);
        autofill(segment, "END", 1, 0, "?am", 0, 0, null);
    }

    /** With strict checks the counts in MTR and END must agree with the data. */
    protected void validate(Segment segment) throws ConverterException {
        if (!m_edi.getStrictChecks()) {
            return;
        }
        validate(segment, "MTR", 1, 0, '#', "sg", 0, 0, Translate.format("edi.tradacoms.count"));
        validate(segment, "END", 1, 0, '#', "am", 0, 0, Translate.format("edi.tradacoms.count"));
    }

    /********************************
        TYPES
    ********************************/

    public String getExternalTypes() {
        return "X,9,V,D,T,E";
    }

    public String translateInternalToExternalType(String name) {
        int star = name.indexOf('*');
        if (star >= 0) {
            return "ID" + name.substring(star);
        }
        switch (name.charAt(0)) {
            case 'a':
            case 's': return "X";
            case 'n': return name.length() > 1 && name.charAt(1) != '0' ? "V" : "9";
            case 'd': return "D";
            case 't': return "T";
            case 'e': return "E";
            default:  return name;
        }
    }

    /**
     * Values are checked by type: X (a, s) text, 9 (n, with n1..n9 implied decimals), D (d, YYMMDD,
     * the ISO date is returned as the comment), T (t, HHMM or HHMMSS, the ISO time as comment) and
     * E (e, EAN numbers). Numbers are written without decimal mark in EDI and with one in XML.
     */
    String[] typecheck(boolean strict, EDIContext context, String type, Runtype rt, int scale, int minimum, int maximum, String value) throws ConverterException {
        if (value == null) {
            value = "";
        }
        boolean toEDI = m_out != null;
        String extra = null;
        switch (type.charAt(0)) {
            case 'a':
            case 's':
                if (!toEDI) {
                    int len = value.length();
                    for (; len > 0 && value.charAt(len - 1) == ' '; len--) {
                    }
                    value = value.substring(0, len);
                }
                break;
            case 'n':
                if (value.trim().length() > 0) {
                    value = TRADACOMSTypeLib.number(m_edi, context, toEDI, value, maximum != -1, rt);
                }
                break;
            case 'd': {
                String date = value.trim();
                TRADACOMSDate d = new TRADACOMSDate(this, date);
                if (!d.good()) {
                    m_edi.error(Erc.E11, context, value);
                }
                else {
                    extra = d.iso();
                }
                value = date;
                break;
            }
            case 't':
                value = value.trim();
                extra = TRADACOMSTypeLib.time(m_edi, context, value);
                break;
            case 'e':
                TRADACOMSTypeLib.ean(m_edi, context, rt, value);
                value = value.trim();
                break;
            default:
                m_edi.fatal(Erc.E16, context, translateInternalToExternalType(type), null, null, null, rt.code());
                return new String[] { "", null };
        }
        int length = value.length();
        if (value.startsWith("-")) {
            length--;
        }
        if (maximum != -1 && length > maximum) {
            m_edi.error(Erc.E5, context, "" + length, "" + maximum, null, context.getElementName(), "" + length);
        }
        return new String[] { value, extra };
    }

    /********************************
        VERSIONS AND TABLES
    ********************************/

    /** RSGRSG, which closes every file sequence, keeps its own version. */
    static String getVersionForRSGRSG(String fileVersion) {
        return RSGRSG_VERSION;
    }

    /** body version whose tables are in front, null while only the header tables are loaded */
    private String m_bodyVersion = null;

    /**
     * Header tables by syntax version (TSH, TCH, TEH); with a message version also the body tables
     * (TSB, TCB, TEB) in front and the message structure (TGB). Body tables of another version are
     * stacked in front of those already loaded, so that the schema of a file describes the segments
     * of all its messages (RSGRSG has a version of its own).
     */
    String[] loadDictionary(String hv, String bv, String msg) throws IOException {
        if (hv == null) {
            hv = DEFAULT_SYNTAX;
        }
        if (bv == null || m_bodyVersion == null) {
            loadSegments("TSH", hv, normal);
            loadComposites("TCH", hv, normal);
            loadElements("TEH", hv, normal);
        }
        if (bv != null && !bv.equals(m_bodyVersion)) {
            loadSegments("TSB", bv, prepend);
            loadComposites("TCB", bv, prepend);
            loadElements("TEB", bv, prepend);
        }
        m_bodyVersion = bv;
        if (bv != null) {
            if (msg != null) {
                loadGroups("TGB", bv, msg, normal);
            }
        }
        return new String[] { hv, null };
    }

    public MessageDefinition getMessageDefinition(String version, String message, boolean deep) throws IOException {
        loadGroups("TGB", version, message, normal);
        return getMessageDefinition();
    }

    public void loadSegmentCache(String version) throws IOException {
        loadSegments("TSH", DEFAULT_SYNTAX, normal);
        loadSegments("TSB", version, prepend);
    }

    public void loadCompositeCache(String version) throws IOException {
        loadComposites("TCH", DEFAULT_SYNTAX, normal);
        loadComposites("TCB", version, prepend);
    }

    public void loadElementCache(String version) throws IOException {
        loadElements("TEH", DEFAULT_SYNTAX, normal);
        loadElements("TEB", version, prepend);
    }

    public void loadMessageCache(String version, String message) throws IOException {
        loadMessages("TMB", version, normal);
    }

    public String getMessageStartName() {
        return "MHD";
    }

    public String getMessageEndName() {
        return "MTR";
    }

    public String[] getBodyVersionList() {
        return getVersions().split(",");
    }

    public String[] getHeaderVersionList() {
        return new String[] { DEFAULT_SYNTAX };
    }

    /** The message versions, 1 to 20, for which a message table exists. */
    public static String getVersions() {
        TRADACOMS dialect;
        try {
            dialect = new TRADACOMS();
        }
        catch (ConverterException e) {
            return e.getMessage();
        }
        StrBuilder buf = new StrBuilder(60);
        for (int version = 1; version <= 20; version++) {
            dialect.listVersion(buf, "TMB", Integer.toString(version), Integer.toString(version));
        }
        return buf.toString();
    }

    /** Lines "version=message=title" for the comma-separated versions. */
    public static String getMessages(String versions) {
        try {
            return EDIFACT.getMessages(new TRADACOMS(), "TMB", versions);
        }
        catch (ConverterException e) {
            return e.getMessage();
        }
    }

    public static void getSchema(XWriter xwriter, Writer twriter, Flags flags) throws Exception {
        TRADACOMS dialect = (TRADACOMS) flags.getDialect();
        Flags.FlagsMessage[] sequence = flags.getMessageSequence();
        dialect.loadDictionary(null, sequence[0].getVersion(), sequence[0].getMessage());
        emitSchema(dialect, xwriter, twriter, flags);
    }

    /** Template of a transmission with each mandatory message of the sequence once. */
    public void emitTemplate(Writer out, Flags flags) throws IOException {
        Flags.FlagsMessage[] sequence = flags.getMessageSequence();
        Template template = new Template(out, this, flags);
        template.emitLocals();
        template.emitOpen(getName());
        template.startSegment("STX");
        template.emitOpenComposite(1, 0, 0);
        template.emitElement(1, 1, 0, "ANA");
        template.emitElement(1, 2, 0, DEFAULT_SYNTAX);
        template.emitClose();
        template.emitOpenComposite(2, 0, 0);
        template.emitElement(2, 1, 0, "ISENDER");
        template.emitClose();
        template.emitOpenComposite(3, 0, 0);
        template.emitElement(3, 1, 0, "IRECIPIENT");
        template.emitClose();
        template.emitOpenComposite(4, 0, 0);
        template.emitElement(4, 1, 0, "{ local:thisDate(6) }");
        template.emitElement(4, 2, 0, "{ local:thisTime() }");
        template.emitClose();
        template.emitElement(5, 0, 0, "ICONTROL");
        template.endSegment();
        for (int i = 0; i < sequence.length; i++) {
            if (sequence.length > 1 && sequence[i].getMinimum() == 0) {
                continue;
            }
            String message = sequence[i].getMessage();
            loadDictionary(null, sequence[i].getVersion(), message);
            template.emitOpen(message);
            template.startSegment("MHD");
            template.emitElement(1, 0, 0, "MESSAGENUMBER");
            template.emitOpenComposite(2, 0, 0);
            template.emitElement(2, 1, 0, message);
            template.emitElement(2, 2, 0, sequence[i].getVersion());
            template.emitClose();
            template.endSegment();
            template.emitBody(1, 0);
            template.emitEmpty("MTR");
            template.emitClose();
        }
        template.emitEmpty("END");
        template.emitClose();
    }

    Segment createSegment(String name, int segNum) throws ConverterException {
        return new StandardSegment(this, name, segNum);
    }

    Segment createSegment(String name, StrBuilder raw, int segNum) throws ConverterException {
        return new StandardSegment(this, name, raw, segNum);
    }
}
