/*
 * Runs the converters from the command line: main reads the switches once into local flags,
 * sources and counters, checks that the required ones are present, then runs the chosen operation
 * through one ConverterFactory as many times as asked, optionally timing the whole run. If several
 * modes are set, /to wins, then /from, then /autosef, then schema generation. The autosef mode
 * converts EDI input into a discarding stream with EDICodelistScanner attached as the listener,
 * then writes the collected out-of-codelist values as SEF text to the output.
 */
package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterListener;
import com.ellefen.xmlconverter.adapter.edi.EDISegmentDetails;
import com.ellefen.xmlconverter.adapter.edi.Erc;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.version.Version;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A command-line interface to the converters.
 */
public class CmdLine
{
  /**
   * A command-line interface to the converters
   * @param args /to or /from or /schema, 
   *             /converter name, 
   *             /in in-file, 
   *             optional /out out-file
   */
  static public void main(String[] args) 
  {
    boolean convToXML   = false;
    boolean convFromXML = false;
    boolean schemaGen   = false;
    StreamSource inSrc = null;
    StreamResult outSrc = null;

    String   converterName = null;
    boolean  timer = false;
    boolean  autosef = false;
    // Number of runs. /times clamps it to at least 1, so "/times 0" or "/times -3" still runs
    // once.
    int loopCount  = 1;
    int nextArg = 0;

    try
    {
      ConverterFactory cf = new ConverterFactory();

      // Switches match case-insensitively with either a "-" or "/" prefix. Most use startsWith, so
      // "/toxml" counts as /to and "/input" as /in, while /timer, /times and /autosef must match
      // exactly. Unrecognised arguments are ignored.
      for (int i=0; i<args.length; i++)
      {
        // check for /version switch
        if (args[i].toLowerCase().startsWith("-vers") ||
            args[i].toLowerCase().startsWith("/vers"))
        {
          // /version prints the version and ends main at once, whatever other arguments were
          // given.
          Version.main(new String[]{});
          return;
        }

        if (args[i].toLowerCase().startsWith("-to") ||
            args[i].toLowerCase().startsWith("/to"))
        {
          convToXML = true;
        }
        else if (args[i].toLowerCase().startsWith("-from") ||
            args[i].toLowerCase().startsWith("/from"))
        {
          convFromXML = true;
        }
        else if (args[i].toLowerCase().startsWith("-schema") ||
            args[i].toLowerCase().startsWith("/schema"))
        {
          schemaGen   = true;
        }
        else if (args[i].toLowerCase().startsWith("-in") ||
            args[i].toLowerCase().startsWith("/in"))
        {
          // A switch that takes a value consumes the next argument by advancing i. If the switch
          // is the last argument, indexing past the array throws ArrayIndexOutOfBoundsException,
          // which the IOException handler below does not catch.
          String fileName = args[++i];
          if (fileName.equals("-"))
          {
            // The name "-" selects standard input instead of a file or URL.
            inSrc = new StreamSource(System.in);
          }
          else
          {
            StUrl inUrl  = StUrl.newInstance(fileName, null);
            inSrc = new StreamSource(inUrl.getCanonical());
          }
        }
        else if (args[i].toLowerCase().startsWith("-out") ||
            args[i].toLowerCase().startsWith("/out"))
        {
          // Same effect as args[++i]: the value is read and i is moved past it.
          nextArg = i+1;
          StUrl outUrl = StUrl.newInstance(args[nextArg], null);
          outSrc = new StreamResult(outUrl.getCanonical());
          i = nextArg;
        }
        else if (args[i].toLowerCase().startsWith("-adapter")   ||
                 args[i].toLowerCase().startsWith("/adapter")   ||
                 args[i].toLowerCase().startsWith("-converter") ||
                 args[i].toLowerCase().startsWith("/converter"))
        {
          converterName = args[++i];
        }
        else if (args[i].toLowerCase().equals("-timer") ||
                 args[i].toLowerCase().equals("/timer"))
        {
          timer = true;
        }
        else if (args[i].toLowerCase().equals("-times") ||
                 args[i].toLowerCase().equals("/times"))
        {
          // A non-numeric value makes Integer.parseInt throw NumberFormatException.
          loopCount = Math.max(1, Integer.parseInt(args[++i]));
        }
        else if (args[i].toLowerCase().equals("-autosef") ||
                 args[i].toLowerCase().equals("/autosef"))
        {
          autosef = true;
        }
        else if (args[i].toLowerCase().startsWith("adapter:") ||
                 args[i].toLowerCase().startsWith("converter:"))
        {
          // allow the user to use an URL-style qualified adapter name
          converterName = args[i];
        }
      }

      // if in -autosef mode and no converter provided, then set it to EDI
      if (autosef && converterName==null)
      {
        converterName = "EDI";
      }

      // One of /to, /from, /schema or /autosef required
      if (!convToXML && !convFromXML && !schemaGen && !autosef)
      {
        // usage() calls System.exit(1), so the first failed check ends the process and later
        // checks never run.
        CmdLine.usage();
      }

      // /converter is mandatory
      if (converterName == null)
      {
        CmdLine.usage();
      }

      // /in must be provided for conversions
      if (inSrc == null && !schemaGen)
      {
        // Schema generation may run without /in; it then takes the getSchema(outSrc) branch below.
        CmdLine.usage();
      }

      // /out not required
      if (outSrc==null)
      {
        outSrc=new StreamResult(System.out);
      }

      // The timing covers every pass, including creating each converter.
      Date start = new Date();

      // Each pass builds a new converter from the factory but passes it the same inSrc and outSrc
      // objects.
      while (loopCount-- > 0)
      {
        // Do it
        if (convToXML)
        {
          ConvertToXML convert = cf.newConvertToXML(converterName);
          convert.convert(inSrc, outSrc);
        }
        else if (convFromXML)
        {
          ConvertFromXML convert = cf.newConvertFromXML(converterName);
          convert.convert(inSrc, outSrc);
        }
        else if (autosef)
        {
          CmdLine.autosef(cf, converterName, inSrc, outSrc);
        }
        else if (inSrc == null)
        {
          // inSrc can only be null here in schema mode, because the /in check above exits
          // otherwise.
          SchemaGenerator schemaGenerator = cf.newSchemaGenerator(converterName);
          schemaGenerator.getSchema(outSrc);
        }
        else
        {
          SchemaGenerator schemaGenerator = cf.newSchemaGenerator(converterName);
          schemaGenerator.getSchema(inSrc, outSrc);
        }
      }

      Date finish = new Date();
      if (timer)
      {
        // DecimalFormat "0.####" keeps up to four decimals and drops trailing zeros, so 1234 ms
        // prints as 1.234 and 2000 ms as 2.
        System.err.println("Duration in seconds = " +
            new DecimalFormat("0.####").format((finish.getTime()-start.getTime())/1000.) );
      }
    }
    catch (IOException ioe)
    {
      // Only IOException and its subclasses are caught here; any other exception leaves main.
      ioe.printStackTrace(System.err);
    }
  }

  // Description of the command line switches.
  private static void usage()
  {
    System.err.println();
    // The version banner comes first, then the switch summary, all on standard error.
    Version.main(new String[]{});
    System.err.println();
    System.err.println("Usage:  java -jar XMLConverters.jar");
    System.err.println("With optional arguments:");
    System.err.println("        /version");
    System.err.println("        /to      /converter <name> /in <filename> [/out <filename>]");
    System.err.println("        /from    /converter <name> /in <filename> [/out <filename>]");
    System.err.println("        /schema  /converter <name> /in <filename> [/out <filename>]");
    System.err.println("To read from the standard input, use /in -");
    System.err.println("To write to the standard output, omit the /out parameter");
    // Exit status 1 marks a usage error.
    System.exit(1);
  }
  
  /**
   * Converts the input only to collect codelist values reported as missing, then writes them in
   * SEF form to res. It returns early, with a message on standard error, when the converter is not
   * EDI, when nothing was collected, or when the dialect has no SEF standard.
   */
  private static void autosef(ConverterFactory cf, String name, Source in, Result res) throws IOException
  {
    // The prefixes are removed by length: "adapter:" is 8 characters and "converter:" is 10. The
    // match is case-insensitive, as main accepted either case.
    if (name.toLowerCase().startsWith("adapter:"))
    {
      name = name.substring(8);
    }
    else if (name.toLowerCase().startsWith("converter:"))
    {
      name = name.substring(10);
    }
    
    // After the prefix is stripped, the name must start with "edi" in any case; the default "EDI"
    // from main passes.
    if (!name.toLowerCase().startsWith("edi"))
    {
      System.err.println("The -autosef mode only supports the EDI converter");
      return;
    }

    ConvertToXML conv = cf.newConvertToXML(name);
    EDICodelistScanner scanner = new EDICodelistScanner();
    // The factory hands each new converter a copy of its configuration, so this listener is
    // attached to this converter only.
    conv.getConfiguration().setConverterListener(scanner);

    // The XML output is thrown away; the conversion runs only so that the scanner's callbacks
    // fire.
    conv.convert(in, new StreamResult(new NullOutputStream()));
    if (scanner.getMissingCodelistItems().size() == 0)
    {
      System.err.println("No codelist items were found that are outside of the standard; no SEF generated");
      return;
    }

    // Message, dialect and version all come from the last codelist error the scanner saw.
    String dialect = scanner.getDialect();
    String standard = null;
    // A null dialect becomes "unknown", which matches no standard below, so it ends at the "Sorry"
    // message.
    if (dialect == null)
      dialect = "unknown";
    else
      dialect = dialect.toUpperCase();
    
    if (dialect.equals("EDIG@S"))
      dialect = "EDIGAS";
    
    // Upper-casing first makes the mapping case-insensitive, for example "x12" becomes "X12" and
    // maps to "X".
    if (dialect.equals("EDIFACT") || dialect.equals("EANCOM") || dialect.equals("IATA") || dialect.equals("EDIGAS"))
      standard = "UN";
    else if (dialect.equals("X12") || dialect.equals("ATIS"))
      standard = "X";
    else if (dialect.equals("TRADACOMS"))
      standard = "T";
    
    if (standard == null)
    {
      System.err.println("Sorry, but the SEF standard does not handle your "+dialect+" file");
      return;
    }
    
    Writer w=null;
    // The cast holds for calls from main, which always passes a StreamResult.
    StreamResult sr = (StreamResult)res;
    w = sr.getWriter();
    // /out gives only a system id: the file opened for it is closed at the end.
    OutputStream file = null;
    // The output target is chosen in order: the result's writer, then its output stream, then a
    // file opened from its system id. Both stream cases are wrapped as iso-8859-1 text.
    if (w==null)
    {
      OutputStream os = sr.getOutputStream();
      if (os == null)
        os = file = new FileOutputStream(StUrl.newInstance(sr.getSystemId()).getLocalFilePath());
      w = new OutputStreamWriter(os, "iso-8859-1");
    }

    PrintWriter pw = new PrintWriter(w);
    pw.println(".VER 1.61");
    pw.println(".INI");

    // With dialect EDIFACT, message ORDERS and version D96A, this line reads
    // "DDXC,,EDIFACT,UN,ORDERS-D96A,Created by DDXC AUTOSEF Scanner".
    pw.print("DDXC,,");
    pw.print(dialect);
    pw.print(",");
    pw.print(standard);
    pw.print(",");
    pw.print(scanner.getMessage());
    pw.print("-");
    pw.print(scanner.getVersion());
    pw.println(",Created by DDXC AUTOSEF Scanner");
    pw.println(".STD ,LS,RE,FX");
    pw.println(".CODES");
    // The map is a TreeMap of TreeSets, so the output is sorted by element name and then by value.
    // An entry E1 holding {X, Y} prints as "E1=%[X,Y]".
    Map codes = scanner.getMissingCodelistItems();
    for (Iterator i=codes.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry me = (Map.Entry)i.next();
      pw.print((String) me.getKey());
      pw.print("=%[");
      Set s = (Set)me.getValue();
      for (Iterator j=s.iterator(); j.hasNext();)
      {
        String data = (String)j.next();
        pw.print(data);
        if (j.hasNext())
          pw.print(',');
      }
      pw.println(']');
    }

    // This section writes one line per collected value, in the same order as the .CODES section.
    pw.println(".TEXT,ELMS");
    for (Iterator i=codes.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry me = (Map.Entry)i.next();
      Set s = (Set)me.getValue();
      for (Iterator j=s.iterator(); j.hasNext();)
      {
        // For element E1 and value X, the line below prints "E1~X~1~0,0,??X??".
        String data = (String)j.next();
        // <ID>~<TEXT>~<LANG>:<MAXLENTOTG>:<MINLENTOTG><MINOCC><MAXOCC><MINLENGTH><MAXLENGTH><POSDATAQ><TEXTSOURCE>
        pw.print((String)me.getKey());pw.print('~');pw.print(data);pw.print('~');pw.print("1~0,0,??");pw.print(data);pw.println("??");
      }
    }
    // The PrintWriter must be flushed or buffered text may never reach the output. Only a file
    // opened here is closed; a writer or stream supplied by the caller is left open.
    pw.flush();
    if (file != null)
      file.close();
  }

  // Collects the codelist values found in the EDI input that are not part of the standard
  private static class EDICodelistScanner implements EDIConverterListener
  {
    /**
     * A TreeMap keeps the element names sorted for the SEF output.
     */
    EDICodelistScanner()
    {
      m_missing = new TreeMap();
    }
    // an element is in error if the data was not found in the codelist items
    public void error(ConverterException e) throws ConverterException
    {
      // Only EDIConverterException with error E8 is recorded. Other errors return without being
      // rethrown.
      if (!( e instanceof EDIConverterException))
        return;

      EDIConverterException ece = (EDIConverterException)e;
      // error 8: value not found in the codelist
      if (ece.getError() != Erc.E8)
        return;

      // Values are grouped by the bare element tag, so reports that differ only in prefix or
      // suffix share one set.
      String element = cleanElement(ece.getElement());
      Set set = (Set)m_missing.get(element);
      if (set == null)
      {
        set = new TreeSet();
        m_missing.put(element, set);
      }
      // The TreeSet drops repeated values for the same element.
      set.add(ece.getData());
      // These three fields are overwritten on every recorded error, so the last error wins.
      m_message = ece.getTransactionSet();
      m_dialect = ece.getDialect();
      // The leading "" forces string concatenation rather than addition: version 4 and release 10
      // give "410".
      m_version = ""+ece.getMessageVersion()+ece.getMessageRelease();
    }
    public void fatalError(ConverterException e) throws ConverterException { }
    public void warning(ConverterException e) throws ConverterException { }
    Map getMissingCodelistItems()
    {
      return m_missing;
    }
    String getMessage()
    {
      return m_message;
    }
    String getDialect()
    {
      return m_dialect;
    }
    String getVersion()
    {
      return m_version;
    }
    private Map m_missing;
    /**
     * These fields start as "", so the getters return null only if the exception supplied a null.
     */
    private String m_message  = "";
    private String m_dialect  = "";
    private String m_version  = "";

    // get just the element tag name
    private String cleanElement(String element)
    {
      // For "ns:BGM01 extra", cutting at the first space gives "ns:BGM01", and cutting after the
      // last colon gives "BGM01".
      int ix = element.indexOf(' ');
      if (ix > -1)
        element = element.substring(0,ix);

      ix = element.lastIndexOf(':');
      if (ix > -1)
        element = element.substring(ix+1);

      return element;
    }

    // the remaining listener callbacks are not needed by the scanner
    public void endGroup(EDISegmentDetails segmentDetails) {}
    public void endInterchange(EDISegmentDetails segmentDetails) {}
    public void endMessage(EDISegmentDetails segmentDetails) {}
    public int invalidCharacter(char ch, String converterName) {return 0;}
    public void processSegment(EDISegmentDetails segmentDetails) {}
    public void startGroup(EDISegmentDetails segmentDetails) {}
    public void startInterchange(EDISegmentDetails segmentDetails) {}
    public void startMessage(EDISegmentDetails segmentDetails) {}
    public String unknownCodelistValue(String transactionSet, int messageVersion, 
       int messageRelease, int segmentCount, int elementCount, String codelistName, 
       String codelistValue) { return null;}
  }

  /**
   * Discards every byte written, so autosef can run a conversion purely for its listener
   * callbacks.
   */
  private static class NullOutputStream extends OutputStream
  {
    public void close() throws IOException {; }
    public void flush() throws IOException {; }
    public void write(byte[] b, int off, int len) throws IOException { }
    public void write(byte[] b) throws IOException {; }
    public void write(int b) throws IOException {; }
  }
}
