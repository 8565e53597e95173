/*
 * Fills in and checks the X12 envelope and control segments (ISA/IEA, GS/GE, ST/SE, LS/LE, DXS/DXE
 * and CTT) one segment at a time, as a caller passes each through autofill and then validate.
 * Header segments store their identifiers, dates, times and functional group in fields. The
 * matching trailer segments later copy those values in or compare against them, so each header
 * must be handled before its trailer. Control-number maps for GS06 and ST02 and a stack of open
 * LS01 values carry duplicate and nesting checks across segments. All counts of segments, messages
 * and groups come from the X12 object. A separate accumulator path, configured per message type
 * from a resource, counts one segment and sums the digits of one element for CTT.
 */
package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.Is;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * AutoFiller for X.12.  Individual elements can have their values inferred
 * by examining other segments in the same message, other messages in the
 * interchange, and the configuration of the entire interchange.
 */
public class X12Autofiller
    {
    /**
     * Keeps the X12 object, which supplies counts, clock values, resources and codelist lookups,
     * and its EDI object, which supplies autofill permissions, strictness flags and error
     * reporting.
     */
    public X12Autofiller(X12 x12)
        {
        m_x12 = x12;
        m_edi = x12.getEDI();
        }

    //-----------------------------------------------------------------------
    // Common

    /**
     * Performs autofill for the segment.
     *
     * @param toEDI true for 'to EDI'.
     */
    public void autofill(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Segments are chosen by exact, case-sensitive name. Any other segment passes through
        // unchanged.
        String name = sg.name();
        if (name.equals("CTT"))      autofillCTT(sg, toEDI);
        else if (name.equals("DXE")) autofillDXE(sg, toEDI);
        else if (name.equals("DXS")) autofillDXS(sg, toEDI);
        else if (name.equals("GE"))  autofillGE(sg, toEDI);
        else if (name.equals("GS"))  autofillGS(sg, toEDI);
        else if (name.equals("IEA")) autofillIEA(sg, toEDI);
        else if (name.equals("ISA")) autofillISA(sg, toEDI);
        else if (name.equals("LE"))  autofillLE(sg, toEDI);
        else if (name.equals("LS"))  autofillLS(sg, toEDI);
        else if (name.equals("SE"))  autofillSE(sg, toEDI);
        else if (name.equals("ST"))  autofillST(sg, toEDI);
        } //]

    /**
     * Performs strict validation for the segment only.
     *
     * @param toEDI true for 'to EDI'.
     */
    public void validate(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // When strict checks are off, no segment is validated; an LE still closes its LS.
        if (!m_edi.getChecksStrict())
            {
            // validateLE is skipped here, so this pop keeps the LS stack balanced. Without it,
            // later LEs would keep peeking an inner loop's LS01. The empty check lets an LE with
            // no open LS pass without touching the stack.
            if (sg.name().equals("LE") && !m_usedLSLE.isEmpty()) m_usedLSLE.pop();
            return;
            }

        // Only the eleven segment names below are validated, and each has its own checker.
        String name = sg.name();
        if (name.equals("CTT"))      validateCTT(sg, toEDI);
        else if (name.equals("DXE")) validateDXE(sg, toEDI);
        else if (name.equals("DXS")) validateDXS(sg, toEDI);
        else if (name.equals("GE"))  validateGE(sg, toEDI);
        else if (name.equals("GS"))  validateGS(sg, toEDI);
        else if (name.equals("IEA")) validateIEA(sg, toEDI);
        else if (name.equals("ISA")) validateISA(sg, toEDI);
        else if (name.equals("LE"))  validateLE(sg, toEDI);
        else if (name.equals("LS"))  validateLS(sg, toEDI);
        else if (name.equals("SE"))  validateSE(sg, toEDI);
        else if (name.equals("ST"))  validateST(sg, toEDI);
        } //]

    //-----------------------------------------------------------------------
    // Interchange segments

    /**
     *  Initializes any missing ISA fields, including separators.
     */
    protected void autofillISA(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Autofill the qualifiers and their blank information fields
        if (isBlank(sg, StandardAddress.P1)) sg.setTokenValue(StandardAddress.P1, "00");
        // isBlank is false whenever autofill is not allowed for the element, so these defaults
        // only replace blank, fillable values. ISA02 and ISA04 get exactly ten spaces so the
        // fixed-width elements keep their length.
        if (isBlank(sg, StandardAddress.P2)) sg.setTokenValue(StandardAddress.P2, "          "); //10 spaces
        if (isBlank(sg, StandardAddress.P3)) sg.setTokenValue(StandardAddress.P3, "00");
        if (isBlank(sg, StandardAddress.P4)) sg.setTokenValue(StandardAddress.P4, "          "); //10 spaces
        // Only the ID qualifiers ISA05 and ISA07 default to ZZ. The sender and receiver IDs
        // themselves are never filled here.
        if (isBlank(sg, StandardAddress.P5)) sg.setTokenValue(StandardAddress.P5, "ZZ");
        if (isBlank(sg, StandardAddress.P7)) sg.setTokenValue(StandardAddress.P7, "ZZ");

        // Date: (P9) on output, put a date in (YYMMDD format).
        String isa09 = gets(sg, StandardAddress.P9);
        // ISA09 is rewritten only when autofill is allowed. Otherwise the supplied value is kept
        // as it is and only recorded below.
        if (m_edi.canAutoFill(sg, StandardAddress.P9))
            {
            if (Is.isBlank(isa09))
                {
                // Builds YYMMDD as a number and writes it in base 10, six characters wide. For
                // example, a year ending in 05, month 3 and day 7 give 5*10000 + 3*100 + 7 =
                // 50307, written six wide.
                sg.setTokenValue(StandardAddress.P9, Numbers.toString(m_x12.year()  % 100 * 10000 +
                                                         m_x12.month() *   100 +
                                                         m_x12.day(), 10, 6));
                }
            else
                {
                // A supplied date is run through deduceDate, and only the first element of the
                // returned array is kept.
                sg.setTokenValue(StandardAddress.P9, m_x12.deduceDate(isa09, false, true, sg.createContext(StandardAddress.P9))[0]);
                }
            }
        // Recorded whether or not it was filled, so that autofillGS can use it when GS04 is blank.
        // It is null when ISA09 was never set.
        m_interchangeDate = sg.getTokenValue(StandardAddress.P9);

        // Time: (P10) on output, put a time in (HHMM format).
        String isa10 = gets(sg, StandardAddress.P10);
        if (m_edi.canAutoFill(sg, StandardAddress.P10))
            {
            if (Is.isBlank(isa10))
                {
                // HHMM as hour*100 + minute, written four wide. For example, 9:05 gives 905.
                sg.setTokenValue(StandardAddress.P10, Numbers.toString(m_x12.hour() * 100 + m_x12.minute(), 10, 4));
                }
            else
                {
                // A supplied time is completed to a width of 4 through deduceTime, keeping only
                // the first result element.
                sg.setTokenValue(StandardAddress.P10, m_x12.deduceTime(isa10, 4, true, sg.createContext(StandardAddress.P10))[0]);
                }
            }
        // Saved as the fallback for a blank GS05.
        m_interchangeTime = sg.getTokenValue(StandardAddress.P10);

        if (m_edi.canAutoFill(sg, StandardAddress.P11))
            {
            // Without a repetition separator, ISA11 holds a standards identifier of one character.
            if (!m_x12.usesRepeat())
                {
                String s = sg.getTokenValue(StandardAddress.P11);
                // Only the first character counts, and a missing value starts as U.
                char c = (s == null || s.length() == 0) ? 'U' : s.charAt(0);
                // Keeps only a digit or an uppercase letter. For example, "x" or "*" become U, and
                // "ABC" becomes A.
                if (c < '0' || (c > '9' && c < 'A') || (c > 'Z')) c = 'U';
                sg.setTokenValue(StandardAddress.P11, c + "");
                }
            else if ("I65".equals(sg.code(StandardAddress.P11)))
                {
                // Repetition separator
                specialCharacterFixup(toEDI, sg, 6, StandardAddress.P11, '^');
                }
            }
        else if (m_x12.usesRepeat())
            {
            // When autofill is not allowed but repeats are used, the supplied value is still
            // normalised into the form expected for the output direction.
            String s = sg.getTokenValue(StandardAddress.P11);
            char c = 0;
            if (s == null || s.length() == 0) c = '\uffff';
            else
                {
                // A single character is taken literally. Longer text is decoded as a symbolic name
                // by CharHelpers.decodeSymbol.
                if (s.length() == 1) c = s.charAt(0);
                else                 c = CharHelpers.decodeSymbol(s);
                }
            putChar(toEDI, sg, StandardAddress.P11, c);
            }

        // ISA12 is cleaned by X12Version.cleanISA12 with a width of 5 before use.
        if (m_edi.canAutoFill(sg, StandardAddress.P12))
            sg.setTokenValue(StandardAddress.P12, X12Version.cleanISA12(sg.getTokenValue(StandardAddress.P12), 5));
        // Stored for IEA02 to copy and for validateIEA to compare.
        m_interchangeIdentifier = sg.getTokenValue(StandardAddress.P13);

        // Component separator
        if ("I15".equals(sg.code(StandardAddress.P16)))
            {
            // Usage slot 0 holds the component separator, with '\\' as the fallback when the value
            // is missing or invalid.
            specialCharacterFixup(toEDI, sg, 0, StandardAddress.P16, '\\');
            }

        // Reset the used control numbers for this interchange.
        m_usedGS06.clear();
        // GS06 uniqueness is therefore checked per interchange. ST02 is also cleared at each GS,
        // so it is checked per group.
        m_usedST02.clear();
        } //]

    /**
     *  Validates ISA.
     */
    protected void validateISA(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Authorization Qualifier
        checkValid(sg, StandardAddress.P1, null,   "I18", "010");

        // Security Qualifier
        checkValid(sg, StandardAddress.P3, null,   "I18", "012");

        // Sender ID Qualifier
        checkValid(sg, StandardAddress.P5, null,   "I18", "005");

        // Receiver ID Qualifier
        checkValid(sg, StandardAddress.P7, null,   "I18", "007");

        // Date
        String isa09 = gets(sg, StandardAddress.P9);
        // Only when writing EDI, a YYYY-MM-DD value becomes YYMMDD by dropping the first two year
        // digits.
        if (toEDI && isa09.matches("[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]"))
            {
            isa09 = isa09.substring(2,4) + isa09.substring(5,7) + isa09.substring(8,10);
            sg.setTokenValue(StandardAddress.P9, isa09);
            }
        // A strict six-character check. The codes and their meanings are listed at
        // checkStrictDate.
        int    erc  = checkStrictDate(6, isa09);
        // A context is built only when there is something to report, since -1 means valid.
        EDIContext ctx = (erc < 0) ? null : sg.createContext(StandardAddress.P9);
        switch (erc)
            {
            case 4:  m_edi.error(erc, "I18", "014", ctx);           break;
            case 5:
            // Too long and too short both report the actual length and the expected length of 6.
            case 6:  m_edi.error(erc, "I18", "014", ctx, Integer.toString(isa09.length()), "6"); break;
            case 11: m_edi.error(erc, "I18", "014", ctx, isa09);    break;
            // -1, the valid case, reports nothing.
            default:
            }

        // Time
        String isa10 = gets(sg, StandardAddress.P10);
        // Only when writing EDI, HH:MM becomes HHMM by removing the colon.
        if (toEDI && isa10.matches("[0-9][0-9]:[0-9][0-9]"))
            {
            isa10 = isa10.substring(0,2) + isa10.substring(3,5);
            sg.setTokenValue(StandardAddress.P10, isa10);
            }
        // ISA10 must be exactly four characters. Seconds are never read because the maximum is 4.
        erc = checkStrictTime(4, 4, isa10);
        ctx = (erc < 0) ? null : sg.createContext(StandardAddress.P10);
        switch (erc)
            {
            case 4:  m_edi.error(erc, "I18", "015", ctx);        break;
            case 5:
            case 6:  m_edi.error(erc, "I18", "015", ctx, Integer.toString(isa10.length()), "4"); break;
            case 16: m_edi.error(erc, "I18", "015", ctx, isa10); break;
            default:
            }

        // Repetition separator or standards identifier
        String  isa12     = sg.getTokenValue(StandardAddress.P12);
        // The native error code depends on the version. A five-digit ISA12 of 505 or more selects
        // 032, and anything else selects 026. For example, "00505" gives 505 and so 032, while
        // "00501" gives 026.
        boolean use32 = isa12 != null && isa12.matches("[0-9]{5}") && Numbers.toInteger(isa12) >= 505;
        String  isa11     = sg.getTokenValue(StandardAddress.P11);
        if (m_x12.usesRepeat())
            {
            // With repeats in use, a missing separator gives error 73, and a first character that
            // is not a valid separator gives error 63.
            if (isa11 == null || isa11.length() == 0)
                {
                m_edi.error(73, "I18", (use32 ? "032" : "026"), sg.createContext(StandardAddress.P11), "REPEAT", "ISA");
                }
            else if (!Symbol.isValidSeparator(isa11.charAt(0)))
                {
                m_edi.error(63, "I18", (use32 ? "032" : "026"), sg.createContext(StandardAddress.P11), CharHelpers.toError(isa11.charAt(0)), "REPEAT");
                }
            }
        else
            {
            // Without repeats, ISA11 is checked against its codelist and reported as error 217
            // instead of the default 8.
            checkValid(sg, StandardAddress.P11, 217, "I18", "002");
            }

        // Interchange control number   (I18-018)
        String isa13 = gets(sg, StandardAddress.P13);
        // ISA13 must be one to nine digits. The value is trimmed first by gets.
        if (Is.isEmpty(isa13) || isa13.length() > 9 || !Is.isDigits(isa13))
            m_edi.error(204, "I18", "018", sg.createContext(StandardAddress.P13), isa13);

        // Ack requested            (I18-019)
        checkValid(sg, StandardAddress.P14, null,      "I18", "019");

        // Test Indicator           (I18-020)
        checkValid(sg, StandardAddress.P15, null,      "I18", "020");
        } //]

    //-----------------------------------------------------------------------
    // Message segments

    /**
     *  Autofill GS.
     */
    protected void autofillGS(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Stored for validateST, which checks the message type against this functional group.
        // Because of this, GS must be autofilled before its ST is validated.
        m_functionalGroup = sg.getTokenValue(StandardAddress.P1);

        // Date: (GS04) on output, put a date in (YYYYMMDD or YYMMDD format).
        if (m_edi.canAutoFill(sg, StandardAddress.P4))
            {
            String gs04 = gets(sg, StandardAddress.P4);
            // A blank GS04 falls back to the ISA09 date. That date is null when no ISA came first.
            if (Is.isBlank(gs04))
                gs04 = m_interchangeDate; //use ISA09's date

            // Complete the date
            X12Version vi = (X12Version)m_x12.getVersionInfo();
            // The version decides whether the completed date is long (eight characters) or short
            // (six).
            gs04 = m_x12.deduceDate(gs04, vi.usesLongGS04(), true, sg.createContext(StandardAddress.P4))[0];
            sg.setTokenValue(StandardAddress.P4, gs04);
            }

        // Time: (GS05) on output, put a time in HHMM[SS[CC]] format
        // The width used is 4-8 characters.
        if (m_edi.canAutoFill(sg, StandardAddress.P5))
            {
            // The raw token is read here, not the trimmed one.
            String gs05 = sg.getTokenValue(StandardAddress.P5);
            if (Is.isBlank(gs05))
                gs05 = m_interchangeTime;
            // If GS05 and ISA10 are both blank, the current clock's HHMM is used.
            if (Is.isBlank(gs05))
                gs05 = Numbers.toString(m_x12.hour() * 100 + m_x12.minute(), 10, 4);
            // Time punctuation is stripped, so "12:30:15" becomes "123015".
            gs05 = Str.remove(gs05, ":.,-");

            // Deduce the 'width' of the time field from the current input.
            int width = (gs05.length() >= 4 && gs05.length() <= 8) ? gs05.length() : 4;
            // The width follows the input when it is 4 to 8 characters, and is 4 otherwise. For
            // example, "123015" keeps width 6, while a 3-character value is completed to 4.
            gs05 = m_x12.deduceTime(gs05, width, true, sg.createContext(StandardAddress.P5))[0];
            // The completed time replaces GS05.
            sg.setTokenValue(StandardAddress.P5, gs05);
            }

        // Have to save away the group control number for GE
        m_groupIdentifier = sg.getTokenValue(StandardAddress.P6);

        // A new functional group has started - reset some stuff
        m_usedST02.clear();
        } //]

    /**
     *  Validate GS.
     */
    protected void validateGS(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Functional ID has to be valid according to 479 codelist.
        String gs01 = gets(sg, StandardAddress.P1);
        // isValid is not gated by the codelist-check flag, so GS01 is always checked against list
        // 479. A blank value also fails.
        if (!isValid("479", gs01))
            m_edi.error(214, "716", "1", sg.createContext(StandardAddress.P1), gs01);

        // Long or short date format? This depends on the version.
        X12Version vi = (X12Version)m_x12.getVersionInfo();

        // GS04
        String gs04 = gets(sg, StandardAddress.P4);
        // Same YYYY-MM-DD to YYMMDD conversion as ISA09, applied only when writing EDI.
        if (toEDI && gs04.matches("[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]"))
            {
            gs04 = gs04.substring(2,4) + gs04.substring(5,7) + gs04.substring(8,10);
            sg.setTokenValue(StandardAddress.P4, gs04);
            }
        // The expected length is 8 when the version uses the long GS04 and 6 otherwise.
        int    erc  = checkStrictDate(vi.usesLongGS04() ? 8 : 6, gs04);
        switch (erc)
            {
            case 4:  m_edi.error(erc, "716", "30", sg.createContext(StandardAddress.P4));            break;
            case 5:
            // The error reports the actual length and the version's expected length.
            case 6:  m_edi.error(erc, "716", "30", sg.createContext(StandardAddress.P4), Integer.toString(gs04.length()), Integer.toString(vi.usesLongGS04() ? 8 : 6)); break;
            case 11: m_edi.error(erc, "716", "30", sg.createContext(StandardAddress.P4), gs04);       break;
            default:
            }

        // GS05
        String gs05 = gets(sg, StandardAddress.P5);
        // Only when writing EDI, HH:MM becomes HHMM.
        if (toEDI && gs05.matches("[0-9][0-9]:[0-9][0-9]"))
            {
            gs05 = gs05.substring(0,2) + gs05.substring(3,5);
            sg.setTokenValue(StandardAddress.P5, gs05);
            }
        else if (toEDI && gs05.matches("[0-9][0-9]:[0-9][0-9]:[0-9][0-9]"))
            {
            // HH:MM:SS becomes HHMMSS.
            gs05 = gs05.substring(0,2) + gs05.substring(3,5) + gs05.substring(6,8);
            sg.setTokenValue(StandardAddress.P5, gs05);
            }
        else if (toEDI && gs05.matches("[0-9][0-9]:[0-9][0-9]:[0-9][0-9].[0-9][0-9]?"))
            {
            // With a fraction, the character after the seconds is dropped and the one or two
            // digits after it are kept. For example, "12:30:15.5" becomes "1230155".
            gs05 = gs05.substring(0,2) + gs05.substring(3,5) + gs05.substring(6,8) + gs05.substring(9);
            sg.setTokenValue(StandardAddress.P5, gs05);
            }
        // GS05 may be 4 to 8 characters. Because the maximum is over 4, checkStrictTime also reads
        // seconds from positions 4 and 5.
        erc = checkStrictTime(4, 8, gs05);
        switch (erc)
            {
            case 4:  m_edi.error(erc, "716", "31", sg.createContext(StandardAddress.P5));           break;
            case 5:
            // Code 5 (too long) reports the maximum of 8, and code 6 (too short) reports the
            // minimum of 4.
            case 6:  m_edi.error(erc, "716", "31", sg.createContext(StandardAddress.P5), Integer.toString(gs05.length()), erc == 5 ? "8" : "4");   break;
            case 16: m_edi.error(erc, "716", "31", sg.createContext(StandardAddress.P5), gs05);      break;
            default:
            }

        // Group Control Number
        String gs06 = gets(sg, StandardAddress.P6);
        // GS06 must be one to nine digits. The error also carries the current group start count.
        if (Is.isEmpty(gs06) || gs06.length() > 9 || !Is.isDigits(gs06))
            {
            m_edi.error(205, "716", "6", sg.createContext(StandardAddress.P6), gs06, Integer.toString(m_x12.getGroupStartCount()));
            }
        // A repeat reports the group number stored for the earlier use of the same GS06.
        if (!Is.isEmpty(gs06) && m_usedGS06.containsKey(gs06))
            {
            m_edi.error(210, "716", "25", sg.createContext(StandardAddress.P6), gs06, m_usedGS06.get(gs06).toString());
            }
        // Stored even when invalid or empty. A duplicate overwrites the earlier group number, so a
        // third use reports the second one.
        m_usedGS06.put(gs06, m_x12.getGroupStartCount());

        // GS07 code   (code 455)
        String gs07 = gets(sg, StandardAddress.P7);
        // GS07 must decode in codelist 455. This check is also not gated by the codelist flag.
        if (!isValid("455", gs07))
            {
            m_edi.error(214, "716", "9", sg.createContext(StandardAddress.P7), gs07);
            }
        } //]

    /**
     *  Autofill ST.
     */
    protected void autofillST(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Pad short numeric control numbers to four digits.
        String st02 = gets(sg, StandardAddress.P2);
        // Only a non-empty, all-digit ST02 shorter than four characters is changed, and only when
        // autofill is allowed.
        if (m_edi.canAutoFill(sg, StandardAddress.P2) && !Is.isEmpty(st02) && Is.isDigits(st02) && st02.length() < 4)
            {
            // Left-padded with '0' to four characters. For example, "12" becomes "0012".
            st02 = Str.lpad(st02, 4, '0');
            // The padded value goes back into ST02. The same value, padded or not, is kept below
            // for autofillSE and validateSE.
            sg.setTokenValue(StandardAddress.P2, st02);
            }

        // Have to save away the MessageID for SE
        m_messageIdentifier = st02;
        } //]

    /**
     *  Validate ST.
     */
    protected void validateST(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Control number must be 4-9 characters and unique within the group.
        String st02 = gets(sg, StandardAddress.P2);
        // ST02 must be 4 to 9 characters. Unlike GS06, digits are not required.
        if (Is.isEmpty(st02) || st02.length() < 4 || st02.length() > 9)
            {
            m_edi.error(206, "718", "7", sg.createContext(StandardAddress.P2), st02, Integer.toString(m_x12.getMessageCount()));
            }
        // A duplicate within the group reports the message count stored for its earlier use.
        if (!Is.isEmpty(st02) && m_usedST02.containsKey(st02))
            {
            m_edi.error(211, "718", "23", sg.createContext(StandardAddress.P2), st02, m_usedST02.get(st02).toString());
            }
        // The latest message count always replaces the stored one, including for an empty or
        // duplicate ST02.
        m_usedST02.put(st02, m_x12.getMessageCount());

        // Check that the message type belongs to the functional group.
        String fgs;
        try
            { //[
            // The XTF resource for the internal version maps a message type to a comma-separated
            // list of allowed functional groups. An IOException is wrapped as a
            // ConverterException.
            fgs = (String)m_x12.getResource("XTF", m_x12.getVersionInfo().getInternalVersion(), null, true).get(m_x12.getMessageType()); //case sensitive
            } //]
        catch (IOException ioe)
            { throw new ConverterException(ioe); }

        // A message type missing from the resource skips this check. Matching is case-sensitive
        // against GS01 as stored by autofillGS.
        if (fgs!=null && !Str.in(fgs, m_functionalGroup, ',')) //case sensitive
            {
            m_edi.error(212, "718", "18", sg.createContext(StandardAddress.P1), m_x12.getMessageType(), m_functionalGroup, fgs);
            }
        } //]

    //-----------------------------------------------------------------------
    // Loop header/trailer segments

    /**
     *  Autofill LS.
     */
    protected void autofillLS(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // LS01 values are stacked so nested loops close in order. autofillLE only peeks, and
        // validateLE (or validate, when strict checks are off) pops the matching entry.
        m_usedLSLE.push(gets(sg, StandardAddress.P1));
        } //]

    protected void validateLS(Segment sg, boolean toEDI) throws ConverterException
        { //[
        } //]

    /**
     * An LE whose LE01 is blank takes the innermost open LS01. An LE with no open LS is left
     * blank. Because isBlank is false when autofill is disallowed, an explicit or locked LE01 is
     * never replaced.
     */
    protected void autofillLE(Segment sg, boolean toEDI) throws ConverterException
        { //[
        if (!m_usedLSLE.isEmpty() && isBlank(sg, StandardAddress.P1))
            sg.setTokenValue(StandardAddress.P1, m_usedLSLE.peek());
        } //]

    /**
     *  Validate LE.
     */
    protected void validateLE(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Stays empty when no LS is open, so the error then reports an empty LS01.
        String ls01    = "";
        String le01    = gets(sg, StandardAddress.P1);
        boolean busted = false;

        if (m_usedLSLE.isEmpty()) busted = true;
        else
            {
            // The entry is popped whether or not it matches, so a mismatched LE still closes its
            // loop and the next LE is compared with the enclosing LS.
            ls01 = (String)m_usedLSLE.pop();
            busted = !ls01.equals(le01);
            }

        // Error 216 covers both an LE with no open LS and an LE01 that differs from its LS01.
        if (busted) m_edi.error(216, "720", "7", sg.createContext(StandardAddress.P1), ls01, le01);
        } //]

    //-----------------------------------------------------------------------
    // Message segments

    protected void autofillSE(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // SE01 takes the segment count kept by the X12 object.
        if (m_edi.canAutoFill(sg, StandardAddress.P1))
            sg.setTokenValue(StandardAddress.P1, Integer.toString(m_x12.getSegmentCount()));
        // SE02 copies ST02 as stored by autofillST, including any zero padding added there.
        if (m_edi.canAutoFill(sg, StandardAddress.P2))
            sg.setTokenValue(StandardAddress.P2, m_messageIdentifier);
        } //]

    protected void validateSE(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // SE01 is parsed from the raw token and compared with the same segment count that
        // autofillSE writes.
        int se01 = getn(sg, StandardAddress.P1);
        if (se01 != m_x12.getSegmentCount())
            m_edi.error(209, "718", "4", sg.createContext(StandardAddress.P1), Integer.toString(m_x12.getSegmentCount()), "SE", Integer.toString(se01));

        // Message ID
        String st02 = m_messageIdentifier;
        // An all-digit ST02 is compared numerically, so "0012" and "12" match. Otherwise the
        // trimmed strings must be equal.
        if (Is.isDigits(st02))
            {
            int se02 = getn(sg, StandardAddress.P2);
            if (se02 != Numbers.toInteger(st02))
                m_edi.error(203, "718", "3", sg.createContext(StandardAddress.P2), "ST02", "SE02", st02, Integer.toString(se02));
            }
        else
            {
            // gets returns "" for a missing SE02, so the string comparison never sees null.
            String se02 = gets(sg, StandardAddress.P2);
            if (!se02.equals(st02))
                m_edi.error(203, "718", "3", sg.createContext(StandardAddress.P2), "ST02", "SE02", st02, se02);
            }
        } //]

    //-----------------------------------------------------------------------
    // Group segments

    /**
     *  Autofill GE.
     */
    protected void autofillGE(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // GE01 takes the message count and GE02 takes GS06 as saved by autofillGS.
        if (m_edi.canAutoFill(sg, StandardAddress.P1))
            sg.setTokenValue(StandardAddress.P1, Integer.toString(m_x12.getMessageCount()));
        if (m_edi.canAutoFill(sg, StandardAddress.P2))
            sg.setTokenValue(StandardAddress.P2, m_groupIdentifier);
        } //]

    /**
     *  Validate GE.
     */
    protected void validateGE(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Check the total number of transactions.
        int ge01 = getn(sg, StandardAddress.P1);
        // GE01 must equal the X12 object's message count.
        if (ge01 != m_x12.getMessageCount())
            {
            m_edi.error(208, "716", "5", sg.createContext(StandardAddress.P1), Integer.toString(m_x12.getMessageCount()), "GE", Integer.toString(ge01));
            }

        // Check that the GS06==GE02
        int ge02 = getn(sg, StandardAddress.P2);
        String gs06 = m_groupIdentifier;
        // Numeric comparison, so a GS06 of "0001" matches a GE02 of "1".
        if (ge02 != Numbers.toInteger(gs06))
            {
            m_edi.error(202, "716", "4", sg.createContext(StandardAddress.P2), "GS06", "GE02", gs06, Integer.toString(ge02));
            }
        } //]

    //-----------------------------------------------------------------------
    // Interchange segments

    /**
     *  Autofill IEA.
     */
    protected void autofillIEA(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // IEA01 takes the number of GS segments started, and IEA02 takes the saved ISA13.
        if (m_edi.canAutoFill(sg, StandardAddress.P1))
            sg.setTokenValue(StandardAddress.P1, Integer.toString(m_x12.getGroupStartCount()));
        if (m_edi.canAutoFill(sg, StandardAddress.P2))
            sg.setTokenValue(StandardAddress.P2, m_interchangeIdentifier);
        } //]

    /**
     *  Validate IEA.  Validates the control counts and that IEA02
     *  matches ISA13.
     */
    protected void validateIEA(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Validate the number of groups
        int iea01 = getn(sg, StandardAddress.P1);
        // The group count check is skipped when no GS was started. For example, an interchange
        // without groups passes whatever IEA01 holds.
        if (iea01 != m_x12.getGroupEndCount() && m_x12.getGroupStartCount() > 0)
            {
            m_edi.error(207, "I18", "021", sg.createContext(StandardAddress.P1), Integer.toString(m_x12.getGroupEndCount()), "IEA", Integer.toString(iea01));
            }

        // Validate that GS=GE
        if (m_x12.getGroupStartCount() != m_x12.getGroupEndCount())
            {
            // Unequal GS and GE totals are reported as error 213 against the whole segment.
            m_edi.error(213, "I18", "023", sg.createContext(), "GS", Integer.toString(m_x12.getGroupStartCount()), "GE", Integer.toString(m_x12.getGroupEndCount()));
            }

        // Validate that ST=SE
        if (m_x12.getHeaderCount() != m_x12.getTrailerCount())
            {
            // Unequal ST and SE totals use the same error 213, with the segment names as
            // arguments.
            m_edi.error(213, "I18", "023", sg.createContext(), "ST", Integer.toString(m_x12.getHeaderCount()), "SE", Integer.toString(m_x12.getTrailerCount()));
            }

        // Validate ISA13==IEA02
        int iea02 = getn(sg, StandardAddress.P2);
        String isa13 = m_interchangeIdentifier;
        // Numeric comparison, so leading zeros in ISA13 do not cause a mismatch.
        if (iea02 != Numbers.toInteger(isa13))
            {
            m_edi.error(201, "I18", "001", sg.createContext(StandardAddress.P2), "ISA13", "IEA02", isa13, Integer.toString(iea02));
            }
        } //]


    //-----------------------------------------------------------------------
    // Streaming Format

    /**
     * Autofill DXS.
     */
    protected void autofillDXS(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // DXS04 is stored in the same field as ISA13, so DXE fills and checks against it just as
        // IEA does.
        m_interchangeIdentifier = sg.getTokenValue(StandardAddress.P4);
        } //]

    protected void validateDXS(Segment sg, boolean toEDI) throws ConverterException
        { //[
        } //]

    /**
     * DXE01 copies DXS04, and DXE02 takes getAllMessageCount rather than the message count that GE
     * uses.
     */
    protected void autofillDXE(Segment sg, boolean toEDI) throws ConverterException
        { //[
        if (m_edi.canAutoFill(sg, StandardAddress.P1))
            sg.setTokenValue(StandardAddress.P1, m_interchangeIdentifier);
        if (m_edi.canAutoFill(sg, StandardAddress.P2))
            sg.setTokenValue(StandardAddress.P2, Integer.toString(m_x12.getAllMessageCount()));
        } //]

    /**
     *  Validate DXE.  This is simpler than IEA.
     */
    protected void validateDXE(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // Validate DXS04==DXE01
        int dxe01 = getn(sg, StandardAddress.P1);
        String dxs04 = m_interchangeIdentifier;
        // Numeric comparison of DXE01 with the saved DXS04.
        if (dxe01 != Numbers.toInteger(dxs04))
            {
            m_edi.error(201, "I18", "001", sg.createContext(StandardAddress.P1), "DXS04", "DXE01", dxs04, Integer.toString(dxe01));
            }

        // Check number of transactions is right
        int dxe02 = getn(sg, StandardAddress.P2);
        // DXE02 must equal getAllMessageCount, the same value autofillDXE writes.
        if (dxe02 != m_x12.getAllMessageCount())
            {
            m_edi.error(208, "I18", "021", sg.createContext(StandardAddress.P2), Integer.toString(m_x12.getAllMessageCount()), "DXE", Integer.toString(dxe02));
            }
        } //]

    //-----------------------------------------------------------------------
    // Totals segments

    protected void autofillCTT(Segment sg, boolean toEDI) throws ConverterException
        { //[
        // CTT01 is filled only when selectAccumulator found a count segment for this message type.
        if (m_countSegment != null && m_edi.canAutoFill(sg, StandardAddress.P1))
            sg.setTokenValue(StandardAddress.P1, Integer.toString(m_countValue));
        // Only the last ten digits of the hash are written. For example, a sum of 12345678901
        // gives 2345678901.
        if (m_hashSegment != null && m_edi.canAutoFill(sg, StandardAddress.P2))
            sg.setTokenValue(StandardAddress.P2, Long.toString(m_hashValue % 10000000000L));
        } //]

    protected void validateCTT(Segment sg, boolean toEDI) throws ConverterException
        { //[
        } //]

    //-----------------------------------------------------------------------
    // Accumulators

    private Bag    m_accumulators = null;

    /**
     * Name of the segment whose occurrences CTT01 counts. Null disables the count.
     */
    private String m_countSegment = null;
    /**
     * Incremented by incrementAccumulators(String) and zeroed by resetAccumulators.
     */
    private int    m_countValue   = 0;

    /**
     * Name of the segment whose element digits are summed into the hash. Null disables the hash.
     */
    private String m_hashSegment = null;
    /**
     * Running digit sum, zeroed when incrementAccumulators is called with a null number.
     */
    private long   m_hashValue   = 0;
    /**
     * Element position, within the hash segment, of the summed value.
     */
    private int    m_hashPos;
    /**
     * Sub-element position. It stays 0 when the resource entry gives none.
     */
    private int    m_hashSub;

    /**
     * Only the count is reset here. The hash is reset by the null-number call to
     * incrementAccumulators.
     */
    protected void resetAccumulators()
        { //[
        m_countValue = 0;
        } //]

    /**
     * When no count segment is selected, equals(null) is false and nothing is counted.
     */
    protected void incrementAccumulators(String seg)
        { //[
        if (seg.equals(m_countSegment)) m_countValue++;
        } //]

    protected void incrementAccumulators(String seg, int pos, int sub, int tri, String num)
        { //[
        // A null number marks the start of a message. It picks the accumulator settings for the
        // current message type and zeroes the hash.
        if (num == null)
            {
            selectAccumulator();
            m_hashValue = 0;
            return;
            }
        if (m_hashSegment == null) return;
        // Only the configured segment, position and sub-position contribute. Every other value is
        // ignored.
        if (pos != m_hashPos || sub != m_hashSub || !m_hashSegment.equals(seg)) return;

        // Sum the digits, skipping signs and decimal points
        long    n    = 0;
        // seen records whether a digit has appeared, so that whitespace ends the number only after
        // digits.
        boolean seen = false;
        boolean quit = false;
        for (int i = 0; i < num.length() && !quit; i++)
            {
            char c = num.charAt(i);
            switch (c)
                {
                case '+':
                case '-':
                // Signs and decimal points are skipped, so "-12.50" contributes 1250.
                case '.': break;

                case ' ':
                case '\t':
                case '\r':
                // Leading whitespace is skipped. Whitespace after a digit stops the scan, so "12
                // 34" contributes 12.
                case '\n': quit = seen; break;

                // An exponent stops the scan, so "1.5E3" contributes 15.
                case 'E': quit = true; break;

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                // Each digit shifts the running value one decimal place. For example, "407" gives
                // 4, then 40, then 407.
                case '9': seen = true; n = n * 10 + c - '0'; break;

                // Any other character, including lowercase letters, ends the number at that point.
                default:  quit = true; break;
                }
            }

        // The value from this element is added to the message's hash total.
        m_hashValue += n;
        } //]

    /**
     * Reads the entry for the current message type, in the form "CNT" or "CNT,HSH.P[.S]". For
     * example, "AAA,BBB.4.2" counts AAA and hashes element 4, sub 2 of BBB, while "AAA,BBB.4"
     * leaves the sub at 0.
     */
    private void selectAccumulator()
        { //[
        m_countSegment = null;
        m_hashSegment  = null;
        m_hashPos      = 0;
        m_hashSub      = 0;
        // All settings are cleared first, so a missing resource or message type leaves both
        // accumulators disabled.
        if (m_accumulators == null) return;

        String s = m_x12.getMessageType();
        if (s == null) return;

        // The accumulator resource maps a message type to its configuration string.
        s = (String)m_accumulators.get(s);
        if (s != null)
            {
            int p = s.indexOf(',');
            // With no comma, only a count segment is configured.
            if (p == -1) m_countSegment = s;
            else
                {
                m_countSegment = s.substring(0, p);
                s = s.substring(p+1);
                p = s.indexOf('.');
                m_hashSegment = s.substring(0, p);
                s = s.substring(p+1);
                p = s.indexOf('.');
                // Without a second dot, only the element position is given.
                if (p == -1) m_hashPos = Integer.parseInt(s);
                else
                    {
                    m_hashPos = Integer.parseInt(s.substring(0, p));
                    m_hashSub = Integer.parseInt(s.substring(p+1));
                    }
                }
            }
        } //]

    /**
     * A null version clears the accumulator resource. Otherwise the resource for that prefix,
     * version and segment is loaded through the X12 object.
     */
    protected void loadAccumulators(String prefix, String version, String segment) throws IOException
        { //[
        if (version == null)
            m_accumulators = null;
        else
            m_accumulators = m_x12.getResource(prefix, version, segment, false);
        } //]

    //-----------------------------------------------------------------------
    // Date, Time checks

    /*
     * Returns a code if the date is in the wrong format.
     *   -1  valid date
     *    4  empty date
     *    5  length too big
     *    6  length too small
     *   11  invalid value
     */
    public int checkStrictDate(int length, String date)
        { //[
        // The checks run in order: empty first, then length, then value.
        if (Is.isEmpty(date)) return 4;
        if (date.length() > length) return 5;
        if (date.length() < length) return 6;

        // Day and month are the last four characters. The year is whatever comes before them: two
        // digits for length 6 and four for length 8.
        int dd = Numbers.toInteger(10, date, length-2, 2);
        int mm = Numbers.toInteger(10, date, length-4, 2);
        int yr = Numbers.toInteger(10, date, 0,        length-4);

        if (mm < 1 || mm > 12) return 11;
        if (dd < 1 || dd > 31) return 11;
        // A year of zero is rejected only in the eight-character form.
        if (length == 8 && yr == 0) return 11;
        // Rejects day 31 for the 30-day months.
        if (dd == 31 && (mm == 4 || mm == 6 || mm == 9 || mm == 11)) return 11;
        if (mm == 2 && dd > 29) return 11;
        // Century years not divisible by 400 lose 29 February. For example, year 1900 with day 29
        // returns 11.
        if (mm == 2 && yr % 100 == 0 && yr % 400 != 0 && dd > 28) return 11;
        // Other years not divisible by 4 lose 29 February. A two-digit year of 00 counts as a leap
        // year because 0 % 4 is 0.
        if (mm == 2 && yr %   4 != 0 && dd > 28) return 11;

        return -1;
        } //]

    /*
     * Returns a code if the time is in the wrong format.
     *   -1  valid time
     *    4  empty time
     *    5  length too big
     *    6  length too small
     *   16  invalid value
     */
    public int checkStrictTime(int minimum, int maximum, String time)
        { //[
        // The checks run in order: empty first, then length, then value.
        if (Is.isEmpty(time)) return 4;
        if (time.length() > maximum) return 5;
        if (time.length() < minimum) return 6;

        // Hours and minutes are always the first four characters.
        int hh = Numbers.toInteger(10, time, 0, 2);
        int mm = Numbers.toInteger(10, time, 2, 2);
        // Seconds are read only when the allowed maximum is over 4. With ISA10's fixed 4 they
        // count as 0.
        int ss = maximum > 4 ? Numbers.toInteger(10, time, 4, 2) : 0;

        // Hour 24 or minute 60 are rejected. For example, "2460" returns 16.
        if (hh > 23 || mm > 59 || ss > 59) return 16;

        return -1;
        } //]

    //-----------------------------------------------------------------------
    // Helpers

    private void specialCharacterFixup(boolean toEDI, Segment sg, int usage, Address address, char standard) throws ConverterException
        { //[
        // The Symbol object holds the separators by usage slot. Its value for this usage is
        // written back at the end in both directions.
        Symbol s = m_edi.getSymbol();
        if (toEDI)
            {
            // The element label used in messages is built from the address position, two
            // characters wide.
            String  element = "ISA" + Numbers.toString(address.getPos(), 10, 2);
            EDIContext context = sg.createContext(address);
            String  name    = Symbol.getNameFromUsage(usage);

            String c = sg.getTokenValue(address);
            // A missing separator is a warning when autofill is on and an error otherwise.
            if (c == null || c.length() == 0)
                {
                if (m_edi.hasAutoFill())
                    m_edi.warning(73, context, name, element);
                else
                    m_edi.error(73, context, name, element);
                // The standard character is used only when no separator has been set yet for this
                // usage.
                if (s.peekGeneric(usage) == '\uffff')
                    s.setGeneric(usage, standard, 2);
                }
            else
                {
                char sep;
                // Multi-character text is treated as a symbolic name and decoded.
                if (c.length() == 1) sep = c.charAt(0);
                else                 sep = CharHelpers.decodeSymbol(c);

                // If the char could not be decoded or is not a valid separator, warn
                if (sep != '\uffff' && Symbol.isValidSeparator(sep))
                    {
                    // A supplied valid separator is stored with 3 as the last argument, while
                    // fallbacks use 2.
                    s.setGeneric(usage, sep, 3);
                    }
                else
                    {
                    if (m_edi.hasAutoFill())
                        m_edi.warning(61, context, c, name);
                    else
                        m_edi.error(61, context, c, name);
                    // An undecodable or invalid value is replaced by the standard character even
                    // if one was already set.
                    s.setGeneric(usage, standard, 2);
                    }
                }
            }

        // Put the value back, always.
        putChar(toEDI, sg, address, s.charGeneric(usage));
        } //]

    private void putChar(boolean toEDI, Segment sg, Address address, char c) throws ConverterException
        { //[
        String s = (c == '\uffff') ? null
                 : toEDI ? Character.toString(c)
                         : CharHelpers.encodeSymbol(c);
        sg.setTokenValue(address, s);
        } //]


    // Get string (trimmed)
    private String gets(Segment sg, Address address)
        { //[
        // Never returns null, so callers can call String methods and compare directly.
        String s = sg.getTokenValue(address);
        if (s == null) return "";
        return s.trim();
        } //]

    // Get numeric
    private int getn(Segment sg, Address address)
        { //[
        // Parses the untrimmed token with Numbers.toInteger.
        return Numbers.toInteger(sg.getTokenValue(address));
        } //]

    // See if the token value is valid for a codelist
    private boolean isValid(String code, String value) throws ConverterException
        { //[
        // A blank value is never valid. An IOException from the codelist lookup is wrapped as a
        // ConverterException.
        try { return !Is.isBlank(value) && m_x12.decodeValue(code, value) != null; }
        catch (IOException ioe) { throw new ConverterException(ioe); }
        } //]

    // Report an error if the token value is not valid for its codelist
    private void checkValid(Segment sg, Address address, Integer erc, String nativeTable, String nativeError) throws ConverterException
        { //[
        // Skipped entirely when codelist checking is off.
        if (!m_edi.getCheckCodelist()) return;

        try
            {
            // The codelist comes from the element's own code. A null erc reports the general error
            // 8.
            String table = sg.code(address);
            String value = sg.getTokenValue(address);
            if (Is.isBlank(value) || m_x12.decodeValue(table, value) == null)
                m_edi.error(erc == null ? 8 : erc, nativeTable, nativeError, sg.createContext(address), value, table);
            }
        catch (IOException ioe) { throw new ConverterException(ioe); }
        } //]

    private boolean isBlank(Segment sg, Address address)
        { //[
        // Returns false when autofill is not allowed, so callers never overwrite a value they may
        // not fill.
        if (!m_edi.canAutoFill(sg, address)) return false;
        return Is.isBlank(sg.getTokenValue(address));
        } //]

    //-----------------------------------------------------------------------
    // Data members

    private X12   m_x12;
    /**
     * Source of the autofill permissions, strictness and codelist flags, the separators and error
     * reporting.
     */
    private EDI m_edi;

    /**
     * Maps each GS06 used in the current interchange to the group start count when it was last
     * seen.
     */
    private Map<String,Integer> m_usedGS06 = new HashMap<>(); //int
    /**
     * Maps each ST02 used in the current group to the message count when it was last seen.
     */
    private Map<String,Integer> m_usedST02 = new HashMap<>(); //int

    /**
     * LS01 values of the open loops, innermost on top.
     */
    private Stack<String>       m_usedLSLE = new Stack<>();

    /**
     * ISA13 or DXS04, whichever header came last.
     */
    private String m_interchangeIdentifier;
    /**
     * ISA09 and ISA10 as they stand after autofillISA. They are the fallbacks for GS04 and GS05.
     */
    private String m_interchangeDate;
    private String m_interchangeTime;
    /**
     * GS06, read back by GE.
     */
    private String m_groupIdentifier;
    /**
     * ST02 after any padding, read back by SE.
     */
    private String m_messageIdentifier;
    /**
     * GS01, used by validateST.
     */
    private String m_functionalGroup;

    } //X12Autofiller
