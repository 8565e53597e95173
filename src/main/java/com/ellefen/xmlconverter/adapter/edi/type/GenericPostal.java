/*
 * Converts a postal address between separator-delimited parts and a single line of text. toEDI
 * joins parts 0 and 1, optionally with a comma, appends part 4, and fits the result to the
 * runtype's minimum and maximum lengths. toXML hands the text to parse, which works backwards from
 * the end. parse first peels off a postal code, normalises its punctuation and tests it against
 * the USA and Canadian patterns. It then finds the shortest suffix longer than two characters that
 * names a region in the lookup table, and the rest becomes the city. The lookup table is loaded
 * once, by the static initializer, from a repository table.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericComposite;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <p>Postal or ZIP address. Parses USA and Canadian postal codes
 * and looks up states/provinces from the postal table.
 * </p>
 */
public class GenericPostal extends GenericProtoType implements GenericComposite
	{
	/**
	 * {@inheritDoc}
	 */
	public String getExternalName()
		{
		return "POSTAL";
		}

	/**
	 * {@inheritDoc}
	 */
	public String getInternalName()
		{
		return "";
		}

	/**
	 * {@inheritDoc}
	 */
	public String getJavaType()
		{
		return "String";
		}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
		{
		return "Postal";
		}

	/**
	 * {@inheritDoc}
	 */
	public int length()
		{
		return -1;
		}

	/**
	 * {@inheritDoc}
	 */
	public char[] padding()
		{
		return new char[] { '\uffff',' ' };
		}

	/**
	 * {@inheritDoc}
	 */
	public DataTypeFacet[] getFacets()
		{
		return FACETS;
		}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]
		{
		DataTypeFacet.COMMA,
		DataTypeFacet.SAMPLE,
		};
	
	/**
	 * One table row, shared by every key that names the same region: its code, its country and its
	 * first listed name.
	 */
	private static class Middle
		{
		String two;
		String name;
		String country;
		private Middle(String state,String country,String name)
			{
			this.two     = state;
			this.country = country;
			this.name    = name;
			}
		}

	/**
	 * Maps both the two-character code and each upper-cased name to the same Middle; a later row
	 * with the same key replaces an earlier one.
	 */
	private static final Map<String,Middle> _middle = new HashMap<String,Middle>();
	private static final Pattern USA_ZIP_PATTERN = Pattern.compile("");
	private static final Pattern CANADA_POSTAL_PATTERN = Pattern.compile("");
	
	static
		{
		try
			{
			for 
				(
				Map.Entry<String,Object> combo:
					Repository.getVersionedTable("ZTX-POSTAL").entrySet()
				)
				{
				// Each key holds the country in characters 0–1 and the code in characters 3–4, so
				// a key shorter than five characters throws here.
				String country = combo.getKey().substring(0,2);
				String state = combo.getKey().substring(3,5);
				// The value is a semicolon-separated list of names; the first becomes the stored
				// name, and every name is registered as a key.
				String[] names = Str.split(combo.getValue().toString(),';');
				Middle middle = new Middle(state,country,names[0]);
				_middle.put(state,middle);
				for (String name : names)
					{
					_middle.put(name.toUpperCase(),middle);
					}
				}
			}
		catch (IOException ioe) { throw new ExceptionInInitializerError(ioe); }
		}

	public String toEDI(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		String cooked;
		if ((raw == null) || (raw.trim().length() == 0)) cooked = "";
		else
			{
			// Parts are used by position; parts 2 and 3 are not read here.
			String[] parts = Str.split(raw,SEPARATOR);
			StrBuilder sb = new StrBuilder();
			if (parts[0].length() > 0)
				{
				sb.append(parts[0].trim());
				if ((parts.length > 1) && (parts[1].length() > 0))
					{
					// The comma facet picks the joiner: for parts Sampletown, NY and 12345 at
					// index 4 this gives "Sampletown, NY 12345", or "Sampletown NY 12345" without
					// the facet.
					sb.append((((GenericRuntype)rt).getComma())? ", ": " ");
					}
				}
			if ((parts.length > 1) && (parts[1].length() > 0)) 
				sb.append(parts[1].trim());
			if ((parts.length > 4) && (parts[4].length() > 0)) 
				{
				if (sb.length() > 0) sb.append(' ');
				sb.append(parts[4].trim());
				}
			cooked = sb.toString();
			}
		// A result shorter than the minimum is right-padded with spaces; when validateCookedSize
		// rejects the length, the text is cut to the maximum.
		if (cooked.length() < rt.minimum()) return Str.rpad(cooked,rt.minimum(),' ');
		if (!validateCookedSize(dialect,rt,context,cooked))
			return cooked.substring(0,rt.maximum());
		return cooked;
		}

	public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		return parse(raw);
		}
	
	/**
	 * Returns a sample value, a postal address in
	 * the United States of America.
	 */
	public String sample(Runtype rt)
		{
		return "Sampletown, NY 12345-6789";
		}
	
	/*-------------------------------------------------------------------------*/
	/* Internal code                                                           */
	/*-------------------------------------------------------------------------*/
	
	public static String[] parse(String address)
		{
		StringBuilder sb = new StringBuilder();
		address = address.trim().replaceAll("",  " ");
		
		// Repeats until no double space remains, so any run of spaces shrinks to one.
		for (int i=address.indexOf("  "); i>-1; i=address.indexOf("  "))
			{
			address = address.replace("  ", " ");
			}
		
		int end;
		// Walks back from the end collecting characters and skipping hyphens. A space stops the
		// walk only once five or more characters are held, so "12345-6789" and "K1A 0B1" are each
		// gathered whole. end is left just past the stopping space.
		for (end=address.length(); end>0; end--)
			{
			char c = address.charAt(end-1);
			if (c == '-') continue; // ignore
			if (c == ' ')
				{
				if (sb.length() >= 5) break;
				}
			else sb.insert(0,c);
			}
		
		// Six characters get a space after the third (K1A0B1 becomes K1A 0B1), and nine get a
		// hyphen after the fifth (123456789 becomes 12345-6789).
		if (sb.length() == 6) sb.insert(3,' ');
		if (sb.length() == 9) sb.insert(5,'-');
		String zip = sb.toString();
		
		// Determine the country and cut off the zip code.
		String country = "";
        // When neither pattern accepts the code, the code is discarded and end is reset, so the
        // whole address is searched for a region.
        if (USA_ZIP_PATTERN.matcher(zip).matches()) country = "";
        else if (CANADA_POSTAL_PATTERN.matcher(zip).matches()) country = "";
        else { zip = ""; end = address.length(); }
		
        for (;(end>0) && (address.charAt(end-1) == ' '); end--) {};
		
		String state = null;
		sb.setLength(0);
		int before = end;
		// Grows a suffix one character at a time and looks it up both as written and with spaces
		// removed; a hit counts only when the suffix exceeds two characters. For "Sampletown, NY",
		// the suffix "NY" is too short, but " NY" matches through its space-free form.
		for (;end>0; end--)
			{
			char c = address.charAt(end-1);
			sb.insert(0,c);
			String s = sb.toString().toUpperCase();
			Middle middle = _middle.get(s);
			if (middle == null) middle = _middle.get(s.replace(" ",""));
			if ((middle != null) && (s.length() > 2))
				{
				state = middle.two;
				country = middle.country;
				// Keeps the suffix's first character out of the city, doing the decrement that
				// break skips.
				end--;
				break;
				}
			}
		// When no region is found, everything before the postal code stays in the city.
		if (state == null) { state = ""; end = before; }
		
		for (;(end>0) && (address.charAt(end-1) == ' '); end--) {};
		sb.setLength(0);
		String city = address.substring(0,end);
		if (city.endsWith("") && state.equals("")) { city = city.substring(0,city.length()-2); state = ""; }
		else if (city.endsWith(" West") && state.equals("")) { city = city.substring(0,city.length()-5); state = ""; }

		Middle middle = _middle.get(state);
		return new String[] { 
			 };
		}
	}
