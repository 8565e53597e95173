package com.ellefen.xmlconverter.exception;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Iterator;
import java.util.List;

/**
 * Subclass of a converter exception that indicates the presence of a PDS Search error.
 * The search list contains the places where a PDS file was sought.
 */

public class PdsSearchException extends ConverterException
{
  public PdsSearchException(String message, List searchList)
  {
    // The search list is folded into the message before the superclass is constructed.
    super(buildCompleteMessage(message, searchList));
    // The list reference is kept as given.
    m_searchList = searchList;
  }
  
  public PdsSearchException(String message, List searchList, Throwable e)
  {
    super(buildCompleteMessage(message, searchList), e);
    m_searchList = searchList;
  }

  public List getSearchList() { return m_searchList; }
  
  /** 
   * Helper to build a complete message from the passed message and search list.
   * The complete message consists of the passed string, followed by a numbered list of 
   * each location searched for the PDS, one per line, tab indented.
   * @param message The base message of the exception
   * @param searchList The list of locations this PDS file was searched for in
   * @return concatenated string of message with numbered list entries
   */
  public static String buildCompleteMessage(String message, List searchList)
  {
    StrBuilder sb = new StrBuilder();
    sb.append(message);
    // A null list throws, and every element must be a String.
    Iterator iter = searchList.iterator();
    for (int i = 0; iter.hasNext(); ++i)
    {
      sb.append("\n\t"); //$NON-NLS-1$
      // Numbering starts at 1. For example, "Not found" with ["a","b"] gives "Not found\n\t1:
      // a\n\t2: b". An empty list leaves only the message.
      sb.append(i+1);
      sb.append(": "); //$NON-NLS-1$
      sb.append((String)iter.next());
    }
    return sb.toString();
  }
  
  List m_searchList;
}
