package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.Writer;

/**
 * NCPDP SCRIPT dialect: interactive EDIFACT (UIB, UIH, UIT, UIZ) with syntax version "0" in the
 * syntax identifier. The message type is the fourth component of the UIH message identifier
 * (e.g. NEWRX), and versions are version and release joined with three digits each ("010006"),
 * written externally as "10.6". Tables are the N kinds; header tables fall back on the EDIFACT ones.
 */
public class NCPDP extends EDIFACTVariant {

    /** header version of every NCPDP interchange: UIB syntax "0" counts as syntax 4 */
    static final String HEADER = "40000";

    public NCPDP(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
    }

    public NCPDP() throws ConverterException {
        this(new EDI(), null, null);
    }

    public char getCode() {
        return 'N';
    }

    public String getName() {
        return "NCPDP";
    }

    protected String getDefaultControllingAgency() {
        return "NC";
    }

    /** The first eleven characters of UIB or UNB carry the syntax version "0" for NCPDP. */
    static boolean sniffNCPDP(EDI edi, Parser parser, char[] unbHead) throws IOException {
        if (unbHead == null || unbHead.length < 11) {
            return false;
        }
        if (unbHead[0] != 'U' || (unbHead[1] != 'I' && unbHead[1] != 'N') || unbHead[2] != 'B') {
            return false;
        }
        Symbol sym = edi.getSymbol();
        // "UIB+UNOA:0+": tag, element separator, four letters of the syntax identifier, component
        // separator, syntax version 0, then a separator.
        if (unbHead[3] != sym.charElement() || unbHead[8] != sym.charComponent()) {
            return false;
        }
        for (int i = 4; i < 8; i++) {
            if (unbHead[i] < 'A' || unbHead[i] > 'Z') {
                return false;
            }
        }
        return unbHead[9] == '0' && (unbHead[10] == sym.charElement() || unbHead[10] == sym.charComponent());
    }

    /** Version and release each keep their three digits, e.g. "010" and "006" give "010006". */
    String getVerRel(String version, String release) {
        if (version == null) {
            version = "";
        }
        if (release == null) {
            release = "";
        }
        return version + release;
    }

    /** "010006" splits into "010" and "006". */
    String[] getVerRel(String verrel) {
        if (verrel.length() == 6) {
            return new String[] { verrel.substring(0, 3), verrel.substring(3) };
        }
        return super.getVerRel(verrel);
    }

    /** "010006" is written as "10.6"; other forms are returned unchanged. */
    public String getExternalVersion(String internal) {
        if (internal != null && internal.length() == 6 && isDigits(internal)) {
            return AdapterHelpers.toInteger(internal.substring(0, 3)) + "." + AdapterHelpers.toInteger(internal.substring(3));
        }
        return internal;
    }

    public String getInternalVersion(String external) {
        return convertToInternalVersion(external);
    }

    /** "10.6" becomes "010006"; a version already in internal form is returned unchanged. */
    static String convertToInternalVersion(String external) {
        if (external == null) {
            return null;
        }
        int dot = external.indexOf('.');
        if (dot == -1) {
            return external;
        }
        String version = external.substring(0, dot);
        String release = external.substring(dot + 1);
        if (!isDigits(version) || !isDigits(release) || version.length() > 3 || release.length() > 3) {
            return external;
        }
        return AdapterHelpers.toString(AdapterHelpers.toInteger(version), 10, 3) + AdapterHelpers.toString(AdapterHelpers.toInteger(release), 10, 3);
    }

    private static boolean isDigits(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    protected String calculateHeaderVersion(String version) {
        return HEADER;
    }

    /** Message elements are the SCRIPT transaction names: four to eight capitals, unlike segments. */
    protected boolean isMessageElement(String name) {
        if (name == null || name.length() < 4 || name.length() > 8 || name.equals("NCPDP")) {
            return false;
        }
        for (int i = 0; i < name.length(); ++i) {
            if (name.charAt(i) < 'A' || name.charAt(i) > 'Z') {
                return false;
            }
        }
        return true;
    }

    /** List the SCRIPT versions, in external form, for which a message table exists. */
    public static String getVersions() {
        NCPDP dialect;
        try {
            dialect = new NCPDP();
        }
        catch (ConverterException e) {
            return e.getMessage();
        }
        StrBuilder buf = new StrBuilder(100);
        for (int version = 1; version <= 20; version++) {
            for (int release = 0; release <= 9; release++) {
                String internal = AdapterHelpers.toString(version, 10, 3) + AdapterHelpers.toString(release, 10, 3);
                dialect.listVersion(buf, "NMB", internal, dialect.getExternalVersion(internal));
            }
        }
        return buf.toString();
    }

    public static String getMessages(String versions) {
        try {
            String[] list = versions.split(",");
            StrBuilder internal = new StrBuilder();
            for (int i = 0; i < list.length; i++) {
                if (internal.length() > 0) {
                    internal.append(',');
                }
                internal.append(convertToInternalVersion(list[i]));
            }
            return EDIFACT.getMessages(new NCPDP(), "NMB", internal.toString());
        }
        catch (ConverterException e) {
            return e.getMessage();
        }
    }

    /**
     * NCPDP interchanges are interactive: the schema envelope is UIB ... UIZ. The messages keep
     * the version as given; the tables need its internal form.
     */
    public static void getSchema(XWriter xwriter, Writer twriter, Flags flags) throws Exception {
        flags.setInteractive(true);
        Flags.FlagsMessage[] sequence = flags.getMessageSequence();
        for (int i = 0; i < sequence.length; i++) {
            sequence[i].setVersion(convertToInternalVersion(sequence[i].getVersion()));
        }
        EDIFACT.getSchema(xwriter, twriter, flags);
    }

    public String[] getBodyVersionList() {
        String[] list = getVersions().split(",");
        for (int i = 0; i < list.length; i++) {
            list[i] = convertToInternalVersion(list[i]);
        }
        return list;
    }

    public String[] getHeaderVersionList() {
        return new String[] { HEADER };
    }

    /** SCRIPT interchanges are syntax 4 whatever the syntax version "0" says. */
    String[] loadDictionary(String hv, String bv, String msg) throws IOException {
        m_v4 = true;
        m_v3 = false;
        return super.loadDictionary(hv, bv, msg);
    }
}
