package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The MBox and WinWrite converters, run from the command line behind the licence mock.
 */
class SimpleConvertersTest
{
  @TempDir
  Path dir;

  // Runs CmdLine with the mode switch, the converter and the input (none for a schema) and reads /out.
  private String run(String mode, String converter, String in) throws Exception
  {
    File out = dir.resolve(converter + mode.substring(1) + ".xml").toFile();
    String[] args = in == null ? new String[] { mode, "/converter", converter, "/out", out.getPath() }
        : new String[] { mode, "/converter", converter, "/in", in, "/out", out.getPath() };
    CmdLine.main(args);
    return Files.readString(out.toPath(), StandardCharsets.UTF_8);
  }

  @Test
  void mboxWritesOneMailPerMessage() throws Exception
  {
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      String xml = run("/to", "MBox", "samples/two.mbox");
      assertTrue(xml.contains("<mailbox>"), xml);
      // The blank line before the second "From " line splits it off; ">From" in a body does not.
      assertEquals(2, xml.split("<mail>", -1).length - 1, xml);
      assertTrue(xml.contains("<subject>Order 4711</subject>"), xml);
      assertTrue(xml.contains("please ship order 4711 today."), xml);
      // Each recipient once, not again as an extra rfc822 address.
      assertEquals(1, xml.split("carol@example.com", -1).length - 1, xml);
      // A binary attachment comes out as an uppercase hex dump.
      assertTrue(xml.contains("filename=\"note.bin\">000102030405"), xml);
    }
  }

  @Test
  void winWriteOutputValidatesAgainstItsSchema() throws Exception
  {
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      String xml = run("/to", "WinWrite", "samples/two.wri");
      assertTrue(xml.replaceAll(">\\s+<", "><").contains("<html><body><div>"
          + "<p>Write keeps this first paragraph on page one.</p>"
          + "<p>The second paragraph follows it on the same page.</p></div><hr/></body></html>"), xml);

      String xsd = run("/schema", "WinWrite", null);
      assertTrue(xsd.contains(XMLConstants.W3C_XML_SCHEMA_NS_URI), xsd);
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
          .newSchema(new StreamSource(new StringReader(xsd)))
          .newValidator().validate(new StreamSource(new StringReader(xml)));
    }
  }

  @Test
  void winWriteRefusesAFileThatIsNotWrite() throws Exception
  {
    byte[] data = Files.readAllBytes(new File("samples/two.wri").toPath());
    data[1] = 0;
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      ConvertToXML conv = new ConverterFactory().newConvertToXML("WinWrite");
      InvalidFormatException ex = assertThrows(InvalidFormatException.class,
          () -> conv.convert(new StreamSource(new ByteArrayInputStream(data)), new StreamResult(new StringWriter())));
      assertEquals(Translate.format("simple.windowswrite!2"), ex.getMessage());
    }
  }
}
