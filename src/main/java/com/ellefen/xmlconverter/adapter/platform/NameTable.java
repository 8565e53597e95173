/*
 * Interns name strings and turns arbitrary text into XML-safe names. Add stores the first instance
 * seen for each text and hands that same instance back for equal text, while Get only looks up.
 * FixNCName escapes characters that cannot appear in an XML name, and FixEDIName builds an
 * ASCII-only name with forced casing. Each fixer has an instance form that caches results in this
 * table's own map and a static form that takes the cache as an argument, where a null map turns
 * caching off.
 */
package com.ellefen.xmlconverter.adapter.platform;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/* Table of unique name strings, plus helpers that turn arbitrary text into XML names.
 */
public
class NameTable
{
   /**
    * Maps each stored string to itself, so a lookup with equal text returns the instance that was
    * stored first.
    */
   private Map m_unique;
   // The fixed names are cached apart from the unique names, under their original text.
   private Map m_ncnames;
   /**
    * Caches FixEDIName results, keyed by the input text.
    */
   private Map m_edinames;
   /**
    * Zero-length names are never stored in a map; this one constant is returned for them instead.
    */
   private final static String Empty = "";

   /**
    * Each map is wrapped with Collections.synchronizedMap, so every single get or put is done
    * under that map's lock.
    */
   public NameTable()
   {
      m_unique = Collections.synchronizedMap( new HashMap() );
      m_ncnames = Collections.synchronizedMap( new HashMap() );
      m_edinames = Collections.synchronizedMap( new HashMap() );
   }

   /**
    * Returns the canonical instance for key, storing key as that instance if the text is new; a
    * null key throws and an empty key returns Empty without touching the map.
    */
   public String Add( String key )
   {
      if ( key == null )
         throw new NullPointerException( "Cannot have a null name in a NameTable" );
      else if ( key.length() == 0 ) // zero-length strings are interned
         return Empty;
      else
      {
         String uniquestr = (String)m_unique.get( key );
         if ( uniquestr == null )
         {
            uniquestr = key;
            m_unique.put( uniquestr, key );
         }
         return uniquestr;
      }
   }

   /**
    * Same as Add(String), but the text is taken from length chars of array starting at offset; a
    * range outside the array makes the String constructor throw.
    */
   public String Add( char [] array, int offset, int length )
   {
      if ( array == null )
         throw new NullPointerException( "Cannot have a null name in a NameTable" );
      else if ( length == 0 ) // zero-length strings are interned
         return Empty;
      else
      {
         // A new String is built before the lookup, and it becomes the stored instance only when
         // no equal text is in the table yet.
         String uniquestr = new String( array, offset, length );
         String key = (String)m_unique.get( uniquestr );
         if ( key == null )
         {
            key = uniquestr;
            m_unique.put( key, uniquestr );
         }
         return key;
      }
   }

   /**
    * Lookup only: text that was never added gives null, and empty text gives Empty.
    */
   public String Get( String key )
   {
      if ( key == null )
         throw new NullPointerException( "Cannot have a null name in a NameTable" );
      else if ( key.length() == 0 )
         return Empty;
      else
         return (String)m_unique.get( key );
   }

   /**
    * Array form of Get; the temporary String is used only as the lookup key and is never stored.
    */
   public String Get( char [] array, int offset, int length )
   {
      if ( array == null )
         throw new NullPointerException( "Cannot have a null name in a NameTable" );
      else if ( length == 0 )
         return Empty;
      else
      {
         String uniquestr = new String( array, offset, length );
         return (String)m_unique.get( uniquestr );
      }
   }

   public String FixNCName( String input )
   {
      return FixNCName( input, m_ncnames );
   }

   /**
    * Turns input into a name with no colon and no character that XMLChar rejects, writing each
    * rejected char as _xHHHH_ (its UTF-16 value as four upper-case hex digits). For example "1st
    * name" becomes "_x0031_st_name", and "a:b" becomes "a_x003A_b".
    */
   public static String FixNCName( String input, Map unique )
   {
      // Null or empty input is treated as the text "field", and it is cached under that text.
      if ( input == null || input.length() == 0 )
         input = "field";
      if ( unique != null )
      {
         String output = (String)unique.get( input );
         if ( output != null )
           return output;
      }

      StrBuilder output = new StrBuilder( 100 );

      // Input longer than three chars that starts with "xml" in any letter case gets "_xFFFF_" in
      // front; the bare text "xml" is not prefixed.
      if ( input.length() > 3 && ( input.charAt( 0 ) == 'x' || input.charAt( 0 ) == 'X' )
                              && ( input.charAt( 1 ) == 'm' || input.charAt( 1 ) == 'M' )
                              && ( input.charAt( 2 ) == 'l' || input.charAt( 2 ) == 'L' ) )
         output.append( "_xFFFF_" );

      for ( int i = 0 ; i < input.length() ; i++ )
      {
         char ch = input.charAt( i );

         // A space becomes an underscore before the checks, and a leading underscore is accepted
         // without asking XMLChar.
         if ( ch == ' ' ) ch = '_';

         // Colons are always escaped; other chars are checked against the start-character rule at
         // position 0 and against the name-character rule after that.
         if ( ch == ':' || (  ( i == 0 && ch != '_' && !XMLChar.isNCNameStart( ch ) ) || ( i > 0 && !XMLChar.isNCName( ch ) ) ) )
         {
            char h1 = "0123456789ABCDEF".charAt( ( (int)ch & 0xF000 ) >> 12 );
            char h2 = "0123456789ABCDEF".charAt( ( (int)ch & 0x0F00 ) >> 8  );
            char h3 = "0123456789ABCDEF".charAt( ( (int)ch & 0x00F0 ) >> 4  );
            char h4 = "0123456789ABCDEF".charAt( ( (int)ch & 0x000F )       );
            output.append( "_x" ); output.append( h1 ); output.append( h2 ); output.append( h3 ); output.append( h4 ); output.append( '_' );
         }
         else
            output.append( ch );
      }
      // The result is cached under the original input, so later calls with the same text skip the
      // escaping.
      String ret = output.toString();
      if ( unique != null )
         unique.put ( input, ret );
      return ret;
   }

   public String FixNCName( char [] array, int offset, int length )
   {
      return FixNCName( array, offset, length, m_ncnames );
   }

   /**
    * Array form of FixNCName with the same escaping; the key String is built only when there is a
    * cache to read and fill.
    */
   public static String FixNCName( char [] array, int offset, int length, Map unique )
   {
      // A null array or a zero length goes through the String form as "field", so it shares that
      // cache entry.
      if( array == null || length == 0 )
         return FixNCName( "field", unique );

      String key = null;

      if ( unique != null )
      {
         key = new String( array, offset, length );
         String output = (String)unique.get( key );
         if ( output != null )
           return output;
      }

      StrBuilder output = new StrBuilder( 100 );

      if ( length > 3 && ( array[offset] == 'x' || array[offset] == 'X' )
                      && ( array[offset+1] == 'm' || array[offset+1] == 'M' )
                      && ( array[offset+2] == 'l' || array[offset+2] == 'L' ) )
         output.append( "_xFFFF_" );

      for ( int i = 0 ; i < length ; i++ )
      {
         char ch = array[offset+i];

         if ( ch == ' ' ) ch = '_';

         if ( ch == ':' || (  ( i == 0 && ch != '_' && !XMLChar.isNCNameStart( ch ) ) || ( i > 0 && !XMLChar.isNCName( ch ) ) ) )
         {
            char h1 = "0123456789ABCDEF".charAt( ( (int)ch & 0xF000 ) >> 12 );
            char h2 = "0123456789ABCDEF".charAt( ( (int)ch & 0x0F00 ) >> 8  );
            char h3 = "0123456789ABCDEF".charAt( ( (int)ch & 0x00F0 ) >> 4  );
            char h4 = "0123456789ABCDEF".charAt( ( (int)ch & 0x000F )       );
            output.append( "_x" ); output.append( h1 ); output.append( h2 ); output.append( h3 ); output.append( h4 ); output.append( '_' );
         }
         else
            output.append( ch );
      }
      String ret = output.toString();
      if ( unique != null )
         unique.put ( key, ret );
      return ret;

   }

   public String FixEDIName( String input )
   {
      return FixEDIName( input, m_edinames );
   }

   /**
    * Builds an ASCII name from letters, digits, '_' and '-' (plus '.' until the first '-') and
    * drops everything else. Before any '-' every letter is upper-cased; after one, a letter is
    * upper-cased only right after a digit, '_', '-' or a dropped char, and lower-cased otherwise.
    * For example "ship-to address" becomes "SHIP-ToAddress" and "2nd" becomes "_2ND".
    */
   public static String FixEDIName( String input, Map unique )
   {
      // Unlike FixNCName, null or empty input returns "field" at once and nothing is cached.
      if( input == null || input.length() == 0 )
         return "field";

      if ( unique != null )
      {
         String output = (String)unique.get( input );
         if ( output != null )
           return output;
      }

      char firstChar = input.charAt( 0 );
      int len = input.length();
      // bCaps marks that the next letter is the first of a word, and bAnyCaps turns on mixed
      // casing once a '-' has been seen.
      boolean bCaps = true;
      boolean bAnyCaps = false;

      StrBuilder output = new StrBuilder();

      // An underscore is put in front when the text starts with "xml" (longer than three chars) or
      // when the first char is not an ASCII letter.
      if ( len > 3 && ( firstChar == 'x' || firstChar == 'X' )
                   && ( input.charAt( 1 ) == 'm' || input.charAt( 1 ) == 'M' )
                   && ( input.charAt( 2 ) == 'l' || input.charAt( 2 ) == 'L' ) )
         output.append( '_' );
      else if ( firstChar < 'A' || firstChar > 'z' || ( firstChar > 'Z' && firstChar < 'a' ) )
         output.append( '_' );

      for ( int i = 0 ; i < len ; i++ )
      {
         char ch = input.charAt( i );

         if ( 'A' <= ch && ch <= 'Z' )
         {
            if ( bCaps || !bAnyCaps )
               output.append( ch );
            else
               output.append( (char)((ch-'A')+'a') );
            bCaps = false;
         }
         else if ( 'a' <= ch && ch <= 'z' )
         {
            if ( bCaps || !bAnyCaps )
               output.append( (char)((ch-'a')+'A') );
            else
               output.append( ch );
            bCaps = false;
         }
         else if ( '0' <= ch && ch <= '9' )
         {
            output.append( ch );
            bCaps = true;
         }
         else if ( ch == '_' || ( !bAnyCaps && ch == '.' ) )
         {
            output.append( ch );
            bCaps = true;
         }
         else if ( ch == '-' )
         {
            // The first hyphen switches to mixed casing; from then on dots are dropped rather than
            // kept.
            output.append( ch );
            bAnyCaps = true;
            bCaps = true;
         }
         else if ( ch == '\'' )
            ;
         else
            bCaps = true;
      }
      String ret = output.toString();
      if ( unique != null )
         unique.put ( input, ret );
      return ret;
   }

}
