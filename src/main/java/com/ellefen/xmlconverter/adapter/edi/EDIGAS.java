package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * EDIG@S dialect: EDIFACT syntax 3 interchanges of the gas industry. A message is recognised by
 * the association assigned code of its UNH ("EGAS" and the EDIG@S version, e.g. EGAS40); that
 * version ("40", written externally as "4.0") keys the G tables. Header tables fall back on the
 * EDIFACT ones.
 */
public class EDIGAS extends EDIFACTVariant {

    /** prefix of the association assigned code (UNH S009 0057) of EDIG@S messages */
    static final String ASSOCIATION = "EGAS";

    /** EDIG@S version of the current message, e.g. "40", or null */
    private String m_egasVersion = null;

    public EDIGAS(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
    }

    public EDIGAS() throws ConverterException {
        this(new EDI(), null, null);
    }

    public char getCode() {
        return 'G';
    }

    public String getName() {
        return "EDIGAS";
    }

    /**
     * Look at the first message header for an EDIG@S association assigned code.
     * @param unb the first element of UNB, null when there is none
     */
    static boolean sniffEDIGAS(EDI edi, Parser parser, String unb) throws IOException {
        if (unb == null) {
            return false;
        }
        return associationVersion(edi, parser) != null;
    }

    /** @return the EDIG@S version named by the first UNH within nine segments, else null */
    private static String associationVersion(EDI edi, Parser parser) throws IOException {
        Symbol sym = edi.getSymbol();
        char element = sym.charElement();
        char component = sym.charComponent();
        char release = sym.charRelease();
        for (int i = 1; i <= 9; i++) {
            SegWrapper segment = parser.getSegment(i);
            if (segment == null) {
                break;
            }
            if (segment.getName().equals("UNH")) {
                // nth counts the tag as field 1: field 3 is S009, component 5 its association code.
                String s009 = AdapterHelpers.nth(segment.getBuffer(), 3, element, release);
                String code = s009 == null ? null : AdapterHelpers.nth(s009, 5, component, release);
                return versionOf(code);
            }
        }
        return null;
    }

    /** "EGAS40" gives "40"; anything else gives null. */
    private static String versionOf(String association) {
        association = AdapterHelpers.trimWhitespace(association);
        if (association == null || association.length() <= ASSOCIATION.length() || !association.startsWith(ASSOCIATION)) {
            return null;
        }
        return association.substring(ASSOCIATION.length());
    }

    /** The association code of UNH sets the EDIG@S version before the message tables load. */
    void deduceContext(Segment segment) throws IOException {
        if (segment.name().equals("UNH")) {
            String version = versionOf(segment.getValueRep1(2, 5));
            if (version != null) {
                m_egasVersion = version;
            }
        }
        super.deduceContext(segment);
    }

    /** Messages are keyed by the EDIG@S version when one is known, else by version and release. */
    String getVerRel(String version, String release) {
        if (m_egasVersion != null) {
            return m_egasVersion;
        }
        return super.getVerRel(version, release);
    }

    public String getInternalVersion(String external) {
        return external == null ? null : external.replaceAll("\\.", "");
    }

    /** List the EDIG@S versions, in external form (e.g. "4.0"), for which a message table exists. */
    public static String getVersions() {
        EDIGAS dialect;
        try {
            dialect = new EDIGAS();
        }
        catch (ConverterException e) {
            return e.getMessage();
        }
        StrBuilder buf = new StrBuilder(100);
        for (char major = '1'; major <= '9'; major++) {
            for (char minor = '0'; minor <= '9'; minor++) {
                String internal = "" + major + minor;
                dialect.listVersion(buf, "GMB", internal, dialect.getExternalVersion(internal));
            }
        }
        return buf.toString();
    }

    public static String getMessages(String versions) {
        try {
            return EDIFACT.getMessages(new EDIGAS(), "GMB", versions.replaceAll("\\.", ""));
        }
        catch (ConverterException e) {
            return e.getMessage();
        }
    }

    public String[] getBodyVersionList() {
        String[] list = getVersions().split(",");
        for (int i = 0; i < list.length; i++) {
            list[i] = getInternalVersion(list[i]);
        }
        return list;
    }

    public String[] getHeaderVersionList() {
        return new String[] { "30000" };
    }

    /** EDIG@S versions are two characters; their interchanges use the syntax 3 headers. */
    protected String calculateHeaderVersion(String version) {
        return "30000";
    }
}
