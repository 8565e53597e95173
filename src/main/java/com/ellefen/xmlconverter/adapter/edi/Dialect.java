/*
 * Abstract base for the EDI dialects. It holds the per-transform state: message, syntax and
 * code-list versions, segment and message counters, the last segment seen under each tag, and
 * lazily built caches of message, group, segment, composite and element definitions and code-list
 * tables. Subclasses supply dictionary loading, type checks, context deduction and segment
 * creation, and createDialect picks the subclass by name. Changing the system version, code-list
 * version or controlling agency drops the table cache. deduceContext sets m_context, which the
 * listener methods read, while calculate, autofill and validate derive counters, dates and times
 * from the shared state.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.platform.Numbers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

/** Abstract template with dialect specific information for EDI.

 * @exclude
 */

public abstract class Dialect {

    /** cache load modes */
    static final int prepend = 1;
    /**
     * Load modes for the loadMessages, loadGroups, loadSegments, loadComposites and loadElements
     * methods. With normal, an existing cache that already matches the requested source is kept.
     * With prepend or append, an existing cache is extended through Cache.prepend or Cache.append.
     * In every mode a new Cache is created when none exists yet.
     */
    static final int normal = 2;
    static final int append = 3;

    /**
     * createDialect passes null here, so a dialect built by the factory has no writer.
     */
    protected UnoWriter m_out;

    /********************************
    	CONSTRUCTOR
    ********************************/

    Dialect(EDI edi, UnoWriter out, Parser parser) throws ConverterException {

        // The clean flag is copied once here, so a later change on the EDI is not seen by this
        // dialect.
        m_edi = edi;
        m_out = out;
        m_parser = parser;
        m_cursor = new Cursor();

        m_clean = m_edi.getClean();

        // The symbol set is created on the EDI on demand, before it is stored in the final
        // m_symbol field. This dialect therefore refers to the same Symbol object the EDI holds.
        if (m_edi.getSymbol()==null) {
            m_edi.newSymbolAndCharset();
        }
        m_symbol = m_edi.getSymbol();
        m_edicl = m_edi.getEDIConverterListener();
        // A converter listener that also implements EDIParserListener gets a back-reference to
        // this dialect. m_edipl stays null otherwise, and every parser-only notification below is
        // then skipped.
        if (m_edicl instanceof EDIParserListener) {
            m_edipl = (EDIParserListener) m_edicl;
            m_edipl.setDialect(this);
        }

        // In debug mode the calendar is pinned to one fixed moment. Dates and times generated from
        // m_date are then the same on every run.
        if (m_edi.getDebug()) {
            m_date.set(Calendar.YEAR, 2007);
            m_date.set(Calendar.MONTH, Calendar.JUNE);
            m_date.set(Calendar.DAY_OF_MONTH, 5);
            m_date.set(Calendar.HOUR_OF_DAY, 4);
            m_date.set(Calendar.MINUTE, 3);
            m_date.set(Calendar.SECOND, 2);
            m_date.set(Calendar.MILLISECOND, 10);
        }
    }


    /********************************
    	DATE PARTS
    ********************************/

    int year(){return m_date.get(Calendar.YEAR);                }
    /**
     * Calendar months are zero-based, so one is added to give 1 to 12.
     */
    int month(){return m_date.get(Calendar.MONTH) + 1;          }
    int day(){return m_date.get(Calendar.DAY_OF_MONTH);         }
    int hour(){return m_date.get(Calendar.HOUR_OF_DAY);         }
    int minute(){return m_date.get(Calendar.MINUTE);            }
    int second(){return m_date.get(Calendar.SECOND);            }
    int fract(){return m_date.get(Calendar.MILLISECOND);        }
    /** zone offset formatted as signed hhmm */
    int zone() {
        // Only ZONE_OFFSET is read, so daylight saving time is not part of the result. The raw
        // offset in milliseconds becomes minutes, the sign is set aside, and hours and minutes are
        // packed as decimal digits. Example: -330 minutes becomes 330, then (330 - 30) / 60 * 100
        // + 30 = 530, and restoring the sign gives -530. +60 minutes gives 100.
        int minutes = m_date.get(Calendar.ZONE_OFFSET) / (60*1000);
        boolean neg = minutes < 0;
        if (neg) {
            minutes = - minutes;
        }
        minutes = (minutes - minutes % 60) / 60 * 100 + minutes % 60;
        if (neg) {
            minutes = - minutes;
        }
        return minutes;
    }

    /**
     * The name is upper-cased first, so matching ignores case, and two spellings lead to the
     * EDIGAS class. Each dialect is built without a writer or parser. An unknown name throws a
     * ConverterException with a translated message.
     */
    static Dialect createDialect(EDI edi, String name) throws ConverterException {

        name = name.toUpperCase();

        if (name.equals("CARGO")) return new CARGO(edi, null, null);
        if (name.equals("EANCOM")) return new EANCOM(edi, null, null);
        if (name.equals("EDIFACT")) return new EDIFACT(edi, null, null);

        if (name.equals("EDIG@S")) return new EDIGAS(edi, null, null);
        if (name.equals("EDIGAS")) return new EDIGAS(edi, null, null);

        if (name.equals("HIPAA")) return new HIPAA(edi, null, null);
        if (name.equals("HL7")) return new HL7(edi, null, null);
        if (name.equals("IATA")) return new IATA(edi, null, null);
        if (name.equals("NCPDP")) return new NCPDP(edi, null, null);

        if (name.equals("X12")) return new X12(edi, null, null);
        if (name.equals("TRADACOMS")) return new TRADACOMS(edi, null, null);

        throw new ConverterException(Translate.format("edi.unknown", name));
    }


    /********************************
    	GETTERS
    ********************************/

    /** Getter.
    * @return the EDI instance for the current transform */                public EDI getEDI(){return m_edi;}
    /** Getter.
    * @return the EDI parser, else null */                                 public Parser getParser(){return m_parser;}
    /** Getter.
    * @return the current word cursor */                                   Cursor getCursor(){return m_cursor;}                void setCursor(Cursor v){m_cursor = v;}


    /************************************
    	RUNTIME VERSION/RELEASE
    ************************************/

    /** Check a value against its element type. */
    abstract String[] typecheck(boolean linearized, EDIContext context, String systemVersion, Runtype elementIndex, int pos, int prevPos, int subPos, String value) throws ConverterException;

    /** String concatenation of version and release */
    abstract String getVerRel(String version, String release);

    /** Element types known to the dialects. */
    public static final String allTypes = "A,AD,AN,B,DT,DTM,EAN,FT,GTS,ID,IS,N,N0-9,NM,PN,SI,R,ST,TM,TN,TX";

    /** @return the version and release of the current message */
    public String getVerRel(){return getVerRel(getMessageVersion(), getMessageRelease());}

    /**
     * Uses the first version and release ever recorded, which stay fixed once set. getVerRel
     * instead follows the current message.
     */
    String getFirstVerRel(){
        return getVerRel(m_firstVersion, m_firstRelease);
    }


    /** process message start, return end segment */
    String getMessageStart(Segment curSeg) throws ConverterException{
        // These message and group boundary checks have no base behavior. Calling one on a dialect
        // that does not override it throws a RuntimeException.
        throw new RuntimeException();
    }
    String getMessageEnd(Segment curSeg){
        throw new RuntimeException();
    }

    /** customize group start and end */
    boolean isGroupStart(String name){
        throw new RuntimeException();
    }
    boolean isGroupEnd(String name){
        throw new RuntimeException();
    }

    boolean isMessageEnd(String name){
        throw new RuntimeException();
    }
    boolean isMessageStart(String name){
        throw new RuntimeException();
    }

    /** check for a finale segment */
    boolean isFinale(String name){
        throw new RuntimeException();
    }

    /** default - no automatic finale */
    boolean autoFinale(XWriter out, int transformerCount)throws Exception {return false;}
    /**
     * The base dialect expects a finale segment but never creates one automatically, since
     * autoFinale returns false.
     */
    boolean needsFinale(){return true;}

    /** default - does nothing */
    void autofill(Segment segment, boolean found)throws IOException {}

    /** default - does nothing */
    void validate(Segment segment)throws ConverterException {}

    /**
     * Defaults for dialects without an interactive mode: nothing is deduced, the dialect never
     * reports itself interactive, and no tag counts as a reset.
     */
    void deduceInteractiveMode(Segment segment){}
    boolean isInteractive() {return false;}

    boolean isReset(String tag){return false;}

    /** Load dictionary */
    abstract String[] loadDictionary(String version, String release, String rad) throws IOException;


    /* support special handling for each dialect */
    String specialHandling(Segment segment, int[] delta, Runtype wildcard, String name)throws IOException {return null;}

    public abstract String getExternalTypes();

    /** Translate from the internal type to the external type
    @return the external type, or the input if unknown */
    public String translateInternalToExternalType(String name){
        // A '*' marks a composite reference, as in isComposite. The star and everything after it
        // are kept behind an "ID" prefix, so "*abc" becomes "ID*abc".
        int star = name.indexOf('*');
        if (star >= 0) {
            return "ID" + name.substring(star);
        }
        String ext = null;
        // Only the first character selects the external type, so the name must be non-empty. 'n'
        // keeps its second character when there is one: "n" gives "N", "n2" gives "N2", and "n23"
        // also gives "N2". Unknown letters return the name unchanged, e.g. "x9" stays "x9".
        switch (name.charAt(0)) {
            case 'a': ext = "A"; break;
            case 'b': ext = "B"; break;
            case 'd': ext = "DT"; break;
            case 'e': ext = "EAN"; break;
            case 'f': ext = "FT"; break;
            case 'g': ext = "GTS"; break;
            case 'h': ext = "ID"; break;
            case 'i': ext = "ID"; break;
            case 'm': ext = "DTM"; break;
            case 'n': ext = name.length()==1? "N": ("N"+name.charAt(1)); break;
            case 'p': ext = "TN"; break;
            case 'q': ext = "SI"; break;
            case 'r': ext = "R"; break;
            case 's': ext = "AN"; break;
            case 't': ext = "TM"; break;
            case 'w': ext = "TX"; break;
            default: ext = name; break;
        }
        return ext;
    }

    /** Map the external type to an extender type
    @return the type lowercase, defaulting to 's' */
    public static String translateExternalToExtenderType(String name){
        // null and empty both fall back to "s". Any other name is only lower-cased, e.g. "AN"
        // becomes "an".
        if (name == null || name.length()==0) {
            return "s";
        }
        return name.toLowerCase();
    }


    /** Maintain the current message and group context for write() */
    abstract void deduceContext(Segment curSeg) throws IOException;
    /**
     * Current lifecycle position, one of the CONTEXT_ constants, set by deduceContext.
     * listenerRouter and notifyWriteXML read it after each segment.
     */
    int getContext() {return m_context;}
    protected int m_context = 0;

    /**
     * The high hex digit names the level (1 interchange, 2 group, 3 message) and the low digit
     * tells a start (1) from an end (0). CONTEXT_NONE is the initial value.
     */
    static final int CONTEXT_START_INTERCHANGE = 0x11;
    static final int CONTEXT_START_GROUP = 0x21;
    static final int CONTEXT_START_MESSAGE = 0x31;
    static final int CONTEXT_END_MESSAGE = 0x30;
    static final int CONTEXT_END_GROUP = 0x20;
    static final int CONTEXT_END_INTERCHANGE = 0x10;
    static final int CONTEXT_NONE = 0x00;

    /**
     * The converter listener gets lifecycle and segment callbacks. The parser listener is the same
     * object when it implements EDIParserListener, and null otherwise.
     */
    private EDIConverterListener m_edicl = null;
    private EDIParserListener m_edipl = null;


    /************************************
	    PARSER PUBLIC INTERFACE
    ************************************/

	/** Check if there is an EDI parser listener */
    public boolean hasParserListener(){return (m_edipl != null);}

    /** Notify listener with XML we just wrote out. */
    void notifyWriteXML(Segment curSeg) throws ConverterException {
        // The message-start notice goes out before the XML notice, and only in a message-start
        // context. The listener thus learns of a new message before it sees the first segment
        // written for it.
        if (m_edipl != null) {
            if (m_context == CONTEXT_START_MESSAGE)
                m_edipl.notifyMessageStart();           
            m_edipl.notifyWriteXML(curSeg);
        }
    }

    /** Inform listener. */
    void listenerRouter(Segment curSeg) throws ConverterException {
        // Without a converter listener no Details is built. Otherwise one Details snapshot serves
        // two calls: a start or end callback chosen by m_context, then processSegment.
        // processSegment runs for every segment, including under CONTEXT_NONE.
        if (m_edicl == null)
            return;

        Details details = new Details(this);
        switch(m_context) {
        case CONTEXT_END_INTERCHANGE:
            m_edicl.endInterchange(details);
            break;
        case CONTEXT_START_INTERCHANGE:
            m_edicl.startInterchange(details);
            break;
        case CONTEXT_END_GROUP:
            m_edicl.endGroup(details);
            break;
        case CONTEXT_START_GROUP:
            m_edicl.startGroup(details);
            break;
        case CONTEXT_END_MESSAGE:
            m_edicl.endMessage(details);
            break;
        case CONTEXT_START_MESSAGE:
            m_edicl.startMessage(details);
            break;
        }

        m_edicl.processSegment(details);
    }

    /** Notify listener of a loop start. */
    void startLoop() {
        // Loop starts and ends go only to a parser listener; a plain converter listener never sees
        // them.
        if (m_edipl == null)
            return;
        m_edipl.startLoop();
    }

    /** Notify listener of a loop end. */
    void endLoop() {
        if (m_edipl == null)
            return;
        m_edipl.endLoop();
    }

    /** Notify listener of MST. */
    void notifyMST() {
        // An MST is reported to the parser listener as a message end, with a fresh Details
        // snapshot of this dialect.
        if (m_edipl != null) {
            m_edipl.endMessage(new Details(this));
        }
    }

    /** Inform listener. */
    void notifyWildcardMatch() {
        if (m_edipl != null) {
            m_edipl.notifyWildcardMatch();
        }
    }

    /** Get the EDI segment separators. */
    public char[] notifySeparators() {
        // A new array is built on each call, so changing it leaves the symbol set alone. Callers
        // read it by position in this order: segment, element, repeat, component, tertiary,
        // release, decimal, following.
        return new char []{
            m_symbol.peekSegment(),
            m_symbol.peekElement(),
            m_symbol.peekRepeat(),
            m_symbol.peekComponent(),
            m_symbol.peekTertiary(),
            m_symbol.peekRelease(),
            m_symbol.peekDecimal(),
            m_symbol.peekFollowing()
            };
    }


    /************************************
    	THREE KINDS OF VERSION NUMBERS
    ************************************/

    private String m_systemVersion = null;
    private String m_syntaxVersion = null;
    private String m_syntaxRelease = null;

    String getSyntaxVersion(){return m_syntaxVersion;}               void setSyntaxVersion(String v){m_syntaxVersion = v;}
    String getSyntaxRelease(){return m_syntaxRelease;}               void setSyntaxRelease(String v){m_syntaxRelease = v;}

    /** version of the code list tables, null if there is none */
    private String m_tableVersion = null;

    /**
     * The base dialect uses the same string for internal and external version names; subclasses
     * may override either mapping. The no-argument form maps the current message's combined
     * version and release.
     */
    public String getInternalVersion(String ver){return ver;}
    public String getExternalVersion(String ver){return ver;}

    public String getExternalVersion(){return getExternalVersion(getVerRel());}
    public String getExternalHeaderVersion(){return getExternalVersion();}

    String getSystemVersion() {return m_systemVersion;}
    String getCodeListVersion() {return m_tableVersion;}

    /**
     * Code-list tables are cached without their version. When AdapterHelpers.changed reports a new
     * system version, the whole table cache is dropped so the next getValue reloads.
     */
    void setSystemVersion(String v) {
        if (AdapterHelpers.changed(m_systemVersion, v))
            nullifyTables();
        m_systemVersion = v;
    }

    /**
     * A changed code-list version drops the cached tables in the same way.
     */
    void setCodeListVersion(String v) {
        if (AdapterHelpers.changed(m_tableVersion, v))
            nullifyTables();
        m_tableVersion = v;
    }


    /************************************
    	MESSAGE VERSION/RELEASE KERNEL
    ************************************/

    private String m_messageType = null;
    private String m_messageName = null;
    private String m_messageVersion = null;
    private String m_messageRelease = null;
    private String m_controllingAgency = null;
    private String m_headerSegments = null;

    /**
     * The first message type set is kept in m_firstMessage and never overwritten afterwards. The
     * cursor gets the loop suffix map for the new type, together with its formatted tag, and a
     * null type clears the cursor's map.
     */
    public String getMessageType(){return m_messageType;}               public void setMessageType(String v){

        m_messageType = v;

        if (m_firstMessage == null)
            m_firstMessage = m_messageType;

        if (m_messageType == null)
            m_cursor.setLoopSuffixMap(null, null, null);
        else
            m_cursor.setLoopSuffixMap(m_edi.getLoopSuffixMap(m_messageType), m_messageType, formatMessageTag(m_messageType));
    }

    public String getMessageName(){return m_messageName;}               public void setMessageName(String v){m_messageName = v;}
    public String getMessageVersion(){return m_messageVersion;}         public void setMessageVersion(String v){m_messageVersion = v;

        // The first non-null version is kept as the first version, and the release below follows
        // the same rule. getFirstVerRel reads both.
        if (m_firstVersion == null)
            m_firstVersion = m_messageVersion;
    }
    public String getMessageRelease(){return m_messageRelease;}         public void setMessageRelease(String v){m_messageRelease = v;

        if (m_firstRelease == null)
            m_firstRelease = m_messageRelease;
    }

    public String getHeaderSegments(){return m_headerSegments;}         public void setHeaderSegments(String v){m_headerSegments = v;}

    /**
     * A changed controlling agency also drops the cached code-list tables.
     */
    public String getControllingAgency(){return m_controllingAgency;}       public void setControllingAgency(String v){

        if (AdapterHelpers.changed(m_controllingAgency, v))
            nullifyTables();

        m_controllingAgency = v;
    }

    private String m_firstMessage = null;
    public String getFirstMessage(){return m_firstMessage;}

    private String m_firstVersion = null;
    public String getFirstVersion(){return m_firstVersion;}

    private String m_firstRelease = null;
    public String getFirstRelease(){return m_firstRelease;}


    public void setHandlerMessage(String m){}

    void writeSetup(String version, UnoWriter out)throws IOException{}

    void writeSetup(String version, XWriter out)throws IOException, SAXException {}


    /**
     * getOneTable switches on getCode and getExtras reads getName. A dialect that overrides
     * neither fails as soon as code-list tables are used.
     */
    public char getCode(){throw new RuntimeException();}
    public String getName(){throw new RuntimeException();}
    public void setCentury(int c){m_century = c;}
    /** @return separator chars */                                      public Symbol getSymbol(){return m_symbol;}
    /** Set the line break written after a segment.
    @param eol the record break string
    @param type the break policy, 0 for none */    public void setEol(String eol, int type){m_eolString = eol; m_eolPolicy = type; m_eolIsntLF = !m_eolString.equals("\n");}


    protected boolean supportsInteractive(String orderName){return true;}


    public static String getSyntaxes(){throw new RuntimeException();}

    public static String getVersions(){throw new RuntimeException();}

    public static String getHeadings(String syntax){throw new RuntimeException();}
    /** list message names available for the dialect */   public static String getMessages(String syntax){throw new RuntimeException();}

    /** Get the schema with name and version */
    public static String getSchema(String syntax, int ver, String name, String rel){throw new RuntimeException();}

    /** Get schema into given result */
    public static void getSchema(StreamResult sr, int syntax, boolean omitHeader, boolean header, boolean rename, String name, String version)throws IOException{}


    /** generate an EDI template */
    public abstract void   emitTemplate(Writer out, Flags f) throws IOException;

    public abstract String[] getBodyVersionList();
    public abstract String[] getHeaderVersionList();

    public abstract MessageDefinition getMessageDefinition(String name, String version, boolean loadGroups)throws IOException;

    public abstract void loadSegmentCache(String dialectName)throws IOException;

    public abstract void loadCompositeCache(String dialectName)throws IOException;

    public abstract void loadElementCache(String dialectName)throws IOException;

    public abstract void loadMessageCache(String msgName, String dialectName)throws IOException;

    /**
     * A composite is recognized only by a leading '*'; null and empty strings are not composites.
     */
    public boolean isComposite(String s){return s !=null && s.length()>0 && s.charAt(0)=='*';}


    /** Get a table for the current dialect.
    @param sTable name of name-value table
    @return the table */
    public Map getCodeListTable(String sTable, String sVersion)throws IOException{return getTable(sTable, sVersion,null);}

    /**
    @param s tableName
    @param versionX optional
    @param def secondary version
    @return the table, or null if none */
    protected final Map getTable(String s, String versionX, String def)throws IOException{
        // Delegates to the static getTable with this dialect's cache, so an alias resolved during
        // the lookup is stored in m_tables when that map exists.
        return getTable(this, m_tables, s, versionX, def);
    }

    public abstract String getMessageStartName();
    public abstract String getMessageEndName();



    public void    resniff(String dialect, UnoBuffer buffer, EDI parent)throws IOException{}


    /**
     * Every tag position is formatted with this many digits. composeName and createTag use it, and
     * decomposeTag pads in pairs to match.
     */
    protected static final int m_tagDigits = 2;

    int getTagDigits(){return m_tagDigits;}

    /** custom table extras, keyed by domain, table and key */
    private Map m_extras = null;
    /**
     * Clears the merged custom table, so the next getExtras call rebuilds it.
     */
    void    resetExtras(){m_extras = null;}
    /**
     * Built once and reused until resetExtras. Its levels are version (or "*" for all versions),
     * then table name, then key. Sources are layered in order, and a later one overwrites the same
     * key from an earlier one. First comes a parent family's table for two subclasses, then the
     * dialect's own table, then for EANCOM its family table again. Extender tables are merged
     * last.
     */
    Map getExtras() throws IOException{
        if (m_extras != null)
            return m_extras;

        m_extras = new Bag();

        if (this instanceof ATIS) {
            leveler(m_extras, Repository.getCustomTable("X12"));
        }
        if (this instanceof EDIGAS) {
            leveler(m_extras, Repository.getCustomTable("EDIFACT"));
        }

        leveler(m_extras, Repository.getCustomTable(getName()));

        if (this instanceof EANCOM) {
            leveler(m_extras, Repository.getCustomTable("EANCOM"));
        }

        // Extender tables are keyed by file name and land under the "*" domain. When that domain
        // already has the table, the extender's entries are copied over it, so the extender wins
        // on shared keys. The map written into was built by leveler, not taken from the
        // repository.
        if (getEDI().getExtender()!= null) {
            Map asterisk = (Map) m_extras.get("*");
            if (asterisk == null) {
                asterisk = new Bag();
                m_extras.put("*", asterisk);
            }
            Map extenderTables = getEDI().getExtender().getTables();
            Iterator it = extenderTables.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String file = (String) entry.getKey();
                Map extenderTable = (Map) entry.getValue();
                Map repositoryTable = (Map) asterisk.get(file);
                if (repositoryTable == null) {
                    asterisk.put(file, extenderTable);
                } else {
                    repositoryTable.putAll(extenderTable);
                }
            }
        }
        return m_extras;
    }
    /** Split "a.b.c" keys of the source into three nested levels of the target. */
    private void leveler(Map target, Map source) {
        // Null sources are skipped. Each key needs at least two dots: the text before the first
        // dot is level one, the text after the last dot is level three, and everything between is
        // level two. Example: "V1.T.K" stores the value at target["V1"]["T"]["K"], and "V1.T.x.K"
        // uses "T.x" as level two.
        if (source==null)
            return;

        Iterator it = source.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            int off1 = key.indexOf('.');
            int off2 = key.lastIndexOf('.');
            String sub1 = key.substring(0,off1);
            String sub2 = key.substring(off1 + 1, off2);
            String sub3 = key.substring(off2 + 1);

            Map level1 = (Map) target.get(sub1);
            if (level1 == null) {
                level1 = new Bag();
                target.put(sub1, level1);
            }
            Map level2 = (Map) level1.get(sub2);
            if (level2 == null) {
                level2 = new Bag();
                level1.put(sub2, level2);
            }
            // A later put for the same three-level key replaces the earlier one. This gives
            // getExtras its layering order.
            level2.put(sub3, entry.getValue());
        }
    }


    /** whether a group is open */
    protected boolean m_ingroup = false;
    protected boolean inGroup(){return m_ingroup;}
    /**
     * Opening a group while one is open reports E45, and closing one when none is open reports
     * E46. Whenever error returns instead of throwing, the flag is still set or cleared.
     */
    protected void setGroup(Segment curSeg) throws ConverterException {
        if (m_ingroup)
            m_edi.error(Erc.E45, new EDIContext(curSeg));
        m_ingroup = true;
    }
    protected void unsetGroup(Segment curSeg) throws ConverterException {
        if (!m_ingroup)
            m_edi.error(Erc.E46, new EDIContext(curSeg));
        m_ingroup = false;
    }


    /** Read a versioned resource table, falling back on the ALL version.
    @param kind resource kind, such as ETB or XTB
    @param rad version
    @param name table name, or null
    @param must report a fatal error when not found */
    public Bag getResource(String kind, String rad, String name, boolean must) throws IOException {

        // The key joins kind, version and optional name with '-'. Example: kind "XTB", rad "V1"
        // and name "T" give "XTB-V1-T"; a null name gives "XTB-V1".
        StrBuilder file = new StrBuilder(32);
        file.append(kind);
        file.append('-');
        file.append(rad);
        if (name != null) {
            file.append('-');
            file.append(name);
        }
        String key = file.toString();

        Bag table = Repository.getVersionedTable(key);

        if (table != null)
            return table;

        // Kinds whose second letter is 'T' or 'H' fall back to the same table under version "ALL",
        // unless the version already is "ALL" or "ADD". The fallback passes must as false, so only
        // the outer call can report a missing table. Example: if "XTB-V1-T" is absent, "XTB-ALL-T"
        // is tried.
        if (((kind.charAt(1) == 'T') || (kind.charAt(1) == 'H'))
        && (!"ALL".equals(rad)) && (!"ADD".equals(rad)))
            table = getResource(kind, "ALL", name, false);

        // The error text is built from the kind. The first letter picks the family named in the
        // message, the second picks a translated word for the table kind, and a given table name
        // is added in quotes.
        if (table == null && must) {
            String family = null;
            switch(kind.charAt(0)) {
            case 'E': family =                                 "EDIFACT|EANCOM";break;
            case 'G': family =                                 "Edig@s"; break;
            case 'H': family =                                 "HL7";    break;
            case 'I': family =                               "IATA"; break;
            case 'O': family =                   "ODETTE"; break;
            case 'T': family = "TRADACOMS"; break;
            case 'X': family =  "X12|HIPAA|ATIS";break;
            }
            StrBuilder tableKind = new StrBuilder(100);
            switch(kind.charAt(1)) {
            case 'C': tableKind.append(Translate.format("edi.c")); break;
            case 'E': tableKind.append(Translate.format("edi.e")); break;
            case 'G': tableKind.append(Translate.format("edi.l")); break;
            case 'H': tableKind.append(Translate.format("edi.h")); break;
            case 'M': tableKind.append(Translate.format("edi.m")); break;
            case 'S': tableKind.append(Translate.format("edi.s")); break;
            case 'T': tableKind.append(Translate.format("edi.t")); break;
            default:  tableKind.append(Translate.format("edi.o"));
            }
            if (name != null) {
                tableKind.append(" \"");
                tableKind.append(name);
                tableKind.append('\"');
            }

            // family names the dialect family for the message; an unknown first letter reports
            // plain "EDI". null is returned in case fatal does not throw.
            m_edi.fatal(Erc.E51, currentSegmentContext(), family!=null?family:"EDI", tableKind.toString(), rad, key);
            return null;
        }

        return table;
    }

    /**
     * Intercepts are keyed either by a version string or by "segment.redefine". Both lookups
     * return null while no intercept map is loaded, and the base loadInterceptions loads nothing.
     */
    boolean usesIntercepts() {return m_intercepts != null;}
    String[] intercept(String version0){
        return m_intercepts ==null?null: (String []) m_intercepts.get(version0 );
    }
    String[] intercept(String segment, String redefine){
        return m_intercepts ==null?null: (String []) m_intercepts.get(segment + '.'+ redefine);
    }

    Object intercept(String segment, String redefine, String name)throws IOException{return null;}
    protected void  loadInterceptions(String file)throws IOException{}

    protected Map m_intercepts = null;
    protected boolean isMessageElement(String name){return false;}



    /********************************
        VARIABLES
    ********************************/

    protected String      m_eolString = null;
    /**
     * Set together by setEol. m_eolIsntLF records whether the break is anything other than a
     * single '\n'.
     */
    protected int         m_eolPolicy = -1;
    protected boolean     m_eolIsntLF = true;
    /**
     * deduceDate puts two-digit years at or above this pivot into the previous century and the
     * rest into the current one. setCentury changes the pivot.
     */
    protected int           m_century = 80;

    /** are we in clean or dirty mode */
    protected boolean       m_clean;

    /** data for today */
    protected Calendar    m_date = Calendar.getInstance();

    /** object that owns us */
    protected EDI            m_edi;

    /** parser, else null */
    protected Parser         m_parser;

    protected Cursor         m_cursor;

    protected String        m_segname = null;


    protected char[]  m_eol = null;
    /**
     * The break string is converted on the first call, and the same array is returned afterwards.
     * Policy 0 gives an empty array, so no break is written.
     */
    public char[] eol() throws UnsupportedEncodingException {
        if (m_eol == null) {
            if (m_eolPolicy != 0) {
                m_eol = m_eolString.toCharArray();
            } else {
                m_eol = new char[0];
            }
        }
        return m_eol;
    }


    /** number of segments in the current message */
    protected int                m_segmentCount = 0;
    /** number of messages in the current group */
    protected int                m_messageCount = 0;
    /** number of messages in the whole interchange */
    protected int                m_allMessageCount = 0;

    /** number of message headers */
    protected int				 m_headerCount = 0;
    /** number of message trailers */
    protected int				 m_trailerCount = 0;
    /** number of group openers */
    protected int                m_groupStartCount = 0;
    /** number of group closers */
    protected int                m_groupEndCount = 0;


    /**
     * Dialect-specific counter. It is reset with the others and cleared on each new message; the
     * base incrementSpecialCount leaves it unchanged.
     */
    protected int m_specialCount = 0;

    /** detect finales */
    protected boolean              m_finaleSeen = false;

    /**
     * Resets every counter, including the interchange-wide message count. m_finaleSeen is not
     * touched.
     */
    void incrementAllReset() {
        m_segmentCount = 0;
        m_messageCount = 0;
        m_allMessageCount = 0;
        m_headerCount = 0;
        m_trailerCount = 0;
        m_groupStartCount = 0;
        m_groupEndCount = 0;
        m_specialCount = 0;
    }

    void incrementSegmentCount() {
        m_segmentCount++;
    }

    /**
     * A new message raises the group, interchange and header counts, restarts the segment count at
     * 1 instead of 0, and clears the special counter. Example: a third header in a group gives
     * m_messageCount 3 and m_segmentCount 1. The null-argument incrementSpecialHash call does
     * nothing in this base class.
     */
    void incrementMessageCount() {
        m_messageCount++;
        m_allMessageCount++;
        m_headerCount++;
        m_segmentCount = 1;
        m_specialCount = 0;
        incrementSpecialHash(null, 0, 0, 0, null);
    }

    void incrementTrailerCount() {
        m_trailerCount++;
    }

    /**
     * A new group restarts the per-group message count, while m_allMessageCount keeps running.
     */
    void incrementGroupStartCount() {
        m_groupStartCount++;
        m_messageCount = 0;
    }

    void incrementGroupEndCount() {
        m_groupEndCount++;
    }

    void incrementSpecialCount(String name) {}

    void incrementSpecialHash(String name, int pos, int sub, int tri, String value) {}

    void setFinale(){m_finaleSeen = true;}
    void resetFinale(){m_finaleSeen = false;}
    boolean getFinale(){return m_finaleSeen;}

    /************************************
        TABLES FOR READING EDI INPUT
    ************************************/

    private HashMap                m_structure = new HashMap();
    /**
     * loadSegments replaces both maps with empty ones, so entries built for an earlier dictionary
     * are not reused.
     */
    private HashMap                m_elemental = new HashMap();

    Map getStructure(){return m_structure;}
    Map getElemental(){return m_elemental;}

    /** last segment seen for each segment name */
    private HashMap m_remember = new HashMap();
    /**
     * After forget, every remember call returns null until segments are memorized again.
     */
    void forget() {m_remember.clear();}

    /** store segment for later */
    protected Segment m_current = null;
    /**
     * Stores the segment as the current one and, when it is not null, as the latest one under its
     * name; a later segment with the same name replaces it. Passing null clears only the current
     * segment.
     */
    void memorize(Segment curSeg ) {
        m_current = curSeg;
        if (m_current != null)
            m_remember.put(m_current.name(), m_current);
    }


    protected final Symbol m_symbol;

    Segment current() {
        return m_current;
    }

    /**
     * Error reports use this context, falling back to the shared empty context when no segment is
     * current.
     */
    EDIContext currentSegmentContext() {
        return (m_current == null) ? EDIContext.EMPTY_CONTEXT : new EDIContext(m_current);
    }

    boolean memorized(String tag) {
        return (m_remember != null && m_remember.get(tag) != null);
    }

    Segment remember (String tag){
        return (m_remember == null) ? null : (Segment) m_remember.get(tag);
    }

    /**
     * Reads first-repetition values from the remembered segment with that tag, and returns null
     * when no such segment was seen.
     */
    String remember (String tag, int pos)throws ConverterException{
        if (m_remember == null)
            return null;

        Segment seg = remember(tag);
        return (seg == null) ? null :
            seg.getValueRep1(pos);
    }

    String remember (String tag, int pos, int sub)throws ConverterException{
        if (m_remember == null)
            return null;

        Segment seg = remember(tag);
        return (seg == null) ? null :
            seg.getValueRep1(pos, sub);
    }

    /**
     * The qualifier is joined with '-' before the name table adjusts the name. Example: "NM1" with
     * qualifier "X" becomes "NM1-X" before FixEDIName.
     */
    String tag(String segname, String qual) {
        if (qual != null)
            segname = segname + "-" + qual;
        return m_edi.getNameTable().FixEDIName(segname);
    }

    /**
     * Position 0 stands for the segment itself, and the qualifier is ignored there. Otherwise the
     * name is composed from the positions and the qualifier is added with '-'.
     */
    String tag(String segname, int pos, int sub, int tri, String qual) {
        if (pos == 0)
            return m_edi.getNameTable().FixEDIName(segname);
        String tag = composeName(segname, pos, sub, tri);
        if (qual != null)
            tag = tag + '-' + qual;
        return m_edi.getNameTable().FixEDIName(tag);
    }

    String tag(EDIContext ctx, String qual) {
        return tag(ctx.getSegmentName(), ctx.getPos(), ctx.getSub(), ctx.getTri(), qual);
    }

    public String createTag(String name, int pos) {
        return name + AdapterHelpers.toString(pos, 10, m_tagDigits);
    }

    /**
     * The base uses the message type unchanged as the tag given to the cursor's loop suffix map.
     */
    public String formatMessageTag(String msgType) {
        return msgType;
    }

    /** Compose a column name made of a concatenation of segment names and zero-padded offset numbers. */
    public String composeName(String segname, int pos, int sub, int tri) {
        // The sub position is added only when positive, and the third position only when a sub
        // position is present. Example with two-digit padding: "BEG", 3, 0, 0 gives "BEG03";
        // "BEG", 3, 2, 1 gives "BEG030201". A third position without a sub position is dropped.
        StrBuilder possible = new StrBuilder();

        possible.append(segname);
        possible.append(AdapterHelpers.toString(pos, 10, m_tagDigits));
        if (sub > 0) {
            possible.append(AdapterHelpers.toString(sub, 10, m_tagDigits));
            if (tri > 0)
                possible.append(AdapterHelpers.toString(tri, 10, m_tagDigits));
        }
        return possible.toString();
    }
    /**
     * Splits at the first decimal digit, which may also fall inside a segment name. The letters
     * before it form a path step, and the digits after it are padded with "00" pairs to four
     * two-digit positions. Example: "BEG03" gives "/BEG/03000000", and "BEG0302" gives
     * "/BEG/03020000". A tag without digits becomes "/" plus the tag, or is returned unchanged
     * when isMessageElement accepts it.
     */
    public String decomposeTag(String message) {
        int index;
        for (index = 0;
            index < message.length() &&
            (message.charAt(index) < '0' || message.charAt(index) > '9');
            index ++)
            ;
        if (index == message.length()) {
            if (isMessageElement(message))
                return message;
            else
                return "/"+message;
        }
        StrBuilder sb = new StrBuilder();
        sb.append("/");
        sb.append(message.substring(0, index));
        sb.append("/");
        String tail = message.substring(index);
        sb.append(tail);
        // pad to four two-digit positions
        for (int i = 0; i < 4-tail.length()/2; i++)
            sb.append("00");
        return sb.toString();
    }

    public void    dumpExtendedMap(XWriter out)throws IOException, SAXException  {}


    /************************************
        TABLES FOR WRITING OUT
    ************************************/

    static final Object NO_TABLE_MARKER = new Object();

    /** code list tables fetched so far */
    private HashMap m_tables = null;

    /**
     * Dropping the map makes getValue fetch every table again on its next use.
     */
    void nullifyTables() {
        m_tables = null;
    }


    /**
     * A versionX other than the code-list version bypasses the cache: that version's table is
     * loaded on every call, and NO_TABLE_MARKER means it does not exist. Otherwise tables are
     * cached by name, and a miss is cached as the marker so it is looked up only once. The result
     * is the mapped value, or null when the key is absent.
     */
    public Object getValue(String tableName, String value, String versionX)throws IOException{

        if (versionX != null && !versionX.equals(getCodeListVersion())) {
            Object m = getTable(this, m_tables, tableName, versionX, null);
            if (m == null)
                return NO_TABLE_MARKER;
            return ((Map)m).get(value);
        }

        if (m_tables == null) {
            m_tables = new HashMap();
        }
        Object m = m_tables.get(tableName);
        
        // The cache key is the table name alone. The setters that change versions or agency
        // therefore drop the whole cache, so no stale table is reused.
        if (m == null) {
            m = getTable(this, m_tables, tableName, getCodeListVersion(), getSystemVersion());
            if (m == null)
                m = NO_TABLE_MARKER;
            m_tables.put(tableName, m);
        }
        if (m instanceof Map)
            return ((Map) m).get(value);
        return NO_TABLE_MARKER;
    }

    /**
     * Table names are derived by joining segment, position and sub position with '-'. Example:
     * "NM1", 3, 2 gives "NM1-3-2", while sub 0 gives "NM1-3".
     */
    public Object getValue(String name, int pos, String value)throws IOException{
        return getValue(name + '-' + pos, value, null);
    }

    public Object getValue(String name, int pos, int sub, String value)throws IOException{
        return (sub == 0)? getValue(name, pos, value):
            getValue(name + '-' + pos + '-' +sub, value, null);
    }

    /**
     * Places a table under a tag in the cache getValue reads, or removes it when value is null.
     * getValue treats any non-Map value as a missing table.
     */
    void stuffTable(String tag, Object value) {
        if (m_tables == null)
            m_tables = new HashMap();
        if (value == null)
            m_tables.remove(tag);
        else
            m_tables.put(tag, value);
    }

    /** For HL7, a name joined with '+' merges several tables. */
    static   Map
    getTable(Dialect dialect, Map tables, String table, String versionX, String versionY)throws IOException {

        // Example: "a+b" loads a and b, and keys of b overwrite those of a. The first table found
        // is copied, the copy is extended with putAll and is the object returned, so the
        // repository's table stays as it is. Tables not found are skipped; null comes back only
        // when none is found.
        if ((dialect instanceof HL7) && (table.indexOf('+') != -1)) {
            String[] names = Str.split(table, '+');
            Map current = null;
            for (int i = 0; i < names.length; i++) {
                Map temp = getOneTable(dialect, tables, names[i], versionX, versionY);
                if (temp != null) {
                    if (current == null) {
                        current = new Bag(temp);
                    } else {
                        current.putAll(temp);
                    }
                }
            }
            return current;
        }

        return getOneTable(dialect, tables, table, versionX, versionY);
    }


    
    // Look up a table from the repository unless overridden by the extender, then merge custom additions
    private static Map getOneTable(Dialect dialect, Map tables, String table, String versionX, String versionY)
    throws IOException {

        // result is what gets returned. privateCopy records whether result is a Bag made here; it
        // must be set before any putAll, so no merge here changes a repository table.
        Bag result = null; // results to return
        Bag version = null;    // latest hit in the version listing

        boolean privateCopy = false;
        Map extras = dialect.getExtras();

        Extender extensionSet = dialect.getEDI().getExtender();

        // An extender that overrides the table skips the repository lookups and the ADD merge;
        // only custom extras can then supply entries.
        boolean overridden = extensionSet != null && extensionSet.getOverridden(table);

        // Names the extras domain tried in the first pass: the version under which a repository
        // table was found, or "*" when none was, so both passes then read the generic domain.
        String bestStandard = "*"; // prefer hit in version set, else default
        if (!overridden) {
            try {
                
                // The main lookup uses versionX, or versionY when versionX is null; TRADACOMS
                // always uses versionY. The dialect code picks the resource kind, e.g. code 'X'
                // reads "XTB-<version>-<table>" through getResource, which may also try "ALL". Any
                // other code reports fatal E64.
                String rad2 = versionX;
                if (rad2 == null || dialect instanceof TRADACOMS) {
                    rad2 = versionY;
                }

                switch (dialect.getCode()) {
                case 'C': version = dialect.getResource("CTB", rad2, table, false); break;
                case 'E': version = dialect.getResource("ETB", rad2, table, false); break;
                case 'G': version = dialect.getResource("GTB", rad2, table, false); break;
                case 'H': version = dialect.getResource("HTB", rad2, table, false); break;
                case 'I': version = dialect.getResource("ITB", rad2, table, false); break;
                case 'N': version = dialect.getResource("NTB", rad2, table, false); break;
                case 'T': version = dialect.getResource("TTB", rad2, table, false); break;
                case 'X': version = dialect.getResource("XTB", rad2, table, false); break;
                default:  dialect.getEDI().fatal(Erc.E64, dialect.currentSegmentContext(), dialect.getName());
                }

                if (version != null) {
                    bestStandard = rad2;
                    result = version;
                }
            } catch (IOException e) {
                throw new ConverterException(e);
            }

            // When nothing was found, EDIFACT tries a second kind, this time preferring versionY.
            // An IOException there counts as not found.
            if (version == null && (dialect instanceof EDIFACT)) {

                String rad2 = versionY;
                if (rad2 == null)
                    rad2 = versionX;

                try {
                    version = dialect.getResource("ETH", rad2, table, false);

                    if (version != null) {
                        result = version;
                        bestStandard = rad2;
                    }
                } catch (IOException e) {
                    version = null; // give up
                }
            }

            // additions shared by all versions
            String kind = null;
            // Two dialects also merge a version-independent ADD table, and entries of the
            // versioned table override it on shared keys.
            if (dialect instanceof IATA)
                kind = "ITB";
            else if (dialect instanceof ATIS)
                kind = "XTA";

            if (kind != null) {
                try {
                    version = dialect.getResource(kind, "ADD", table, false);

                    if (version != null) {
                        if (result == null)
                            result = version;
                        else {
                            // Entries of the versioned table win over the ADD table. The ADD
                            // entries are copied into a new Bag first and the versioned ones are
                            // put on top. privateCopy is set because result is now a copy, so later
                            // merges do not alter the repository table.
                            Bag temp = result;
                            result = new Bag(version);
                            result.putAll(temp);
                            privateCopy = true;
                        }
                    }
                } catch (IOException e) {
                    // ignore, no ADD
                }
            }
        }

        // merge custom tables, first for the version found, then the generic ones
        for (int test = 1; test <= 2; test++) {

            // Pass one reads the domain of the version found, pass two the "*" domain. Generic
            // extras are thus applied last and override version-specific ones on shared keys. For
            // HL7, a table name that starts with a letter is also tried without that letter.
            Map domain = (Map) extras.get(test==1? bestStandard: "*");
            if (domain == null)
                continue;

            Map special = (Map) domain.get(table);
            if (special == null && dialect instanceof HL7
            && Character.isLetter(table.charAt(0))) {
                special = (Map) domain.get(table.substring(1));
            }
            if (special == null)
                continue;

            // The first custom merge copies result, or starts an empty Bag, before putAll.
            if (!privateCopy) {
                if (result == null) {
                    result = new Bag();
                } else {
                    result = new Bag(result);
                }
                privateCopy = true;
            }

            result.putAll(special);
        }

        if (result == null)
            return null;

        // a table holding only @ALIAS stands for the aliased table
        if (!overridden) {
            // A table whose only entry is @ALIAS stands for the named table. The alias is resolved
            // through getTable, and its result is cached in tables so the lookup runs once;
            // NO_TABLE_MARKER is cached when the aliased table is absent. Overridden tables never
            // resolve aliases.
            String aliasName = null;
            if (result.size()==1) {
                aliasName = (String) result.get("@ALIAS");
            }

            if (aliasName != null) {
                if (tables != null) {
                    Object alias = tables.get(aliasName);
                    if (alias instanceof Map)
                        return (Map)alias;
                    if (alias == NO_TABLE_MARKER) { 
                        return null;
                    }
                }
                result = (Bag) getTable(dialect, tables, aliasName, versionX, versionY);
                if (tables != null) {
                    if (result == null) {
                        tables.put(aliasName, NO_TABLE_MARKER);
                    } else {
                        tables.put(aliasName, result);
                    }
                }
            }
        }

        return result;
    }




    /** stream and store the list of messages */
    private Cache m_cacheMessage = null;
    /** @param systemVersion messages to load, or null to clear old one */
    public void loadMessages(String systemVersion, String tableVersion, int flags)throws IOException{

        // A null system version discards the message cache. Otherwise the cache is kept only when
        // the mode is normal and it already matches both versions; in any other case it is
        // extended or rebuilt.
        if (systemVersion == null) {
            m_cacheMessage = null;
        } else if ((m_cacheMessage == null) || (flags != normal) || 
                  (!m_cacheMessage.same(systemVersion, tableVersion))) {
            if (m_cacheMessage != null && flags == prepend) {
                m_cacheMessage.prepend(systemVersion, tableVersion, null);
            } else if (m_cacheMessage != null && flags == append) {
                m_cacheMessage.append(systemVersion, tableVersion,null);
            } else {
                m_cacheMessage = new Cache(this, systemVersion, tableVersion);
            }
        }
    }

    /**
     * Unlike the one-argument form, this replaces the cache when its versions differ. A missing
     * entry is fatal only while parsing with validation on, and keys longer than six characters
     * add the "nodefine" hint; otherwise null is returned.
     */
    protected String lookupMessage(String key, String version, String rad, EDIContext ctx)throws IOException{
        
        if (m_cacheMessage == null || !m_cacheMessage.same(version, rad))
            m_cacheMessage = new Cache(this, version, rad);

        String lookup = m_cacheMessage.getEntry(key);
        if (lookup == null && m_parser != null && m_edi.getValidate()) {
            String hint = (key.length() > 6) ? "nodefine" : null;
            if (ctx == null)
                ctx = currentSegmentContext();
            m_edi.fatal(Erc.E52, ctx, key, rad, null, null, hint);
        }
        return lookup;
    }

    /** return generic iterator of Map.Entry */
    protected Iterator listMessages(String version, String rad)throws IOException{
        // Like lookupMessage, this rebuilds the cache for a different version before listing its
        // entries.
        if (m_cacheMessage == null || !m_cacheMessage.same(version, rad))
            m_cacheMessage = new Cache(this, version, rad);
        return m_cacheMessage.getIterator();
    }

    /**
     * Reads only the cache already loaded and returns null when there is none; it never loads.
     */
    public String lookupMessage(String key) {
        if (m_cacheMessage == null)
            return null;
        return m_cacheMessage.getEntry(key);
    }


    private Cache m_cacheGroup = null;

    /**
     * Null until loadGroups has created the group cache.
     */
    public MessageDefinition getMessageDefinition() {
        if (m_cacheGroup == null)
            return null;
        return m_cacheGroup.getMessageDefinition();
    }

    /**
     * Same reuse rule as loadMessages, except that the cache is also matched on loadFlags.
     */
    public void loadGroups(String tablePath, String version, String loadFlags, int flags)throws IOException{

        if (tablePath == null) {
            m_cacheGroup = null;
        } else if ((m_cacheGroup == null) || (flags != normal) || 
                  (!m_cacheGroup.same(tablePath, version, loadFlags))) {
            if (m_cacheGroup != null && flags == prepend) {
                m_cacheGroup.prepend(tablePath, version, loadFlags);
            } else if (m_cacheGroup != null && flags == append) {
                m_cacheGroup.append(tablePath, version, loadFlags);
            } else {
                m_cacheGroup = new Cache(this, tablePath, version, loadFlags);
            }
        }
    }

    /**
     * Requires loadGroups to have created the cache.
     */
    public boolean getGroupsLoaded() {return m_cacheGroup.getLastStreamLoaded();
    }


    // stream and store list of segments
    private Cache m_cacheSegments = null;

    /**
     * The structure and elemental maps are replaced even when the existing cache was kept, so
     * getStructure rebuilds its trees against the current definitions.
     */
    public void   loadSegments(String tablePath, String version, int flags)throws IOException{

        if (tablePath == null) {
            m_cacheSegments = null;
        } else if ((m_cacheSegments == null) || (flags != normal) || 
                  (!m_cacheSegments.same(tablePath, version))) {
            if (m_cacheSegments != null && flags == prepend) {
                m_cacheSegments.prepend(tablePath, version, null);
            } else if (m_cacheSegments != null && flags == append) {
                m_cacheSegments.append(tablePath, version, null);
            } else {
                m_cacheSegments = new Cache(this, tablePath, version, null);
            }
        }

        m_structure = new HashMap();
        m_elemental = new HashMap();
    }

    public String lookupSegment(String key) {
        if (m_cacheSegments == null)
            return null;
        return m_cacheSegments.getEntry(key);
    }

    /**
     * Returns the step for a position of a segment, or null when no segments are loaded.
     * findElementUsage walks positions from 1 until this returns null.
     */
    public String getSegmentStep(String name, int pos) {
        if (m_cacheSegments == null) {
            return null;
        }
        return m_cacheSegments.getComponent(name, pos);
    }

    /**
     * True both when nothing is loaded and when the loaded cache is empty.
     */
    public boolean isSegmentMapEmpty() {
        return (m_cacheSegments == null) || (m_cacheSegments.isEmpty());
    }

    public Cache getSegmentCache(){
        return m_cacheSegments;
    }

    public Iterator getSegmentIterator(){
        return m_cacheSegments.getIterator();
    }

    public void putSegmentCache(Cache cache){
        m_cacheSegments = cache;
    }

    /**
     * Requires loadSegments to have created the cache.
     */
    public boolean getSegmentsLoaded() {return m_cacheSegments.getLastStreamLoaded();}


    // stream and store list of composites
    private Cache m_cacheComposites = null;

    /** @param tablePath composites to load, or null to clear old one */                         public void   loadComposites(String tablePath, String version, int flags)throws IOException{

        // Same reuse rule as loadSegments, but the structure maps are not reset.
        if (tablePath == null) {
            m_cacheComposites = null;
        } else if ((m_cacheComposites == null) || (flags != normal) || 
                  (!m_cacheComposites.same(tablePath, version))) {
            if (m_cacheComposites != null && flags == prepend) {
                m_cacheComposites.prepend(tablePath, version, null);
            } else if (m_cacheComposites != null && flags == append) {
                m_cacheComposites.append(tablePath, version, null);
            } else {
                m_cacheComposites = new Cache(this, tablePath, version, null);
            }
        }
    }

    /** Replace a composite reference in a segment step with its components; for IATA also expand "@n" repeats. */
    public String expandCompositeAt(String xx) {

        if (!(this instanceof HL7) && !(this instanceof TRADACOMS)) {
            int p = AdapterHelpers.indexMarker(xx);
            if (p > -1) {
                char type = xx.charAt(p+1);
                // Only C, E and S markers name a composite. The marker character is kept, and the
                // reference after it is replaced by the composite's entry, if there is one.
                if (type=='C' || type=='E' || type=='S') {
                    String target = m_cacheComposites.getEntry(xx.substring(p+1));
                    if (target != null)
                        xx = xx.substring(0,p+1)+ target;
                }
            }
        }

        // TRADACOMS expands whatever follows the marker, without checking its type; the text up to
        // and including the marker is kept.
        if (this instanceof TRADACOMS) {
            int p = AdapterHelpers.indexMarker(xx);
            String br = m_cacheComposites.getEntry(xx.substring(p+1));
            if (br != null) {
                xx = xx.substring(0,p+1) + br;
            }
        }

        // An '@' followed by digits repeats the item just before it. The scan starts two
        // characters before '@' and stops at '!', '?', ',' or index 0, so the item is the text
        // from that point to '@'. Example: "E!a,b@3,c" has '@' at 5 and a count of 3; the scan
        // stops at the ',' at 3, giving "E!a,b,b,b,c". The '@' search restarts after each
        // expansion.
        if (this instanceof IATA) {
            for (int p = xx.indexOf('@');  p != -1; p=xx.indexOf('@'))    {
                int num = 0;
                int p1 = p + 1;
                for (; p1 < xx.length() && xx.charAt(p1) >= '0' && xx.charAt(p1) <= '9'; p1++) {
                    num = num * 10 + xx.charAt(p1) - '0';
                }

                int b;
                for (b = p-2; b > 0 && (xx.charAt(b) != '!' && xx.charAt(b) != '?' && xx.charAt(b) != ','); b--)
                    ;

                String front = xx.substring(0, b+1);
                String back = xx.substring(b+1,p);
                String tail = xx.substring(p1);
                String expanded = front;
                // The loop body is empty; its update appends the item, with a comma after every
                // copy but the last. A count of 0 appends nothing.
                for (; num-- > 0; expanded += back+(num==0?"":","))
                    ;
                xx = expanded + tail;
            }
        }

        return xx;
    }


    public String lookupComposite(String key) {
        return m_cacheComposites.getEntry(key);
    }

    public Cache getCompositeCache(){
        return m_cacheComposites;
    }

    public String getCompositeStep(String name, int pos) {
        if (m_cacheComposites == null) {
            return null;
        }
        return m_cacheComposites.getComponent(name, pos);
    }

    private Cache m_cacheElements = null;

    /** store list of metadata entries for elements */
    public void   loadElements(String tablePath, String version, int flags)throws IOException{

        // Same reuse rule as loadSegments.
        if (tablePath == null) {
            m_cacheElements = null;
        } else if ((m_cacheElements == null) || (flags != normal) || 
                  (!m_cacheElements.same(tablePath, version))) {
            if (m_cacheElements != null && flags == prepend) {
                m_cacheElements.prepend(tablePath, version, null);
            } else if (m_cacheElements != null && flags == append) {
                m_cacheElements.append(tablePath, version, null);
            } else {
                m_cacheElements = new Cache(this, tablePath, version, null);
            }
        }

        // If no decimal mark is set yet, one is hinted: Numbers.getSystemDecimal() for EDIFACT,
        // '.' for every other dialect.
        if (m_symbol.peekDecimal()==Symbol.UNDEFINED)
            m_symbol.hintDecimal(this instanceof EDIFACT? Numbers.getSystemDecimal(): '.');
    }

    /**
     * Requires loaded elements; getElementEntry is the variant that returns null when none are
     * loaded.
     */
    public String lookupElement(String key) {
        return m_cacheElements.getEntry(key);
    }

    public String getElementEntry(String key) {
        if (m_cacheElements == null) {
            return null;
        }
        return m_cacheElements.getEntry(key);
    }

    public Cache getElementCache(){
        return m_cacheElements;
    }
    
    // inner class
    class Usage {
        
        /**
         * Maps each segment name to the positions where an element occurs, stored as "pos" or
         * "pos.sub" strings. The no-argument form has no map, so contains is false for every name.
         */
        Usage() {
        }
        
        Usage(Map segments){
            m_segments = segments;
        }
        
        private Map m_segments = null;
        
        boolean contains(String name) {
            return (m_segments != null && name != null)? m_segments.containsKey(name): false;
        }
        List elements(String segname) {
            return (List) m_segments.get(segname);
        }
    }

    /**
     * Takes the segment names of type-0 steps in the loaded message definition, then keeps only
     * those whose segment definitions name elName. Returns null when there is no definition, no
     * such step, or no match.
     */
    Usage findElementUsage(String codeListName, String elName) {
        HashMap segments = new HashMap();
        // Without a message definition there is no usage; only steps of type 0 contribute
        // segment names.
        MessageDefinition def = getMessageDefinition();
        if (def == null)
            return null;
        for(Iterator it=def.iterator(); it.hasNext(); ) {
            MessageDefinition.MessageDefinitionStep step =
                (MessageDefinition.MessageDefinitionStep) it.next();
            if (step.getStepType()==0)
                segments.put(step.getFirstName(), new LinkedList());
        }
        
        if (segments.size()==0)
            return null;
        
        for(Iterator it=segments.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String segname = (String) entry.getKey();
            List elements = (List) entry.getValue();
            // Positions run from 1 until the segment has no step there. A composite step is
            // expanded and its components are numbered from 1, giving "pos.rpos". A simple step
            // counts from 0, so its first component gives plain "pos". Example: a composite at
            // position 2 whose second component is elName yields "2.2".
            for (int pos=1; ; pos++) {
                String step = getSegmentStep(segname, pos);
                if (step==null)
                    break;
                int off1 = AdapterHelpers.indexMarker(step);
                int repeat = 0;
                if ("CES".indexOf(step.charAt(off1+1)) != -1) {
                    step = expandCompositeAt(step);
                    repeat = 1;
                }
                String rem = step.substring(AdapterHelpers.indexMarker(step)+1);
                int rpos = repeat; 
                while (rem!=null) {
                    int off = rem.indexOf(',');
                    String comp = rem.substring(0, off==-1? rem.length(): off);
                    rem = off==-1? null: rem.substring(off+1);
                    // A component's element name is the text before its first '!', '?', ':', '@'
                    // or '.', so "1234!x" matches elName "1234".
                    if (comp.split("[!?:@.]", 2)[0].equals(elName)) {
                        if (rpos==0)
                            elements.add(Integer.toString(pos));
                        else
                            elements.add(pos + "." + rpos);
                    }
                    rpos++;
                }
            }
            // Segments without a match are removed through the iterator, which HashMap allows
            // during iteration.
            if (elements.size()==0)
                it.remove();
        }
        
        if (segments.size()==0)
            return null;
        
        return new Usage(segments);
    }
    
    /** Fill a segment value with a calculated value; a name starting with '?' only fills an empty value. */
    protected void autofill(Segment first, String snote, int segPos, int segSub, String name,
            int pos, int sub, String probe)throws EDIConverterException {
        // Acts only on the segment named by snote. A null probe is replaced by the value last
        // remembered at the same position of a segment with that name, when one exists.
        if (!first.name().equals(snote))
            return;
        try {
            if (probe == null) {
                String prior;
                if (segSub==0) {
                    prior = remember(snote, segPos);
                } else {
                    prior = remember(snote, segPos, segSub);
                }
                if (prior != null)
                    probe = prior;
            }
            // A leading '?' makes the fill conditional: a non-empty value already present is kept,
            // and the '?' is stripped before calculate sees the name.
            if (name.charAt(0) == '?') {
                String existing;
                if (segSub == 0) {
                    existing = first.getValueRep1(segPos);
                } else {
                    existing = first.getValueRep1(segPos, segSub);
                }
                if (existing != null && existing.length() > 0)
                    return;
                name = name.substring(1);
            }
            String value = calculate(first, name, pos, sub, probe);
            if (segSub == 0) {
                first.setValueRep1(segPos, value);
            } else {
                first.setValueRep1(segPos, segSub, value);
            }
            } catch (EDIConverterException e) {
                // EDIConverterException is passed on. Any other ConverterException is dropped, and
                // the method returns without reporting it.
                throw e;
            } catch (ConverterException e) {
            }

    }

    /** Report an error if the two calculated values do not satisfy the command. */
    protected void validate(Segment first, String snote, int segPos, int segSub, char command, String name, int pos, int sub, String note)throws ConverterException{

        // Checks only the segment named by snote. A name written as "left|right" takes the left
        // side from "left" instead of snote.
        if (!first.name().equals(snote))
            return;

        String leftName = snote;
        int p = name.indexOf('|');
        if (p != -1) {
            leftName = name.substring(0, p);
            name = name.substring(p+1);
        }

        // Both sides go through calculate: a positive position reads a remembered value, and any
        // other position yields a counter, date or time chosen by name.
        String sname = calculate(first, leftName, segPos, segSub, null);
        String szname = calculate(first, name, pos, sub, null);

        // '!' passes when the left value is non-empty, and '#' when both sides are equal as
        // integers. '=' passes when they are equal strings, with null counted as empty. '?' passes
        // at once when no segment named name was memorized, and otherwise compares like '='. Any
        // other command, or a failed check, reports E65.
        switch (command) {
        case '!':   if (sname != null && sname.length()>0)
                        return;                 break; // found
        case '#':   if (AdapterHelpers.toInteger(sname) == AdapterHelpers.toInteger(szname))
                        return;                 break; // equal
        case '?':
        case '=':   if (command == '?') {           // contained
                        if(!memorized(name))     return;
                    } 
                    if (sname == null) sname = "";
                    if (szname == null) szname = "";
                    if (sname.equals(szname))
                        return;                 break; // equals
        }

        String szMsg1 = tag(leftName, segPos, segSub, 0, null);
        String szMsg2 = tag(name, pos, sub, 0, null);
        // When the right name starts with a lowercase letter, the message shows the left tag for
        // both sides.
        if (name != null && name.length()>0 && name.charAt(0)>='a' && name.charAt(0)<='z')
                szMsg2 = szMsg1;
        m_edi.error(Erc.E65, new EDIContext(first), Translate.doSubstitution(null, note, szMsg1, szMsg2, sname, szname, null), szMsg1, szMsg2, sname, szname);
    }

    /** Calculate a value: a remembered segment value when pos is positive, else a counter, date or time by name. */
    protected String calculate(Segment next, String name, int pos, int sub, String note)throws ConverterException{
        String value;
        // A positive pos reads the value last remembered for segment name, using sub when it is
        // non-zero, and gives "" when there is none.
        if (pos > 0) {
			if (sub == 0) {
				value = remember(name, pos);
			} else {
				value = remember(name, pos, sub);
			}
            value = value == null ? "" : value;
        } else {
            value = "";
            
            // Counters come from the fields the increment methods keep; "pk" uses the group count,
            // or the message count while no group has started. "d8" and "d6" format note as a date
            // and "t4" to "t8" as a time with that many digits, using now for an empty note. "$n"
            // gives next.index(n), and unknown names give "".
            if (name.equals("eq"))       {   value = note;}
            else if (name.equals("pk"))  {   value = Integer.toString(m_groupStartCount == 0 ? m_messageCount : m_groupStartCount); } // in case no group
            else if (name.equals("gs"))  {   value = Integer.toString(m_groupStartCount); }
            else if (name.equals("ms"))  {   value = Integer.toString(m_messageCount); }
            else if (name.equals("am"))  {   value = Integer.toString(m_allMessageCount); }
            else if (name.equals("hr"))  {   value = Integer.toString(m_headerCount); }
            else if (name.equals("tr"))  {   value = Integer.toString(m_trailerCount); }
            else if (name.equals("ge"))  {   value = Integer.toString(m_groupEndCount); }
            else if (name.equals("sg"))  {   value = Integer.toString(m_segmentCount); }
            else if (name.equals("d8"))  { value =  deduceDate(note,true, true)[0]; }     // generate yyyymmdd
            else if (name.equals("d6"))  {   value =  deduceDate(note,false,true)[0]; }     // generate yymmdd
            else if (name.matches("t[4-8]"))    {   value = deduceTime(note, name.charAt(1)-'0',true)[0]; } // generate hhmm up to hhmmssff
            else if (name.startsWith("$"))   {   value= next.index(AdapterHelpers.toInteger(name, 1)) + "";  }
        }

		return value;
    }

    /**	Normalize a date such as yymmdd or yyyymmdd, '-' separators ignored.
        @param k true for the eight digit form, false for six digits
        @param alwaysReturn use today when the input is empty
        @return the short form and the canonical yyyy-mm-dd form, or the input and null when invalid
    */
    protected String[] deduceDate(String in, boolean k, boolean alwaysReturn)throws ConverterException{

        StrBuilder temp;
        // A null input counts as empty. Whitespace at both ends and every '-' are removed, so a
        // value written with dashes parses like its plain digit form.
        if (in == null)
            temp = new StrBuilder();
        else
            temp = new StrBuilder(in);

        // trim
        while (temp.length()>0 && " \t\r\n".indexOf(temp.charAt(0))>-1) temp.deleteCharAt(0);
        while (temp.length()>0 && " \t\r\n".indexOf(temp.charAt(temp.length()-1))>-1) temp.deleteCharAt(temp.length()-1);

        // ignore separators
        for (int i = temp.length()-1; i >= 0; --i) {
            if (temp.charAt(i) == '-')
                temp.deleteCharAt(i);
        }
        int dd = 0;
        int mm = 0;
        int yy = 0;
        // Lengths 5 to 8 are split arithmetically: the last two digits are the day, the two before
        // them the month, and the rest the year, so six digits give a two-digit year. An empty
        // input gives today only with alwaysReturn; any other length reports E11 and returns the
        // input with a null canonical form.
        switch (temp.length()) {
            case 0: // today
                    if (alwaysReturn) {
                        yy = m_date.get(Calendar.YEAR);
                        mm = m_date.get(Calendar.MONTH) + 1;
                        dd = m_date.get(Calendar.DAY_OF_MONTH);};        break;
            default:
                    m_edi.error(Erc.E11, currentSegmentContext(), in);
                    return new String[]{in, null};
            case 5:
            case 6:
            case 7:
            case 8:
                    int yymmdd = AdapterHelpers.toInteger(temp.toString());
                    dd = yymmdd % 100;
                    int year = (yymmdd - dd) / 100;
                    mm = year % 100;
                    yy = (year - mm) / 100; break;
        }

        // With alwaysReturn false and an empty input every part stays zero, and {"", null} is
        // returned.
        if (alwaysReturn || dd!=0 || mm!=0 || yy!=0) {
            // fix windowable 2 digit year
            int year = yy;
            // Years below 100 are windowed: with m_century 80, a year of 85 lands in the century
            // before the current one and 30 in the current one.
            if (year < 100) {
                int date = m_date.get(Calendar.YEAR);
                int jm = date - (date % 100);
                if (year >= m_century ) {
                    year += jm - 100;
                } else {
                    year += jm;
                }
            }

            // Adding 100000000 pads the value to nine digits, so the substrings keep their leading
            // zeros. Example: year 5, month 3 and day 7 give 100050307, the canonical form
            // "0005-03-07" and the six-digit form "050307".
            String date = Integer.toString(100000000 + dd + mm*100 + year*10000);
            String therest = date.substring(1,5)+'-'+date.substring(5,7)+'-'+date.substring(7,9);
            String brief = k?date.substring(1,9): date.substring(3,9);

            // check if valid day
            if (mm<1 || mm>12 || dd<1 || dd>31 || (dd==31 && (mm==4 || mm==6 || mm==9 || mm==11))
               || (mm==2 && (dd>29
               || (yy%100==0 && yy%400!=0 && dd>28) || (yy%4!=0 && dd>28))))
                    { m_edi.error(Erc.E11, currentSegmentContext(), in); return new String[]{in, null};}

            return new String[]{brief,therest};
        }
        else
            return new String[]{"",null};
    }

    /**	Normalize a time such as hhmm, hhmms, hhmmss, hhmmssf or hhmmssff.
        @param k number of digits of the short form
        @param alwaysReturn use the current time when the input is empty
        @return the short form and the canonical hh:mm:ss.ff form, or the input and null when invalid
    */
    protected String[] deduceTime(String in, int k, boolean alwaysReturn)throws ConverterException{

        StrBuilder temp;
        if (in == null)
            temp = new StrBuilder();
        else
            temp = new StrBuilder(in);

        // trim
        while (temp.length()>0 && " \t\r\n".indexOf(temp.charAt(0))>-1) {
            temp.deleteCharAt(0 );
        }
        while (temp.length()>0 && " \t\r\n".indexOf(temp.charAt(temp.length()-1))>-1) {
            temp.setLength(temp.length() - 1);
        }
        int hh = 0;
        int mm = 0;
        int ss = 0;
        int ff = 0;
        // Digits are split from the right in pairs; five digits end in a single seconds digit, and
        // seven digits in a single tenths digit that is scaled to hundredths. Example: "1234567"
        // gives ff 70, then 123456 yields ss 56, mm 34 and hh 12. Other lengths report E11 and
        // return the input with null.
        switch(temp.length()) {
            case 0:
                if (alwaysReturn) {
                    hh = m_date.get(Calendar.HOUR_OF_DAY);
                    mm = m_date.get(Calendar.MINUTE);
                    ss = m_date.get(Calendar.SECOND);
                    int millis = m_date.get(Calendar.MILLISECOND);
                    // Milliseconds are cut to hundredths, e.g. 987 becomes 98.
                    ff = (millis - millis % 10) / 10;
                }
                break;
            case 4: {
                    int hhmm = AdapterHelpers.toInteger(temp.toString());
                    mm = hhmm % 100;
                    hh = (hhmm - mm) / 100;
                    break;
            }
            case 5: {
                  int hhmss = AdapterHelpers.toInteger(temp.toString());
                  ss = hhmss % 10;
                  int pos = (hhmss - ss) / 10;
                             mm = pos % 100;
                  hh = (pos - mm) / 100;  break;
            }
            case 6: {
                  int hhmmss = AdapterHelpers.toInteger(temp.toString());
                  ss = hhmmss % 100;
                  int pos = (hhmmss - ss) / 100;
                             mm = pos % 100;
                  hh = (pos - mm) / 100;  break;
            }
            case 7: {
                   int hhmmssf = AdapterHelpers.toInteger(temp.toString());
                   ff = (hhmmssf % 10) * 10;
                 int jj = (hhmmssf - ff/10) / 10;
                 ss = jj % 100;
                 int pos2 = (jj - ss) / 100;
                 mm = pos2 % 100;
                 hh = (pos2 - mm) / 100;  break;
            }
            case 8: {
                   int hhmmssff = AdapterHelpers.toInteger(temp.toString());
                   ff = hhmmssff % 100;
                int jj2 = (hhmmssff - ff) / 100;
                ss = jj2 % 100;
                int pos3 = (jj2 - ss) / 100;
                        mm = pos3 % 100;
                hh = (pos3 - mm) / 100;
                break;
            }
            default:
                m_edi.error(Erc.E11, currentSegmentContext(), in);  return new String[]{in, null};

        }

        // As in deduceDate, 100000000 pads the value to nine digits. For 12:34:56.70 this is
        // 112345670, giving "12:34:56.70". The short form takes the first k digits, so k 4 gives
        // "1234" and k 8 gives "12345670".
        String part1 = Integer.toString(100000000 + hh*1000000 + mm*10000 + ss*100 + ff);
        String part2 = part1.substring(1,3)+':'+part1.substring(3,5)+':'+part1.substring(5,7)+'.'+part1.substring(7,9);
        String part3 = part1.substring(1, k+1);

        // check if valid time
        if (hh<0 || hh>23 || mm<0 || mm>59|| ss<0 ||ss>59) { m_edi.error(Erc.E11, currentSegmentContext(), in); return new String[]{in, null};}

        return new String[]{part3, part2};
    }



    /** Hierarchy of segments. */
    Tree3 getStructure(String psegname) throws ConverterException {
        // Trees are built on first use for each segment name and kept until loadSegments replaces
        // the structure map.
        Tree3 segment = (Tree3) getStructure().get(psegname);
        if (segment == null) {
            segment = new Tree3(this, psegname);
            getStructure().put(psegname, segment);
        }
        return segment;
    }



    abstract Segment createSegment(String systemVersion, int tagDigits)throws ConverterException;

    abstract Segment createSegment(String key, StrBuilder buffer, int zpos)throws ConverterException;

    /**
     * Subclasses can override these factories to supply their own tokenizer or token tree. The
     * base returns the standard implementations built from this dialect and its EDI.
     */
    EDITokenizer createEDITokenizer(EDI edi) {
        return new EDITokenizerBase(edi, this);
    }
    

    // createTokenTree - Must be overridden if a dialect uses a TokenTree other than StandardTokenTree
    TokenTree createTokenTree(boolean fromFaster) {
        return new StandardTokenTree(getEDI(), fromFaster);
    }

}
