/*
 * Streams a DIF or SDI source, chosen by the descriptor's SDI flag, into XML events on an XWriter:
 * a file element that holds row elements, each of which holds column elements. The first call to
 * next opens the character stream and runs prolog, which reads header entries up to DATA. Each
 * later call reads one two-line record, checks its type number and updates a single pending cell,
 * with its text in m_cell and its attributes in m_attr. writeCell emits that pending cell only
 * when a later record replaces it, a new row begins or EOD arrives, so the output runs one record
 * behind the input. eof reports true once EOD has been handled.
 */
package com.ellefen.xmlconverter.adapter.dif;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.util.Iterator;

class DifCursor
{
    private DIF m_dif;         // Dif file descriptor
    private NameTable m_nt;    // Name table of tap
    private boolean m_inTuple; // Within a tuple instance
    private Bag m_attr;        // Attributes for next cell

    private String m_cell;   // Current cell to write
    private boolean m_sdif;  // Is SDI?

    /**
     * Opened by the first next() call and null until then, so prolog must not run before that
     * call.
     */
    private BufferedReader m_br;

    /**
     * Receives every element, attribute and text event; the file element opened in prolog stays
     * open until EOD.
     */
    private XWriter m_xw;

    // ---------------------------------------------------------------------
    // Constructor: set up cursor on DIF header
    // ---------------------------------------------------------------------
    public DifCursor(DIF dif, XWriter xw)
    {
        m_dif = dif;
        m_br = null;
        m_xw = xw;
        m_nt = dif.getNameTable();
        m_sdif = dif.getSDI();
        m_inTuple = false;
        m_attr = new Bag();
        m_cell = null;
        m_name_column = m_nt.Add("column"); // pre-add attributes for reuse
        m_name_flag = m_nt.Add("flag");
        m_name_format = m_nt.Add("format");
        m_name_formula = m_nt.Add("formula");
        m_name_origin = m_nt.Add("origin");
        m_name_repeat = m_nt.Add("repeat");
        m_name_row = m_nt.Add("row");
    }

    /**
     * True until the first next() call, which spends that call on opening the source and reading
     * the header.
     */
    private boolean m_bof = true;
    /**
     * Set when the EOD record is read; eof() returns it.
     */
    private boolean m_eod = false;

    /**
     * Names interned once in the constructor, so each cell write reuses the same strings.
     */
    private String m_name_repeat;
    private String m_name_formula;
    private String m_name_format;
    private String m_name_origin;
    private String m_name_flag;
    private String m_name_row;
    private String m_name_column;

    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    boolean eof()
    {
        return m_eod;
    }

    private String who()
    {
        // Label used in format errors, so messages name the dialect being read.
        return(m_sdif ? "SDI" : "DIF");
    }

    private String unquote(String val)
    {
        // Strips one pair of surrounding double quotes and returns anything else unchanged; for
        // example, ab in quotes becomes ab, while a lone leading quote is kept.
        if (val.length() > 1 && val.charAt(0) == '"'
                && val.charAt(val.length() - 1) == '"')
            val = val.substring(1, val.length() - 1);
        return val;
    }

    void prolog() throws Exception
    {
        // Values from the TABLE entry, held until DATA so they become attributes of the file
        // element; they stay null when no TABLE entry comes before DATA.
        String prvers = null, title = null;
        // Each header entry is three lines: a name, a line that must contain a comma, and a fully
        // quoted string; running out of lines before DATA raises an error.
        while (true)
        {
            String name = m_br.readLine();
            if (name == null)
                throw new InvalidFormatException(Translate.format("dif.ife1", who(), "DATA")); // More for bad translate file

            String vers = m_br.readLine();
            if (vers == null)
                throw new InvalidFormatException(Translate.format("dif.ife2", who(), name));
            if (vers.indexOf(',') == -1)
                throw new InvalidFormatException(Translate.format("dif.ife3", who(), name, vers));

            String braw = m_br.readLine(); // Quoted line
            if (braw == null)
                throw new InvalidFormatException(Translate.format("dif.ife4", who(), name));
            if (braw.length() < 2 || braw.charAt(0) != '"'
                    || braw.charAt(braw.length() - 1) != '"')
                throw new InvalidFormatException(Translate.format("dif.ife5", who(), name, braw));
            // A bare pair of quotes gives an empty body.
            String body = braw.length() == 2 ? "" : unquote(braw);

            // A blank name line is rejected even when its other two lines are well formed.
            if (name.length() == 0)
                throw new InvalidFormatException(Translate.format("dif.ife6", who()));

            // All three lines of the DATA entry have already been read, so the next record next()
            // reads is the first data record; the file element is left open for the rows.
            if (name.equals("DATA"))
            {
                m_xw.startElement(m_nt.Add("file"));
                if (prvers != null) {
                    m_xw.attribute(m_nt.Add("version"), prvers);
                }
                if(title != null) {
                    m_xw.attribute(m_nt.Add("title"), title);
                }
                return;
            }
            if (name.equals("TABLE"))
            {
                // The version is the text after the first comma, so 0,1 gives 1; entries other
                // than TABLE and DATA are read and ignored.
                prvers = vers.substring(vers.indexOf(',') + 1);
                title = body;
            }
        }
    }

    // ---------------------------------------------------------------------
    /** Put out next tuple */
    //
    boolean next() throws Exception
    {
        // The first call only opens the stream and writes the header, then returns true without
        // reading a data record.
        if (m_bof)
        {
            m_br = m_dif.getSourceAsCharacterStream();

            m_bof = false;
            prolog();
            return true;
        }

        // Tells the caller whether this call emitted any XML; a record that only changes the
        // pending cell returns false.
        boolean wrote = false;

        // Each data record is two lines: a type number and a value separated by a comma, then a
        // body line.
        String vraw = m_br.readLine();
        if (vraw == null)
            throw new InvalidFormatException(Translate.format("dif.ife7", who(),"EOD"));
        String body = m_br.readLine();
        if (body == null)
            throw new InvalidFormatException(Translate.format("dif.ife8", who()));

        // Recommended order for typical formats
        // N = -1: BOT+ [12:] TUPLE[12:BOT]* EOD
        // N = 0: Value cell
        // N = 1: Cell; then -4, -3, -2, -1, or value
        // N = -4: Formula for quoted string
        // N = -3: Format after -4, -2,
        // N = -2: Origin cell for value or quoted string
        // N = -5: Repeat Last Value Cell

        if (vraw.indexOf(',') == -1)
            throw new InvalidFormatException(Translate.format("dif.ife9", who(), m_sdif ? "-5|-4|-3|-2|-1|0|1" : "-1|0|1"));
        // DIF allows types -1 to 1, and SDI also allows -5 to -2; a non-numeric type makes
        // parseInt throw NumberFormatException.
        int N = Integer.parseInt(vraw.substring(0, vraw.indexOf(',')));
        if (!m_sdif && (N < -1 || N > 1))
            throw new InvalidFormatException(Translate.format("dif.ife9", who(), "-1|0|1"));
        if (m_sdif && (N < -5 || N > 1))
            throw new InvalidFormatException(Translate.format("dif.ife9", who(), "-5|-4|-3|-2|-1|0|1"));

        // EOD flushes the pending cell, closes an open row, then closes the file element opened in
        // prolog.
        if (N == -1 && body.equals("EOD"))
        {
            m_eod = true;
            writeCell();
            if (m_inTuple)
                m_xw.endElement();
            m_xw.endElement();
            return true;
        }

        // Everything after the first comma, kept as text.
        String V = vraw.substring(vraw.indexOf(',') + 1); // Could be -NaN

        switch (N)
        {
            case -5: // V = repeat count
            {
                // The count must be at least 1, and a cell or attributes must be pending to
                // repeat.
                if (Integer.parseInt(V) < 1)
                    throw new InvalidFormatException(Translate.format("dif.ife10"));
                if (m_attr.size() == 0 && m_cell == null)
                    throw new InvalidFormatException(Translate.format("dif.ife11"));
                int count = Integer.parseInt(V);
                // The first copy carries only the repeat attribute, without the pending
                // attributes, and the saved bag is restored for later copies; with V = 3 the code
                // writes one copy with repeat=3, then one plain copy in the loop, and the still
                // pending cell is written once more at the next flush, three in all.
                Bag temp = m_attr;
                m_attr = new Bag();
                m_attr.put(m_name_repeat, V); // Extension attribute
                wrote |= writeCell();
                m_attr = temp;
                count -= 2;
                while (count-- > 0) // First copy above carries the repeat attribute
                    wrote |= writeCell();
                break;
            }
            case -4: // S:V, S0:S1, S2:S3, ... or immed text
            {
                // Flushes the pending cell, then starts a new pending entry with no text and only
                // the formula attribute, which is written as its own column at the next flush
                // unless -3 adds a format first.
                wrote |= writeCell(); // Write previous
                m_attr = new Bag();
                m_attr.put(m_name_formula, unquote(body));
                m_cell = null;
                break;
            }
            case -3: // *:format (heterogeneous selection)
            {
                // The format is added to whatever is pending, so something must already be pending
                // to attach it to.
                if (m_attr.size() == 0 && m_cell == null)
                    throw new InvalidFormatException(Translate.format("dif.ife12","-3"));
                m_attr.put(m_name_format, unquote(body));
                break;
            }
            case -2: // Origin, used after writeCell();
            {
                // Same pattern as -4, but the new entry holds only the origin attribute.
                wrote |= writeCell(); // Write previous
                m_attr = new Bag();
                m_attr.put(m_name_origin, unquote(body));
                m_cell = null;
                break;
            }
            case -1: // BOT|EOD, not OOT since T is ignored
            {
                // OOT is incoded in BOT and is ignored so V := OOT | EOD
                if (!body.equals("BOT"))
                    throw new InvalidFormatException(Translate.format("dif.ife13",who(),"-1","BOT|EOD"));

                // EOT EOT BOT
                if (m_inTuple)
                {
                    writeCell();
                    m_attr = new Bag();
                    m_cell = null;
                    m_xw.endElement();
                    m_inTuple = false;
                    wrote = true;
                }
                if (body.equals("BOT"))
                {
                    m_inTuple = true;
                    // Outside a row, any pending cell is flushed here before the row opens, so it
                    // lands directly under the file element.
                    writeCell();
                    m_attr = new Bag();
                    m_cell = null;
                    m_xw.startElement(m_name_row);
                    wrote = true;
                }
                break;
            }
            case 0: // Value cell: V:NA|TRUE|FALSE|ERROR|V
            {
                // Only these five body words are accepted.
                if (!body.equals("V") && !body.equals("NA") && !body.equals("ERROR") && !body.equals("TRUE") && !body.equals("FALSE"))
                    throw new InvalidFormatException(Translate.format("dif.ife14",who(),"0","V|NA|ERROR|TRUE|FALSE"));
                wrote |= writeCell();

                m_attr = new Bag();
                m_cell = null;
                // TRUE and FALSE keep their word as a flag attribute with text 1 or 0, while NA
                // and ERROR keep only the flag and no text; for example, body TRUE gives a column
                // with flag=TRUE containing 1.
                if (body.equals("TRUE"))
                    V = "1";
                if (body.equals("FALSE") || body.equals("NA") || body.equals("ERROR"))
                    V = "0";

                if (body.equals("V"))
                {
                    // Numeric text goes through DIF.exponent; when that returns null, the raw V
                    // text is kept.
                    m_cell = DIF.exponent(V);
                    if (m_cell == null)
                        m_cell = V;
                }
                else if (body.equals("TRUE") || body.equals("FALSE")) // Flag and value
                {
                    m_attr.put(m_name_flag, body);
                    m_cell = V;
                }
                else
                    m_attr.put(m_name_flag, body); // Flag: NA or ERROR

                break;
            }
            case 1: // T:BODY
            {
                // A type 1 string sits in the body line, which must be fully quoted; V is not
                // used.
                int n = body.length() - 1;
                if (body.length() < 2 || body.charAt(0) != '"' || body.charAt(n) != '"')
                    throw new InvalidFormatException(Translate.format("dif.ife15",who(),"1"));

                wrote |= writeCell();
                m_attr = new Bag();
                m_cell = unquote(body);
                break;
            }
        }
        return wrote;
    }

    // ---------------------------------------------------------------------
    // Write a <column> to name tape
    // ---------------------------------------------------------------------
    private boolean writeCell() throws Exception
    {
        // Nothing is pending, so there is no output.
        if (m_cell == null && m_attr.size() == 0)
            return false;

        // Don't write <column> if no body and no non-empty attributes
        boolean empty = true;
        // The scan stops at the first attribute whose value is non-empty.
        Bag temp = m_attr;
        for (Iterator it = temp.iterator(); empty && it.hasNext();)
        {
            String name = (String) it.next();
            String valu = (String) temp.get(name);
            empty = (valu == null || valu.length() == 0);
        }
        // An entry with no text and only null or empty attribute values is dropped, for example a
        // formula record whose body is an empty quoted string.
        if (m_cell == null && empty)
            return false;

        // Write <column> w/ nonempty attributes
        m_xw.startElement(m_name_column);
        // Only non-empty attributes are written, in the Bag's iteration order.
        temp = m_attr;
        for (Iterator it = temp.iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            String valu = (String) temp.get(name);
            if (valu != null && valu.length() > 0)
                m_xw.attribute(name, valu);
        }
        if (m_cell != null)
            m_xw.characters(m_cell);
        // Pending state is not cleared here; callers reset m_attr and m_cell when a new entry
        // starts, and the repeat case relies on them staying set.
        m_xw.endElement();
        return true;
    }
}
