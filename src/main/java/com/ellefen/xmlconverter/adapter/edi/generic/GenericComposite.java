package com.ellefen.xmlconverter.adapter.edi.generic;

/**
 * <p>GenericComposite interface represents a generic composite,
 * a multi-component data item broken into components by a separator
 * character.
 * </p>
 */
public interface GenericComposite
	{
	/**
	 * Default component separator character.
	 */
	char SEPARATOR = '\0';
	
	}
