package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * HIPAA dialect: X12 interchanges whose functional groups name a HIPAA implementation guide in
 * GS08, e.g. "004010X098A1". Tables are those of the underlying X12 version (the first six
 * characters of GS08, as X12 reads them); the full implementation guide id is kept and reported
 * as the external header version.
 */
public class HIPAA extends X12 {

    /** implementation guide id, e.g. 004010X098A1, or null before the first GS */
    private String m_hipaaVersion = null;

    public HIPAA(EDI edi, UnoWriter unoWriter, Parser parser) throws ConverterException {
        super(edi, unoWriter, parser);
    }

    public String getName() {
        return "HIPAA";
    }

    /** Set the implementation guide found by sniffHIPAA. */
    void setInitialVersion(String version) {
        m_hipaaVersion = version;
    }

    /** @return the implementation guide id (GS08) of the current group */
    public String getExternalHeaderVersion() {
        return m_hipaaVersion;
    }

    /** Each group may name its own implementation guide. */
    void contextGS(Segment current) throws IOException {
        String guide = AdapterHelpers.trimWhitespace(current.getValueRep1(8));
        if (isGuide(guide)) {
            m_hipaaVersion = guide;
        }
        super.contextGS(current);
    }

    /**
     * Look at the first segments for a GS whose GS08 names an implementation guide.
     * @return the implementation guide id, or null when the interchange is plain X12
     */
    static String sniffHIPAA(EDI edi, Parser parser) throws IOException {
        char element = edi.getSymbol().charElement();
        char release = edi.getSymbol().peekRelease();
        // Only the envelope before the first transaction set is looked at: the first GS decides.
        for (int i = 1; i <= 100; i++) {
            SegWrapper seg = parser.getSegment(i);
            if (seg == null) {
                break;
            }
            String name = seg.getName();
            if (name.equals("GS")) {
                // nth counts the tag as field 1, so field 9 is GS08.
                String guide = AdapterHelpers.trimWhitespace(AdapterHelpers.nth(seg.getBuffer(), 9, element, release));
                return isGuide(guide) ? guide : null;
            }
            if (name.equals("ST") || name.equals("IEA")) {
                break;
            }
        }
        return null;
    }

    /** An implementation guide id is a six-digit X12 version followed by 'X' and a guide number. */
    private static boolean isGuide(String guide) {
        if (guide == null || guide.length() < 10 || guide.charAt(6) != 'X') {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (guide.charAt(i) < '0' || guide.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** The X12 versions that HIPAA implementation guides are based on, where tables exist. */
    public static String getVersions() {
        String all = X12.getVersions();
        StrBuilder sb = new StrBuilder();
        String[] guides = {"004010", "005010"};
        for (int i = 0; i < guides.length; i++) {
            if (all.indexOf(guides[i]) != -1) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(guides[i]);
            }
        }
        return sb.toString();
    }

    public static String getMessages(String version) {
        return X12.getMessages(version);
    }
}
