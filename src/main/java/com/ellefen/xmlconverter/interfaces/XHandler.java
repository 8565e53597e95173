package com.ellefen.xmlconverter.interfaces;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Mirrors the SAX ContentHandler and LexicalHandler callbacks, but most methods may throw any
 * Exception instead of SAXException. endDTD, endCDATA, startEntity and endEntity declare none, so
 * implementations cannot throw checked exceptions from those four.
 */
public interface XHandler
{
    /**
     *
     * @throws Exception which is converted to SAXP/TX error when applicable.
     */
    void startDocument( ) throws Exception;

    /**
     *
     * @throws Exception which is converted to SAXP/TX error when applicable.
     */
    void endDocument( ) throws Exception;

    /**
     *
     * @throws Exception which is converted to SAXP/TX error when applicable.
     */
    void startPrefixMapping( String prefix, String URI ) throws Exception;

    /**
     *
     * @throws Exception which is converted to SAXP/TX error when applicable.
     */
    void endPrefixMapping( String prefix) throws Exception;

    /**
     *
     * @throws Exception which is converted to SAXP/TX error when applicable.
     */
    void startElement( String URI, String localName, String qName, Attributes attributes) throws Exception;

    /**
     *
     * @throws Exception which is converted to SAXP/TX error when applicable.
     */
    void endElement( String URI, String localName, String qName) throws Exception;

    /**
     *
     * @throws Exception which is converted to SAXP/TX error when applicable.
     */
    void characters( char[] buf, int offset, int len) throws Exception;

    /**
     *
     * @throws Exception which is converted to SAXP/TX error when applicable.
     */
    void ignorableWhitespace( char[] buf, int offset, int len) throws Exception;

    //
    // SAX2 LexicalHandler
    //
    void startDTD(String name, String publicId, String systemId) throws Exception;

    

    //
    // SAX2 LexicalHandler
    //
    void endDTD();

    

    //
    // SAX2 LexicalHandler
    //
    void startCDATA() throws Exception;

    //
    // SAX2 LexicalHandler
    //
    void endCDATA();

    //
    // SAX2 LexicalHandler
    //
    void startEntity(String name);

    //
    // SAX2 LexicalHandler
    //
    void endEntity(String name);

    //
    // SAX2 LexicalHandler
    //
    void comment(char[] ch, int start, int length) throws Exception;


    public void processingInstruction(String target, String data) throws Exception;

    public void skippedEntity( String name) throws Exception;

    /**
     * Declares no checked exception, so an implementation has no checked way to report a failure
     * here.
     */
    public void setDocumentLocator( Locator locator);

}
