package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * /schema for EDI: the XML Schema of a sample's message (or of the message the options name)
 * validates the XML that /to writes for the sample; missing options end in their edi.flags texts;
 * Converter.analyze writes the same schema.
 */
class SchemaTest
{
  private static String schemaOf(String converter, String sample) throws Exception
  {
    StringWriter xsd = new StringWriter();
    new ConverterFactory().newSchemaGenerator(converter)
        .getSchema(new StreamSource(new File("samples/" + sample)), new StreamResult(xsd));
    return xsd.toString();
  }

  private static String xmlOf(String converter, String sample) throws Exception
  {
    StringWriter xml = new StringWriter();
    new ConverterFactory().newConvertToXML(converter)
        .convert(new StreamSource(new File("samples/" + sample)), new StreamResult(xml));
    return xml.toString();
  }

  private static Schema compile(String xsd) throws Exception
  {
    return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)));
  }

  /** The sample's schema names the dialect as root and validates the sample's XML. */
  private static String assertSampleValid(String converter, String sample, String root) throws Exception
  {
    String xsd = schemaOf(converter, sample);
    assertTrue(xsd.contains("<xsd:element name=\"" + root + "\" type=\"" + root + "\"/>"), xsd);
    String xml = xmlOf(converter, sample);
    compile(xsd).newValidator().validate(new StreamSource(new StringReader(xml)));
    return xsd;
  }

  @Test
  void edifactFamilySchemasValidateTheirSamples() throws Exception
  {
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      assertTrue(assertSampleValid("EDI", "ORDERS_D96A.edi", "EDIFACT").contains("<xsd:appinfo>D96A ORDERS</xsd:appinfo>"));
      // EANCOM takes its external version from the sample.
      assertSampleValid("EDI", "EANCOM_ORDERS.edi", "EANCOM");
      assertTrue(assertSampleValid("EDI", "IATA.edi", "IATA").contains("<xsd:appinfo>111 PNRGOV</xsd:appinfo>"));
    }
    // EDIG@S and NCPDP (Flags' own version branches) run without the licence check.
    assertTrue(assertSampleValid("EDI", "EDIGAS.edi", "EDIGAS").contains("<xsd:appinfo>40 DELORD</xsd:appinfo>"));
    assertTrue(assertSampleValid("EDI", "NCPDP.edi", "NCPDP").contains("<xsd:appinfo>010006 NEWRX</xsd:appinfo>"));
  }

  @Test
  void x12FamilySchemasValidateTheirSamples() throws Exception
  {
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      assertTrue(assertSampleValid("EDI", "X12_850.edi", "X12").contains("<xsd:appinfo>004010 850</xsd:appinfo>"));
      // ISA12 gives the five-digit 00401, which HIPAA must widen to 004010 as X12 does; GS08
      // holds the implementation guide 004010X098A1.
      String hipaa = assertSampleValid("EDI:hipaa=yes", "HIPAA_837.edi", "HIPAA");
      assertTrue(hipaa.contains("<xsd:appinfo>004010 837</xsd:appinfo>"), hipaa);
      assertTrue(hipaa.contains("<xsd:enumeration value=\"004010X098A1\">"), hipaa);
    }
  }

  @Test
  void tradacomsSchemaDescribesTheWholeFile() throws Exception
  {
    // The first message ORDHDR names the file: ORDHDR, ORDERS, ORDTLR and the reconciliation
    // message RSGRSG of version 2, whose tables must not hide those of version 9.
    String xsd = assertSampleValid("EDI", "TRADACOMS_ORDERS.edi", "TRADACOMS");
    for (String message : new String[] {"ORDHDR", "ORDERS", "ORDTLR", "RSGRSG"})
      assertTrue(xsd.contains("<xsd:element name=\"" + message + "\" type=\"" + message + "\""), message);
    assertTrue(xsd.contains("<xsd:element name=\"RSG01\" type=\"typeRSGA\"/>"), xsd);
    assertTrue(xsd.contains("<xsd:element name=\"TYP01\" type=\"typeTCDE\"/>"), xsd);
  }

  @Test
  void hl7SchemaValidatesItsSampleWithoutTheTrailer() throws Exception
  {
    // MST closes a message inside the converter but never appears in the XML.
    String xsd = assertSampleValid("EDI", "HL7_ADT.hl7", "HL7");
    assertTrue(xsd.contains("<xsd:element name=\"MST\" type=\"MST\" minOccurs=\"0\"/>"), xsd);
  }

  @Test
  void schemaFromOptionsAlone(@TempDir Path dir) throws Exception
  {
    File out = dir.resolve("850.xsd").toFile();
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      CmdLine.main(new String[] {"/schema", "/converter", "EDI:dialect=X12:version=004010:message=850", "/out", out.getPath()});
      String xsd = Files.readString(out.toPath());
      assertTrue(xsd.contains("<xsd:documentation>Purchase Order</xsd:documentation>"), xsd);
      compile(xsd).newValidator().validate(new StreamSource(new StringReader(xmlOf("EDI", "X12_850.edi"))));
    }
    // CARGO has dictionary data for CSN version 2 alone; its schema compiles.
    StringWriter cargo = new StringWriter();
    new ConverterFactory().newSchemaGenerator("EDI:dialect=CARGO:version=2:message=CSN").getSchema(new StreamResult(cargo));
    String xsd = cargo.toString();
    compile(xsd);
    assertTrue(xsd.contains("<xsd:element name=\"CARGO\" type=\"CARGO\"/>"), xsd);
    assertTrue(xsd.contains("<xsd:element name=\"OCI\" type=\"OCI\"/>"), xsd);
  }

  @Test
  void missingOrUnknownOptionsEndInTheirTexts()
  {
    String[][] cases = {
      {"EDI:version=2.3:message=ADT_A01", Translate.format("edi.flags.dialect")},
      {"EDI:dialect=HL7:message=ADT_A01", Translate.format("edi.flags.novsn")},
      {"EDI:dialect=HL7:version=2.3", Translate.format("edi.flags.nomsg")},
      {"EDI:dialect=HL7:version=9.9:message=ADT_A01", Translate.format("edi.flags.badvsn", "9.9", "2.3")},
      {"EDI:dialect=HL7:version=2.3:message=ORU_R01", Translate.format("edi.flags.badmsg", "ORU_R01", "2.3", "HL7")},
    };
    for (String[] c : cases)
    {
      ConverterException ex = assertThrows(ConverterException.class,
          () -> new ConverterFactory().newSchemaGenerator(c[0]).getSchema(new StreamResult(new StringWriter())), c[0]);
      assertEquals(c[1], ex.getMessage(), c[0]);
    }
  }

  @Test
  void analyzeWritesTheSchemaOfTheSample() throws Exception
  {
    StringWriter xsd = new StringWriter();
    new ConverterFactory().newConvertToXML("EDI").analyze(new StreamSource(new File("samples/HL7_ADT.hl7")), new StreamResult(xsd));
    assertEquals(schemaOf("EDI", "HL7_ADT.hl7"), xsd.toString());
    assertTrue(xsd.toString().contains("<xsd:element name=\"ADT_A01\" type=\"ADT_A01\""), xsd.toString());
  }
}
