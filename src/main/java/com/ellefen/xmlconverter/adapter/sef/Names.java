/*
 * Registers each XML element name, attribute name and namespace used by the generate methods with
 * a NameTable, and keeps the string that Add returns in a field, so the writers pass these fields
 * to XWriter instead of literals.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.platform.NameTable;

class Names {
		/**
		 * Field names match the strings passed to Add, except for EDI_, NS_BLANK and NS_EDIXML.
		 */
		String COMPOSITE;
		String COUNT;
		String DESCRIPTION;
		String EDI_;
		String ELEMENT;
		String GROUP;
		String GROWS;
		String KEY;
		String ITEM;
		String MANDATORY;
		String MARKED;
		String MAXLENGTH;
		String MESSAGE;
		String MINLENGTH;
		String NAME;
		String NS_BLANK;
		String NS_EDIXML;
		String OVERRIDE;
		String POSITION;
		String REGEXP;
		String SEGMENT;
		String SUB_POSITION;
		String TABLE;
		String TITLE;
		String TYPE;
		String USE_COMPOSITE;
		String USE_ELEMENT;
		String USE_SEGMENT;
		String USE_COMPONENT;
		
		Names(NameTable names) {
			COMPOSITE = names.Add("composite");
			COUNT = names.Add("count"); 
			DESCRIPTION = names.Add("description");
			EDI_ = names.Add("edi");
			ELEMENT = names.Add("element");
			GROUP = names.Add("group");
			GROWS = names.Add("grows");
			ITEM = names.Add("item");
			KEY = names.Add("key");
			MANDATORY = names.Add("mandatory");
			MARKED = names.Add("marked");
			MAXLENGTH = names.Add("maxLength");
			MESSAGE = names.Add("message");
			MINLENGTH = names.Add("minLength");
			NAME = names.Add("name"); 
			// NS_BLANK and NS_EDIXML hold namespace values rather than local names.
			NS_BLANK = names.Add("");
			NS_EDIXML = names.Add(EDI.EDI_EXTENSION_NAMESPACE_URI);
			OVERRIDE = names.Add("override");
			POSITION = names.Add("position"); 
			REGEXP = names.Add("regexp");
			SEGMENT = names.Add("segment"); 
			SUB_POSITION = names.Add("sub-position");
			TABLE = names.Add("table"); 
			TITLE = names.Add("title");
			TYPE = names.Add("type");
			USE_COMPOSITE = names.Add("use-composite");
			USE_ELEMENT = names.Add("use-element"); 
			USE_SEGMENT = names.Add("use-segment");
			USE_COMPONENT = names.Add("use-component");
		}
}
