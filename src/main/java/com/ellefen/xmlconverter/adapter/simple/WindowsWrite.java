/*
 * Converts a Windows Write binary file into a small XHTML-like tree of html, body, div, p and hr
 * elements, and can also write a fixed XML Schema for that tree. The base class drives output by
 * calling next() repeatedly, and initToXml and initToXsd pick the mode by setting either the inner
 * cursor or the schema writer and clearing the other. In XML mode the cursor reads the header on
 * the first call, and each later call streams text bytes until a paragraph or page ends, so one
 * call yields one chunk of output. In schema mode a single call writes the whole schema.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.Writer;

import javax.xml.transform.Result;

// implements a converter from Windows Write to xhtml
public class WindowsWrite extends AdapterBase
{
  private WindowsWriteCursor m_cursor;
  
  @Override
  public String getDescription() { return "Windows Write"; }
  
  @Override
  public String getExtensions() { return "wri"; }
  
  @Override
  public String getUrlName() { return "WinWrite"; }
  
  @Override
  public String getNativeEncodingString() { return null; }
  
  @Override
  public boolean requiresBinarySource() { return true; }
  
  @Override
  public boolean requiresBinaryResult() { return true; }
  
  @Override
  public boolean canFromXml() { return false; }
  
  @Override
  public boolean canFromXml(Result result) { return false; }
  
  @Override
  public boolean canToXsd() { return true; }
  
  @Override
  public boolean requiresSourceForSchema() { return false; }
  
 // Java does not use unsigned, so some byte math is needed
 private static int unsigned(byte b) { return((b + 256)&0xff); }
 
 @Override
 protected void initToXml(XWriter xw)
 {
   // A new cursor starts with its state reset, so next() begins again at the header, and clearing
   // m_xsd keeps the schema path from running.
   m_cursor = new WindowsWriteCursor(this,xw);
   m_xsd = null;
 }
 
 @Override
 public boolean next() throws Exception
 {
   // A null cursor means initToXsd ran last, so the call goes to the schema writer instead.
   if (m_cursor==null)
     return nextXsd();
   else
     return m_cursor.next();
 }
 
 /**
  * Holds the reading state between calls. m_end also marks the phase: it is 0 before the header is
  * read, -1 once the document is closed, and otherwise the absolute offset where the text stops.
  */
 private class WindowsWriteCursor
 {
   private WindowsWrite m_parent;
   private InputStream m_is;
   private XWriter m_xw;
   /**
    * Counts the bytes consumed from the start of the file and is compared against m_end; it is set
    * to 128 once the header has been read.
    */
   private int m_pos;
   private int m_end;
   /**
    * These record whether a div (page) and a p (paragraph) are open, so that each is opened once
    * and closed before a form feed or the end of the text.
    */
   private boolean m_page;
   private boolean m_para;
   
   // element names, looked up once in the name table
   private String m_name_hr;
   private String m_name_div;
   private String m_name_p;
   
   public WindowsWriteCursor(WindowsWrite parent, XWriter xw)
   {
     m_parent = parent;
     m_xw = xw;
     m_end = 0;
     m_page = m_para = false;
     
     // The names are fetched from the parent's name table once here and reused for every element
     // written later.
     m_name_hr = m_parent.getNameTable().Add("hr");
     m_name_div = m_parent.getNameTable().Add("div");
     m_name_p = m_parent.getNameTable().Add("p");
   }
   
  /*
   * The first 128 bytes of the Windows Write file are a header:
   * byte 0 must be '1' or '2', byte 1 must be 190 (0xBE), and
   * bytes 14-17 hold the little-endian offset of the end of the text.
   * The text itself starts right after the header.
   */  
   
   private void first() throws Exception
   {
     byte[] buf = new byte[128];
     m_is = m_parent.getSourceAsByteStream();
     // A file shorter than 128 bytes cannot hold the header, so it is rejected before any output
     // is written.
     if (AdapterHelpers.fullRead(m_is,buf,0,buf.length)!=buf.length)
       throw new InvalidFormatException(Translate.format("simple.windowswrite!1"));
    if ((unsigned(buf[0])<'1')||(unsigned(buf[0])>'2')||(unsigned(buf[1])!=190))
      throw new InvalidFormatException(Translate.format("simple.windowswrite!2"));
    // Builds the 32-bit little-endian end offset. For example, the bytes 0x80, 0x01, 0x00, 0x00
    // give 0x180 = 384, so the text runs from offset 128 up to 383.
    m_end = unsigned(buf[14]);
    m_end |= unsigned(buf[15])<<8;
    m_end |= unsigned(buf[16])<<16;
    m_end |= unsigned(buf[17])<<24;
    m_pos = 128;
    // An end offset before the start of the text is rejected; a high byte of 0x80 or more makes
    // the value negative, so it is rejected here too.
    if (m_end<m_pos)
      throw new InvalidFormatException(Translate.format("simple.windowswrite!3"));
    // html and body are opened only after the header checks pass, so an invalid file produces no
    // partial document.
    m_xw.startElement(m_parent.getNameTable().Add("html"));
    m_xw.startElement(m_parent.getNameTable().Add("body"));    
   }
   
   public boolean next() throws Exception
   {
     // The first call only reads the header and opens html and body; text starts on the second
     // call.
     if (m_end==0)
     {
       first();
       return true;
     }
     if (m_end==-1)
       return false;
     
     StrBuilder sb = new StrBuilder(200);
     while (m_pos<m_end)
     {
       int c = m_is.read();
       ++m_pos;
       switch (c)
       {
         // If the stream ends before the declared offset, that is treated as the end of the text:
         // the loop exits and the closing tags below are still written.
         case -1: { m_end = -1; break; }
         // A CR or LF closes an open paragraph and ends this call. When no paragraph is open, as
         // for the LF of a CR LF pair, the byte is skipped and reading continues.
         case '\r':
         case '\n': 
         {
           // a line break closes the current <p>
           if (m_para)
           {
             if (sb.length()>0)
               m_xw.characters(sb);
             m_xw.endElement(); // </p>
             m_para = false;
             return true;
           }
           break; // followed by another CR/LF
         }
         // A form feed flushes the text, closes any open p and div, and writes an empty hr, so
         // each page becomes its own div with hr elements between pages.
         case '\f':
         {
           if (sb.length()>0)
             m_xw.characters(sb);
           if (m_para)
             m_xw.endElement();
           m_para = false;
           if (m_page)
             m_xw.endElement(); // </div>
           m_page = false;
           m_xw.startElement(m_name_hr); // self closing (auto)
           m_xw.endElement(); // </hr>
           return true;
         }
         default:
         {
           // Any other byte opens a div and a p if they are not already open, so text never sits
           // directly inside body.
           if (!m_page)
           {   
             m_xw.startElement(m_name_div);
           }
           m_page = true;
           if (!m_para)
           {
             m_xw.startElement(m_name_p);
           }
           m_para = true;
           // The byte becomes the char with the same number, so 0xE9 turns into U+00E9; no code
           // page is applied.
           sb.append(Character.toString((char)c));
           break;
         }
       }
     }    
     // Reaching m_end or the end of the stream flushes the last text and closes every element
     // still open, innermost first.
     if (sb.length()>0)
       m_xw.characters(sb);
     if (m_para)
       m_xw.endElement(); // final </p>
     if (m_page)
       m_xw.endElement(); // final </div>
     m_xw.endElement(); // </body>
     m_xw.endElement(); // </html>
     // Marking the phase as done makes the next call return false.
     m_end = -1;
     // The bytes left after the text are read and discarded, so the source is consumed to its end.
     byte[] buf = new byte[8192];
     while (m_is.read(buf)>0);
     return true;
   }
 }
 
 @Override
 protected XHandler getXHandlerImpl() { return null; }
 
 @Override
 protected void initToXsd(XWriter xw, Writer native_xsd) 
 { 
   // Wraps the writer together with the name table; clearing m_cursor routes next() to nextXsd.
   m_xsd = new XWriterInterner(xw,getNameTable());
   m_cursor = null; 
 }

 private XWriter m_xsd = null;

 private boolean nextXsd() throws Exception
 {
   // m_xsd is null before initToXsd and after the schema has been written once, so any later call
   // returns false.
   if (m_xsd==null)
     return false;

   String ns = "xs"; 
   // Binds the xs prefix to the XML Schema namespace; the ns variable reuses that prefix for the
   // string base type below.
   m_xsd.namespace("xs","http://www.w3.org/2001/XMLSchema");
   m_xsd.startElement("schema");
   m_xsd.startElement("element"); 
     m_xsd.attribute("name","html");
     m_xsd.startElement("complexType"); 
       m_xsd.startElement("sequence"); 
         m_xsd.startElement("element"); 
         m_xsd.attribute("name","body");
           m_xsd.startElement("complexType"); 
             m_xsd.startElement("sequence"); 
               // These attributes go on body's sequence, so that sequence may repeat any number of
               // times or not appear at all.
               m_xsd.attribute("maxOccurs","unbounded"); 
               m_xsd.attribute("minOccurs","0");
               m_xsd.startElement("element"); 
               m_xsd.attribute("name","div");
               m_xsd.attribute("minOccurs","0");
                 m_xsd.startElement("complexType"); 
                   m_xsd.startElement("sequence");
                     m_xsd.startElement("element"); 
                     m_xsd.attribute("name","p");
                     m_xsd.attribute("maxOccurs","unbounded");
                       // Each p is declared as a plain string, matching the text-only paragraphs
                       // the cursor writes.
                       m_xsd.startElement("simpleType"); 
                         m_xsd.startElement("restriction"); 
                         m_xsd.attribute("base",ns+":string");
                         m_xsd.endElement();
                       m_xsd.endElement();
                     m_xsd.endElement();
                   m_xsd.endElement();
                 m_xsd.endElement();
               m_xsd.endElement();
               // hr sits beside div in the same sequence, at most once per repetition.
               m_xsd.startElement("element"); 
               m_xsd.attribute("name","hr");
               m_xsd.attribute("minOccurs","0");
               m_xsd.attribute("maxOccurs","1");
               m_xsd.endElement();
             m_xsd.endElement();
           m_xsd.endElement();
         m_xsd.endElement();
       m_xsd.endElement();
     m_xsd.endElement();
   m_xsd.endElement();
   m_xsd.endStream();
   m_xsd = null;
   return true;
 }
 
}
