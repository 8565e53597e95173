/*
 * Static helpers for decimal text. Class loading checks whether the runtime version string starts
 * with "1.4"; if it does not, it looks up BigDecimal.toPlainString by reflection so that toString
 * can call it. Class loading also records the default locale's decimal separator. rescale depends
 * on toString for the digits before it swaps the separator and trims zeros.
 */
package com.ellefen.xmlconverter.adapter.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/* Number utilities. */
public
class Numbers
{

   /**
    * True only when the "java.version" property starts with "1.4"; the reflective setup below
    * reads this, so this block has to run first.
    */
   private static final boolean m_isJDK14;
   static
   {
      String s = System.getProperty( "java.version" );
      m_isJDK14 = s.startsWith( "1.4" );
   }

   private static Method     m_BigDecimalToPlainString;
   private static Class []   m_emptyClassArray;
   private static Object []  m_emptyObjectArray;
   private final static char m_sysdec;

   static Class m_bigDecimalClass;

   /**
    * A RuntimeException thrown here escapes a static initializer, so a failed lookup makes the
    * class unusable instead of failing on each call.
    */
   static
   {
      if ( m_isJDK14 )
      {
         m_BigDecimalToPlainString = null;
         m_emptyClassArray         = null;
         m_emptyObjectArray        = null;
      }
      else
      {
         m_emptyClassArray      = new Class[0];
         m_emptyObjectArray     = new Object[0];

         try
         {
            if ( m_bigDecimalClass == null ) m_bigDecimalClass = loadClass( "java.math.BigDecimal" );
            m_BigDecimalToPlainString = m_bigDecimalClass.getMethod( "toPlainString", m_emptyClassArray );
         }
         catch(SecurityException ex )
         {
            throw new RuntimeException( ex );
         }
         catch(NoSuchMethodException ex )
         {
            throw new RuntimeException( ex );
         }
      }

      // The separator comes from the default NumberFormat when that format is a DecimalFormat;
      // otherwise, or when it reports '\0', '.' is used.
      char dec = '\0';

      java.text.NumberFormat fmt = java.text.NumberFormat.getNumberInstance();
      java.text.DecimalFormatSymbols syms = null;

      if ( fmt instanceof java.text.DecimalFormat  )
         syms = ((java.text.DecimalFormat)fmt).getDecimalFormatSymbols();

      if ( syms != null )
      dec = syms.getDecimalSeparator();

      if ( dec == '\0' ) dec = '.';
      m_sysdec = dec;
   }

   public Numbers()
   {
   }

   /* Format value with given scale and separator, removing trailing zeros and separator if specified.
    */
   public static String rescale( String value, int scale, char separator, boolean removeTrailing )
   {
      // Empty input gives "" when the scale is zero and "0" otherwise.
      if ( value.length() == 0 ) return scale == 0 ? value : "0";

      // A zero scale leaves value as it is, without parsing it; otherwise the digits are shifted,
      // for example "12345" with scale 2 gives "123.45".
      String s = scale == 0 ? value : toString( new BigDecimal( value ).movePointLeft( scale ) );

      if ( separator != '.' )
         s = s.replace( '.', separator );

      if ( removeTrailing )
      {
         // point is found once; when the separator is absent (-1) or comes first, no zeros are
         // trimmed, so "1200" stays "1200".
         int point = s.indexOf( separator );
         // Trailing zeros go first and then a bare separator: "123.40" becomes "123.4" and
         // "123.00" becomes "123".
         while ( point > 0 && s.charAt( s.length() - 1 ) == '0' )
            s = s.substring( 0, s.length() - 1 );
         if ( s.length() > 0 && s.charAt( s.length() - 1 ) == separator )
            s = s.substring( 0, s.length() - 1 );
      }
      return s;
   }

   /* Returns the plain string rep of a BigDecimal.
    * toPlainString is a method introduced in JDK 1.5.
    * To be backwards-compatible with 1.4,
    * we must try to call it via reflection.
    */

   public static String toString( BigDecimal decimal )
   {
      // On a 1.4 runtime BigDecimal.toString is used, and its output can be in exponent form.
      if ( m_isJDK14 )
         return decimal.toString();

      // Any failure of the reflective call is rethrown unchecked, with the cause attached.
      try
      {
         return ((String)m_BigDecimalToPlainString.invoke( decimal, m_emptyObjectArray ) );
      }
      catch ( IllegalAccessException ex )
      {
         throw new RuntimeException( ex );
      }
      catch ( InvocationTargetException ex )
      {
         throw new RuntimeException( ex );
      }
   }

   public static char getSystemDecimal()
   {
      return m_sysdec;
   }

   /**
    * A missing class is reported as NoClassDefFoundError, which is unchecked.
    */
   static Class loadClass( String classname )
   {
      try
      {
         return Class.forName( classname );
      }
      catch ( java.lang.ClassNotFoundException ex )
      {
         throw new NoClassDefFoundError( ex.getMessage() );
      }
   }

}
