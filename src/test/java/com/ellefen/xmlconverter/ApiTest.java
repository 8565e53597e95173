/*
 * Runs the converters as a library caller would, through one ConverterFactory, on two sample
 * files: an HL7 message and a TRADACOMS order. XML made from the samples is compared by substring
 * after the two text helpers strip the white space between tags, so SAX, StAX and stream output
 * can be checked the same way. Native output is compared with the sample file byte for byte, since
 * read maps each byte to one char. tradacomsXml supplies the XML that the from-XML tests turn back
 * into EDI, and the round trip must give the original file unchanged.
 */
package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.Erc;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterCancelledException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.impl.ConverterImpl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The converters as a library: push and pull forms, schemas, stylesheets, status and cancel,
 * error handlers, converter: URLs through ConverterResolver, and dialect sniffing.
 */
class ApiTest
{
  private static final File HL7 = new File("samples/HL7_ADT.hl7");
  private static final File TRADACOMS = new File("samples/TRADACOMS_ORDERS.edi");
  /**
   * The PID0501 element as the converter writes it by default, with its field comment; with
   * decode=no the comment is left out, as the test on converter URL options checks.
   */
  private static final String NAME = "<PID0501><!--XPN-1: family name-->EVERYMAN</PID0501>";

  /**
   * JUnit Jupiter creates a new test instance for each test method by default, so each test gets a
   * fresh factory and any handlers set on its converters do not reach other tests.
   */
  private final ConverterFactory m_factory = new ConverterFactory();

  /** A Source as text without the white space between tags, through the JDK identity transform. */
  private static String text(Source source) throws Exception
  {
    StringWriter sw = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(sw));
    // Only white space between a '>' and the next '<' is removed, so "<a>\n  <b>" becomes
    // "<a><b>"; white space inside text content is kept.
    return sw.toString().replaceAll(">\\s+<", "><");
  }

  /** The rest of a StAX reader's events as text, comments included, as text(Source) gives it. */
  private static String text(XMLStreamReader reader) throws Exception
  {
    StringWriter sw = new StringWriter();
    // The event writer copies each remaining event of the reader, comments included, so the result
    // can be compared with what text(Source) gives.
    XMLOutputFactory.newInstance().createXMLEventWriter(sw).add(XMLInputFactory.newInstance().createXMLEventReader(reader));
    return sw.toString().replaceAll(">\\s+<", "><");
  }

  private String tradacomsXml() throws Exception
  {
    StringWriter xml = new StringWriter();
    m_factory.newConvertToXML("EDI").convert(new StreamSource(TRADACOMS), new StreamResult(xml));
    return xml.toString();
  }

  private static String read(File f) throws IOException
  {
    // ISO-8859-1 maps each byte to exactly one char, so two strings are equal only when the bytes
    // are, whatever encoding the EDI data uses.
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
  }

  @Test
  void pushedNativeDataIsConvertedOnClose() throws Exception
  {
    StringWriter xml = new StringWriter();
    OutputStream os = m_factory.newConvertToXML("EDI").getOutputStream(new StreamResult(xml));
    os.write(Files.readAllBytes(HL7.toPath()));
    // Nothing is converted while bytes are only being written; the whole conversion runs when the
    // stream is closed.
    assertEquals("", xml.toString());
    os.close();
    assertTrue(xml.toString().contains(NAME), xml.toString());
  }

  @Test
  void xmlIsPulledThroughStaxOrSax() throws Exception
  {
    ConvertToXML converter = m_factory.newConvertToXML("EDI");
    XMLStreamReader reader = converter.getXMLStreamReader(new StreamSource(HL7));
    reader.nextTag();
    assertEquals("HL7", reader.getLocalName());
    assertTrue(text(reader).contains(NAME));
    String sax = text(converter.getSAXSource(new StreamSource(HL7)));
    assertTrue(sax.contains("<HL7><ADT_A01><MSH>") && sax.contains(NAME), sax);

    // The StAX reader converts as it is read: its root comes before the input has been read to
    // the end, whose failure is reported only when the reader gets there.
    InputStream failingEnd = new SequenceInputStream(new ByteArrayInputStream(Files.readAllBytes(HL7.toPath())), new InputStream()
    {
      public int read() throws IOException { throw new IOException("unreadable end"); }
    });
    XMLStreamReader pulled = converter.getXMLStreamReader(new StreamSource(failingEnd));
    pulled.nextTag();
    assertEquals("HL7", pulled.getLocalName());
    // Draining the reader reaches the unreadable end, and the IOException arrives wrapped in an
    // XMLStreamException as its nested exception.
    XMLStreamException end = assertThrows(XMLStreamException.class, () -> { while (pulled.hasNext()) pulled.next(); });
    assertEquals("unreadable end", end.getNestedException().getMessage());
  }

  @Test
  void xmlIsPushedThroughStaxOrSax() throws Exception
  {
    String xml = tradacomsXml();
    ByteArrayOutputStream stax = new ByteArrayOutputStream();
    XMLStreamWriter writer = m_factory.newConvertFromXML("EDI").getXMLStreamWriter(new StreamResult(stax));
    // The XML is parsed into events and pushed into the converter's writer, which writes EDI to
    // the stream.
    XMLOutputFactory.newInstance().createXMLEventWriter(new StAXResult(writer))
        .add(XMLInputFactory.newInstance().createXMLEventReader(new StringReader(xml)));
    assertEquals(read(TRADACOMS), stax.toString(StandardCharsets.ISO_8859_1));

    ByteArrayOutputStream sax = new ByteArrayOutputStream();
    // The identity transform feeds the parsed XML to the converter's ContentHandler, so the SAX
    // push path must give the same bytes as the StAX one.
    TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(xml)),
        new SAXResult(m_factory.newConvertFromXML("EDI").getContentHandler(new StreamResult(sax))));
    assertEquals(read(TRADACOMS), sax.toString(StandardCharsets.ISO_8859_1));
  }

  @Test
  void schemaIsPulledWithOrWithoutSample() throws Exception
  {
    // Without a sample the dialect, version and message are given as options.
    SchemaGenerator given = m_factory.newSchemaGenerator("EDI:dialect=HL7:version=2.3:message=ADT_A01");
    SchemaGenerator sampled = m_factory.newSchemaGenerator("EDI");
    List<String> schemas = new ArrayList<>();
    schemas.add(text(given.getSAXSource()));
    schemas.add(text(given.getXMLStreamReader()));
    schemas.add(text(sampled.getSAXSource(new StreamSource(HL7))));
    schemas.add(text(sampled.getXMLStreamReader(new StreamSource(HL7))));
    // Converter.analyze runs the same job on the converter's own adapter.
    StringWriter analysed = new StringWriter();
    m_factory.newConvertToXML("EDI").analyze(new StreamSource(HL7), new StreamResult(analysed));
    schemas.add(text(new StreamSource(new StringReader(analysed.toString()))));
    // Every form (SAX and StAX, with or without a sample, and analyze) must give the same schema
    // root and the same message description.
    for (String xsd : schemas)
    {
      assertTrue(xsd.contains("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><xsd:element name=\"HL7\" type=\"HL7\""));
      assertTrue(xsd.contains("<xsd:appinfo>23 ADT_A01</xsd:appinfo><xsd:documentation>ADT/ACK - Admit/visit notification</xsd:documentation>"));
    }
  }

  @Test
  void stylesheetIsAppliedOnTheXmlSide() throws Exception
  {
    // A text-output stylesheet run on the XML made from HL7, so the result is the root name, a
    // colon and the family name, for example "HL7:EVERYMAN".
    String toText = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'><xsl:value-of select='name(/*)'/>:"
        + "<xsl:value-of select='//PID0501'/></xsl:template></xsl:stylesheet>";
    StringWriter out = new StringWriter();
    m_factory.newConvertToXML("EDI").convert(new StreamSource(HL7), new StreamResult(out), new StreamSource(new StringReader(toText)));
    assertEquals("HL7:EVERYMAN", out.toString());

    // An identity copy in which only the text of OLD06 is replaced, so the change reaches the EDI
    // output because the stylesheet runs before the XML is converted back.
    String rename = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
        + "<xsl:template match='OLD06/text()'>BRIE 1KG</xsl:template></xsl:stylesheet>";
    ByteArrayOutputStream edi = new ByteArrayOutputStream();
    m_factory.newConvertFromXML("EDI").convert(new StreamSource(new StringReader(tradacomsXml())), new StreamResult(edi),
        new StreamSource(new StringReader(rename)));
    assertEquals(read(TRADACOMS).replace("CHEDDAR CHEESE 5KG", "BRIE 1KG"), edi.toString(StandardCharsets.ISO_8859_1));
  }

  @Test
  void conversionReportsStatusAndCancels() throws Exception
  {
    ConvertToXML converter = m_factory.newConvertToXML("EDI");
    OutputStreamSource pushed = new OutputStreamSource();
    StringWriter xml = new StringWriter();
    // The call returns while the data has not yet arrived, so the conversion is still RUNNING;
    // closing the pushed stream makes it FINISHED.
    Conversion done = converter.convert(pushed, new StreamResult(xml));
    assertEquals(ConversionStatus.RUNNING, done.getConversionStatus().getStatus());
    pushed.getOutputStream().write(Files.readAllBytes(HL7.toPath()));
    pushed.getOutputStream().close();
    assertEquals(ConversionStatus.FINISHED, done.getConversionStatus().getStatus());
    // Cancelling a finished conversion changes neither its status nor its exception.
    done.cancel();
    assertEquals(ConversionStatus.FINISHED, done.getConversionStatus().getStatus());
    assertNull(done.getConversionStatus().getException());

    // Cancelled while it waits for its data: FAILED, the caller's handler is told, and the data
    // pushed afterwards is refused and never converted.
    List<SAXParseException> told = new ArrayList<>();
    converter.setErrorHandler(new DefaultHandler() { public void fatalError(SAXParseException e) { told.add(e); } });
    OutputStreamSource late = new OutputStreamSource();
    StringWriter none = new StringWriter();
    Conversion cancelled = converter.convert(late, new StreamResult(none));
    // Cancelled before any data arrives: the status becomes FAILED with a
    // ConverterCancelledException, and the error handler set above receives the translated
    // message.
    cancelled.cancel();
    assertEquals(ConversionStatus.FAILED, cancelled.getConversionStatus().getStatus());
    assertInstanceOf(ConverterCancelledException.class, cancelled.getConversionStatus().getException());
    assertEquals(Translate.format("convImpl.Error", Translate.format("job.cancelled")), told.get(0).getMessage());
    // After the cancel the stream refuses writes, and closing it converts nothing, so the result
    // stays empty.
    assertThrows(IOException.class, () -> late.getOutputStream().write('M'));
    late.getOutputStream().close();
    assertEquals("", none.toString());
  }

  @Test
  void failureReachesTheCallersHandlerOrListener() throws Exception
  {
    ConvertToXML toXml = m_factory.newConvertToXML("EDI");
    List<Exception> told = new ArrayList<>();
    toXml.setErrorListener(new ErrorListener()
    {
      public void warning(TransformerException e) { }
      public void error(TransformerException e) { }
      public void fatalError(TransformerException e) { told.add(e); }
    });
    // The handler replaces the listener: only one of them is told.
    toXml.setErrorHandler(new DefaultHandler() { public void fatalError(SAXParseException e) { told.add(e); } });
    EDIConverterException notEdi = assertThrows(EDIConverterException.class,
        () -> toXml.convert(new StreamSource(new StringReader("NOT EDI AT ALL")), new StreamResult(new StringWriter())));
    assertEquals(Erc.E96, notEdi.getError());
    assertEquals(1, told.size());
    // The handler gets a SAXParseException whose cause is the very exception that convert throws.
    assertSame(notEdi, told.get(0).getCause());

    ConvertFromXML fromXml = m_factory.newConvertFromXML("EDI");
    told.clear();
    fromXml.setErrorListener(new ErrorListener()
    {
      public void warning(TransformerException e) { }
      public void error(TransformerException e) { }
      public void fatalError(TransformerException e) { told.add(e); }
    });
    // A segment this dialect does not know makes the conversion fail; with only a listener set,
    // the listener gets a TransformerException wrapping the thrown exception.
    ConverterException bad = assertThrows(ConverterException.class,
        () -> fromXml.convert(new StreamSource(new StringReader("<HL7><XYZ/></HL7>")), new StreamResult(new ByteArrayOutputStream())));
    assertInstanceOf(TransformerException.class, told.get(0));
    assertSame(bad, told.get(0).getCause());
  }

  @Test
  void resolverConvertsConverterUrls(@TempDir File dir) throws Exception
  {
    ConverterResolver resolver = m_factory.newResolver();
    String url = "converter:EDI:val=no?" + HL7.getAbsoluteFile().toURI();
    StreamSource resolved = (StreamSource) resolver.resolve(url, null);
    assertEquals("converter:EDI:val=no?file://" + HL7.getAbsolutePath(), resolved.getSystemId());
    assertTrue(text(resolved).contains(NAME));
    assertTrue(text(new StreamSource(resolver.createInputStream(url, null))).contains(NAME));
    assertTrue(text(resolver.getXMLStreamReader(url, null)).contains(NAME));
    assertTrue(text(resolver.getSAXSource(url, null)).contains(NAME));
    // A relative tail is resolved against the base; a URL that is no converter URL is not handled.
    assertTrue(text(resolver.resolve("adapter:EDI?TRADACOMS_ORDERS.edi", new File("samples").getAbsoluteFile().toURI().toString()))
        .contains("<TRADACOMS>"));
    // A plain file URL is no converter URL, so the resolver returns null rather than a reader.
    assertNull(resolver.getXMLStreamReader(HL7.toURI().toString(), null));

    // Written XML is converted into the tail when the stream is closed.
    File edi = new File(dir, "out.edi");
    // Written XML is kept until close; only then is it converted into the file named by the tail,
    // so the file is still empty after the write.
    StreamResult written = (StreamResult) resolver.outputStreamResolver("converter:EDI?" + edi.toURI(), null);
    written.getOutputStream().write(tradacomsXml().getBytes(StandardCharsets.UTF_8));
    assertFalse(edi.length() > 0);
    written.getOutputStream().close();
    assertEquals(read(TRADACOMS), read(edi));
  }

  @Test
  void converterUrlOptionsReachTheAdapterAndTheTailIsTheData() throws Exception
  {
    // The options before '?' reach the adapter (no field names, no decodes, no indent) ...
    String tail = TRADACOMS.getAbsoluteFile().toURI().toString();
    // With field=no the elements keep only their positional names such as STX0101, and with
    // decode=no no comments are written.
    String plain = text(new StreamSource(m_factory.newResolver().createInputStream("converter:EDI:field=no:decode=no?" + tail, null)));
    assertTrue(plain.contains("<STX><STX01><STX0101>ANA</STX0101>"), plain);
    assertFalse(plain.contains("<!--"), plain);
    // ... and a factory, which is given the data by its caller, refuses a data tail.
    ConverterArgumentException ex = assertThrows(ConverterArgumentException.class,
        () -> m_factory.newConvertToXML("converter:EDI:val=no?" + tail));
    assertEquals(Translate.format("convImpl.TailIllegal", tail), ex.getMessage());
  }

  @Test
  void dialectIsSniffedAsNameAndVersion()
  {
    // getDialect gives "name,version" from the file's start; a mailbox is no EDI dialect, so both
    // parts are empty and the result is ",".
    assertEquals("HL7,2.3", ConverterImpl.getDialect(HL7.toURI().toString()));
    assertEquals("TRADACOMS,9", ConverterImpl.getDialect(TRADACOMS.toURI().toString()));
    assertEquals(",", ConverterImpl.getDialect(new File("samples/two.mbox").toURI().toString()));
  }
}
