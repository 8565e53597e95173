/*
 * Converts an IP address between XML text and a sixteen-character EDI field in which each
 * character carries one byte of an IPv6 address, most significant first. IPv4 input is re-encoded
 * as an IPv4-compatible IPv6 address: twelve zero bytes followed by the four IPv4 bytes. In toEDI
 * this input is resolved text, and in toXML it is sixteen stored bytes that InetAddress reads as
 * IPv4-mapped. Failures are reported through the dialect's EDI object and replaced by the shared
 * ::1 loopback. toXML returns the textual address and, when the runtype enables name lookup, a
 * host name.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * <p>Internet Protocol v6 numeric address, accepting either IPv6 or 
 * IPv4 data, producing IPv4-compatible IPv6 addresses.
 * There may also be a separate name format, stored as a pair of 
 * character strings.
 * </p>
 */
public class GenericInet6Address extends GenericProtoType
	{
	/**
	 * {@inheritDoc}
	 */
	public String getExternalName()
		{
		return "";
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
		return "";
		}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
		{
		return "";
		}

	/**
	 * Always returns sixteen.
	 * @see #padding()
	 */
	public int length()
		{
		return 16;
		}

	/**
	 * Zero-filled, big endian.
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
		return "";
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
		DataTypeFacet.INETNAME,
		};
	
	/*-------------------------------------------------------------------------*/
	/* Internal code                                                           */
	/*-------------------------------------------------------------------------*/
	
	private static final Inet6Address IPv6_LOOPBACK = getLoopback();
	
	/**
	 * Builds ::1 from fifteen zero bytes and a final 1; these bytes are not in the IPv4-mapped
	 * form, so getByAddress returns an Inet6Address.
	 */
	private static Inet6Address getLoopback()
		{
		try { return (Inet6Address) InetAddress.getByAddress(new byte[] { 0,0, 0,0, 0,0, 0,0, 0,0, 0,0, 0,0, 0,1 }); }
		catch (UnknownHostException uhe) { return null; }
		}

	public String toEDI(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		String host = Str.trim(raw);
		if (host.length() == 0) host = null;
		
		InetAddress i6 = null;
		// Accepts IPv6 text, IPv4 text or a host name; a blank value, passed on as null, resolves
		// to a loopback address.
		try { i6 = InetAddress.getByName(host); }
		catch (UnknownHostException uhe)
			{
			dialect.getEDI().error(185,uhe,context,host,"");
			i6 = IPv6_LOOPBACK;
			}
		if (i6 instanceof Inet4Address)
			{
			byte[] bbuf = new byte[16];
			Arrays.fill(bbuf,(byte) 0);
			System.arraycopy(i6.getAddress(),0,bbuf,12,4);
			try { i6 = InetAddress.getByAddress(bbuf); }
			catch (UnknownHostException uhe)
				{
				dialect.getEDI().error(187,uhe,context,host);
				i6 = IPv6_LOOPBACK;
				}
			}
		if (!(i6 instanceof Inet6Address))
			{
			dialect.getEDI().error(185,context,host,"");
			i6 = IPv6_LOOPBACK;
			}
		byte[] bbuf = i6.getAddress();
		char[] cbuf = new char[bbuf.length];
		// The 0xff mask maps each signed byte into 0–255, so byte -1 becomes U+00FF rather than
		// U+FFFF.
		for (int i=0;i<bbuf.length;i++) cbuf[i] = (char)(bbuf[i]&0xff);
		return new String(cbuf);
		}

	public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		// Basic validations...
		validateRawSize(dialect,rt,context,raw);
		GenericRuntype grt = (GenericRuntype) rt;
		
		byte[] bbuf = new byte[16];
		// Only the low byte of each of the first sixteen characters is kept, so raw must hold at
		// least sixteen characters.
		for (int i=0;i<bbuf.length;i++) bbuf[i] = (byte) raw.charAt(i);
		InetAddress i6 = null;
		try { i6 = InetAddress.getByAddress(bbuf); }
		catch (UnknownHostException uhe)
			{
			dialect.getEDI().error(185,uhe,context,hexify(raw),"");
			i6 = IPv6_LOOPBACK;
			}
		// Stored ::ffff:a.b.c.d bytes come back from getByAddress as an Inet4Address and are
		// rewritten here as ::a.b.c.d, so the mapped form is not produced.
		if (i6 instanceof Inet4Address)
			{
			// bbuf is reused: it is cleared, then the four IPv4 bytes are copied into positions 12
			// to 15.
			Arrays.fill(bbuf,(byte) 0);
			System.arraycopy(i6.getAddress(),0,bbuf,12,4);
			try { i6 = InetAddress.getByAddress(bbuf); }
			catch (UnknownHostException uhe)
				{
				dialect.getEDI().error(187,uhe,context,hexify(raw));
				i6 = IPv6_LOOPBACK;
				}
			}
		if (!(i6 instanceof Inet6Address))
			{
			dialect.getEDI().error(186,context,hexify(raw),"");
			i6 = IPv6_LOOPBACK;
			}
		
		String addr = i6.getHostAddress();
		// getHostName does a reverse lookup and returns the address text when no name is found;
		// the next line turns that case into a null name.
		String name = (grt.getInetNameLookup())? i6.getHostName(): null;
		if (addr.equals(name)) name = null;
		
		return new String[] { addr, name };
		}
	}
