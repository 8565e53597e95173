/*
 * Defines the CARGO dialect, which names segments from their raw text and treats an MS segment as
 * a message start only if its type appears in the CMB table for its version. Segment, composite
 * and element tables are fixed at release 27, while the group table is loaded per message version.
 * deduceContext runs on each segment: QQ and AD lines reset the message state, and a known MS line
 * sets the message type, version and name and loads its groups. No term opens or closes a group or
 * ends a message, and no finale is required. The static getSchema methods build a spec, load the
 * dictionary for the first requested message, and write a schema and an optional template.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CARGO extends Dialect
{
    // ---------------------------------------------------------------------
    // Context types
    // ---------------------------------------------------------------------
    protected static final int POS = 0, POSREP = 1, SUB = 2, SUBREP = 3, TRI = 4;

    // ---------------------------------------------------------------------
    // Release 27 for all messages
    // ---------------------------------------------------------------------
    final static String CargoIMP_Version = "27";

    /////////////////////////////////////////////////////////////////////////
    // API
    /////////////////////////////////////////////////////////////////////////

    public CARGO(EDI spec, UnoWriter uno, Parser parser) throws ConverterException
    {
        super(spec, uno, parser);
        // Repertoire P is set before the dictionary load; with version and message null, only the
        // release 27 segment, composite and element tables load here.
        m_edi.getCharset().setRepertoire("P");
        try
        {
            loadDictionary(null, null, null);
        }
        catch (IOException e)
        {
            // A table load failure is rethrown as ConverterException.
            throw new ConverterException(e);
        }
    }

    /** No args constructor for sequencer */
    public CARGO() throws ConverterException
    {
        // Builds on a new EDI spec with no writer or parser.
        this(new EDI(), null, null);
    }

    /** Name */
    public String getName()
    {
        return "CARGO";
    }

    /** Get identifying letter */
    public char getCode()
    {
        return 'C';
    }

    // ---------------------------------------------------------------------
    /** Is this a mesage start?  If so, return message type */
    //
    String getMessageStart(Segment cs) throws ConverterException
    {
        // Only MS segments count; token {1,1} holds the message type and {3,1} its version.
        if ("MS".equals(cs.name()) == false)
            return null;

        String message = cs.getTokenValue(new int[] { 1, 1 });
        String version = cs.getTokenValue(new int[] { 3, 1 });
        if (AdapterHelpers.isEmpty(message) || AdapterHelpers.isEmpty(version))
            return null;

        Bag bag = null;
        try
        {
            bag = getResource("CMB", version, null, false);
        }
        catch (IOException x)
        {
            throw new ConverterException(x);
        }
        // A missing table, or a message absent from that version's CMB table, is not treated as a
        // start.
        if (bag == null || bag.get(message) == null)
            return null;
        return message;
    }

    // ---------------------------------------------------------------------
    /** Map raw segment text to a segment name */
    //
    String getSegmentName(StrBuilder s)
    {
        // Q, an uppercase letter and a space, followed by more text, marks a QQ line, as in QD
        // ABC; the three characters QD and a space alone are too short.
        if (s.length() > 3                        &&
            s.charAt(0) == 'Q'                    &&
            (s.charAt(1) >= 'A' && s.charAt(1) <= 'Z') &&
            s.charAt(2) == ' ')
            return "QQ";

        // A leading '.' marks a continuation line, named AD.
        if (s.length() > 0 && s.charAt(0) == '.') // Line continuation
            return "AD";
        // A '/' as fourth character means a message start only while no message type is set;
        // inside a message the same shape names a segment by its first three characters, so XYZ/1
        // gives MS at first and ABC/1 later gives ABC.
        if (getMessageType() == null && s.length() > 3 && s.charAt(3) == '/')
            return "MS"; // Message start
        if (s.length() > 3 && s.charAt(3) == '/')
            return (s.substring(0, 3)); // V-seg
        // Otherwise the whole text is the name.
        return s.toString(); // E-seg
    }

    // ---------------------------------------------------------------------
    /** Is this a message end? */
    //
    String getMessageEnd(Segment cs)
    {
        // No segment is reported as a message end.
        return null;
    }

    // ---------------------------------------------------------------------
    /** Create CargoTokenizer */
    //
    EDITokenizer createEDITokenizer(EDI spec)
    {
        // A tokenizer tied to this dialect instance.
        return new CargoTokenizer(spec, this);
    }

    // ---------------------------------------------------------------------
    /** Deduce context from segment */
    //
    void deduceContext(Segment seg) throws IOException
    {
        // QQ and MS set a provisional context that is refined after tokenization; AD only resets
        // the message state, and other segments leave the context as it is.
        if ("QQ".equals(seg.name()))
        {
            contextQQ(seg);
            m_context = CONTEXT_START_INTERCHANGE; // Find real context after tokenization
        }
        else if ("AD".equals(seg.name()))
            contextQQ(seg);
        else if ("MS".equals(seg.name()))
        {
            contextMS((CargoSegment) seg);
            m_context = CONTEXT_START_MESSAGE; // Find real context after tokenization
        }
    }

    // ---------------------------------------------------------------------
    /** Set context for QQ |RP|ST|R line */
    //
    private void contextQQ(Segment seg)
    {
        // Clearing the message type lets getSegmentName classify the next line with '/' in fourth
        // place as MS again; the version goes back to release 27.
        setMessageType(null);
        setMessageVersion(CargoIMP_Version);
    }

    // ---------------------------------------------------------------------
    /** Set context for MS/A/X */
    //
    private void contextMS(CargoSegment seg) throws IOException
    {
        String message = seg.getTokenValue(new int[] { 1, 1 });
        String version = seg.getTokenValue(new int[] { 3, 1 });

        // An incomplete or unknown message returns without changing the message state, so the
        // previous type and version stay in place.
        if (AdapterHelpers.isEmpty(message) || AdapterHelpers.isEmpty(version))
            return; // skip incomplete messages

        Bag bag = getResource("CMB", version, null, false);
        if (bag == null)
            return;
        String name = (String) bag.get(message);
        if (name == null)
            return;

        // Type, version and name come from the MS line and the CMB table, while code lists stay at
        // release 27; the group table is then loaded for this version and message.
        setMessageType(message);
        setMessageVersion(version);
        setMessageName(name);
        setCodeListVersion(CargoIMP_Version);
        loadDictionary(null, version, message);
    }

    //////////////////////////////////////////////////////////////
    // Control field distribution positions
    //////////////////////////////////////////////////////////////

    boolean isGroupStart(String term)
    {
        // No term opens or closes a group in this dialect.
        return false;
    }

    boolean isGroupEnd(String term)
    {
        return false;
    }

    boolean isMessageEnd(String term)
    {
        return false;
    }

    boolean isMessageStart(String term)
    {
        // MS is the only term that starts a message; no term ends one or forms a finale.
        return "MS".equals(term);
    }

    boolean isFinale(String term)
    {
        return false;
    }

    // ---------------------------------------------------------------------
    /** Lie about finale since no confidence in trailer position */
    //
    boolean needsFinale()
    {
        return false;
    }

    boolean autoFinale(XWriter xw, int previousContext)
    {
        // Reports success without writing anything to xw.
        return true;
    }

    // ---------------------------------------------------------------------
    /** Supplementary tables */
    //
    public MessageDefinition getMessageDefinition(String version, String message, boolean deep) throws IOException
    {
        // The deep flag is ignored; the CGB groups for the version and message are loaded, then
        // the definition held by the dialect is returned.
        loadGroups("CGB", version, message, normal);
        return getMessageDefinition();
    }

    public void loadSegmentCache(String version) throws IOException
    {
        loadSegments("CSB", version, normal);
    }

    public void loadCompositeCache(String version) throws IOException
    {
        loadComposites("CCB", version, normal);
    }

    public void loadElementCache(String version) throws IOException
    {
        loadElements("CEB", version, normal);
    }

    public void loadMessageCache(String version, String version2) throws IOException
    {
        // Only the first version argument is used.
        loadMessages("CMB", version, normal);
    }

    public String getMessageStartName()
    {
        return "MS";
    }

    public String getMessageEndName()
    {
        return null;
    }

    // ---------------------------------------------------------------
    /** Return non-null Dialect object if sniffed */
    //
    static Dialect sniff(UnoBuffer source, Parser parser) throws IOException
    {
        // This sniff never reports a match.
        return null;
    }

    // ---------------------------------------------------------------
    /** Normal template */
    //
    public void emitTemplate(Writer w, Flags flags) throws IOException
    {
    }

    public String[] getHeaderVersionList()
    {
        // No header versions exist; the body version list holds only release 27.
        return null;
    }

    public String[] getBodyVersionList()
    {
        String lst[] = new String[1];
        lst[0] = CargoIMP_Version;
        return lst;
    }

    //-------------------------------------------------------------------------
    //
    // methods used to control the type matching when writing the EDI stream.
    // *** override in derived class as required.
    //
    //-------------------------------------------------------------------------

    public String getExternalTypes()
    {
        return "A,NM,AN,R,TX";
    }

    public String translateInternalToExternalType(String internalType)
    {
        // A '*' anywhere keeps its suffix after ID, so s*3 becomes ID*3; otherwise the first
        // character picks the type, unknown ones pass through unchanged, and an empty type is not
        // allowed because charAt(0) is read.
        int pos = internalType.indexOf('*');
        if (pos >= 0)
            return "ID" + internalType.substring(pos);

        switch (internalType.charAt(0))
        {
            case 'a':
                return "A";
            case 'm':
                return "AN";
            case 'n':
                return "NM";
            case 'r':
                return "R";
            case 't':
                return "TX";
            default:
                return internalType;
        }
    }

    public static String translateExternalToExtenderType(String externType)
    {
        // The reverse mapping to single letters; any other external type, ID types included,
        // becomes s.
        if ("A".equals(externType))
            return "a";
        if ("AN".equals(externType))
            return "m";
        if ("NM".equals(externType))
            return "n";
        if ("R".equals(externType))
            return "r";
        if ("TX".equals(externType))
            return "t";
        return "s";
    }

    //-------------------------------------------------------------------------
    //
    // method used to test the suitability of the Java object for conversion to 
    // CARGO
    // *** override in derived class as required
    //
    //-------------------------------------------------------------------------

    /** Return trimmed value and no correction */
    String[] typecheck(boolean strict, EDIContext context, String type, Runtype rt, int scale, int minimum, int maximum, String value) throws ConverterException
    {
        // Only 'r' types are checked. More than one '.' reports E94, but the value is still
        // returned.
        switch (type.charAt(0))
        {
            case 'r': // R*n.n
                if (value != null && value.indexOf('.') != value.lastIndexOf('.'))
                    m_edi.error(Erc.E94, context, value);
                break;
        }
        // A null value comes back as an empty string.
        return new String[] { (value == null ? "" : value.trim()), null };
    }

    String getVerRel(String version, String release)
    {
        // The release is ignored, and the version alone identifies a table set.
        return version;
    }

    String[] loadDictionary(String userid, String version, String type) throws IOException
    {
        // Group tables depend on version and message and load only when a version is given;
        // segment, composite and element tables use release 27 on every call, and both returned
        // entries are null.
        if (version != null)
            loadGroups("CGB", version, type, normal);
        loadSegments("CSB", CargoIMP_Version, normal);
        loadComposites("CCB", CargoIMP_Version, normal);
        loadElements("CEB", CargoIMP_Version, normal);
        return new String[] { null, null };
    }

    //-------------------------------------------------------------------------
    // Use java-based schema generator
    //-------------------------------------------------------------------------

    public static String getVersions()
    {
        // Versions offered to the schema generator.
        return "2,4";
    }

    public static String getMessages(String versions)
    {
        // Each recognized version adds lines of the form version=code=name and other versions add
        // nothing; for example, 2 gives two lines.
        String[] lst = Str.split(versions, ',');
        StrBuilder s = new StrBuilder();
        for (int i = 0; i < lst.length; i++)
        {
            if (lst[i].equals("2"))
            {
                s.append("2=CAC=CASS Advice of Correction\n");
                s.append("2=CSN=Customs Status Notification\n");
            }
            else if (lst[i].equals("4"))
            {
                s.append("4=CIR=Customs Inventory Report\n");
                s.append("4=CSI=Customs Supplementary Information\n");
            }
        }
        s.setLength(s.length() - 1); // removes newline
        return s.toString();
    }

    // ---------------------------------------------------------------------
    /** Get schema 
     * @param outFile Schema file name or null
     * @param templateFile Template file name or null
     * @param pathname User directory spec from plugin parms
     * @param stylus Stylus code corresponding to required flags
     * @param version Version number
     * @param messages Message list
     * @return empty string on success, diagnostic on failure
     */
    //
    public static String getSchema(String outFile, String templateFile, String pathname, int stylus, String version, String messages) throws IOException
    {
        // Parameters are set on a fresh spec and applied by updateParams before Flags reads them.
        EDI spec = new EDI();
        spec.setAdapterParam("dialect", "CARGO");
        spec.setAdapterParam("version", version);
        spec.setAdapterParam("message", messages);
        if (pathname != null && pathname.length() > 0)
            spec.setAdapterParam("user", pathname);
        spec.updateParams();
        try
        {
            Flags flags = new Flags(spec);
            flags.setFlagsFromStylus(stylus);
            OutputStream sf = null;
            OutputStream tf = null;
            XWriter2Text xw = null;
            Writer tw = null;
            IOException failed = null;
            try
            {
                // A null or empty file name skips that output; with neither name given, nothing is
                // written and the result is still an empty string.
                if (outFile != null && outFile.length() > 0)
                {
                    sf = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(outFile).getCanonical(), null);
                    xw = new XWriter2Text(sf, "UTF-8");
                }
                if (templateFile != null && templateFile.length() > 0)
                {
                    tf = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(templateFile).getCanonical(), null);
                    tw = new OutputStreamWriter(tf, "UTF-8");
                }
                // The writer-based overload flushes xw and tw in its own finally, before the
                // streams beneath them are closed below.
                CARGO.getSchema(xw, tw, flags);
                return "";
            }
            finally
            {
                // A flush or close failure is kept until the template stream is closed too, and
                // then thrown, so it becomes the returned diagnostic.
                if (sf != null)
                {
                    try
                    {
                        // Each flush and close is tried on its own, so a failed flush still lets
                        // the stream close; a later failure replaces an earlier one in failed.
                        sf.flush();
                    }
                    catch (IOException e)
                    { failed = e; }
                    try
                    {
                        sf.close();
                    }
                    catch (IOException e)
                    { failed = e; }
                }
                if (tf != null)
                {
                    try
                    {
                        tf.flush();
                    }
                    catch (IOException e)
                    { failed = e; }
                    try
                    {
                        tf.close();
                    }
                    catch (IOException e)
                    { failed = e; }
                }
                if (failed != null)
                    throw failed;
            }
        }
        catch (Exception e)
        {
            // Any exception from setup, writing or closing is turned into the returned text
            // instead of propagating; getMessage can return null.
            return e.getMessage();
        }
    }

    // ---------------------------------------------------------------------
    /** Get schema
     * @param sf Schema settings written here
     * @param tf Template file written here
     * @param flags Flags
     */
    //
    public static void getSchema(XWriter sf, Writer tf, Flags flags) throws Exception
    {
        // The dialect comes from the flags and is cast to CARGO, so the flags must have been built
        // for this dialect; only the first message of the sequence has its groups loaded.
        CARGO dialect = (CARGO) flags.getDialect();
        dialect.loadDictionary(null, flags.getVersion(), flags.getMessageSequence()[0].getMessage());
        try
        {
            // Schema and template are written independently, and either writer may be null.
            if (sf != null)
                new Schema(flags).emitSchema(sf);
            if (tf != null)
                dialect.emitTemplate(tf, flags);
            return;
        }
        finally
        {
            // Writers are flushed even when writing throws, so partial output reaches the streams.
            if (sf != null)
                sf.flush();
            if (tf != null)
                tf.flush();
        }
    }

    // ---------------------------------------------------------------------
    /** Create CargoSegment */
    //
    Segment createSegment(String name, int segNum) throws ConverterException
    {
        // Factories that supply the CARGO-specific segment and token tree types.
        return new CargoSegment(this, name, segNum);
    }

    // ---------------------------------------------------------------------
    /** Create CargoSegment */
    //
    Segment createSegment(String name, StrBuilder raw, int segNum) throws ConverterException
    {
        return new CargoSegment(this, name, raw, segNum);
    }

    // ---------------------------------------------------------------------
    /** Create CargoTokenTree */
    //
    TokenTree createTokenTree(boolean needsTopLevelEmptyTokens)
    {
        return new CargoTokenTree(getEDI(), needsTopLevelEmptyTokens);
    }

}
