/*
 * Holds one raw segment: its id, its sequence number and its text buffer, along with the Segment
 * parsed from it. The parsed Segment stays null until setSegment stores one or setDialect asks a
 * Dialect to build it from the stored name, buffer and number.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class SegWrapper
{

   private String m_name;
   private int m_segNum;
   private StrBuilder m_buffer;
   private Segment m_segment;

   SegWrapper(EDI edi, StrBuilder segment, String id, int segNum)
   {
      m_segNum = segNum;
      m_buffer = segment;
      m_name = id;
   }

   public String getName()
   {
      return m_name;
   }

   public StrBuilder getBuffer()
   {
      return m_buffer;
   }

   public Segment getSegment()
   {
      return m_segment;
   }

   public int getSegNum()
   {
      return m_segNum;
   }

   void setSegment(Segment segment)
   {
      m_segment = segment;
   }

   /**
    * Replaces any Segment set earlier; a ConverterException from createSegment propagates, and
    * m_segment is left unchanged.
    */
   void setDialect(Dialect dialect) throws ConverterException
   {
      m_segment = dialect.createSegment(m_name, m_buffer, m_segNum);
   }

   public String toString()
   {
      return getName() + " " + getSegNum();
   }
}
