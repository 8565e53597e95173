package com.ellefen.xmlconverter.adapter.edi.type;

/**
 * Prototype Type objects represent the EDI data type as included in 
 * the data dictionary.
 */
public abstract class GenericProtoType extends ProtoType
	{
	/**
	 * {@inheritDoc}
	 * Always returns {@code false}.
	 */
	public boolean usesFormatForParsing()
		{
		return false;
		}
	}
