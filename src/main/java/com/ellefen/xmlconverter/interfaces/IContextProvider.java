/*
 * Lets an implementer hand out its EDIContext through one getter.
 */
package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.adapter.edi.EDIContext;

public interface IContextProvider
{
	public EDIContext getContext();
}
