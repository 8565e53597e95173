/*
 * Converts an IPv4 address between XML text and a four-character EDI field in which each character
 * carries one address byte, most significant first. toEDI resolves the text, which may be a dotted
 * quad or a host name, through InetAddress. toXML rebuilds the address from the four characters
 * and returns the dotted quad and, when the runtype enables name lookup, a host name. Both
 * directions report problems through the dialect's EDI object and continue with the shared IPv4
 * loopback, so a bad value still produces a result of the right shape.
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

/**
 * <p>Internet Protocol v4 numeric address, the dotted-quad format of
 * InetAddress. Optionally, there may also be a name, stored as a pair
 * of character strings.
 * </p>
 */
public class GenericInet4Address extends GenericProtoType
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
	 * Always returns four.
	 * @see #padding()
	 */
	public int length()
		{
		return 4;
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
	
	private static final Inet4Address IPv4_LOOPBACK = getLoopback();
	
	/**
	 * Resolves the loopback once for the static field; InetAddress.getByName(null) answers with a
	 * loopback address without any network lookup.
	 */
	private static Inet4Address getLoopback()
		{
		try { return (Inet4Address) InetAddress.getByName(null); }
		catch (UnknownHostException uhe) { return null; }
		}

	public String toEDI(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		String host = Str.trim(raw);
		// A blank value is passed on as null, which getByName answers with a loopback address, so
		// empty input converts without an error.
		if (host.length() == 0) host = null;
		
		InetAddress i4 = null;
		// Dotted-quad text is parsed locally, but a host name triggers a DNS lookup, which may be
		// slow or may fail.
		try { i4 = InetAddress.getByName(host); }
		catch (UnknownHostException uhe)
			{
			dialect.getEDI().error(185,uhe,context,host,"");
			i4 = IPv4_LOOPBACK;
			}
		// Text such as ::1 resolves to an Inet6Address, which cannot fit in four bytes, so it is
		// reported and replaced.
		if (i4 instanceof Inet6Address)
			{
			dialect.getEDI().error(186,context,host);
			i4 = IPv4_LOOPBACK;
			}
		if (!(i4 instanceof Inet4Address))
			{
			dialect.getEDI().error(185,context,host,"");
			i4 = IPv4_LOOPBACK;
			}
		byte[] bbuf = i4.getAddress();
		char[] cbuf = new char[bbuf.length];
		for (int i=0;i<bbuf.length;i++) cbuf[i] = (char)(bbuf[i]&0xff);
		return new String(cbuf);
		}

	public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		// Basic validations...
		validateRawSize(dialect,rt,context,raw);
		GenericRuntype grt = (GenericRuntype) rt;
		
		byte[] bbuf = new byte[4];
		// Only the low byte of each of the first four characters is used, so raw must hold at
		// least four characters.
		for (int i=0;i<bbuf.length;i++) bbuf[i] = (byte) raw.charAt(i);
		InetAddress i4 = null;
		// getByAddress with exactly four bytes builds an Inet4Address without any lookup.
		try { i4 = InetAddress.getByAddress(bbuf); }
		catch (UnknownHostException uhe)
			{
			dialect.getEDI().error(185,uhe,context,hexify(raw),"");
			i4 = IPv4_LOOPBACK;
			}
		if (!(i4 instanceof Inet4Address))
			{
			dialect.getEDI().error(186,context,hexify(raw),"");
			i4 = IPv4_LOOPBACK;
			}
		
		String addr = i4.getHostAddress();
		// getHostName does a reverse lookup and returns the dotted quad itself when no name is
		// found; the next line then turns that into a null name.
		String name = (grt.getInetNameLookup())? i4.getHostName(): null;
		if (addr.equals(name)) name = null;
		
		return new String[] { addr, name };
		}
	}
