package com.ellefen.xmlconverter.utilities;

import java.util.Arrays;

/**
 * In-memory format for vast amounts of text.
 */
public class StrBuilder 
   implements CharSequence
{


   /**
    * Construct an empty buffer with some amount of space for expansion.
    */
   public StrBuilder() { array = new char[DEFAULT_SIZE]; }


   /**
    * Construct an empty buffer with some amount of space for expansion.
    * @param capacity 
    * Initial capacity of the internal buffer.
    */
   public StrBuilder( int capacity) { array = new char[capacity]; }


   /**
    * Construct a buffer seeded with a String.
    * @param str Seeding string, which is copied.
    */

   public StrBuilder( String str) {
      // A null string gets zero capacity; the "null" it receives then grows the array to 8 chars.
      array = new char[ str==null ? 0 : str.length()];
      append( str);
   }


   /**
    * Construct a buffer seeded with a subset of an array of chars.
    * @param array Array from which seed is copied.
    * @param start Index of first element to copy.
    * @param len Number of elements to copy.
    */
   public StrBuilder( char[] array, int start, int len) {
      // Capacity equals len exactly, so the copy fits without any expansion.
      this.array = new char[ len ];
      append( array, start, len);
   }



   /**
    * Construct a buffer seeded with a subset of another in-memory buffer.
    * @param prototype Other buffer used for creating this one.
    * @param start Index to first element to copy.
    * @param len  Number of elements to copy.
    */
   public StrBuilder( StrBuilder prototype, int start, int len) {
      // Copies straight from the prototype's backing array, so start and len are checked only
      // against its capacity, not its length().
      this( prototype.getInternalArray(), start, len);
   }


   /**
    * Construct a buffer filled with one value of some length.
    * For example, StrBuilder( 'x', 7) generates a buffer containing the
    * string "xxxxxxx". 
    */

   public StrBuilder( char fill, int len) {
      // Unlike the other constructors, the whole array counts as content at once.
      array = new char[ len ];
      used = len;
      java.util.Arrays.fill( array, fill);
   }


   /**
    * Put a String onto the buffer. A null String is appended as "null".
    */

   public StrBuilder append( String str) {
      if( str == null) { 
	 append( "null"); 
	 return this;
      }
      
      int len = str.length();
      if( used + len > array.length) 
	 expandCapacity( len);
      str.getChars( 0, len, array, used);
      used += len;
      return this;
   }

   /**
    * Put the tail of a String, starting at <tt>start</tt>, onto the buffer.
    */
   public StrBuilder append( String str, int start) {
      // The tail runs from start to the end of str, so len is everything after start.
      int len = str.length() - start;
      if( used + len > array.length) 
	 expandCapacity( len);
      str.getChars( start, str.length(), array, used);
      used += len;
      return this;
   }



   /**
    * Put a subset of a String onto the buffer.
    *
    * @param str Source of text to copy
    * @param start Position of first char to copy.
    * @param end Position immediately after the last char to copy.
    */
   public StrBuilder append( String str, int start, int end) {
      // end is exclusive: append("abcdef", 1, 4) adds "bcd".
      int len = end - start; 
      if( used + len > array.length) 
	 expandCapacity( len);
      str.getChars( start, end, array, used);
      used += len;
      return this;
   }


   public StrBuilder append( char ch) {
      if( used + 1 > array.length) 
	 expandCapacity( 1);
      array[ used++ ] = ch;
      return this;
   }

   public StrBuilder append( char[] array, int start, int len) {
      if( used + len > this.array.length) 
	 expandCapacity( len);
      System.arraycopy( array, start, this.array, used, len);
      used += len;
      return this;
   }
   public StrBuilder append( StrBuilder prototype, int start, int len) {
      return append( prototype.getInternalArray(), start, len);
   }

   /**
    * Place a character <tt>fill</tt>, len times onto this
    * buffer. For example, appendFill( 'x', 7) is equivalent to
    * append( StrBuilder( 'x', 7)).
    */

   public StrBuilder appendFill( char fill, int len) {
      if( used + len > array.length) 
	 expandCapacity( len);
      Arrays.fill( array, used, used+len, fill);
      used += len;
      return this;
   }


   public StrBuilder append( StrBuilder prototype) {
      int len = prototype.length();
      if( used + len > array.length) 
	 expandCapacity( len);
      prototype.getChars( 0, len, array, used);
      used += len;
      return this;
   }


   /**
    * Append a general CharSequence at end of buffer.
    * @param seq Text to append.
    */
   public StrBuilder append( CharSequence seq) {
      // Strings and StrBuilders take their bulk-copy paths; any other sequence is copied one
      // charAt at a time after a single capacity check.
      if( seq instanceof String)
	 append( (String) seq);
      else if( seq instanceof StrBuilder)
         append( (StrBuilder) seq);
      else {
	 int len = seq.length();
	 if( used + len > array.length) 
	    expandCapacity( len);
	 for( int i=0; i< seq.length(); ++i) { 
	    array[ used++ ] = seq.charAt( i);
	 }
	 
      }
      return this;
   }


   private static final char[] intToChar = "0123456789ABCDEF".toCharArray();

   /**
    * Append a decimal representation of an integer. 
    * Values from 0 to 9 are written as a single character; any other
    * value is written as <tt>Integer.toString( value)</tt>.
    */
   public StrBuilder append( int value) {
      // Single digits index the table directly, so no String is allocated for them.
      if( value >= 0 && value <= 9)
	 append( intToChar[ value]);
      else
	 append( Integer.toString( value));
      return this;
   }
	 

   /**
    * Append a hexadecimal representation of an integer,
    * padded with a leading '0' to an even number of digits.
    */
   public StrBuilder appendHex( int value) {
      final char[] work = new char[ 8];
      int i = work.length - 1;

      // The unsigned shift feeds zeros in from the left, so negative values also reach zero and
      // the loop ends.
      while( i >= 0 && value != 0) {
	 work[ i-- ] = intToChar[ value & 0xF];
	 value = value >>> 4;
      }
      
      // Zero writes no digits in the loop, so one '0' is supplied here.
      if( i == work.length - 1) work[ i--] = '0';
      // Digits fill work from index 7 downward, so an even i means an odd digit count. For
      // example, 0xA gives "0A", 0xAB gives "AB" and 0 gives "00".
      if( (i&1) == 0) work[ i--] = '0'; // padding for complete pairs

      append( work, i+1, work.length - 1 - i);
      return this;
   }


   /**
    * Append the low 16 bits of value as a single character,
    * at end of string.
    * @param value Any integer, but only the low 16 bits are written.
    */

   public StrBuilder appendShortInteger( int value) {
      append( (char)( value & 0xFFFF));
      return this;
   }

   
   /**
    * Append value as two characters (high 16 bits, then low 16 bits),
    * at end of string.
    * @param value Any integer.
    */
   public StrBuilder appendInteger( int value) {
      // The high half goes first, so reading the two chars back in order rebuilds the value.
      append( (char)( (value>>16) &0xFFFF));
      append( (char)( value & 0xFFFF));
      return this;
   }


   public StrBuilder insert( int from, char ch) {
      // from == used is allowed and acts as an append.
      if( from > used) throw new IndexOutOfBoundsException( "" + from);
      if( used + 1 > array.length)  expandCapacity( 1);

      // The shift runs from the end toward from, so no char is overwritten before it has moved.
      for( int i=used; i>from; --i)
	 array[ i] = array[ i-1];

      ++used;
      array[ from] = ch;
      return this;
   }
      
         

   /**
    * Put a string in the buffer at some point.
    */
   public StrBuilder insert( int from, CharSequence obj) {
      int len = obj.length();
      if( from > used) throw new IndexOutOfBoundsException( "" + from);
      if( used + len > array.length) expandCapacity( len);
      // System.arraycopy copies overlapping ranges as if through a temporary array, so the tail
      // moves right intact.
      System.arraycopy( array, from, array, from+len, used-from);
      for( int i=0; i<len; ++i) array[from + i] = obj.charAt( i);
      used += len;
      return this;
   }


   public int length() { return used; }


   /**
    * Set the length of the buffer. When the buffer grows, newly
    * exposed characters are set to '\0'.
    * @param len New length of buffer.
    */
   public void setLength( int len) {
      if( len < 0) throw new IndexOutOfBoundsException( "length");

      if( len > used) {
	 // Expanding length

	 // Set any newly exposed elements to 0
	 if( used < array.length) {
	    // Only slots that already exist are cleared. Slots created by expansion are already '\0',
	    // because new Java arrays are zero-filled.
	    int i = Math.min( array.length, len);
	    for( int k=used; k<i;) array[k++] = '\0';

	    // expandCapacity copies only the first used chars, so the zeroed stretch must count as
	    // used to survive the copy.
	    used = array.length;
	 }
	 
	 // Because used equals the capacity at this point, expandCapacity yields at least len slots.
	 if( len > array.length) 
	    expandCapacity( len - array.length);
      }
      // This is also the shrinking path; chars past len stay in the array but are no longer
      // visible.
      used = len;
   }



   /**
    * Make sure the internal buffer can hold at least len characters.
    * @param len Minimum capacity.
    */
   public void ensureCapacity( int len) {
      if( len > array.length) 
	 expandCapacity( len - array.length);
   }


   public char charAt( int index) {
      if( index >= used) throw new IndexOutOfBoundsException( "" + index);
      return array[ index];
   }

   public void setCharAt( int index, char ch) {
      if( index >= used) throw new IndexOutOfBoundsException( "" + index);
      array[ index] = ch;
   }

   public void deleteCharAt( int index) {
      if( index >= used) throw new IndexOutOfBoundsException( "" + index);
      // used is reduced first, so the loop stops one slot early and each remaining char moves down
      // by one.
      --used;
      for( int i=index; i < used; ++i)
	 array[i] = array[i+1];
   }

   /**
    * Delete a subset of characters from the buffer.
    * Use setLength( 0) to delete all the characters.
    *
    * @param start Position of the first character to delete.
    * @param end Position immediately after the last character to delete.
    *
    * @throws StringIndexOutOfBoundsException  if start is negative, or greater than length()
    *
    * @return a reference to this object.
    *
    * @see java.lang.StringBuffer
    */
   public StrBuilder delete( int start, int end) {
      if( start < 0) throw new StringIndexOutOfBoundsException( start);
      // An end past the length is clamped rather than rejected, so delete(k, Integer.MAX_VALUE)
      // removes everything from k.
      if( end > used) end = used;
      if( start > end) throw new StringIndexOutOfBoundsException();

      // start == end deletes nothing and is not an error.
      if( start < end) {
	 System.arraycopy( array, end, array, start, used-end);
	 used -= end - start;
      }
      return this;
   }

   /**
    * Copy characters from position from up to to into dest, starting at pos.
    */

   public void getChars( int from, int to, char dest[], int pos) {
      // Only the upper bound is checked against length(); other range errors surface from
      // System.arraycopy.
      if( to > used) throw new StringIndexOutOfBoundsException( to);
      System.arraycopy( array, from, dest, pos, to-from);
   }


   /**
    * Returns a String representing a subset of the current
    * buffer. Identical to substring( start, length()).
    */
   public String substring( int start) { return substring( start, used); }

   /**
    * Returns a String representing a subset of the current
    * buffer.
    * @param start the first desired character, inclusive.
    * @param end the last desired character, exclusive.
    */
   public String substring( int start, int end) {
      if( end > used) throw new StringIndexOutOfBoundsException( end);
      // The String gets its own copy, so later edits to this buffer do not affect it.
      return new String( array, start, end-start);
   }


   /**
    * Direct access to internal buffer, for optimized applications only.
    */
   public char[] getInternalArray() { return array; }


   /**
    * Return true if every character is a space, tab, carriage return
    * or line feed, otherwise false.
    */
   public boolean isWhitespace() {
      // An empty buffer returns true.
      for( int i=0; i<used; ++i) {
	 switch( array[ i]) {
	 case ' ':
	 case '\r':
	 case '\t':
	 case '\n':
	    break;

	 default: return false;
	 }
      }

      return true;
   }



   public String toString( ) {
      return new String( array, 0, used);
   }

   /**
    * Check if current buffer begins exactly with a given pattern. 
    * @return true if the current buffer begins with prefix, otherwise false.
    */
   public boolean startsWith( String prefix) {
      if( prefix.length() > used) return false;
      
      for( int i=0; i< prefix.length(); ++i)
	 if( prefix.charAt( i) != array[i]) return false;
      return true;
   }


   /**
    * Check if the buffer ends with the given character. 
    */
   public boolean endsWith( char ch) {
      // An empty buffer never ends with any char.
      return used == 0 ? false : array[ used - 1 ] == ch;
   }

   /**
    * Check if a suffix appears at the current position.
    * @return true if the current buffer ends with suffix, otherwise false.
    */
   public boolean endsWith( String suffix) {
      if( suffix.length() > used) return false;

      // start walks the last suffix.length() chars of the buffer while i walks the suffix.
      for( int i=0, start=used-suffix.length(); start<used; ++start, ++i)
	 if( array[ start] != suffix.charAt( i)) return false;
      return true;
   }


   /**
    * Look for a character anywhere in this buffer, and return
    * its position.
    * @return Position of first occurrence of the character, or -1 if not found.
    */
   public int indexOf( char toFind) {
      for( int i=0; i<used; ++i) {
	 if( array[ i] == toFind) return i;
      }
      return -1;
   }


   /**
    * Look for a character in this buffer, starting at position start,
    * and return its position.
    * @return Position of first occurrence of the character, or -1 if not found.
    */
   public int indexOf( char toFind, int start) {
      for( int i=start; i<used; ++i) {
	 if( array[ i] == toFind) return i;
      }
      return -1;
   }


   /**
    * Look for a character anywhere in this buffer, and return
    * its last position.
    * @return Position of last occurrence of the character, or -1 if not found.
    */
   public int lastIndexOf( char toFind) {
      for( int i= used-1; i>=0; --i) {
	 if( array[ i] == toFind) return i;
      }
      return -1;
   }


   /**
    * Search for an occurrence of a string anywhere in this buffer, and return
    * its position.
    * @return Position of first occurrence of the search string, or -1 if not found.
    */
   public int indexOf( String str) {
      // end is the last start position where str still fits. An empty str matches at 0, and a str
      // longer than the buffer makes end negative, giving -1.
      int end = used - str.length();

      for( int i=0; i<=end; ++i) {
	 int j;
	 for( j=0; j< str.length(); ++j)
	    if( str.charAt( j) != array[ i + j]) break;
     
	 if( j == str.length()) return i;
      }
      
      return -1;
   }


   /**
    * Make sure that the buffer can hold at least <tt>a</tt> more characters.
    */
   public void expandCapacity( int a) {
      // Doubling keeps repeated appends cheap. If doubling is still too small, twice the request
      // is added as headroom. For example, capacity 60, used 50 and a = 100 give 250.
      int newSize = array.length*2;
      if( newSize < used + a) newSize = used+a*2;

      char[] b = new char[ newSize];
      // Only the live chars are copied; slots past used in the new array are '\0'.
      System.arraycopy( array, 0, b, 0, used); 
      array = b;
   }


   /**
    * Returns a copy of a subsequence of the current buffer.
    * @param start The index of the first character of the desired range.
    * @param end The index of first character after the desired range.
    */
   public CharSequence subSequence( int start, int end) {
      // The result is an independent copy, not a view over this buffer.
      StrBuilder strBuilder = new StrBuilder( end - start);
      strBuilder.append( array, start, end - start);
      return strBuilder;
   }


   /**
    * Returns a String containing a subset of the current buffer.
    * @param start Index of the first character.
    * @param len Number of characters.
    */
   public String toString( int start, int len) {
      return new String( array, start, len);
   }


   /**
    * Calculates the longest line (as measured by the number of 
    * characters between line-breaks) in this buffer.
    */
   public int getMaxLineLength() {
      int max = 0;
      // lastNL starts at -1, so the first line is measured from index 0. For example, "ab\ncde"
      // yields 2 and then 3, returning 3.
      int lastNL = -1;
      while( true) {
	 int nextNL = indexOf( '\n', lastNL + 1);
	 // The text after the last '\n' counts as a line; a trailing '\n' adds a line of length 0.
	 if( nextNL == -1) nextNL = used;
	 max = Math.max( max, nextNL - lastNL - 1);

	 if( nextNL < used) lastNL = nextNL;
	 else break;
      }
      return max;
   }




   /**
    * Generates a StrBuilder containing the text of a string, wrapped
    * at spaces: once a line has reached maxLen characters, the next
    * space is replaced by a line-break.
    *
    * @param str Source string.
    * @param maxLen Line length after which the next space breaks the line.
    */
   public static StrBuilder wrapTo( String str, int maxLen) {
      // Wrapping only swaps spaces for line-breaks, so the output length equals the input length.
      // The 20 extra chars are spare capacity.
      StrBuilder ret = new StrBuilder( str.length() + 20);
      
      int col=0;

      for( int i=0; i< str.length(); ++i) {
	 char ch = str.charAt( i);

	 // The space at a break is dropped in favour of '\n'. For example, maxLen 3 turns "ab cd ef"
	 // into "ab cd\nef". A word with no space after it can run past maxLen.
	 if( col >= maxLen && ch == ' ') {
	    ret.append( '\n');
	    col = 0;
	 }
	 else {
	    ret.append( ch);
	    ++col;
	 }

      }

      return ret;
   }


   /**
    * Remove all characters matching toRemove from the 
    * string buffer.
    * @param toRemove Character to be removed
    */
   public void removeAll( char toRemove) {
      int end = this.used;
      // This compacts in place: the write index used never passes the read index i, so unread
      // chars are never overwritten.
      used = 0;
      for( int i=0; i<end; ++i) {
	 if( array[i] != toRemove)
	    array[ used++] = array[i];
      }
   }
	 

   /**
    * Invariant: used <= array.length, and only array[0..used) is content.
    */
   private char array[];               // Contents of this StrBuilder
   private int used = 0;               // Length of array actually used
   private static final int DEFAULT_SIZE = 60;
}
