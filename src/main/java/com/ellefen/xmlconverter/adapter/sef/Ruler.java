/*
 * Turns one SEF syntax rule into a pair of strings: a compact label for the rule, and a test
 * expression over the container's element tags built from != '' checks and count() sums.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

class Ruler {
	/**
	 * type is a letter R, C, E, L or P, or a data-rule digit 1 to 7, and args are position
	 * strings. For example, N1 with P and {01, 02} gives the label P0102 and the test N101 != ''
	 * and N102 != '', provided toInteger reads 01 as 1.
	 */
	static String[] parse(String name, char type, String[] args) {
		StrBuilder sb = new StrBuilder(200);
		boolean data = type>='1' && type <= '7';
		sb.append(data ? new StringBuffer().append("D").append(type).toString() : Character.toString(type));
		if (data)
			sb.append('(');
		for (int i = 0; i < args.length; ++i) {
			if (i > 0 && data)
				sb.append(',');
			sb.append(args[i]);
		}
		if (data)
			sb.append(')');
		String when = sb.toString();
		sb.delete(0, sb.length());
		switch (type) {
			// All listed fields must be present.
			case '2' :
			case 'P' :
				for (int i = 0; i < args.length; ++i) {
					if (i > 0)
						sb.append(" and ");
					sb.append(tag(name, args[i]));
					sb.append(" != ''");
				}
				break;
			// At least one field must be present.
			case '3' :
			case 'R' :
				for (int i = 0; i < args.length; ++i) {
					if (i > 0)
						sb.append(" or ");
					sb.append(tag(name, args[i]));
					sb.append(" != ''");
				}
				break;
			// Exactly one field must be present.
			case '1' :
			case 'E' :
				sb.append('(');
				for (int i = 0; i < args.length; ++i) {
					if (i > 0)
						sb.append(" + ");
					sb.append("count(");
					sb.append(tag(name, args[i]));
					sb.append("[. != ''])");
				}
				sb.append(") = 1");
				break;
			// At most one field may be present.
			case '4' :
				sb.append('(');
				for (int i = 0; i < args.length; ++i) {
					if (i > 0)
						sb.append(" + ");
					sb.append("count(");
					sb.append(tag(name, args[i]));
					sb.append("[. != ''])");
				}
				// The '<' is emitted already escaped as &lt;.
				sb.append(") &lt;= 1");
				break;
			// DATA rules based upon first field
			case '5' :
			case 'C' :
				sb.append(tag(name, args[0]));
				sb.append(" = '' or ");
				if (args.length > 2)
					sb.append('(');
				for (int i = 1; i < args.length; ++i) {
					if (i > 1)
						sb.append(" and ");
					sb.append(tag(name, args[i]));
					sb.append(" != ''");
				}
				if (args.length > 2)
					sb.append(')');
				break;
			// If the first field is present, at least one other must be.
			case '6' :
			case 'L' :
				sb.append(tag(name, args[0]));
				sb.append(" != '' and ");
				if (args.length > 2)
					sb.append('(');
				for (int i = 1; i < args.length; ++i) {
					if (i > 1)
						sb.append(" or ");
					sb.append(tag(name, args[i]));
					sb.append(" != ''");
				}
				if (args.length > 2)
					sb.append(')');
				break;
			// If the first field is present, none of the others may be.
			case '7' :
				sb.append(tag(name, args[0]));
				sb.append(" = '' or ");
				if (args.length > 2)
					sb.append('(');
				for (int i = 1; i < args.length; ++i) {
					if (i > 1)
						sb.append(" and ");
					sb.append(tag(name, args[i]));
					sb.append(" = ''");
				}
				if (args.length > 2)
					sb.append(')');
				break;
			// Any other type gives an empty test.
			default :
				break;
		}
		return new String[] {when, sb.toString()};
	}
	
	/**
	 * Appends two digits by adding 1000 to the position and dropping the first two characters:
	 * position 3 gives 1003 and the suffix 03, and position 12 gives 12.
	 */
	private static String tag(String name, String position) {
		return new StringBuffer().append(name).append(Integer.toString(1000 + AdapterHelpers.toInteger(position))
				.substring(2)).toString();
	}
}
