/*
 * Reads a binary mbox source and writes it as XML through an XWriter, one step per next() call;
 * conversion from XML back to mbox is not offered. initToXml makes a MboxCursor, and each next()
 * after that passes through to it: the first call opens the mailbox element, and each later call
 * parses one message and writes it. dumpPart and dumpEnvelope walk a parsed message recursively,
 * and the attribute and characters helpers drop the carriage return from each CR LF pair before
 * writing. Fixed element names are interned through the adapter's name table when the object is
 * built, and header names are interned as they are met.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.platform.MatchInputStream;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

/* MBox adapter. Dumps contents of an email mailbox in the UNIX mbox format.
 */
public
class Mbox extends AdapterBase
{
   /**
    * Formats sent dates as local time to the second, with no zone suffix; one instance is shared
    * by all adapters.
    */
   private static SimpleDateFormat m_isodate = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

   public String getUrlName()        { return "MBox"; }
   public String getDescription()    { return "E-mail mbox"; }
   public String getExtensions()     { return "mbox,mbx"; }
   public String getNativeEncodingString() { return null; }
   public boolean requiresBinarySource() { return true; }
   public boolean canFromXml() { return false; }
   /**
    * The cursor holds all per-conversion state, so it is made fresh here before any next() call.
    */
   protected void initToXml( XWriter xt )
   {
      m_cursor = new MboxCursor( this, xt );
   }
   public boolean next() throws Exception { return m_cursor.next(); }

   private MboxCursor m_cursor;

   protected com.ellefen.xmlconverter.interfaces.XHandler getXHandlerImpl()
   {
      return null;
   }

   /**
    * The fixed element names are taken from the base class's name table when the instance is
    * built, so equal names share one string instance.
    */
   private String m_name_mailbox   = addnt("mailbox");
   private String m_name_mail      = addnt("mail");
   private String m_name_envelope  = addnt("envelope");
   private String m_name_content   = addnt("content");
   private String m_name_type      = addnt("type");
   private String m_name_filename  = addnt("filename");
   private String m_name_from      = addnt("from");
   private String m_name_subject   = addnt("subject");
   private String m_name_date      = addnt("date");
   private String m_name_to        = addnt("to");
   private String m_name_cc        = addnt("cc");
   private String m_name_bcc       = addnt("bcc");
   private String m_name_group     = addnt("group");
   private String m_name_headers   = addnt("headers");
   private String m_name_newshost  = addnt("newshost");
   private String m_name_newsgroup = addnt("newsgroup");
   private String m_name_flags     = addnt("flags");

   private String addnt( String s )
   {
      return super.getNameTable().Add(s);
   }

   /**
    * Keeps read position and XML nesting across next() calls: m_bof is set until the root element
    * has been opened, and m_eof is set once it has been closed.
    */
   private class MboxCursor
   {
      private Mbox m_mbox;

      private MatchInputStream m_mis;

      private XWriter m_xw;

      private javax.mail.Session m_session;

      private boolean m_bof;
      private boolean m_eof;

      public MboxCursor( Mbox adapter, XWriter xw )
      {
         super();
         m_mbox = adapter;
         m_xw   = xw;
         m_bof  = true;
         m_eof  = false;

         // The mail session takes the system properties with no authenticator; it is used only to
         // parse messages from the stream.
         m_session = javax.mail.Session.getInstance( System.getProperties(), null );
         m_session.setDebug( false );
      }

      public boolean next() throws Exception
      {
         // The source stream is opened on the first call only, and it is wrapped in a
         // MatchInputStream given the mbox separator text "From ".
         if ( m_mis == null )
            m_mis = new MatchInputStream ( m_mbox.getSourceAsByteStream(), "From " );

         if ( m_eof )
            return false;

         // The first call only opens the mailbox element and returns true without reading a
         // message.
         if ( m_bof )
         {
            m_bof = false;
            m_xw.startElement( m_name_mailbox );
            return true;
         }

         // Read next message

         javax.mail.internet.MimeMessage mm = new javax.mail.internet.MimeMessage( m_session, m_mis );

         // A message counts as empty when it has neither header lines nor recipients, or when its
         // content is null, a zero-length byte array or an empty string; an empty message gives no
         // mail element.
         boolean empty = !( ( mm.getAllHeaderLines() != null && mm.getAllHeaderLines().hasMoreElements() ) ||
                            ( mm.getAllRecipients()  != null && mm.getAllRecipients().length != 0 ) );

         if ( !empty )
            empty = mm.getContent() == null;

         if ( !empty && mm.getContent() instanceof byte [] )
            empty = ((byte[])mm.getContent()).length == 0;

         if ( !empty && mm.getContent() instanceof String )
            empty = ((String)mm.getContent()).length() == 0;

         if ( !empty )
         {
            m_xw.startElement( m_name_mail );
            dumpPart( m_mbox, m_xw, mm, 0 );
            m_xw.endElement();
         }
         // When restart() returns false, the mailbox element is closed and later calls return
         // false; this call still returns true.
         if ( !m_mis.restart() )
         {
            m_xw.endElement();
            m_eof = true;
         }
         return true;
      }
   }

   /**
    * Writes one part as an envelope element (for messages only) followed by a content element,
    * recursing into multipart bodies and embedded messages so that each child gets its own content
    * element nested inside.
    */
   private static void dumpPart( Mbox mbox, XWriter xw, javax.mail.Part m, int level ) throws Exception
   {
      if ( m instanceof javax.mail.Message )
      {
         // The finally block closes the envelope element even when dumpEnvelope throws, so the
         // nesting stays balanced.
         try
         {
            xw.startElement( mbox.m_name_envelope );
            dumpEnvelope( mbox, xw, (javax.mail.Message)m );
         }
         finally
         {
            xw.endElement();
         }
      }

      javax.mail.internet.ContentType contentType = new javax.mail.internet.ContentType( m.getContentType() );

      xw.startElement( mbox.m_name_content );
      // The type attribute holds the whole content type, parameters included.
      attribute( xw, mbox.m_name_type, contentType.toString() );
      String filename = m.getFileName();
      if ( filename != null )
         attribute( xw, mbox.m_name_filename, filename );

      if ( m.isMimeType( "text/plain" ) )
      {
         // A missing charset falls back to ISO-8859-1 when the body comes as bytes or as a stream.
         String charset = contentType.getParameter("charset");
         Reader r = null;
         if ( m.getContent() instanceof CharSequence )
            characters( xw, (CharSequence)m.getContent() );
         else if ( m.getContent() instanceof Reader )
            r = (Reader)m.getContent();
         else if ( m.getContent() instanceof InputStream )
            r = new InputStreamReader ( (InputStream)m.getContent(), charset == null ? "ISO-8859-1" : charset );
         else if ( m.getContent() instanceof byte[] )
            r = new InputStreamReader ( new ByteArrayInputStream ((byte[])m.getContent() ) , charset == null ? "ISO-8859-1" : charset );

         if ( r != null )
         {
            // The buffer has one slot more than each read asks for, so a following char can be
            // appended.
            char buffer[] = new char[8001];

            int n;
            int i;
            while ( ( n = r.read ( buffer, 0, buffer.length-1 ) ) > 0 )
            {
               // When a chunk ends in '\r', one more char is read so that a CR LF pair is not
               // split across two chunks and characters() can still drop the CR.
               if ( buffer[n-1] == '\r' )
               {
                  if ( ( i = r.read() ) != -1 )
                     buffer[n++] = (char)i;
               }
               characters( xw, buffer, 0, n );
            }
         }
      }
      else if ( m.isMimeType( "multipart/*" ) )
      {
         javax.mail.Multipart multipart = (javax.mail.Multipart)m.getContent();
         int count = multipart.getCount();
         for ( int i = 0 ; i < count ; i++ )
            dumpPart( mbox, xw, multipart.getBodyPart(i), level + 1 );
      }
      else if ( m.isMimeType( "message/rfc822" ) )
         dumpPart( mbox, xw, (javax.mail.Part)m.getContent(), level + 1 );
      else
      {
         // Content that is not text, multipart or an embedded message is written as a string, as
         // hex digits, or through toString().
         Object o = m.getContent();
         if ( o instanceof String )
         {
            char sc[] = ((String)o).toCharArray();
            int sl = sc.length;
            // One trailing NUL is dropped from string content.
            if ( sl > 0 && sc[sl-1] == '\0' ) sl--;
            characters( xw, sc, 0, sl );
         }
         else if ( o instanceof InputStream )
         {
            InputStream is = (InputStream)o;
            if ( false == is instanceof BufferedInputStream )
               is = new BufferedInputStream( is );
            // Each byte becomes two hex digits, for example 0xA5 gives "A5", with 36 bytes (72
            // digits) per line.
            int col = 0;
            StrBuilder sb = new StrBuilder( 80 );
            int i;
            while ( ( i = is.read() ) != -1 )
            {
               // The newline is added before every 37th byte; the col > 1 test stops one from
               // going before the first byte.
               if ( ( ( col++ ) % 36 ) == 0 && col > 1 )
               {
                  sb.append( '\n' );
                  characters( xw, sb );
                  sb.delete(0,sb.length());
               }
               sb.append( "0123456789ABCDEF".charAt( ( i>>4) & 0x0F ) );
               sb.append( "0123456789ABCDEF".charAt( ( i   ) & 0x0F ) );
            }
            characters( xw, sb );
         }
         else
            characters( xw, o.toString() );
      }
      // Closes the content element opened above, after any nested parts.
      xw.endElement();
   }

   /**
    * Writes from, subject, date, recipients, the remaining headers and flags, in that order, as
    * child elements of the envelope.
    */
   private static void dumpEnvelope( Mbox mbox, XWriter xw, javax.mail.Message m ) throws Exception
   {
      javax.mail.Address [] addresses = m.getFrom();
      for ( int i = 0 ; addresses != null && i < addresses.length ; i++ )
      {
         xw.startElement( mbox.m_name_from );
         characters( xw, addresses[i].toString() );
         xw.endElement();
      }
      // The subject element is always written; a null subject leaves it empty because characters()
      // ignores null.
      xw.startElement( mbox.m_name_subject);
      characters( xw, m.getSubject() );
      xw.endElement();
      java.util.Date sentDate = m.getSentDate();
      if ( sentDate != null )
      {
         xw.startElement( mbox.m_name_date );
         characters( xw, m_isodate.format(sentDate) );
         xw.endElement();
      }

      javax.mail.Message.RecipientType [] tos = new javax.mail.Message.RecipientType [] {
         javax.mail.Message.RecipientType.TO,
         javax.mail.Message.RecipientType.CC,
         javax.mail.Message.RecipientType.BCC
      };

      // the last entry is the element name for recipients of any other type
      String [] tostr = new String[] {
         mbox.m_name_to,
         mbox.m_name_cc,
         mbox.m_name_bcc,
         null
      };

      // Runs one pass more than tos has entries. The last pass takes the newsgroup recipients and
      // names each element from the address type, stored in the last tostr slot before use.
      for ( int j = 0 ; j < tos.length + 1 ; j++ )
      {
         if ( j < tos.length )
            addresses = m.getRecipients( tos[j] );
         else
            addresses = m.getRecipients( javax.mail.internet.MimeMessage.RecipientType.NEWSGROUPS );

         for ( int i = 0 ; addresses != null && i < addresses.length ; i++ )
         {
            tostr[tos.length] = mbox.addnt(addresses[i].getType());
            xw.startElement( tostr[j] );

            // The host and newsgroup of a news address become attributes, and the text is left out
            // when it only repeats the newsgroup.
            if ( addresses[i] instanceof javax.mail.internet.NewsAddress )
            {
               if ( ((javax.mail.internet.NewsAddress)addresses[i]).getHost() != null )
                  attribute( xw, mbox.m_name_newshost, ((javax.mail.internet.NewsAddress)addresses[i]).getHost() );
               if ( ((javax.mail.internet.NewsAddress)addresses[i]).getNewsgroup() != null )
                  attribute( xw, mbox.m_name_newsgroup, ((javax.mail.internet.NewsAddress)addresses[i]).getNewsgroup() );
               if ( ((javax.mail.internet.NewsAddress)addresses[i]).getNewsgroup() != null &&
                    ((javax.mail.internet.NewsAddress)addresses[i]).getNewsgroup().equals( addresses[i].toString() ) )
                  ;
               else
                  characters( xw, addresses[i].toString() );
            }
            else
               characters( xw, addresses[i].toString() );


            // For a group address, each member is also listed as a group child element.
            if ( addresses[i] instanceof javax.mail.internet.InternetAddress )
            {
               if ( ((javax.mail.internet.InternetAddress)addresses[i]).isGroup() )
               {
                  javax.mail.internet.InternetAddress [] group = ((javax.mail.internet.InternetAddress)addresses[i]).getGroup( false );
                  for ( int k = 0 ; k < group.length ; k++ )
                  {
                     xw.startElement( mbox.m_name_group );
                     characters( xw, group[k].toString() );
                     xw.endElement();
                  }
               }
            }
            xw.endElement();
         }
      }

      Enumeration en = m.getAllHeaders();
      // hdr stays null until the first header is read, so the headers element is opened once and
      // is closed only if it was opened.
      javax.mail.Header hdr = null;

      while ( en.hasMoreElements() )
      {
         if ( hdr == null )
            xw.startElement( mbox.m_name_headers );

         hdr = (javax.mail.Header)en.nextElement();

         // Headers with no name or value are skipped, as are names starting with '>' or "From "
         // and headers already written to the envelope.
         if ( hdr.getValue() == null || hdr.getValue().length()    == 0 ||
              hdr.getName()  == null || hdr.getName().length()     == 0 ||
              hdr.getName().charAt(0) == '>' ||
              hdr.getName().startsWith("From ") || hdr.getName().equals ("From") || hdr.getName().equals( "To" ) || hdr.getName().equals("Cc") ||
              hdr.getName().equals( "Bcc" ) || hdr.getName().equals("Subject") || hdr.getName().equals("Date") )
            continue;

         // The header name is used as the element name exactly as it is, after interning.
         xw.startElement( mbox.addnt( hdr.getName() ) );
         characters( xw, hdr.getValue() );
         xw.endElement();
      }
      if ( hdr != null )
         xw.endElement();

      javax.mail.Flags fs = m.getFlags();

      StrBuilder sb = new StrBuilder();

      // System flags are written as backslash names separated by spaces, and user flags follow
      // them; the flags element is written even when it is empty.
      for ( javax.mail.Flags.Flag fl : fs.getSystemFlags() )
      {
         String f;
         if ( fl == javax.mail.Flags.Flag.ANSWERED ) f = "\\Answered";
         else if ( fl == javax.mail.Flags.Flag.DELETED  ) f = "\\Deleted";
         else if ( fl == javax.mail.Flags.Flag.DRAFT    ) f = "\\Draft";
         else if ( fl == javax.mail.Flags.Flag.FLAGGED  ) f = "\\Flagged";
         else if ( fl == javax.mail.Flags.Flag.RECENT   ) f = "\\Recent";
         else if ( fl == javax.mail.Flags.Flag.SEEN     ) f = "\\Seen";
         else
            continue;
         if ( sb.length() > 0 ) sb.append( ' ' );
         sb.append(f);
      }

      for ( String fl : fs.getUserFlags() )
      {
         if ( sb.length() > 0 ) sb.append( ' ' );
         sb.append( fl );
      }

      xw.startElement( mbox.m_name_flags );
      characters( xw, sb );
      xw.endElement();
   }

   /**
    * Drops the CR of each CR LF pair in the value, and passes the original string when nothing was
    * dropped.
    */
   static void attribute (XWriter xt, String name, String value) throws Exception
   {
      int sl = value.length();
      char[] sc = new char[sl];

      int idx = 0;
      for (int i = 0 ; i < sl ; i++ )
      {
         char c = value.charAt ( i );
         if ( c == '\r' && i+1 < sl && value.charAt ( i+1 ) == '\n' ) continue;
         sc[idx++] = c;
      }
      if ( idx == sl )
         xt.attribute ( name, value );
      else
         xt.attribute ( name, new String(sc,0,idx) );
   }

   /**
    * Null or empty text writes nothing; otherwise "a\r\nb" is written as "a\nb", while a CR on its
    * own is kept.
    */
   static void characters (XWriter xt, CharSequence s) throws Exception
   {
      if ( s == null ) return;
      int sl = s.length();
      if ( sl == 0 ) return;
      int idx = 0;
      char[] sc = new char[sl];
      for (int i = 0 ; i < sl ; i++ )
      {
         char c = s.charAt ( i );
         if ( c == '\r' && i+1 < sl && s.charAt ( i+1 ) == '\n' ) continue;
         sc[idx++] = c;
      }
      xt.characters ( sc, 0, idx );
   }

   /**
    * Compacts the array in place, dropping each CR that comes before an LF, so the caller's buffer
    * is changed.
    */
   static void characters (XWriter xt, char [] sc,int off,int sl) throws Exception
   {
      int idx = 0;
      for (int i = 0 ; i < sl ; i++ )
      {
         char c = sc[i];
         if ( c == '\r' && i+1 < sl && sc[i+1] == '\n' ) continue;
         sc[idx++] = c;
      }
      xt.characters ( sc, 0, idx );
   }
}
