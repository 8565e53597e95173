/*
 * Converts fixed-length EBCDIC records, laid out by a small XML description, and checks the
 * decoded values, that the schema generated from the same description validates the output, and
 * the errors for too few bytes and an unknown field type. Each call to description() gives a new
 * reader, so every converter or generator reads the description from its start.
 */
package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Fixed-length records after a description Source, and the schema of that output.
 */
class FlatTest
{
  /**
   * A record is 4 + 3 + 3 = 10 bytes; a comp3 field of 3 bytes holds five digits and a sign
   * nibble, and scale -2 puts two digits after the point.
   */
  private static final String DESCRIPTION = "<flat record=\"row\" encoding=\"Cp037\">"
      + "<field name=\"id\" length=\"4\"/>"
      + "<field name=\"amount\" length=\"3\" type=\"comp3\" scale=\"-2\"/>"
      + "<field name=\"count\" length=\"3\" type=\"zoned\"/>"
      + "</flat>";

  private static StreamSource description()
  {
    return new StreamSource(new StringReader(DESCRIPTION));
  }

  // One record: EBCDIC text, packed decimal with its sign nibble, zoned decimal with the sign in the last zone.
  private static void record(ByteArrayOutputStream out, String id, int... packedThenZoned)
  {
    // Cp037 text; the trailing spaces of "AB  " do not appear in the id written.
    out.writeBytes(id.getBytes(Charset.forName("Cp037")));
    for (int b : packedThenZoned)
      out.write(b);
  }

  @Test
  void recordsConvertAndValidateAgainstTheirSchema() throws Exception
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // Packed 12 34 5D is 12345 with sign nibble D, negative, so -123.45; zoned F0 F4 F2 is 042,
    // written as 42.
    record(data, "AB  ", 0x12, 0x34, 0x5D, 0xF0, 0xF4, 0xF2);
    // Packed 00 07 5C is 00075 with a positive C, so 0.75; zoned D3 in the last byte makes 123
    // negative.
    record(data, "XY12", 0x00, 0x07, 0x5C, 0xF1, 0xF2, 0xD3);
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      ConverterFactory cf = new ConverterFactory();
      StringWriter xml = new StringWriter();
      cf.newConvertToXML(description()).convert(new StreamSource(new ByteArrayInputStream(data.toByteArray())),
          new StreamResult(xml));
      // Whitespace between tags is removed so the comparison ignores the output's indentation.
      String flat = xml.toString().replaceAll(">\\s+<", "><");
      assertTrue(flat.contains("<flat><row><id>AB</id><amount>-123.45</amount><count>42</count></row>"
          + "<row><id>XY12</id><amount>0.75</amount><count>-123</count></row></flat>"), xml.toString());

      StringWriter xsd = new StringWriter();
      cf.newSchemaGenerator(description()).getSchema(new StreamResult(xsd));
      // validate throws if the XML does not match the generated schema, which fails the test.
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
          .newSchema(new StreamSource(new StringReader(xsd.toString())))
          .newValidator().validate(new StreamSource(new StringReader(xml.toString())));
    }
  }

  @Test
  void shortRecordsAndBadDescriptionsAreReported() throws Exception
  {
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      ConverterFactory cf = new ConverterFactory();
      // A record is 10 bytes; 3 more are too few for the second.
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // 4 + 9 = 13 bytes: one full record of 10 and 3 bytes of the second, hence flat.short with
      // "2", "3" and "10".
      record(data, "AB  ", 0x12, 0x34, 0x5D, 0xF0, 0xF4, 0xF2, 0x40, 0x40, 0x40);
      InvalidFormatException shortRecord = assertThrows(InvalidFormatException.class,
          () -> cf.newConvertToXML(description()).convert(new StreamSource(new ByteArrayInputStream(data.toByteArray())),
              new StreamResult(new StringWriter())));
      assertEquals(Translate.format("flat.short", "2", "3", "10"), shortRecord.getMessage());

      // "bcd" is not a field type, and the error names the attribute, its value and the element.
      StreamSource badType = new StreamSource(new StringReader("<flat><field name=\"x\" length=\"2\" type=\"bcd\"/></flat>"));
      ConverterException type = assertThrows(ConverterException.class,
          () -> cf.newConvertToXML(badType).convert(new StreamSource(new ByteArrayInputStream(new byte[2])),
              new StreamResult(new StringWriter())));
      assertEquals(Translate.format("flat.attr", "type", "bcd", "field"), type.getMessage());
    }
  }
}
