package com.ellefen.xmlconverter.adapter.flat;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.flat.field.FComp3;
import com.ellefen.xmlconverter.adapter.flat.field.FDouble;
import com.ellefen.xmlconverter.adapter.flat.field.FFloat;
import com.ellefen.xmlconverter.adapter.flat.field.FZoned;
import com.ellefen.xmlconverter.adapter.flat.field.Field;
import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts fixed-length records to XML after a description given as an XML Source, for example
 * <pre>
 * &lt;flat record="row" encoding="Cp037"&gt;
 *   &lt;field name="id" length="4"/&gt;
 *   &lt;field name="amount" length="5" type="comp3" scale="-2"/&gt;
 * &lt;/flat&gt;
 * </pre>
 * The records follow one another with nothing between them, each as long as its fields together,
 * and the fields follow one another in the record. A field has a name, a length in bytes, a type
 * (text, the default, or comp3, zoned, float, double), a scale (a power of ten, so -2 means two
 * implied decimals; default 0) and an endian (big, the default, or little; for float and double).
 * The encoding decodes text and zoned fields; without it, or with "raw", each byte is the char of
 * the same value. The record attribute names the record element (default "record").
 * <p>
 * The XML is &lt;flat&gt; holding one record element per record, each holding one element per
 * field, named as in the description. The schema describes exactly that.
 */
public class Flat extends AdapterBase {
  /**
   * The whole description: the data encoding and the record layout.
   */
  public static class Document {
    private String m_encoding;
    private Charset m_charset;
    private Region m_region;

    /**
     * The encoding named in the description, or null when it names none.
     */
    public String getEncoding() {
      return (m_encoding);
    }
  }

  /**
   * The record layout: the record element name, the fields in record order and the record length.
   */
  public static class Region {
    private Document m_document;
    private String m_record;
    private List<Field> m_fields = new ArrayList<Field>();
    private int m_length = 0;

    public Document getDocument() {
      return (m_document);
    }
  }

  private static final String ROOT = "flat";
  private static final String FIELD = "field";

  private Source m_config;
  private Document m_document;

  // to XML
  private XWriter m_xw;
  private InputStream m_is;
  private byte[] m_buffer;
  private char[] m_raw;
  private int m_count;
  private boolean m_eof;

  // to XSD
  private XWriter m_xsd;

  public String getUrlName() { return "ConvertToXML"; }
  public String getDescription() { return "Fixed-length records"; }
  public String getExtensions() { return "dat"; }
  public String getNativeEncodingString() { return "raw"; }
  public boolean requiresBinarySource() { return true; }
  public boolean canFromXml() { return false; }
  public boolean canToXsd() { return true; }
  public boolean requiresSourceForSchema() { return false; }

  /**
   * The description is kept here and read on the first next().
   */
  public void setConfigSource(Source source) {
    super.setConfigSource(source);
    m_config = source;
  }

  protected void initToXml(XWriter xw) {
    m_xw = xw;
    m_xsd = null;
    m_is = null;
    m_count = 0;
    m_eof = false;
  }

  protected void initToXsd(XWriter xsd, Writer text) {
    m_xw = null;
    m_xsd = (xsd == null ? null : new XWriterInterner(xsd, getNameTable()));
  }

  /**
   * No handler, because conversion from XML is not supported.
   */
  protected XHandler getXHandlerImpl() {
    return (null);
  }

  /**
   * The first call opens &lt;flat&gt;, every later call writes one record; at the end of the data
   * &lt;flat&gt; is closed and false returned.
   */
  public boolean next() throws Exception {
    if (m_xw == null)
      return (nextXsd());

    if (m_eof)
      return (false);

    if (m_is == null) {
      if (m_document == null)
        m_document = readDescription();

      m_buffer = new byte[m_document.m_region.m_length];
      m_raw = new char[m_buffer.length];
      m_is = getSourceAsByteStream();
      m_xw.startElement(getNameTable().Add(ROOT));
      return (true);
    }

    int n = AdapterHelpers.fullRead(m_is, m_buffer, 0, m_buffer.length);

    if (n <= 0) {
      m_xw.endElement();
      m_eof = true;
      return (false);
    }

    m_count++;

    if (n < m_buffer.length)
      throw new InvalidFormatException(Translate.format("flat.short", String.valueOf(m_count),
                                       String.valueOf(n), String.valueOf(m_buffer.length)));

    for (int i = 0; i < n; i++)
      m_raw[i] = (char) (m_buffer[i] & 0xFF);

    Region region = m_document.m_region;
    m_xw.startElement(region.m_record);

    for (Field field : region.m_fields) {
      String value;

      // Packed and binary fields get one char per byte; text and zoned fields are decoded.
      if (isBinary(field)) {
        value = field.convert(m_raw, field.getOffset(), field.getOffset() + field.getLength());
      }
      else {
        char[] data = new String(m_buffer, field.getOffset(), field.getLength(),
                                 m_document.m_charset).toCharArray();
        value = field.convert(data, 0, data.length);
      }

      m_xw.startElement(field.getName());
      if (value.length() > 0)
        m_xw.characters(value);
      m_xw.endElement();
    }

    m_xw.endElement();
    return (true);
  }

  private static boolean isBinary(Field field) {
    return (field instanceof FComp3 || field instanceof FFloat || field instanceof FDouble);
  }

  /**
   * Writes the whole schema in one call and ends the stream.
   */
  private boolean nextXsd() throws Exception {
    if (m_xsd == null)
      return (false);

    if (m_document == null)
      m_document = readDescription();

    Region region = m_document.m_region;
    // This must match the prefix declared on the next line.
    String ns = "xs";
    m_xsd.namespace("xs", XMLConstants.W3C_XML_SCHEMA_NS_URI);
    m_xsd.startElement("schema");
    m_xsd.startElement("element");
    m_xsd.attribute("name", ROOT);
      m_xsd.startElement("complexType");
        m_xsd.startElement("sequence");
          m_xsd.startElement("element");
          m_xsd.attribute("name", region.m_record);
          m_xsd.attribute("minOccurs", "0");
          m_xsd.attribute("maxOccurs", "unbounded");
            m_xsd.startElement("complexType");
              m_xsd.startElement("sequence");
              for (Field field : region.m_fields) {
                m_xsd.startElement("element");
                m_xsd.attribute("name", field.getName());
                if (field instanceof FFloat || field instanceof FDouble) {
                  m_xsd.attribute("type", ns + ":double");
                }
                else if (field instanceof FComp3 || field instanceof FZoned) {
                  m_xsd.attribute("type", ns + ":decimal");
                }
                else {
                  m_xsd.startElement("simpleType");
                    m_xsd.startElement("restriction");
                    m_xsd.attribute("base", ns + ":string");
                      m_xsd.startElement("maxLength");
                      m_xsd.attribute("value", String.valueOf(field.getLength()));
                      m_xsd.endElement();
                    m_xsd.endElement();
                  m_xsd.endElement();
                }
                m_xsd.endElement();
              }
              m_xsd.endElement();
            m_xsd.endElement();
          m_xsd.endElement();
        m_xsd.endElement();
      m_xsd.endElement();
    m_xsd.endElement();
    m_xsd.endElement();
    m_xsd.endStream();
    m_xsd = null;
    return (false);
  }

  /**
   * Reads the description from the config Source and checks every name and value in it.
   */
  private Document readDescription() throws Exception {
    if (m_config == null)
      throw new ConverterException(Translate.format("flat.nodesc"));

    DOMResult dom = new DOMResult();
    TransformerFactory.newInstance().newTransformer().transform(m_config, dom);
    Node node = dom.getNode();
    Element root = (node instanceof org.w3c.dom.Document
                    ? ((org.w3c.dom.Document) node).getDocumentElement() : (Element) node);

    if (!ROOT.equals(localName(root)))
      throw new ConverterException(Translate.format("flat.element", localName(root), ROOT));

    Document document = new Document();
    Region region = new Region();
    document.m_region = region;
    region.m_document = document;

    String record = (root.hasAttribute("record") ? root.getAttribute("record") : "record");
    region.m_record = getNameTable().Add(checkName(record, "record", ROOT));

    if (root.hasAttribute("encoding")) {
      document.m_encoding = root.getAttribute("encoding");
      if (document.m_encoding.length() > 0 && !document.m_encoding.equalsIgnoreCase("raw")) {
        try {
          document.m_charset = Charset.forName(document.m_encoding);
        }
        catch (IllegalArgumentException ex) {
          throw new ConverterException(Translate.format("flat.attr", "encoding",
                                                        document.m_encoding, ROOT));
        }
      }
    }
    if (document.m_charset == null)
      document.m_charset = Charset.forName("ISO-8859-1");

    Set<String> names = new HashSet<String>();

    for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      Element element = (Element) child;
      if (!FIELD.equals(localName(element)))
        throw new ConverterException(Translate.format("flat.element", localName(element), FIELD));

      String name = checkName(element.getAttribute("name"), "name", FIELD);
      if (!names.add(name))
        throw new ConverterException(Translate.format("flat.attr", "name", name, FIELD));

      String type = (element.hasAttribute("type") ? element.getAttribute("type") : "text");
      Field field;
      int size = 0;   // the one length that float and double allow

      if (type.equals("text"))
        field = new Field();
      else if (type.equals("comp3"))
        field = new FComp3();
      else if (type.equals("zoned"))
        field = new FZoned();
      else if (type.equals("float")) {
        field = new FFloat();
        size = 4;
      }
      else if (type.equals("double")) {
        field = new FDouble();
        size = 8;
      }
      else
        throw new ConverterException(Translate.format("flat.attr", "type", type, FIELD));

      int length = toInteger(element.getAttribute("length"), "length");
      if (length < 1 || (size != 0 && length != size))
        throw new ConverterException(Translate.format("flat.attr", "length",
                                                      element.getAttribute("length"), FIELD));

      int scale = (element.hasAttribute("scale") ? toInteger(element.getAttribute("scale"), "scale")
                   : 0);

      String endian = (element.hasAttribute("endian") ? element.getAttribute("endian") : "big");
      if (!endian.equals("big") && !endian.equals("little"))
        throw new ConverterException(Translate.format("flat.attr", "endian", endian, FIELD));

      field.define(region, getNameTable().Add(name), region.m_length, length, scale,
                   endian.equals("big"));
      region.m_fields.add(field);
      region.m_length += length;
    }

    if (region.m_fields.size() == 0)
      throw new ConverterException(Translate.format("flat.nofield"));

    return (document);
  }

  private static String localName(Node node) {
    return (node.getLocalName() != null ? node.getLocalName() : node.getNodeName());
  }

  /**
   * A name must be usable as an XML element name as it stands.
   */
  private static String checkName(String name, String attribute, String element)
      throws ConverterException {
    if (name.length() == 0 || !name.equals(NameTable.FixNCName(name, null)))
      throw new ConverterException(Translate.format("flat.attr", attribute, name, element));

    return (name);
  }

  private static int toInteger(String value, String attribute) throws ConverterException {
    try {
      return (Integer.parseInt(value.trim()));
    }
    catch (NumberFormatException ex) {
      throw new ConverterException(Translate.format("flat.attr", attribute, value, FIELD));
    }
  }
}
