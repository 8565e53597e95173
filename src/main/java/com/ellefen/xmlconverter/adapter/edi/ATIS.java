/*
 * Specializes the X12 dialect under the name ATIS. It sniffs with fixed X12 sniff arguments, and
 * its resource lookups for XTB tables try XTA tables first. intercept looks up a per-code XTA
 * table for a coded element and merges matching tables from getExtras over it. loadInterceptions
 * builds m_intercepts from the XTA table of one version and release, grouping codes by scope.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

//-------------------------------------------------------------------------
// /adapter/edi/ATIS
//-------------------------------------------------------------------------
public class ATIS extends X12
{
    // ---------------------------------------------------------------------
    /** Construct */
    //
    ATIS(EDI spec, UnoWriter uno, Parser parser) throws ConverterException
    {
        super(spec, uno, parser);
        // The return value of this check is not used.
        ConverterFactory.isAuthorized(1);
    }

    public String getName()
    {
        return "ATIS";
    }

    // ---------------------------------------------------------------------
    /** XTB lookups try the XTA tables first */
    //
    public Bag getResource(String type, String release, String name, boolean mustExist) throws IOException
    {
        Bag rc = null;
        // XTB requests try XTA first, which need not exist. When that returns null, the requested
        // type is loaded with the caller's mustExist.
        if (type.equals("XTB"))
            rc = super.getResource("XTA", release, name, false);

        return (rc != null) ? rc : super.getResource(type, release, name, mustExist);
    }

    // ---------------------------------------------------------------------
    /** Get intercepted versions of coded element info */
    //
    Object intercept(String element, String code, String segment) throws IOException
    {
        // The lookup key is segment-element-code, with the code cut down to uppercase letters and
        // digits and each '.' turned into '-'; for example, segment N1, element 98 and code 1.2
        // give N1-98-1-2.
        StrBuilder s = new StrBuilder();
        s.append(segment);
        s.append('-');
        s.append(element);
        s.append('-');
        for (int i = 0; i < code.length(); i++)
        {
            char c = code.charAt(i);
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')
                s.append(c);
            else if (c == '.')
                s.append('-');
        }
        // A missing table returns NO_TABLE_MARKER rather than null.
        Bag bag = getResource("XTA", getVerRel(), s.toString(), false);
        if (bag == null)
            return NO_TABLE_MARKER;

        Map extras = getExtras();
        // Extras are keyed with dots, so the example key becomes N1.98.1.2.
        String extrasKey = s.toString().replace('-', '.');
        boolean override = false;
        // Scope 1 reads the '*' map and scope 2 the map for the current version and release,
        // merged in that order.
        for (int scope = 1; scope <= 2; scope++)
        {
            Map set = (Map) extras.get(scope == 1 ? "*" : getVerRel());
            if (set == null)
                continue;
            Map table = (Map) set.get(extrasKey);
            if (table == null)
                continue;
            // The merges go into a new Bag built from the found one, so the Bag returned by
            // getResource is not written to.
            if (!override)
                bag = new Bag(bag);
            override = true;
            bag.putAll(table);
        }
        return bag;
    }

    // ---------------------------------------------------------------------
    /** Sniff for ATIS stream */
    //
    static boolean sniffATIS(EDI edi, Parser parser) throws IOException
    {
        return sniffX12(edi, parser, "559", "TI", 100);
    }

    // ---------------------------------------------------------------------
    /** Set up xtb override list */
    //
    protected void loadInterceptions(String verRel) throws IOException
    {
        // A null version and release clears the interceptions.
        if (verRel == null)
        {
            m_intercepts = null;
            return;
        }
        Bag bag = new Bag(getResource("XTA", verRel, null, true));
        Iterator it = bag.entryIterator();
        Map result = new TreeMap();
        String[] DEFAULT = new String[] { };
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            // The scope is the key text before its first '.'; each value is a comma list with
            // spaces and tabs removed before splitting.
            String scope = name.substring(0, name.indexOf('.'));
            String[] codes = Str.split(((String)entry.getValue()).replaceAll("[ \t]", ""), ',');
            // Each entry's value is replaced by its split code array.
            bag.put(name, codes);
            // The codes of all keys that share a scope are joined into one sorted array without
            // duplicates; for example, N1.98 = A, B and N1.66 = B,C give N1 mapped to A, B, C.
            Set x = new TreeSet();
            int len = codes.length;
            for (int i = 0; i < len; i++)
                x.add(codes[i]);
            String[] codesBefore = (String[]) result.get(scope);
            if (codesBefore == null)
                codesBefore = DEFAULT;
            for (int i = 0; i < codesBefore.length; i++)
                x.add(codesBefore[i]);
            if (x.size() == 0)
                result.remove(scope);
            else
                result.put(scope, x.toArray(DEFAULT));
        }
        // The full keys, each with its own array, are added beside the scope unions.
        result.putAll(bag);
        m_intercepts = result;
    }
}
