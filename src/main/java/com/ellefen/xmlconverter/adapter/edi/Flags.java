/*
 * Gathers and checks the settings used to build a schema for one EDI message: dialect, version,
 * message, syntax level, naming table, envelope segment names and output options. The constructor
 * reads adapter parameters from the EDI object and, when a sample is in use, parses it so the
 * detected dialect can fill in missing values. It then sets the mode from the dialect and checks
 * the version and message against that dialect's lists. Finally it turns the version into its
 * internal form. Later callers can override the options with setFlagsFromStylus, and can set the
 * envelope segments again with setEdifactGroups.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.XWriter2Null;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.ArrayList;

public class Flags
{
    /**
     * Throws ConverterException when no dialect can be found, the dialect is unsupported, or the
     * version or message is missing, a list, or not known to the dialect.
     */
    public Flags(EDI edi) throws Exception
    {
        m_edi = edi;
        m_dialectName = edi.getAdapterParam("dialect");
        m_version = edi.getAdapterParam("version");
        String message = edi.getAdapterParam("message");

        // Empty strings become null, so each later null check covers both an absent and an empty
        // parameter.
        if (m_dialectName == null || m_dialectName.length() == 0) m_dialectName = null;
        if (m_version == null || m_version.length() == 0) m_version = null;
        if (message == null || message.length() == 0) message = null;

        // Only values still missing are taken from the sample. For EANCOM the dialect's external
        // version is preferred; otherwise the version is built by getVerRel from the first version
        // and release.
        if (edi.useSample())
        {
            // The sample is parsed to the end with an XWriter2Null as the writer, so that the
            // parser and dialect are filled in.
            edi.initToXml(new XWriter2Null());
            edi.runToEnd();
            if (edi.getParser() != null)
            {
                if (m_dialectName == null && edi.getDialect() != null) m_dialectName = edi.getDialect().getName();
                if (message == null) message = edi.getDialect().getFirstMessage();
                if (m_version == null)
                {
                    if (edi.getDialect() instanceof EANCOM) m_version = edi.getDialect().getExternalVersion();
                    if (m_version == null) m_version = edi.getDialect().getVerRel(edi.getDialect().getFirstVersion(), edi.getDialect().getFirstRelease());
                }
            }
            // The dialect from the sample run is kept, so createDialect below is skipped for it.
            m_dialect = edi.getDialect();
        }
        if (m_dialectName == null) throw new ConverterException(Translate.format("edi.flags.dialect"));
        m_dialectName = m_dialectName.toUpperCase();
        // Both spellings map to EDIGAS, so every later comparison only needs to test one form.
        if (m_dialectName.equals("EDIG@S")) m_dialectName = "EDIGAS";
        if (m_dialect == null) m_dialect = Dialect.createDialect(edi, m_dialectName);

        // Membership in a comma-joined list is tested with indexOf. setMode runs before the inter
        // parameter is read below, so that parameter is applied after the mode's own setting.
        if ("CARGO".equals(m_dialectName)) setMode('C');
        else if ("EDIFACT,IATA,EANCOM,EDIGAS,NCPDP".indexOf(m_dialectName) != -1) setMode('E');
        else if ("HL7".equals(m_dialectName)) setMode('H');
        else if ("X12,HIPAA".indexOf(m_dialectName) != -1) setMode('X');
        else if ("TRADACOMS".equals(m_dialectName)) setMode('T');
        else if ("ATIS".equals(m_dialectName)) throw new ConverterException(Translate.format("edi.flags.noatis"));
        else throw new ConverterException(Translate.format("edi.flags.noxsd", m_dialectName));

        // getUnbounded returns this value; setFlagsFromStylus sets it to 99 or 0.
        m_xalan = 99;
        m_syntax = "4";
        m_heading = null;

        // A four-character 837 message name loses its last character, for example "837A" becomes
        // "837".
        if (m_dialectName.equals("HIPAA") && message != null && message.startsWith("837") && message.length() == 4) message = message.substring(0, 3);

        // For the EDIFACT service messages, the version picks a syntax release. S3 or D3 gives
        // syntax "3" and version "3.0", "40" gives "4.0", and any other value gives "4.1". For
        // other messages, the listed older directories lower the syntax to "3".
        if ("EDIFACT".equals(m_dialectName) && m_version != null)
        {
            if ("CONTRL".equals(message) || "AUTACK".equals(message) || "KEYMAN".equals(message))
            {
                if ("S3,D3".indexOf(m_version) > -1)
                {
                    m_syntax = "3";
                    m_version = "3.0";
                }
                else if ("40".equals(m_version)) m_version = "4.0";
                else m_version = "4.1";
            }
            else if ("881,901,902,911,912,921,932,S93A,D94A,D94B,D95B,D96A,D96B,D97A".indexOf(m_version) > -1) m_syntax = "3";
        }
        if ("EDIGAS".equals(m_dialectName)) m_syntax = "3";

        // A comma would mean a list of values, and only one version and one message are accepted.
        if (m_version == null || m_version.indexOf(',') != -1) throw new ConverterException(Translate.format("edi.flags.novsn"));
        if (message == null || message.indexOf(',') != -1) throw new ConverterException(Translate.format("edi.flags.nomsg"));
        // The default sequence is the one message, with minimum 1 and maximum 0; the string form
        // of FlagsMessage also gives 0 for '*'.
        setMessageSequence(new FlagsMessage(message, 1, 0, m_version));
        String lsVERSIONS = null;
        String lsMESSAGES = null;

        // Each branch picks the comma-separated list of supported versions, the messages for this
        // version, and the naming table.
        if ("CARGO".equals(m_dialectName))
        {
            lsVERSIONS = CARGO.getVersions();
            lsMESSAGES = CARGO.getMessages(m_version);
            m_naming = "IMB";
        }
        else if ("EANCOM".equals(m_dialectName))
        {
            lsVERSIONS = EANCOM.getVersions();
            lsMESSAGES = EANCOM.getMessages(m_version);
            m_naming = "EMB";
        }
        else if ("EDIFACT".equals(m_dialectName))
        {
            lsVERSIONS = EDIFACT.getVersions();
            lsMESSAGES = EDIFACT.getMessages(m_version);
            m_naming = "EMB";
        }
        else if ("EDIGAS".equals(m_dialectName))
        {
            lsVERSIONS = EDIGAS.getVersions();
            lsMESSAGES = EDIGAS.getMessages(m_version);
            m_naming = "GMB";
        }
        else if ("HIPAA".equals(m_dialectName))
        {
            // HIPAA versions are X12 versions: a five-character one gets a trailing zero too.
            if (m_version.length() == 5) m_version += '0';
            lsVERSIONS = HIPAA.getVersions();
            lsMESSAGES = HIPAA.getMessages(m_version);
            m_naming = "XMB";
        }
        else if ("HL7".equals(m_dialectName))
        {
            lsVERSIONS = HL7.getVersions();
            lsMESSAGES = HL7.getMessages(m_version);
            m_naming = "HMH";
        }
        else if ("IATA".equals(m_dialectName))
        {
            lsVERSIONS = IATA.getVersions();
            lsMESSAGES = IATA.getMessages(m_version);
            m_naming = "IMB";
        }
        else if ("NCPDP".equals(m_dialectName))
        {
            lsVERSIONS = NCPDP.getVersions();
            lsMESSAGES = NCPDP.getMessages(m_version);
            m_naming = "NMB";
        }
        else if ("TRADACOMS".equals(m_dialectName))
        {
            lsVERSIONS = TRADACOMS.getVersions();
            lsMESSAGES = TRADACOMS.getMessages(m_version);
            m_naming = "TMB";
        }
        else if ("X12".equals(m_dialectName))
        {
            // For example "00401" becomes "004010".
            if (m_version.length() == 5) m_version += '0';
            lsVERSIONS = X12.getVersions();
            lsMESSAGES = X12.getMessages(m_version);
            m_naming = "XMB";
        }
        // The external version is what gets checked against the version list and shown in error
        // messages.
        if (m_edi.getDialect() != null) m_externalVersion = m_edi.getDialect().getExternalVersion(m_version);
        else m_externalVersion = m_version;

        // In the error text the list separators become ", ", so "A,B" is shown as "A, B".
        if (lsVERSIONS.indexOf(m_externalVersion) == -1) throw new ConverterException(Translate.format("edi.flags.badvsn", m_externalVersion, lsVERSIONS.replaceAll(",", ", ")));
        if (lsMESSAGES.indexOf(message) == -1) throw new ConverterException(Translate.format("edi.flags.badmsg", message, m_externalVersion, m_dialectName));

        String temp;
        // tbl and doc default to true when empty, while long, inter and group default to false.
        temp = m_edi.getAdapterParam("tbl"); m_enums = AdapterHelpers.isEmpty(temp) || AdapterHelpers.isTrue(temp);
        temp = m_edi.getAdapterParam("doc"); m_notes = AdapterHelpers.isEmpty(temp) || AdapterHelpers.isTrue(temp);
        temp = m_edi.getAdapterParam("long"); m_names = !AdapterHelpers.isEmpty(temp) && AdapterHelpers.isTrue(temp);
        m_loopPrefix = m_edi.getLoopPrefix();
        // The loop prefix is pushed back into EDI, as setFlagsFromStylus does too, so both objects
        // hold the same value.
        m_edi.setLoopPrefix(m_loopPrefix);
        m_valueAttribute = m_edi.getValueLocation() == EDI.VALUE_TO_ATTRIBUTE;
        m_decodeAttribute = m_edi.getDecodeLocation() == EDI.DECODE_TO_ATTRIBUTE;
        temp = m_edi.getAdapterParam("inter"); m_inter = !AdapterHelpers.isEmpty(temp) && AdapterHelpers.isTrue(temp);
        temp = m_edi.getAdapterParam("group"); m_group = !AdapterHelpers.isEmpty(temp) && AdapterHelpers.isTrue(temp);
        m_emitOptionalSegments = m_emitOptionalElements = false;
        // Only the first character counts, in any case: 's' turns on segments, 'e' turns on
        // segments and elements, and anything else leaves both off.
        temp = m_edi.getAdapterParam("emit"); if (!AdapterHelpers.isEmpty(temp))
        {
            char emit = Character.toLowerCase(temp.charAt(0));
            if (emit == 's' || emit == 'e') m_emitOptionalSegments = true;
            if (emit == 'e') m_emitOptionalElements = true;
        }

        // The service versions take their five-digit internal form only after validation, for
        // example "4.1" becomes "40100".
        if ("EDIFACT".equals(m_dialectName))
        {
            if ("3.0".equals(m_version)) m_version = "30000";
            else if ("4.0".equals(m_version)) m_version = "40000";
            else if ("4.1".equals(m_version)) m_version = "40100";
        }
        // Dots are removed, so "2.5.1" becomes "251".
        if ("HL7".equals(m_dialectName) || "EDIGAS".equals(m_dialectName)) m_version = m_version.replaceAll("\\.","");
        if ("NCPDP".equals(m_dialectName)) m_version = NCPDP.convertToInternalVersion(m_version);

        // An existing code-list version on the dialect is kept.
        if (m_dialect.getCodeListVersion() == null) m_dialect.setCodeListVersion(m_version);

        // A TRADACOMS message whose table entry is a comma list becomes a sequence of entries. An
        // RSGRSG entry is appended to it, and that entry takes its own version.
        if ("TRADACOMS".equals(m_dialectName)) {
            Bag messages = Repository.getVersionedTable("TMH-" + m_version);
            if (messages != null) {
                String value = messages.get(message);
                if (value != null && value.indexOf(',') != -1)
                {
                    setMessageSequence(Str.split(value + ",RSGRSG?1", ','));
                    // toArray copies only the references, so setVersion changes the FlagsMessage
                    // that is stored in the list.
                    FlagsMessage[] m = getMessageSequence();
                    m[m.length - 1].setVersion(TRADACOMS.getVersionForRSGRSG(m_version));
                }
            }
        }

    }

    public String getDialectName() { return m_dialectName; }
    public Dialect getDialect() { return m_dialect; }
    private String m_dialectName = null;
    private Dialect m_dialect;

    public String getVersion() { return m_version; }
    private String m_version = null;
    private String m_externalVersion;

    public String getNamingTable() { return m_naming; }
    private String m_naming = null;

    /**
     * Each call returns a new array holding the stored FlagsMessage objects.
     */
    public FlagsMessage[] getMessageSequence() { return (FlagsMessage[]) m_messageSequence.toArray(new FlagsMessage[0]); }
        public void setMessageSequence(FlagsMessage x) { m_messageSequence.clear(); m_messageSequence.ensureCapacity(1); m_messageSequence.add(x); }
        /**
         * Strings are parsed with the current m_version, FlagsMessage objects are kept as they
         * are, and elements of any other type are skipped.
         */
        public void setMessageSequence(Object[] x)
        {
            m_messageSequence.clear();
            m_messageSequence.ensureCapacity(x.length);
            for (int i = 0; i < x.length; i++)
              if (x[i] instanceof String) m_messageSequence.add(new FlagsMessage((String) x[i], m_version));
              else if (x[i] instanceof FlagsMessage) m_messageSequence.add(x[i]);
        }
        private ArrayList m_messageSequence = new ArrayList();
        /**
         * Holds one message in the sequence, with its occurrence bounds and the version used for
         * it.
         */
        static class FlagsMessage
        {
            FlagsMessage(String name, int min, int max, String version) { m_minimum = min; m_maximum = max; m_message = name; m_version = version; }
            /**
             * The name runs up to the marker. A '!' at the marker gives minimum 1, otherwise 0. A
             * '*' after it gives maximum 0, otherwise the number after the marker is parsed.
             */
            FlagsMessage(String name, String version)
            {
                int marker = AdapterHelpers.indexMarker(name);
                m_minimum = (name.charAt(marker) == '!') ? 1 : 0;
                m_maximum = (name.charAt(marker+1) == '*') ? 0 : AdapterHelpers.toInteger(name, marker+1);
                m_message = name.substring(0,marker);
                m_version = version;
            }
            public int getMinimum() { return m_minimum; }
            public int getMaximum() { return m_maximum; }
            public String getMessage() { return m_message; }
            public void setVersion(String x) { m_version = x; }
            public String getVersion() { return m_version; }
            private int m_minimum, m_maximum;
            private String m_message;
            private String m_version;
        };

    public String getSyntax() { return m_syntax; }
        public void setSyntax(String x) { m_syntax = x; }
        private String m_syntax = null;

    public String getHeading() { return m_heading; }
        public void setHeading(String x) { m_heading = x; }
        private String m_heading = null;

    public String getExtraXQueryUriParameters() { return m_extraXQueryUriParameters; }
        public void setExtraXQueryUriParameters(String x) { m_extraXQueryUriParameters = x; }
        private String m_extraXQueryUriParameters = null;

    public EDI getEDI() { return m_edi; }
        private EDI m_edi;

    private boolean m_testing = false;
    public boolean isTestMode() { return m_testing; }
        public void setTestMode() { m_testing = true; }

    // Each transform option is a single bit in the stylus flag word
    public void setFlagsFromStylus(int xforms)
    {
        // These flags replace the ones set from the adapter parameters in the constructor.
        m_xalan         = (xforms & Schema.EDIXSD_XALAN_MODE) != 0 ? 99 : 0;
        m_notes         = (xforms & Schema.EDIXSD_ADD_COMMENTS) != 0;
        m_enums         = (xforms & Schema.EDIXSD_EXPAND_ENUMS) != 0;
        m_names         = (xforms & Schema.EDIXSD_LONG_NAMES) != 0;
        m_inter         = (xforms & Schema.EDIXSD_INTERACTIVE) != 0;
        m_group         = (xforms & Schema.EDIXSD_GROUP_WRAPPER) != 0;
        m_emitOptionalSegments  = (xforms & Schema.EDIXSD_EMIT_SEGMENTS) != 0;
        m_emitOptionalElements  = (xforms & Schema.EDIXSD_EMIT_ELEMENTS) != 0;
        m_loopPrefix    = (xforms & Schema.EDIXSD_LOOP_PREFIX) != 0;
        // Keeps EDI's loop prefix in step with this flag.
        m_edi.setLoopPrefix(m_loopPrefix);
        m_valueAttribute  = (xforms & Schema.EDIXSD_VALUE_ATTRIBUTE) != 0;
        m_decodeAttribute = (xforms & Schema.EDIXSD_DECODE_ATTRIBUTE) != 0;
    }
    public int getUnbounded() { return m_xalan; }           private int m_xalan;
    public boolean getAnnotations() { return m_notes; }     private boolean m_notes;
        public boolean getEnumCodelists() { return m_enums; }   private boolean m_enums;
        public boolean getLongNames() { return m_names; }       private boolean m_names;
        public boolean getGroupWrapper() { return m_group; }    private boolean m_group;
    public boolean getLoopPrefix() { return m_loopPrefix; }   private boolean m_loopPrefix;
    public boolean getValueAttribute() { return m_valueAttribute; }   private boolean m_valueAttribute;
    public boolean getDecodeAttribute() { return m_decodeAttribute; }   private boolean m_decodeAttribute;


    private char m_mode;

    public char getMode() { return m_mode; }
        /**
         * The mode letters come from the dialect. 'C' stores only the letter and sets no envelope
         * segments.
         */
        private void setMode(char mode)
        {
            m_mode = mode;
            switch (mode)
            {
                // EDIFACT-style dialects choose their envelope through setEdifactGroups; with no
                // heading they get the batch segments.
                case 'E': setEdifactGroups(null); break;
                // X12 and HIPAA use ISA/IEA around the file and GS/GE around each group, and are
                // never interactive.
                case 'X': m_inter = false; m_fileFirst = "ISA"; m_fileLast = "IEA"; m_groupFirst = "GS"; m_groupLast = "GE"; break;
                case 'T': m_inter = false; m_fileFirst = "STX"; m_fileLast = "END"; m_groupFirst = "BAT"; m_groupLast = "EOB"; break;
                case 'H': m_inter = false; m_fileFirst = "FHS"; m_fileLast = "FTS"; m_groupFirst = "BHS"; m_groupLast = "BTS"; break;
            }
        }
        public void setInteractive(boolean inter) { m_inter = inter; }
        public boolean getInteractive() { return m_inter; }   private boolean m_inter;
        /**
         * Emitting optional elements also means emitting optional segments, so either flag makes
         * this true.
         */
        public boolean getEmitOptionalSegments() { return m_emitOptionalSegments || m_emitOptionalElements; }   private boolean m_emitOptionalSegments;
        public boolean getEmitOptionalElements() { return m_emitOptionalElements; }   private boolean m_emitOptionalElements;
        /**
         * Called with null during setup, and may be called again later with a heading. The
         * interactive envelope is used only when interactive mode is on and the heading is present
         * and does not start with '3'. For example, "4..." gives UIB/UIZ with no group segments,
         * while "3..." gives UNB/UNZ/UNG/UNE.
         */
        void setEdifactGroups(String heading)
        {
            // Interactive mode needs a UIH segment in the dialect; without one it is switched off.
            if (m_inter && m_dialect.lookupSegment("UIH") == null) m_inter = false;
            // Only the first non-null heading is kept.
            if (m_heading == null) m_heading = heading;
            if (!m_inter || heading == null || heading.length() < 1 || heading.charAt(0) == '3')
            {
                m_fileFirst = "UNB"; m_fileLast = "UNZ"; m_groupFirst = "UNG"; m_groupLast = "UNE";
            }
            else
            {
                m_fileFirst = "UIB"; m_fileLast = "UIZ"; m_groupFirst = null; m_groupLast = null;
            }
        }
        public String getFileFirst() { return m_fileFirst; }    private String m_fileFirst;
        public String getFileLast() { return m_fileLast; }      private String m_fileLast;
        public String getGroupFirst() { return m_groupFirst; }  private String m_groupFirst;
        public String getGroupLast() { return m_groupLast; }    private String m_groupLast;

}
