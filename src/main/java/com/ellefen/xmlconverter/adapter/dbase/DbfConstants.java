/*
 * Constants for the dBase formats, shared by any class that implements this interface: an int
 * code, a display name and a string of type letters for each format.
 */
package com.ellefen.xmlconverter.adapter.dbase;

public interface DbfConstants
{
    // Known Formats:
    public static final int DBASE_II        = 1;
    /**
     * The codes rise with the format's age: III+ takes 3, between III at 2 and IV at 4, and the
     * codes then jump from 5 to 7.
     */
    public static final int DBASE_III       = 2;
    public static final int DBASE_III_plus  = 3;
    public static final int DBASE_IV        = 4;
    public static final int DBASE_V         = 5;
    public static final int DBASE_VII       = 7;
    
    // Format Names
    public static final String NAME_II        = "dBase II";
    public static final String NAME_III       = "dBase III";
    public static final String NAME_III_plus  = "dBase III+";
    public static final String NAME_IV        = "dBase IV";
    public static final String NAME_V         = "dBase V";
    public static final String NAME_VII       = "dBase VII";
    
    // String types of formats.
    public static final String  TYPES_II       = "CLN";
    /**
     * III and III+ share the same letters, so these two strings cannot tell the formats apart.
     */
    public static final String  TYPES_III      = "CDLMN";
    public static final String  TYPES_III_plus = "CDLMN";
    public static final String  TYPES_IV       = "CDFLMN";
    public static final String  TYPES_V        = "BCDFGLMN";
}
