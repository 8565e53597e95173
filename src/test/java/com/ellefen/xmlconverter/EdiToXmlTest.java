/*
 * Runs the command-line tool and the EDI converter on the sample files and on small built
 * interchanges, checking the XML written and the error numbers reported. run swaps System.out,
 * System.err and System.in for in-memory streams around one CmdLine.main call and restores them
 * afterwards. convert builds a converter, attaches an Errors listener and returns it, so a test
 * compares the collected numbers and messages. Both helpers hold a static mock of ConverterFactory
 * only for the span of the call, which keeps the licence check from refusing the licensed
 * dialects.
 */
package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterListener;
import com.ellefen.xmlconverter.adapter.edi.EDISegmentDetails;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Translate;
import com.ellefen.xmlconverter.version.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * /version, and /to with the EDI converter: one sample per dialect, the command-line switches, and
 * the rules of the EDI parse that report errors to the listener.
 */
class EdiToXmlTest
{
  /**
   * EDIFACT interchange with %s filled by the segments between UNH and UNT; UNT+8 counts UNH, the
   * six BODY segments and UNT itself (1 + 6 + 1), so a test that adds one segment must raise it to
   * UNT+9.
   */
  private static final String ORDERS = "UNA:+.? 'UNB+UNOC:3+5412345000013:14+4012345000009:14+200101:1200+1'"
      + "UNH+1+ORDERS:D:96A:UN'%sUNT+8+1'UNZ+1+1'";
  /**
   * Ends in UNS+S, so a segment appended to BODY lands in the summary section, where only CNT or
   * UNT may follow.
   */
  private static final String BODY = "BGM+220+PO123+9'DTM+137:20200101:102'NAD+BY+5412345000013::9'"
      + "LIN+1++4000862141404:EN'QTY+21:10'UNS+S'";

  /** stdout and stderr of one CmdLine.main run, with System.in set to the given bytes. */
  private static String[] run(byte[] stdin, String... args)
  {
    // The originals are kept so that finally puts them back even when main throws.
    PrintStream out = System.out;
    PrintStream err = System.err;
    InputStream in = System.in;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ByteArrayOutputStream e = new ByteArrayOutputStream();
    // Inside the try, Mockito replaces ConverterFactory's static methods with do-nothing defaults,
    // so the licence check that LicenceTest shows refusing every key does not throw; constructors
    // still run normally.
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      // Autoflush makes each println reach the buffer before it is read at the end.
      System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
      System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
      // A null stdin becomes an empty stream, so "/in -" never waits on the real console.
      System.setIn(new ByteArrayInputStream(stdin == null ? new byte[0] : stdin));
      CmdLine.main(args);
    }
    finally
    {
      System.setOut(out);
      System.setErr(err);
      System.setIn(in);
    }
    // Index 0 is stdout and index 1 is stderr, both decoded as UTF-8.
    return new String[] { o.toString(StandardCharsets.UTF_8), e.toString(StandardCharsets.UTF_8) };
  }

  private static Document parse(String xml) throws Exception
  {
    // Throws on XML that is not well formed, so every call also checks that the output parses.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  @Test
  void versionAndUsage() throws Exception
  {
    // usage() would exit this JVM, so this call returning shows that /version ends the run before
    // the missing /to arguments are looked at; stdout then holds only the version line.
    String[] r = run(null, "/version", "/to");
    assertEquals(Version.getProductName() + " " + Version.getProductVersion() + " build " + Version.getBuildNumber(),
        r[0].trim());

    // usage() ends in System.exit(1), so this case runs in a child process.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", "target/classes", "com.ellefen.xmlconverter.CmdLine", "/to", "/in", "samples/X12_850.edi")
        .redirectErrorStream(true).start();
    // The merged output is read to the end before waitFor, so the child cannot block on a full
    // pipe.
    String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Exit code 1 comes from usage(), reached here because /to is given /in but no /converter.
    assertEquals(1, p.waitFor());
    assertTrue(text.contains("/to      /converter <name> /in <filename> [/out <filename>]"), text);
    assertTrue(text.contains("To read from the standard input, use /in -"), text);
  }

  /**
   * Columns: sample file, converter string, expected root element (the dialect), message element
   * expected exactly once, and one element's content with its name comment, value and decode
   * comment. Only the HIPAA row passes an option, hipaa=yes.
   */
  @ParameterizedTest
  @CsvSource({
      "ORDERS_D96A.edi, EDI, EDIFACT, ORDERS, '<!--1001: Document/message name, coded-->220<!--Order-->'",
      "EANCOM_ORDERS.edi, EDI, EANCOM, ORDERS, '<!--1001: Document name code-->220<!--Order-->'",
      "IATA.edi, EDI, IATA, PNRGOV, '<!--1225: Message function, coded-->22<!--Push PNR data to States-->'",
      "NCPDP.edi, EDI, NCPDP, NEWRX, '<!--3035: Party qualifier-->P1<!--Pharmacy-->'",
      "EDIGAS.edi, EDI, EDIGAS, DELORD, '<!--0065: Message type identifier-->DELORD<!--Delivery order-->'",
      "X12_850.edi, EDI, X12, TS_850, '<!--92: Purchase Order Type Code-->SA<!--Stand-alone Order-->'",
      "HIPAA_837.edi, EDI:hipaa=yes, HIPAA, TS_837, '<!--98: Entity Identifier Code-->41<!--Submitter-->'",
      "TRADACOMS_ORDERS.edi, EDI, TRADACOMS, ORDHDR, '<!--TRDT1: Date-->070315<!--2007-03-15-->'",
      "HL7_ADT.hl7, EDI, HL7, ADT_A01, '<!--CM_MSG-2: trigger event-->A01<!--ADT/ACK - Admit/visit notification-->'" })
  void sampleToXml(String sample, String converter, String root, String message, String content, @TempDir Path dir)
      throws Exception
  {
    Path out = dir.resolve("out.xml");
    String[] r = run(null, "/to", "/converter", converter, "/in", "samples/" + sample, "/out", out.toString());
    // An empty stderr means the converter reported no warning or error for the sample.
    assertEquals("", r[1]);
    String xml = Files.readString(out, StandardCharsets.UTF_8);
    Document doc = parse(xml);
    assertEquals(root, doc.getDocumentElement().getTagName());
    assertEquals(1, doc.getElementsByTagName(message).getLength(), xml);
    assertTrue(xml.contains(content), xml);
  }

  @Test
  void standardInputTimesAndTimer(@TempDir Path dir) throws Exception
  {
    // Standard input is read once: the second pass of /times 2 finds it consumed, reports that it
    // holds no EDI, and that error ends main before the timer line.
    byte[] hl7 = Files.readAllBytes(new File("samples/HL7_ADT.hl7").toPath());
    // "/in -" reads System.in; /times 2 repeats the conversion and /timer asks for the duration
    // line.
    String[] r = run(hl7, "/to", "/converter", "EDI", "/in", "-", "/times", "2", "/timer");
    // With no /out the first pass's XML goes to stdout.
    assertEquals("HL7", parse(r[0]).getDocumentElement().getTagName());
    assertTrue(r[1].contains(Translate.format("edi.error.96")), r[1]);
    assertFalse(r[1].contains("Duration in seconds"), r[1]);

    // From a file every pass converts; the converter options put the decode and the value in
    // attributes, so the element holds only its name comment.
    Path out = dir.resolve("out.xml");
    // Converter options follow the name, each separated by a colon.
    r = run(null, "/to", "/converter", "EDI:decode=attribute:value=attribute", "/in", "samples/HL7_ADT.hl7", "/out", out.toString(),
        "/times", "2", "/timer");
    // (?s) lets the dots cross line breaks and \R matches any line break after the number.
    assertTrue(r[1].matches("(?s).*Duration in seconds = [0-9.]+\\R.*"), r[1]);
    String xml = Files.readString(out, StandardCharsets.UTF_8);
    assertEquals("HL7", parse(xml).getDocumentElement().getTagName());
    assertTrue(xml.contains("<MSH0902 decode=\"ADT/ACK - Admit/visit notification\" value=\"A01\"><!--CM_MSG-2: trigger event--></MSH0902>"), xml);
  }

  /** Collects the error numbers and messages that the EDI converter reports. */
  private static class Errors implements EDIConverterListener
  {
    /**
     * The three lists grow together, one entry per report in the order reported; -1 stands for an
     * exception that is not an EDIConverterException.
     */
    final List<Integer> m_errors = new ArrayList<>();
    final StringBuilder m_messages = new StringBuilder();
    final List<ConverterException> m_exceptions = new ArrayList<>();

    public void warning(ConverterException e) { add(e); }
    public void error(ConverterException e) { add(e); }
    /**
     * Rethrowing stops the conversion, so a fatal report leaves convert as an exception instead of
     * a returned listener.
     */
    public void fatalError(ConverterException e) throws ConverterException { add(e); throw e; }

    private void add(ConverterException e)
    {
      m_exceptions.add(e);
      m_errors.add(e instanceof EDIConverterException ? ((EDIConverterException) e).getError() : -1);
      m_messages.append(e.getMessage()).append('\n');
    }

    public String unknownCodelistValue(String s, int v, int r, int line, int element, String table, String value) { return null; }
    public int invalidCharacter(char c, String error) { return 0; }
    /**
     * Structural callbacks are left empty; only the reports are collected.
     */
    public void startInterchange(EDISegmentDetails segment) { }
    public void endInterchange(EDISegmentDetails segment) { }
    public void startMessage(EDISegmentDetails segment) { }
    public void endMessage(EDISegmentDetails segment) { }
    public void startGroup(EDISegmentDetails segment) { }
    public void endGroup(EDISegmentDetails segment) { }
    public void processSegment(EDISegmentDetails segment) { }
  }

  /** Converts the text with the converter named, the listener set as CmdLine.autosef sets it. */
  private static Errors convert(String converter, String edi, StringWriter xml) throws Exception
  {
    Errors listener = new Errors();
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      ConvertToXML conv = new ConverterFactory().newConvertToXML(converter);
      // The listener must be set before convert, or no report reaches it.
      conv.getConfiguration().setConverterListener(listener);
      conv.convert(new StreamSource(new StringReader(edi)), new StreamResult(xml));
    }
    // Returned only when convert completes; a thrown exception propagates and the listener is
    // dropped.
    return listener;
  }

  @Test
  void structureAndCodeListErrors() throws Exception
  {
    StringWriter xml = new StringWriter();
    // The unchanged interchange reports nothing; List.equals compares elements, so an empty
    // ArrayList equals List.of().
    assertEquals(List.of(), convert("EDI", String.format(ORDERS, BODY), xml).m_errors);

    // A second NAD after UNS: only CNT or UNT may follow UNS.
    Errors late = convert("EDI", String.format(ORDERS, BODY + "NAD+SU+4012345000009::9'").replace("UNT+8", "UNT+9"),
        new StringWriter());
    // Exactly one error 9, whose text lists the segments allowed next, "CNT,UNT".
    assertEquals(List.of(9), late.m_errors);
    assertTrue(late.m_messages.toString().contains(Translate.format("edi.error.9", "CNT,UNT")), late.m_messages.toString());

    // QTY without its mandatory qualifier 6063; the element stays out of the XML, which still parses.
    xml = new StringWriter();
    // One error 4 for the empty qualifier; the component 10 after it is still read.
    assertEquals(List.of(4), convert("EDI", String.format(ORDERS, BODY.replace("QTY+21:10'", "QTY+:10'")), xml).m_errors);
    assertEquals(0, parse(xml.toString()).getElementsByTagName("QTY0101").getLength());

    // 999 is not in code list 1001; only tbl=yes checks the value against the list.
    String code = String.format(ORDERS, BODY.replace("BGM+220", "BGM+999"));
    // Without tbl=yes the unknown code 999 passes; with it, error 8 names the value and the code
    // list.
    assertEquals(List.of(), convert("EDI", code, new StringWriter()).m_errors);
    Errors table = convert("EDI:tbl=yes", code, new StringWriter());
    assertEquals(List.of(8), table.m_errors);
    assertTrue(table.m_messages.toString().contains(Translate.format("edi.error.8", "999", "1001")), table.m_messages.toString());
  }

  @Test
  void shortEanIsReportedOnce() throws Exception
  {
    // An EAN location number of five digits is reported as E12 and kept as it is.
    String edi = Files.readString(new File("samples/TRADACOMS_ORDERS.edi").toPath(), StandardCharsets.ISO_8859_1)
        .replace("CLO=5000000000283:", "CLO=50002:");
    StringWriter xml = new StringWriter();
    Errors errors = convert("EDI", edi, xml);
    // A single 12 in the list shows the short number is not reported twice.
    assertEquals(List.of(12), errors.m_errors);
    assertEquals("50002", parse(xml.toString()).getElementsByTagName("CLO0101").item(0).getTextContent());
  }

  @Test
  void joinedHl7TablesLeaveTheRepositoryTablesAlone(@TempDir Path dir) throws Exception
  {
    // Version ID (MSH-12) checked against sex codes 0001 joined with versions 0104: its "2.3" is
    // known, but the sex "2.3" in PID-8 is still not in code list 0001.
    Path ext = dir.resolve("joined.xml");
    // A user extension file that gives element 00012 the joined table "0001+0104".
    Files.writeString(ext, "<edi><element name=\"00012\" type=\"st\" table=\"0001+0104\" minLength=\"1\" maxLength=\"8\"/></edi>");
    String hl7 = Files.readString(new File("samples/HL7_ADT.hl7").toPath(), StandardCharsets.ISO_8859_1)
        .replace("|19610615|M", "|19610615|2.3");
    // user= takes the path of the extension file; tbl=yes turns on the code-list checks.
    Errors sex = convert("EDI:tbl=yes:user=" + ext, hl7, new StringWriter());
    assertEquals(List.of(8), sex.m_errors);
    assertTrue(sex.m_messages.toString().contains(Translate.format("edi.error.8", "2.3", "0001")), sex.m_messages.toString());
  }

  @Test
  void tooManyRepetitionsPointAtTheWholeElement() throws Exception
  {
    // PID-7 (date of birth) may occur once; the error spans the element with both repetitions.
    String hl7 = Files.readString(new File("samples/HL7_ADT.hl7").toPath(), StandardCharsets.ISO_8859_1)
        .replace("|19610615|", "|19610615~19620101|");
    // "19610615~19620101" is two repetitions of an element allowed once.
    Errors reps = convert("EDI", hl7, new StringWriter());
    assertEquals(List.of(1), reps.m_errors);
    EDIConverterException e = (EDIConverterException) reps.m_exceptions.get(0);
    String pid = hl7.substring(hl7.indexOf("PID|"));
    // Offsets count from the start of the PID segment: the error starts at the first repetition
    // and ends at the "|" that follows the second, so it covers all 17 characters of the element.
    assertEquals(pid.indexOf("19610615"), e.getOffset(), reps.m_messages.toString());
    assertEquals(pid.indexOf("|M"), e.getEndOffset(), reps.m_messages.toString());
  }

  @Test
  void inputThatIsNoEdi()
  {
    // Both XML text and an empty string must fail with error 96.
    for (String text : new String[] { "<order><id>1</id></order>", "" })
    {
      // The error leaves convert as a thrown exception, not as an entry in the listener's lists.
      ConverterException ex = assertThrows(ConverterException.class, () -> convert("EDI", text, new StringWriter()));
      assertTrue(ex instanceof EDIConverterException, ex.toString());
      assertEquals(96, ((EDIConverterException) ex).getError());
      assertTrue(ex.getMessage().contains(Translate.format("edi.error.96")), ex.getMessage());
    }
  }

  @Test
  void markupCharactersAreEscaped() throws Exception
  {
    StringWriter xml = new StringWriter();
    String hl7 = Files.readString(new File("samples/HL7_ADT.hl7").toPath(), StandardCharsets.ISO_8859_1)
        .replace("SECURITY", "A<B>C");
    assertEquals(List.of(), convert("EDI", hl7, xml).m_errors);
    // The Java literal is ^~\&; only the & needs escaping, written as &amp;.
    assertTrue(xml.toString().contains("<MSH02><!--00002: Encoding Characters-->^~\\&amp;</MSH02>"), xml.toString());
    Document doc = parse(xml.toString());
    assertEquals("^~\\&", doc.getElementsByTagName("MSH02").item(0).getTextContent());
    // The "<" and ">" put into MSH08 come back unchanged once parsed, so the writer escaped them.
    assertEquals("A<B>C", doc.getElementsByTagName("MSH08").item(0).getTextContent());
  }
}
