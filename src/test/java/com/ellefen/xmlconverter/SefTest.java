package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.Extender;
import com.ellefen.xmlconverter.adapter.sef.SEFParserException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SEF extensions: /autosef writes the codes missing from a code list as SEF, and that SEF, given
 * back as an extension, makes them known.
 */
class SefTest
{
  @TempDir
  Path dir;

  // The EDIG@S sample with the date qualifier 137 changed to 999, which code list 2005 lacks.
  private File unknownCode() throws Exception
  {
    String edi = Files.readString(new File("samples/EDIGAS.edi").toPath(), StandardCharsets.ISO_8859_1);
    assertTrue(edi.contains("DTM+137:"));
    File file = dir.resolve("unknown.edi").toFile();
    Files.writeString(file.toPath(), edi.replace("DTM+137:", "DTM+999:"), StandardCharsets.ISO_8859_1);
    return file;
  }

  private static String convert(String converter, File in) throws Exception
  {
    StringWriter out = new StringWriter();
    new ConverterFactory().newConvertToXML(converter).convert(new StreamSource(in), new StreamResult(out));
    return out.toString();
  }

  private File write(String name, String text) throws Exception
  {
    File file = dir.resolve(name).toFile();
    Files.writeString(file.toPath(), text, StandardCharsets.ISO_8859_1);
    return file;
  }

  @Test
  void autosefOutputSilencesTheUnknownCode() throws Exception
  {
    File edi = unknownCode();
    EDIConverterException unknown = assertThrows(EDIConverterException.class, () -> convert("EDI:tbl=yes", edi));
    assertEquals(8, unknown.getError());

    File sef = dir.resolve("unknown.sef").toFile();
    CmdLine.main(new String[] { "/autosef", "/converter", "EDI:tbl=yes", "/in", edi.getPath(), "/out", sef.getPath() });
    String text = Files.readString(sef.toPath(), StandardCharsets.ISO_8859_1);
    assertTrue(text.contains("EDIGAS,UN,DELORD-D96A"), text);
    assertTrue(text.contains("\n2005=%[999]"), text);

    // As the user= parameter, and as the configuration's extender.
    String xml = convert("EDI:tbl=yes:user=" + sef.getPath(), edi);
    assertTrue(xml.contains(">999<!--??999??-->"), xml);
    ConverterFactory cf = new ConverterFactory();
    cf.getConfiguration().setExtender(Extender.createExtender(new StreamSource(sef)));
    StringWriter out = new StringWriter();
    cf.newConvertToXML("EDI:tbl=yes").convert(new StreamSource(edi), new StreamResult(out));
    assertTrue(out.toString().contains(">999<!--??999??-->"), out.toString());
  }

  @Test
  void autosefWritesNothingWithoutUnknownCodesOrASefStandard() throws Exception
  {
    // The EDIG@S sample as it is: every code known.
    File none = dir.resolve("none.sef").toFile();
    CmdLine.main(new String[] { "/autosef", "/converter", "EDI:tbl=yes", "/in", "samples/EDIGAS.edi", "/out", none.getPath() });
    assertFalse(none.exists());

    // HL7 has code lists (sex F, M, ...) but no SEF standard letter.
    String hl7 = Files.readString(new File("samples/HL7_ADT.hl7").toPath(), StandardCharsets.ISO_8859_1);
    assertTrue(hl7.contains("|19610615|M"));
    File edi = write("unknown.hl7", hl7.replace("|19610615|M", "|19610615|Q"));
    EDIConverterException unknown = assertThrows(EDIConverterException.class, () -> convert("EDI:tbl=yes", edi));
    assertEquals(8, unknown.getError());
    File sef = dir.resolve("hl7.sef").toFile();
    CmdLine.main(new String[] { "/autosef", "/converter", "EDI:tbl=yes", "/in", edi.getPath(), "/out", sef.getPath() });
    assertFalse(sef.exists());
  }

  @Test
  void extensionGroupWithUnboundedCount() throws Exception
  {
    // The HL7 sample with a second PID and PV1, read through a message whose PID and PV1 form a
    // group that may repeat without limit.
    String hl7 = Files.readString(new File("samples/HL7_ADT.hl7").toPath(), StandardCharsets.ISO_8859_1);
    String pid = hl7.substring(hl7.indexOf("PID|"));
    File edi = write("two.hl7", hl7 + pid);
    File ext = write("group.xml", "<edi><message name=\"ADT_A01\"><use-segment name=\"MSH\" mandatory=\"true\"/>"
        + "<use-segment name=\"EVN\" mandatory=\"true\"/><group count=\"*\" mandatory=\"true\">"
        + "<use-segment name=\"PID\" mandatory=\"true\"/><use-segment name=\"PV1\" mandatory=\"true\"/></group>"
        + "<use-segment name=\"MST\"/></message></edi>");
    String xml = convert("EDI:user=" + ext.getPath(), edi);
    assertEquals(2, xml.split("<GROUP_1>", -1).length - 1, xml);
    assertEquals(2, xml.split("<PV1>", -1).length - 1, xml);
  }

  @Test
  void sefWithASyntaxErrorEndsInItsMessage() throws Exception
  {
    File edi = unknownCode();
    File sef = write("bad.sef", ".VER 1.61\n.INI\nX,,EDIGAS,UN,DELORD-D96A,bad\n.SEGS\nDTM=[C507,M\n");
    SEFParserException ex = assertThrows(SEFParserException.class,
        () -> convert("EDI:tbl=yes:user=" + sef.getPath(), edi));
    assertEquals(Translate.format("sef.cont.close", "12", "DTM=[C507,M"), ex.getMessage());

    File noEqual = write("noequal.sef", ".VER 1.61\n.CODES\n2005 999\n");
    ex = assertThrows(SEFParserException.class, () -> convert("SEF", noEqual));
    assertEquals(Translate.format("sef.unknown", ".CODES", "2005 999"), ex.getMessage());

    // A data rule whose argument list is never closed ends in its message, and in good time.
    File open = write("open.sef", ".VER 1.61\n.SEGS\nBGM=[C002][1004][1225]+D2(02,03\n");
    ex = assertTimeoutPreemptively(Duration.ofSeconds(20),
        () -> assertThrows(SEFParserException.class, () -> convert("SEF", open)));
    assertEquals(Translate.format("sef.cont.paren", "BGM=[C002][1004][1225]+D2(02,03"), ex.getMessage());
  }

  @Test
  void sefConvertsToTheExtensionXml() throws Exception
  {
    File sef = write("codes.sef", ".VER 1.61\n.INI\nX,,EDIGAS,UN,DELORD-D96A,t\n.STD ,LS,RE,FX\n"
        + ".SEGS\nBGM=[C002][1004][1225]+P0203\n"
        + ".CODES\n2005=%[999]\n.TEXT,ELMS\n2005~999~1~0,0,Delivery day\n");
    File out = dir.resolve("codes.xml").toFile();
    CmdLine.main(new String[] { "/to", "/converter", "SEF", "/in", sef.getPath(), "/out", out.getPath() });
    String xml = Files.readString(out.toPath(), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
    assertTrue(xml.contains("<table name=\"2005\"><item key=\"999\">Delivery day</item></table></edi>"), xml);
    // Rules are kept as comments, with a test over the positions they name.
    assertTrue(xml.contains("<segment name=\"BGM\"><!--Rule1=P0203--><!--Test1=BGM02 != '' and BGM03 != ''-->"), xml);
  }

  @Test
  void sefDataRulesTakeTheirArgumentList() throws Exception
  {
    // A long-format data rule with its parenthesised positions, followed by another rule and a mask.
    File sef = write("data.sef", ".VER 1.61\n.INI\nX,,EDIGAS,UN,DELORD-D96A,t\n.STD ,LS,RE,FX\n"
        + ".SEGS\nBGM=[C002][1004][1225]+D5(02,03)P0203,.@\n");
    String xml = convert("SEF", sef).replaceAll(">\\s+<", "><");
    assertTrue(xml.contains("<!--Rule1=D5(02,03)--><!--Test1=BGM02 = '' or BGM03 != ''-->"
        + "<!--Rule2=P0203--><!--Test2=BGM02 != '' and BGM03 != ''-->"), xml);
  }
}
