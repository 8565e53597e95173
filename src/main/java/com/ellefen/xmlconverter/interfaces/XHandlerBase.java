/*
 * Gives each XHandler callback an empty body that does nothing and throws nothing, so any event a
 * subclass leaves alone is dropped silently.
 */
package com.ellefen.xmlconverter.interfaces;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * An XHandler that ignores every event, so a subclass overrides only the events it needs.
 */
public abstract class XHandlerBase implements XHandler
{
    public void startDocument() throws Exception { }

    public void endDocument() throws Exception { }

    public void startPrefixMapping(String prefix, String URI) throws Exception { }

    public void endPrefixMapping(String prefix) throws Exception { }

    public void startElement(String URI, String localName, String qName, Attributes attributes) throws Exception { }

    public void endElement(String URI, String localName, String qName) throws Exception { }

    /**
     * The text is buf[offset] through buf[offset+len-1]; with offset 3 and len 2 that is buf[3]
     * and buf[4].
     */
    public void characters(char[] buf, int offset, int len) throws Exception { }

    public void ignorableWhitespace(char[] buf, int offset, int len) throws Exception { }

    public void startDTD(String name, String publicId, String systemId) throws Exception { }

    /**
     * Like endCDATA, startEntity, endEntity and setDocumentLocator, this declares no checked
     * exception, so an override of it may not throw one.
     */
    public void endDTD() { }

    public void startCDATA() throws Exception { }

    public void endCDATA() { }

    public void startEntity(String name) { }

    public void endEntity(String name) { }

    public void comment(char[] ch, int start, int length) throws Exception { }

    public void processingInstruction(String target, String data) throws Exception { }

    public void skippedEntity(String name) throws Exception { }

    /**
     * Nothing keeps the locator here, so a subclass that wants positions must override this and
     * store it.
     */
    public void setDocumentLocator(Locator locator) { }
}
