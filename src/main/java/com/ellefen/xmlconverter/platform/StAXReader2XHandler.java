package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandler;

import java.io.InputStream;

import org.xml.sax.Attributes;

public class StAXReader2XHandler implements ISource2XHandler, IDispatchable, Attributes {
	public StAXReader2XHandler (InputStream in) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler constructor"); //$NON-NLS-1$
	}

	public void setXHandler (XHandler xhandler) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.setXHandler"); //$NON-NLS-1$
	}

	public void runToEnd () {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.runToEnd()"); //$NON-NLS-1$
	}

	public boolean next() {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.next()"); //$NON-NLS-1$
	}
	
	public int getLength () {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getLength()"); //$NON-NLS-1$
	}

	public String getURI (int index) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getURI()"); //$NON-NLS-1$
	}

	public String getLocalName (int index) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getLocalName()"); //$NON-NLS-1$
	}

	public String getQName (int index) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getQName()"); //$NON-NLS-1$
	}

	public String getType (int index) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getType()"); //$NON-NLS-1$
	}

	public String getValue (int index) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getValue()"); //$NON-NLS-1$
	}

	public int getIndex (String uri, String localName) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getIndex()"); //$NON-NLS-1$
	}

	public int getIndex (String qname) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getIndex()"); //$NON-NLS-1$
	}

	public String getType (String uri, String localName) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getType()"); //$NON-NLS-1$
	}

	public String getType (String qname) {
        throw new RuntimeException("Unimplemented stub XmlReader2XHandler.getType()"); //$NON-NLS-1$
	}

	public String getValue (String uri, String localName) {
        throw new RuntimeException("Unimplemented sstub XmlReader2XHandler.getValue()"); //$NON-NLS-1$
	}

	public String getValue (String qname) {
        throw new RuntimeException("Unimplemented sstub XmlReader2XHandler.getValue()"); //$NON-NLS-1$
	}
}
