/*
 * Adapts the EDIFACT dialect to EANCOM versions 1997, 2001 and 2002. The current version is kept
 * in m_EANCOM, and setVersion or the static getSchema must set it before the start and end segment
 * names are requested. Dictionary loads read tables whose names begin with E. The version also
 * picks the directory pair D/96A or D/01B and the controlling agency. sniffEANCOM reads the
 * message identifier from the first UNH or UIH segment and passes its parts to deduceVersion,
 * which maps the release and association code back to an EANCOM version.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.SAXException;

public class EANCOM extends EDIFACT {

  public EANCOM(EDI edi, UnoWriter writer, Parser parser) throws ConverterException {
    super(edi, writer, parser);
  }

  public EANCOM() throws ConverterException {
    this(new EDI(), null, null);
  }

  public static String getVersions() {
    return "1997,2001,2002";
  }

  /**
   * Errors come back as the exception text in place of the message list, so the caller gets a
   * plain string either way.
   */
  public static String getMessages(String versions) {
    try {
      return EDIFACT.getMessages(new EANCOM(), "EMB", versions);
    } catch (ConverterException e1) {
      return e1.getMessage();
    }
  }

  public String[] getBodyVersionList() {
    return getVersions().split(",");
  }

  public String getName() {
    return "EANCOM";
  }

  protected String getDefaultControllingAgency() {
    // Only 1997 and 2001 use EN; a null version or any other value, 2002 included, gets UN.
    if ("1997".equals(this.m_EANCOM) || "2001".equals(this.m_EANCOM)) {
      return "EN";
    } else {
      return "UN"; // 2002, assume
    }
  }

  public String getExternalVersion() {
    return this.m_EANCOM;
  }

  /**
   * Returns an empty string on success, otherwise the message of the first exception, so no
   * exception escapes. A null or empty path skips that output, and with both skipped the
   * dictionary still loads but nothing is written.
   */
  public static String getSchema(String xsdFile, String templateFile, String directory, int stylus,
      String version, String message) throws IOException {
    EDI edi = new EDI();
    edi.setAdapterParam("dialect", "EANCOM");
    edi.setAdapterParam("version", version);
    edi.setAdapterParam("message", message);
    // An empty directory is treated like null and sets no user parameter.
    if (directory != null && directory.length() > 0) {
      edi.setAdapterParam("user", directory);
    }
    edi.updateParams();
    Flags edifact_flags;
    try {
      edifact_flags = new Flags(edi);
      edifact_flags.setFlagsFromStylus(stylus);
    } catch (Exception x) {
      return x.getMessage();
    }
    OutputStream xsdFileOut = null;
    OutputStream templateFileOut = null;
    XWriter2Text xsdWriter = null;
    OutputStreamWriter templateWriter = null;
    try {
      if (xsdFile != null && xsdFile.length() > 0) {
        StUrl spec = StUrl.newInstance(xsdFile);
        xsdFileOut = FileHelpers.getStaticResolver().createOutputStream(spec.getCanonical(), null);
        xsdWriter = new XWriter2Text(xsdFileOut, "UTF-8");
      }
      if (templateFile != null && templateFile.length() > 0) {
        StUrl spec = StUrl.newInstance(templateFile);
        templateFileOut = FileHelpers.getStaticResolver().createOutputStream(spec.getCanonical(),
            null);
        templateWriter = new OutputStreamWriter(templateFileOut, "UTF-8");
      }
      getSchema(xsdWriter, templateWriter, edifact_flags);
    } catch (Exception x) {
      return x.getMessage();
    } finally {
      if (xsdFileOut != null) {
        try {
          xsdFileOut.flush();
        } catch (IOException e) {
        }
        try {
          xsdFileOut.close();
        } catch (IOException e1) {
        }
      }
      if (templateFileOut != null) {
        try {
          templateFileOut.flush();
        } catch (IOException e) {
        }
        try {
          templateFileOut.close();
        } catch (IOException e) {
        }
      }
    }
    return "";
  }

  public static void getSchema(XWriter xsdWriter, Writer templateWriter, Flags flags)
      throws Exception {
    // The flags must carry an EANCOM dialect or the cast fails. m_EANCOM is set from the flags
    // version before loading so that later version-dependent calls see it.
    EANCOM eancom = (EANCOM) flags.getDialect();
    eancom.m_EANCOM = flags.getVersion();
    // Only the first message in the sequence is used to load the dictionary.
    String message = flags.getMessageSequence()[0].getMessage();
    String[] version = eancom.loadDictionary(null, flags.getVersion(), message);
    // The first entry returned by loadDictionary, 40000 for 2002 and 30000 otherwise, sets the
    // EDIFACT groups.
    flags.setEdifactGroups(version[0]);
    try {
      if (xsdWriter != null) {
        Schema schema = new Schema(flags);
        schema.emitSchema(xsdWriter);
      }
      if (templateWriter != null) {
        eancom.emitTemplate(templateWriter, flags);
      }
    } catch (SAXException x) {
      // rethrow as an IOException
      if (x.getException() instanceof IOException) {
        throw (IOException) x.getException();
      } else {
        IOException y = new IOException(x.getMessage());
        y.initCause(x);
        throw y;
      }
    } finally {
      // Writers are flushed even on failure but not closed; closing the underlying streams stays
      // with the caller.
      if (xsdWriter != null) {
        xsdWriter.flush();
      }
      if (templateWriter != null) {
        templateWriter.flush();
      }
    }
  }

  public String getVerRel() {
    return this.m_EANCOM;
  }

  /**
   * Mirrors deduceVersion's release test: 2002 maps to directory D with release 01B, and any other
   * value, null included, maps to D with 96A.
   */
  String[] getVerRel(String syntaxRelease) {
    return ("2002".equals(syntaxRelease)) ? new String[] { "D", "01B" } : new String[] { "D", "96A" };
  }

  String[] getVersions(String version, String release) {
    throw new RuntimeException("EANCOM.getVersions(String, String)");
  }

  /**
   * A null version defaults to 2002 when m_v4 is set, otherwise 2001. Groups load only when a
   * message is named. The second array entry is always null, and hv is not read.
   */
  String[] loadDictionary(String hv, String version, String message) throws IOException {
    if (version == null) {
      version = m_v4 ? "2002" : "2001";
    }
    if (message != null) {
      loadGroups("EGB", version, message, normal);
    }
    loadSegments("ESB", version, normal);
    loadComposites("ECB", version, normal);
    loadElements("EEB", version, normal);

    return new String[] { ("2002".equals(version)) ? "40000" : "30000", null };
  }

  /**
   * version and message go straight to loadGroups with no defaulting, unlike loadDictionary;
   * showCodes is not read.
   */
  public MessageDefinition getMessageDefinition(String version, String message, boolean showCodes)
      throws IOException {

    loadGroups("EGB", version, message, normal);

    return getMessageDefinition();
  }

  public void loadSegmentCache(String version) throws IOException {
    loadSegments("ESB", version, normal);
  }

  public void loadCompositeCache(String version) throws IOException {
    loadComposites("ECB", version, normal);
  }

  public void loadElementCache(String version) throws IOException {
    loadElements("EEB", version, normal);
  }

  /**
   * message is not read; all messages of the version are loaded.
   */
  public void loadMessageCache(String version, String message) throws IOException {
    loadMessages("EMB", version, normal);
  }

  public void setVersion(String dialectVersion) {
    m_EANCOM = dialectVersion;
  }

  /**
   * m_EANCOM must not be null here. For 2002 the result is "UNH,UIH", otherwise just "UNH".
   */
  public String getMessageStartName() {
    return "UNH" + ((m_EANCOM.equals("2002") ? ",UIH" : ""));
  }

  /**
   * Follows the same rule as getMessageStartName, giving "UNT,UIT" for 2002 and "UNT" otherwise.
   */
  public String getMessageEndName() {
    return "UNT" + ((m_EANCOM.equals("2002") ? ",UIT" : ""));
  }

  /**
   * Returns true only when deduceVersion finds a version. It may also switch the charset to EANCOM
   * mode for the named file, even when the result is false.
   */
  public static boolean sniffEANCOM(EDI edi, Parser parser, String filename) throws IOException {
    char elementSeparator = edi.getSymbol().charElement();
    char subElementSeparator = edi.getSymbol().charComponent();
    char releaseIndicator = edi.getSymbol().charRelease();
    // return values
    String agency = null;
    String messageVersion = null;
    String messageRelease = null;
    String associationCode = null;
    String messageType = null;

    //
    // The UNH or UIH must be in the first 10 segments of the file.
    //
    int i = 1;
    // Scanning starts at index 1 and stops at the first missing segment or the first UNH or UIH,
    // so a later header segment is never read.
    while (i < 10) {
      SegWrapper seg = parser.getSegment(i);
      if (seg == null) {
        break; // from while()
      } else if (seg.getName().equals("UNH")) {
        StrBuilder buffer = seg.getBuffer();
        // All five values come from element index 3 of UNH, split by the component separator using
        // the release character. The component indexes are 1 type, 2 version, 3 release, 4 agency
        // and 5 association code.
        agency = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 3, elementSeparator, releaseIndicator), 4,
            subElementSeparator, releaseIndicator);
        messageVersion = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 3, elementSeparator, releaseIndicator), 2,
            subElementSeparator, releaseIndicator);
        messageRelease = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 3, elementSeparator, releaseIndicator), 3,
            subElementSeparator, releaseIndicator);
        associationCode = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 3, elementSeparator, releaseIndicator), 5,
            subElementSeparator, releaseIndicator);
        messageType = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 3, elementSeparator, releaseIndicator), 1,
            subElementSeparator, releaseIndicator);
        break;
      } else if (seg.getName().equals("UIH")) {
        StrBuilder buffer = seg.getBuffer();
        // UIH keeps the identifier at element index 2, and its agency and association code sit one
        // component later than in UNH, at 5 and 6.
        agency = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 2, elementSeparator, releaseIndicator), 5,
            subElementSeparator, releaseIndicator);
        messageVersion = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 2, elementSeparator, releaseIndicator), 2,
            subElementSeparator, releaseIndicator);
        messageRelease = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 2, elementSeparator, releaseIndicator), 3,
            subElementSeparator, releaseIndicator);
        associationCode = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 2, elementSeparator, releaseIndicator), 6,
            subElementSeparator, releaseIndicator);
        messageType = AdapterHelpers.nth(
            AdapterHelpers.nth(buffer, 2, elementSeparator, releaseIndicator), 1,
            subElementSeparator, releaseIndicator);
        break;
      }
      i++;
    }

    // A six-character code starting with EG turns on the EANCOM charset here but then fails
    // deduceVersion, which accepts only the EAN prefix.
    if (filename != null && associationCode != null) {
      if (associationCode.length() == 6
          && (associationCode.startsWith("EAN") || associationCode.startsWith("EG"))) {
        edi.getCharset().setEANCOM(true, filename);
      }
    }

    return deduceVersion(agency, messageVersion, messageRelease, associationCode, messageType) != null;
  }

  static String deduceVersion(String agency, String messageVersion, String messageRelease,
      String associationCode, String messageType) throws IOException {
    String EANCOMVersion = null;

    // Every test must pass: version D, agency UN or EN, and a six-character association code
    // starting with EAN; otherwise null is returned.
    if (!"D".equals(messageVersion)) {
      return null;
    }
    if (!"UN".equals(agency) && !"EN".equals(agency)) {
      return null;
    }

    if (associationCode == null || !associationCode.startsWith("EAN")
        || associationCode.length() != 6) {
      return null;
    }
    // Release 01B gives 2002 and 96A gives 2001 or 1997; any other release leaves the result null.
    if ("01B".equals(messageRelease)) {
      EANCOMVersion = "2002";
    } else if ("96A".equals(messageRelease)) {
      EANCOMVersion = "2001";

      // messages older than the lowest 2001 subset version belong to 1997
      int lowestMinimumVersion96a = AdapterHelpers.toInteger(Repository.getVersionedTable("EMB-2001")
          .get(messageType + "*"));
      if (AdapterHelpers.toInteger(associationCode, 3) < lowestMinimumVersion96a) {
        EANCOMVersion = "1997";
      }
    }

    return EANCOMVersion;
  }

}
