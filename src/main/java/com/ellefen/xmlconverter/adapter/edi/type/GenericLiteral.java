package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

/**
 * <p><b>Internal Type:</b> LITERAL
 * </p>
 * <p>Special data type that provides processing for unusual 
 * situations. The value is passed through unchanged in both
 * directions.
 * </p>
 */
public class GenericLiteral extends GenericProtoType
	{
	/**
	 * {@inheritDoc}
	 */
	public String getExternalName()
		{
		return "LITERAL";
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
		return "java.lang.String"; 
		}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
		{
		return "Literal";
		}

	/**
	 * Marks this data type as a literal.
	 */
	public boolean isLiteral()
		{
		return true;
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
		DataTypeFacet.FORMAT,
		};
	
	public String toEDI(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		return raw;
		}

	public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context) throws ConverterException
		{
		return new String[] { raw, null };
		}

	/**
	 * Returns an empty string.
	 */
	public String sample(Runtype rt)
		{
		return "";
		}
	}
