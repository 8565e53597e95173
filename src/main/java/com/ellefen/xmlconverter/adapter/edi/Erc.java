package com.ellefen.xmlconverter.adapter.edi;

/**
 * Error numbers of the EDI adapter. The number is the one shown in the "[DDE...]" code of a
 * message, the key of the texts "edi.error.<n>" and "edi.long.<n>", and the number the "ignore"
 * parameter and the dialect error tables ("?TE") name.
 */
public final class Erc {

	private Erc() {
	}

	/** too many repetitions of an element */
	public static final int E1 = 1;
	/** interchange character set not in table 0001 */
	public static final int E2 = 2;
	/** mandatory segment missing */
	public static final int E3 = 3;
	/** mandatory element missing */
	public static final int E4 = 4;
	/** value too long */
	public static final int E5 = 5;
	/** too many elements in a segment */
	public static final int E7 = 7;
	/** value not in the code list */
	public static final int E8 = 8;
	/** segment out of sequence */
	public static final int E9 = 9;
	/** simple element has components */
	public static final int E10 = 10;
	/** invalid date or time */
	public static final int E11 = 11;
	/** invalid numeric value */
	public static final int E12 = 12;
	/** misplaced decimal mark or exponent */
	public static final int E13 = 13;
	/** invalid binary (Base64) value */
	public static final int E15 = 15;
	/** unknown data type */
	public static final int E16 = 16;
	/** digit in an alphabetic element */
	public static final int E17 = 17;
	/** too many components or subcomponents */
	public static final int E18 = 18;
	/** invalid TRADACOMS time */
	public static final int E19 = 19;
	/** interchange trailer before a new header */
	public static final int E21 = 21;
	/** invalid character in a number */
	public static final int E32 = 32;
	/** unexpected segment */
	public static final int E36 = 36;
	/** unknown dialect in the XML */
	public static final int E37 = 37;
	/** character encoding not in table 0133 */
	public static final int E42 = 42;
	/** interactive EDIFACT not supported */
	public static final int E44 = 44;
	/** group start while a group is open */
	public static final int E45 = 45;
	/** group end without a start */
	public static final int E46 = 46;
	/** unknown segment */
	public static final int E47 = 47;
	/** composite nested deeper than three levels */
	public static final int E50 = 50;
	/** dictionary resource missing */
	public static final int E51 = 51;
	/** unknown message type for the version */
	public static final int E52 = 52;
	/** batch and interactive segments mixed */
	public static final int E53 = 53;
	/** release missing before the message header */
	public static final int E55 = 55;
	/** duplicate separator */
	public static final int E56 = 56;
	/** segment not closed */
	public static final int E57 = 57;
	/** malformed element tag */
	public static final int E58 = 58;
	/** malformed component or subcomponent tag */
	public static final int E59 = 59;
	/** missing interchange trailer */
	public static final int E60 = 60;
	/** invalid separator */
	public static final int E61 = 61;
	/** invalid repetition separator replaced */
	public static final int E63 = 63;
	/** dialect without code tables */
	public static final int E64 = 64;
	/** envelope validation failed */
	public static final int E65 = 65;
	/** version too old, raised */
	public static final int E66 = 66;
	/** unknown element or composite */
	public static final int E67 = 67;
	/** extension file unreadable */
	public static final int E69 = 69;
	/** separator missing */
	public static final int E73 = 73;
	/** fraction in an implied-decimal number */
	public static final int E75 = 75;
	/** group not closed at the interchange end */
	public static final int E76 = 76;
	/** unsupported syntax version */
	public static final int E78 = 78;
	/** no segment definitions for the version */
	public static final int E79 = 79;
	/** invalid character in an identifier */
	public static final int E80 = 80;
	/** no segment definitions */
	public static final int E81 = 81;
	/** segment terminator not found */
	public static final int E83 = 83;
	/** wrong segment terminator */
	public static final int E84 = 84;
	/** position or repetition out of range */
	public static final int E86 = 86;
	/** extension given twice */
	public static final int E88 = 88;
	/** too many decimals */
	public static final int E89 = 89;
	/** too many integer digits */
	public static final int E90 = 90;
	/** delimiter in data without a release character */
	public static final int E91 = 91;
	/** more than one decimal point */
	public static final int E94 = 94;
	/** input is no EDI of a known dialect */
	public static final int E96 = 96;
	/** not EDIFACT: UNA without UNB */
	public static final int E97 = 97;
	/** inconsistent ISA separators */
	public static final int E98 = 98;
	/** premature end of data in a header */
	public static final int E99 = 99;
}
