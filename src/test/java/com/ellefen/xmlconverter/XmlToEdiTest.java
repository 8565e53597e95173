package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * XML back to EDI (/from): the XML that /to writes for each dialect's sample converts back to the
 * sample through Handler, Segment.writeEDI and the dialects' autofill and validation.
 */
class XmlToEdiTest
{
  // Separators cannot come from the XML (blank Symbol literals), so they are converter options.
  private static final String EDIFACT = "EDI:segment=\\x27:element=+:component=\\x3A:release=\\x3F";
  private static final String X12 = "EDI:segment=~:element=*:component=\\x3A";

  @Test
  void hl7RoundTripThroughTheCommandLine(@TempDir Path dir) throws Exception
  {
    String xml = dir.resolve("adt.xml").toString();
    String back = dir.resolve("adt.hl7").toString();
    CmdLine.main(new String[] { "/to", "/converter", "EDI", "/in", "samples/HL7_ADT.hl7", "/out", xml });
    assertTrue(Files.readString(Path.of(xml)).contains("<HL7>"));
    CmdLine.main(new String[] { "/from", "/converter", "EDI", "/in", xml, "/out", back });
    assertSameEdi("HL7_ADT.hl7", Files.readString(Path.of(back), StandardCharsets.ISO_8859_1));
  }

  @Test
  void tradacomsRoundTrip() throws Exception
  {
    // strict=yes: the MTR and END counts are checked against the data.
    roundTrip("TRADACOMS_ORDERS.edi", "TRADACOMS", "EDI", "EDI:strict=yes");
  }

  @Test
  void edifactFamilyRoundTrips() throws Exception
  {
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      roundTrip("ORDERS_D96A.edi", "EDIFACT", "EDI", EDIFACT);
      roundTrip("EANCOM_ORDERS.edi", "EANCOM", "EDI", EDIFACT);
      roundTrip("IATA.edi", "IATA", "EDI", EDIFACT);
      roundTrip("EDIGAS.edi", "EDIGAS", "EDI", EDIFACT);
      // NCPDP's UNA names '/' as release and '*' as repeat; the UNA is written before the UIB.
      roundTrip("NCPDP.edi", "NCPDP", "EDI",
          "EDI:segment=\\x27:element=+:component=\\x3A:release=\\x2F:repeat=\\x2A");
    }
  }

  @Test
  void x12FamilyRoundTrips() throws Exception
  {
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      roundTrip("X12_850.edi", "X12", "EDI", X12);
      roundTrip("HIPAA_837.edi", "HIPAA", "EDI:hipaa=yes", X12 + ":hipaa=yes");
      // atis=yes cannot be read (Symbol.best), so the ATIS sample's XML is read as X12 and renamed.
      String xml = toXml("ATIS.edi", "EDI").replace("<X12>", "<ATIS>").replace("</X12>", "</ATIS>");
      assertSameEdi("ATIS.edi", fromXml(xml, "EDI:segment=~:element=*:component=\\x3E"));
    }
  }

  @Test
  void malformedXmlIsRefused()
  {
    // The root element must name a dialect.
    EDIConverterException root = assertThrows(EDIConverterException.class,
        () -> fromXml("<NOSUCH><MSH><MSH01>|</MSH01></MSH></NOSUCH>", "EDI"));
    assertEquals(37, root.getError());
    assertTrue(root.getMessage().contains(Translate.format("edi.error.37", "NOSUCH")), root.getMessage());

    // A segment inside a segment sits at the depth of an element, whose tag must be the segment's
    // name and two digits; so it is a malformed element tag (E57 cannot arise from nesting).
    EDIConverterException nested = assertThrows(EDIConverterException.class,
        () -> fromXml("<HL7><MSH><MSH01>|</MSH01><MSH02>^~\\&amp;</MSH02><EVN><EVN01>A01</EVN01></EVN></MSH></HL7>", "EDI"));
    assertEquals(58, nested.getError());
    assertTrue(nested.getMessage().contains(Translate.format("edi.error.58", "EVN")), nested.getMessage());
  }

  @Test
  void autofillComputesControlValues() throws Exception
  {
    // TRADACOMS fills the counts of MTR and END only where they are empty.
    String trade = toXml("TRADACOMS_ORDERS.edi", "EDI");
    for (String count : new String[] { "-->6</MTR01>", "-->7</MTR01>", "-->3</MTR01>", "-->3</END01>" })
    {
      trade = replace(trade, count, count.replaceFirst("\\d", ""));
    }
    assertSameEdi("TRADACOMS_ORDERS.edi", fromXml(trade, "EDI:strict=yes"));

    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      // EDIFACT: UNT01 is the segment count. auto (the default) writes the count; auto=never
      // keeps the value given; strict=yes then reports it.
      String xml = replace(toXml("ORDERS_D96A.edi", "EDI"), "-->8</UNT01>", "-->99</UNT01>");
      assertSameEdi("ORDERS_D96A.edi", fromXml(xml, EDIFACT));
      assertTrue(fromXml(xml, EDIFACT + ":auto=never").contains("UNT+99+1'"));
      EDIConverterException count = assertThrows(EDIConverterException.class,
          () -> fromXml(xml, EDIFACT + ":auto=never:strict=yes"));
      assertEquals(65, count.getError());
      assertTrue(count.getMessage().contains(Translate.format("edi.error.65", "UNT01 count of 99 is incorrect; should have been 8")),
          count.getMessage());

      // X12: SE01 counts the segments, IEA02 repeats the control number of ISA13.
      String x12 = replace(replace(toXml("X12_850.edi", "EDI"), "-->6</SE01>", "-->99</SE01>"),
          "-->1</IEA02>", "-->42</IEA02>");
      assertSameEdi("X12_850.edi", fromXml(x12, X12));
      assertTrue(fromXml(x12, X12 + ":auto=never").endsWith("SE*99*0001~GE*1*1~IEA*1*000000042~"));
    }
  }

  @Test
  void tradacomsNumbersLoseTheirLeadingZeros() throws Exception
  {
    // OLD04 is numeric: leading zeros of the XML value are dropped, and a zero stays "0".
    String xml = toXml("TRADACOMS_ORDERS.edi", "EDI");
    assertTrue(fromXml(replace(xml, "-->12</OLD04>", "-->0012</OLD04>"), "EDI:strict=yes")
        .contains("OLD=1+5010000000001:TS123++12+10+CHEDDAR CHEESE 5KG'"));
    assertTrue(fromXml(replace(xml, "-->12</OLD04>", "-->0</OLD04>"), "EDI:strict=yes")
        .contains("OLD=1+5010000000001:TS123++0+10+CHEDDAR CHEESE 5KG'"));
  }

  private static void roundTrip(String sample, String root, String to, String from) throws Exception
  {
    String xml = toXml(sample, to);
    assertTrue(xml.contains("<" + root + ">"), sample);
    assertSameEdi(sample, fromXml(xml, from));
  }

  private static String toXml(String sample, String converter) throws Exception
  {
    StringWriter xml = new StringWriter();
    new ConverterFactory().newConvertToXML(converter)
        .convert(new StreamSource(new File("samples/" + sample)), new StreamResult(xml));
    return xml.toString();
  }

  private static String fromXml(String xml, String converter) throws Exception
  {
    StringWriter edi = new StringWriter();
    new ConverterFactory().newConvertFromXML(converter)
        .convert(new StreamSource(new StringReader(xml)), new StreamResult(edi));
    return edi.toString().replaceAll("[\r\n]", "");
  }

  private static String replace(String text, String old, String now)
  {
    assertTrue(text.contains(old), old);
    return text.replace(old, now);
  }

  private static void assertSameEdi(String sample, String edi) throws Exception
  {
    String expected = Files.readString(Path.of("samples", sample), StandardCharsets.ISO_8859_1);
    assertEquals(expected.replaceAll("[\r\n]", ""), edi.replaceAll("[\r\n]", ""), sample);
  }
}
