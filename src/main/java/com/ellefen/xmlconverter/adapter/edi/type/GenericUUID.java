/*
 * Converts a UUID between its text form and a sixteen-character EDI field in which each character
 * holds one byte, most significant first. toEDI reads hex digit pairs from any text. toXML
 * rebuilds a java.util.UUID from the sixteen bytes and returns its canonical string with a
 * readable description of its version and variant. For time-based UUIDs, that description also
 * gives the node, the time and the clock sequence. sample produces random text in the 8-4-4-4-12
 * layout that toEDI accepts.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * <p>Universally-Unique Identifier (UUID).
 * </p>
 */
public class GenericUUID extends GenericProtoType
	{
	/**
	 * Default constructor.
	 */
	public GenericUUID()
		{
		m_scale = -1000;
		}
	
	/**
	 * {@inheritDoc}
	 */
	public String getExternalName()
		{
		return "UUID";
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
		return "java.util.UUID";
		}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
		{
		return "UUID";
		}

	/**
	 * Always returns true.
	 * @see #isUnsignedNumeric()
	 */
	public boolean isNumeric()
		{
		return true;
		}
	
	/**
	 * Always returns true.
	 * @see #isNumeric()
	 */
	public boolean isUnsignedNumeric()
		{
		return true;
		} 

	/**
	 * {@inheritDoc}
	 */
	public int length()
		{
		return 16;
		}

	/**
	 * {@inheritDoc}
	 */
	public char[] padding()
		{
		return new char[] { '0', '\uffff' };
		}

	/**
	 * {@inheritDoc}
	 */
	public String sample(Runtype rt)
		{
		// Fills 36 random hex digits, then overwrites positions 8, 13, 18 and 23 with hyphens to
		// give the 8-4-4-4-12 layout.
		char[] cbuf = new char[36];
		for (int i=0;i<cbuf.length;i++) 
			cbuf[i] = "0123456789abcdef".charAt(Numbers.random(0,15));
		cbuf[8] = cbuf[13] = cbuf[18] = cbuf[23] = '-';
		return new String(cbuf);
		}

	/**
	 * {@inheritDoc}
	 */
	public DataTypeFacet[] getFacets()
		{
		return FACETS;
		}

	/**
	 * No facets, so this array is empty.
	 */
	public static final DataTypeFacet[] FACETS = new DataTypeFacet[0];
	
	public String toEDI(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		if (raw == null) raw = "";
		char[] cbuf = new char[16];
		// h holds a pending high nibble, or -1 when there is none; used counts the bytes written
		// and ends the loop at sixteen, so any extra digits are ignored.
		int h = -1;
		int used = 0;
		// Pairs hex digits into bytes; non-hex characters are skipped.
		for (int i=0;(i < raw.length()) && (used < 16);i++)
			if (h == -1) h = Numbers.fromHex(raw.charAt(i));
			else
				{
				int l = Numbers.fromHex(raw.charAt(i));
				if (l != -1)
					{
					// Example: the digits 3f give 3*16+15 = 63 as one character; in a full UUID
					// string the hyphens are skipped and its 32 digits fill all sixteen bytes.
					cbuf[used++] = (char) (h * 16 + l); 
					h = -1;
					}
				}
		// A short value is reported and zero-filled; without a dialect no report is made, and the
		// unused slots keep Java's default of zero.
		if ((dialect != null) && (used != 16))
			{
			dialect.getEDI().error(166,context,getExternalName(),"16",""+used);
			while (used < 16) cbuf[used++] = 0;
			}
		return new String(cbuf);
		}
	
	//---------------------------------------------------------
	
	private UUID getUUIDFromCharArray(char[] cbuf)
		{
		// The first eight characters form the most significant 64 bits and the last eight the
		// least significant, big endian; the 0xff mask keeps only each character's low byte.
		long h7 = (((long) cbuf[ 0])&0xff) << 56;
		long h6 = (((long) cbuf[ 1])&0xff) << 48;
		long h5 = (((long) cbuf[ 2])&0xff) << 40;
		long h4 = (((long) cbuf[ 3])&0xff) << 32;
		long h3 = (((long) cbuf[ 4])&0xff) << 24;
		long h2 = (((long) cbuf[ 5])&0xff) << 16;
		long h1 = (((long) cbuf[ 6])&0xff) <<  8;
		long h0 = (((long) cbuf[ 7])&0xff) <<  0;
		long l7 = (((long) cbuf[ 8])&0xff) << 56;
		long l6 = (((long) cbuf[ 9])&0xff) << 48;
		long l5 = (((long) cbuf[10])&0xff) << 40;
		long l4 = (((long) cbuf[11])&0xff) << 32;
		long l3 = (((long) cbuf[12])&0xff) << 24;
		long l2 = (((long) cbuf[13])&0xff) << 16;
		long l1 = (((long) cbuf[14])&0xff) <<  8;
		long l0 = (((long) cbuf[15])&0xff) <<  0;
		return new UUID
			(
			h7 | h6 | h5 | h4 | h3 | h2 | h1 | h0,
			l7 | l6 | l5 | l4 | l3 | l2 | l1 | l0
			);
		}

	public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		// Basic validations...
		String[] enough = validateRawSize(dialect,rt,context,raw);
		// When validateRawSize returns an array, that array is returned instead, so the
		// sixteen-character read below runs only when it returns null.
		if (enough != null) return enough;
		
		UUID uuid = getUUIDFromCharArray(raw.toCharArray());
		
		StrBuilder sb = new StrBuilder();
		sb.append(getUUIDVersion(uuid));
		sb.append("; ").append(getUUIDVariant(uuid));
		// node, timestamp and clockSequence throw UnsupportedOperationException for UUIDs that are
		// not version 1, so they are read only inside this check.
		if (uuid.version() == 1)
			{
			if (uuid.node() != 0L)
				sb.append("; Node ").append(Str.lpad(Long.toHexString(uuid.node()),12,'0'));
			if (uuid.timestamp() != 0L)
				{
				// Dividing by 10000 turns the 100-nanosecond units into the milliseconds that Date
				// expects.
				SimpleDateFormat sdf = buildSimpleDateFormat("");
				// The timestamp counts 100ns units since 1582-10-15; 0x01B21DD213814000 of them
				// lie before 1970-01-01.
				sb.append("; ").append(sdf.format(new Date((uuid.timestamp() - 0x01B21DD213814000L) / 10000L)));
				}
			if (uuid.clockSequence() != 0) sb.append("; Sequence ").append(uuid.clockSequence());
			}

		// The first element is the canonical lowercase text, such as
		// 123e4567-e89b-12d3-a456-426614174000, and the second is the built description.
		return new String[] { uuid.toString(), sb.toString() };
		}
	
	//---------------------------------------------------------
	
	private String getUUIDVersion(UUID uuid)
		{
		// Versions outside 1–5 are shown by number only, for example "Version 7".
		switch (uuid.version())
			{
			case 1 : return "Version 1: Time-based UUID";
			case 2 : return "Version 2: DCE security UUID";
			case 3 : return "Version 3: Name-based UUID using MD5";
			case 4 : return "Version 4: Randomly generated UUID";
			case 5 : return "Version 5: Name-based UUID using SHA-1";
			default: return "Version "+uuid.version();
			}
		}
	
	private String getUUIDVariant(UUID uuid)
		{
		// UUID.variant reports 0, 2, 6 or 7, and each of these has its own label.
		switch (uuid.variant())
			{
			case 0 : return "Variant 0: Reserved for NCS backward compatibility";
			case 2 : return "Variant 2: The Leach-Salz variant";
			case 6 : return "Variant 6: Reserved, Microsoft Corporation backward compatibility";
			case 7 : return "Variant 7: Reserved for future definition";
			default: return "Variant "+uuid.variant();
			}
		}
	}
