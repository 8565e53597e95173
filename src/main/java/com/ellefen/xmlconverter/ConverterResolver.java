package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.impl.ConverterFile;
import com.ellefen.xmlconverter.interfaces.StAXResolver;
import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * An implementation of the URIResolver and StAXResolver classes that
 * performs a resolution within the STT converters.
 */
public class ConverterResolver implements URIResolver, StAXResolver
{
  /**
   * The resolver takes getCopy() of the factory's configuration when it is constructed, not the
   * factory's object itself.
   */
  ConverterResolver(ConverterFactory factory)
  {
    m_factory = factory;
    m_configuration = factory.getConfiguration().getCopy();
  }

  /**
   * Both fields stay null until setConfiguration and setFactory are called. ConverterFactory's
   * constructor calls both.
   */
  ConverterResolver()
  { }

  /**
   * getConfiguration - return the configuration instance referenced by the receiver.
   * @return configuration
   */
  public Configuration getConfiguration()
  {
    return m_configuration;
  }

  /**
   * setConfiguration - set the configuration instance referenced by the receiver
   * @param configuration
   */
  public void setConfiguration(Configuration configuration)
  {
    m_configuration = configuration;
  }

  /**
   * getFactory - get the factory instance used to create the ConverterResolver instance
   * @return ConverterFactory
   */
  public ConverterFactory getFactory()
  {
    return m_factory;
  }

  /**
   * setFactory - set the factory instance used by the resolver instance
   * @param factory
   */
  public void setFactory(ConverterFactory factory)
  {
    m_factory = factory;
  }

  /**
   * resolveInner - resolve an URI, possibly into a converter input stream
   * @param href      the requested URI
   * @param base      the base to use for the URI
   * @param doThrow   if true, throw a TransformerException on failure
   * @return the source resulting from the URI, or null on failure
   * @throws TransformerException  the requested URI could not be found
   */
  public Source resolveInner(String href, String base, boolean doThrow)
      throws TransformerException
  {
    if (doTRACE)
    {
      TRACE("ConverterResolver.resolveInner(\""+href+"\""
        + ", \"" + base+ "\", " + doThrow + ")");
    }

    StUrl uri = StUrl.newInstance(href, base);
    String protocol = uri.getProtocol().toLowerCase();
    if (protocol.equals("converter") || protocol.equals("adapter"))
    {
      try
      {
        // ConverterFile supplies the converted data as the input stream. The canonical URI stays
        // as the system id, so relative references resolve against it.
        ConverterFile co = new ConverterFile(uri.getCanonical(), getConfiguration().getCopy());
        StreamSource   ss = new StreamSource(uri.getCanonical());
        ss.setInputStream(co.getInputStream());
        return ss;
      }
      catch (ConverterException ce)
      {
        // Failures on converter: and adapter: URIs always throw, whatever doThrow says.
        throw new TransformerException(Translate.format("convImpl.SysIdNotFound",
            uri.getCanonical()), ce);
      }
    }
    if (protocol.equals("file"))
    {
      String s = uri.getLocalFilePath();
      try
      {
        StreamSource ss = new StreamSource(uri.getCanonical());
        // File URIs are opened from the local path. Any failure throws, even when doThrow is
        // false.
        FileInputStream is = new FileInputStream(s);
        ss.setInputStream(is);
        return ss;
      }
      catch (Exception e)
      {
        throw new TransformerException(Translate.format("convImpl.SysIdNotFound", s), e);
      }
    }

    InputStream is;
    try
    {
      // Let's see if the data can be loaded using the URL mechanism.
      StreamSource ss = new StreamSource(uri.getCanonical());
      is = (new URL(ss.getSystemId())).openStream();
      ss.setInputStream(is);
      return ss;
    }
    catch (Exception e)
    {
      if (doThrow)
        throw ConverterException.WrapAsTransformerException(e);
    }
    return null;
  }

  /**
   * A resolver method for URIResolver.
   * @param href the absolute or relative URL of the resource we wish to retrieve.
   * @param base the base URI in effect when the href attribute was encountered.
   * @return A Source object, or null.
   */
  public Source resolve(String href, String base) throws TransformerException
  {
    // doThrow is false, so null means the URL fallback failed. Converter, adapter and file
    // failures still throw.
    return resolveInner(href, base, false);
  }

  /**
   * A resolver method for URIResolver.
   * @param href the absolute or relative URL of the resource we wish to retrieve.
   * @param base the base URI in effect when the href attribute was encountered.
   * @return A Result object, or null.
   */
  public Result outputStreamResolver(String href, String base) throws TransformerException, IOException
  {
    if (doTRACE)
    {
      TRACE("ConverterResolver.outputStreamResolver(\"" + href
          + "\", \"" + base+ "\")");
    }

    StUrl uri = StUrl.newInstance(href, base);
    // The result is built before the protocol branches, so every returned result carries the
    // canonical system id.
    StreamResult  sr = new StreamResult (uri.getCanonical());
    String protocol = uri.getProtocol().toLowerCase();
    if (protocol.equals("converter") || protocol.equals("adapter"))
    {
      try
      {
        ConverterFile c = new ConverterFile(uri.getCanonical(), getConfiguration().getCopy());
        sr.setOutputStream(c.getOutputStream());
        return sr;
      }
      catch (ConverterException ce)
      {
        throw new TransformerException(Translate.format("convImpl.SysIdNotFound", uri.getCanonical()), ce);
      }
    }

    if (protocol.equals("file"))
    {
      String s = uri.getLocalFilePath();
      try
      {
        // FileOutputStream creates the file or truncates an existing one.
        FileOutputStream fos = new FileOutputStream(s);
        sr.setOutputStream(fos);
        return sr;
      }
      catch (Exception e)
      {
        throw new TransformerException(Translate.format("convImpl.SysIdNotFound", s), e);
      }
    }

    try
    {
      //Let's see if the data can be loaded using the URL mechanism
      URL url = new URL(sr.getSystemId());
      URLConnection cn = url.openConnection();
      cn.setDoInput(false);
      // With doOutput true, an HTTP connection sends its body as a POST.
      cn.setDoOutput(true);
      sr.setOutputStream(cn.getOutputStream());
      return sr;
    }
    catch (Exception e)
    { }

    // Failures of the URL fallback are swallowed and yield null. createOutputStream turns that
    // null into an IOException.
    return null;
  }

  /**
   * createInputStream - create an instance of a java.io.InputStream using the resolver
   * @param href the requested URI
   * @param base the base to use for the URI
   * @return the input stream of the data accessed with the URI
   * @throws IOException the requested URI could not be found
   */
  public InputStream createInputStream(String href, String base) throws IOException
  {
    InputStream is = null;
    try
    {
      // Every non-null return from resolve is a StreamSource, so the cast holds. A null source
      // makes this method return null.
      StreamSource s = (StreamSource)resolve(href, base);
      if (s != null)
        is = s.getInputStream();
      return is;
    }
    catch (Throwable t)
    {
      // Any Throwable, unchecked ones included, leaves this method as an IOException.
      throw ConverterException.WrapAsIOException(t);
    }
  }

  /**
   * createOutputStream - create an instance of a java.io.OutputStream using the resolver
   * @param href the requested URI
   * @param base the base to use for the URI
   * @return the output stream of the data accessed with the URI
   * @throws IOException the requested URI could not be found
   */
  public OutputStream createOutputStream(String href, String base) throws IOException
  {
    StreamResult r = null;

    try
    {
      r = (StreamResult)outputStreamResolver(href, base);
      if (r==null)
      {
        // This IOException is itself rewrapped by the catch below.
        throw new IOException(Translate.format("sff.UnableToResolve", href, base));
      }
      return r.getOutputStream();
    }
    catch (Throwable t)
    {
      throw ConverterException.WrapAsIOException(t);
    }
  }

  /**
   * Extension to StAXResolver.
   * STAX application can use this method, or the currently
   * installed XMLInputFactory, to build a ''StreamReader''
   * object to read and parse the resource.
   *
   * @param href  the absolute or relative URL of the resource we wish to retrieve.
   * @param base  the base URI in effect when the href attribute was encountered.
   */
  public XMLStreamReader getXMLStreamReader(String href, String base) throws XMLStreamException
  {
    if (doTRACE)
    {
      TRACE("ConverterResolver.getXMLStreamReader(\"" + href + "\", \"" + base+ "\")");
    }

    // The factory is created lazily, for resolvers built with the no-argument constructor.
    if (m_factory == null)
    {
      m_factory = new ConverterFactory();
    }

    StUrl systemId = StUrl.newInstance(href, base);
    // Only adapter-style URLs are handled. For anything else the method returns null, so the
    // caller can fall back to other readers.
    if (! (systemId instanceof AdapterUrl))
    {
      return null;
    }

    AdapterUrl adapter = (AdapterUrl) systemId;

    StUrl tail = adapter.getTailUrl();
    if (tail == null)
    {
      throw new XMLStreamException(Translate.format("convImpl.MissingTail", systemId.getCanonical(), "getXMLStreamReader"));
    }

    String tailHref = tail.getCanonical();
    StreamSource xml = null;
    ConvertToXML converter = null;
    try
    {
      // The tail is resolved with no base, independently of the base argument. Its configuration
      // part selects the converter.
      xml = (StreamSource) resolve(tailHref, null);
      if ( xml == null)
      {
        throw new XMLStreamException(Translate.format("convImpl.BadTail", systemId.getCanonical()));
      }
      converter = m_factory.newConvertToXML(adapter.getConfigPart());
      return converter.getXMLStreamReader(xml);
    }
    catch (Exception e)
    {
      // The tail's stream is closed when no reader could be made from it.
      if (xml != null)
      {
        try
        {
          xml.getInputStream().close();
        }
        catch (IOException ioe)
        { }
      }
      // The XMLStreamExceptions thrown above also pass through this wrapper.
      throw ConverterException.WrapAsXMLStreamException(e);
    }
  }

  /**
   * Extension to StAXResolver.
   * SAX or Transformation application can use this method to return a
   * SAXSource object, which may then be used to parse the resource.
   *
   * @param href  the absolute or relative URL of the resource we wish to retrieve.
   * @param base  the base URI in effect when the href attribute was encountered.
   */
  public SAXSource getSAXSource(String href, String base) throws ConverterException
  {
    if (doTRACE)
    {
      TRACE("ConverterResolver.getSAXSource(\"" + href + "\", \"" + base+ "\")");
    }

    if (m_factory == null)
    {
      m_factory = new ConverterFactory();
    }

    StUrl systemId = StUrl.newInstance(href, base);
    if (! (systemId instanceof AdapterUrl))
    {
      return null;
    }

    AdapterUrl adapter = (AdapterUrl) systemId;

    StUrl tail = adapter.getTailUrl();
    if (tail == null)
    {
      throw new ConverterException(Translate.format("convImpl.MissingTail", systemId.getCanonical(), "getSAXSource"));
    }

    String tailHref = tail.getCanonical();
    StreamSource xml = null;
    ConvertToXML converter = null;
    try
    {
      xml = (StreamSource) resolve(tailHref, null);
      if ( xml == null)
      {
        throw new ConverterException(Translate.format("convImpl.BadTail", systemId.getCanonical()));
      }
      converter = m_factory.newConvertToXML(adapter.getConfigPart());
      return converter.getSAXSource(xml);
    }
    catch (Exception e)
    {
      // The tail's stream is closed when no SAX source could be made from it.
      if (xml != null)
      {
        try
        {
          xml.getInputStream().close();
        }
        catch (IOException ioe)
        { }
      }
      // The ConverterExceptions thrown above also pass through this wrapper.
      throw ConverterException.WrapAsConverterException(e);
    }
  }

  /**
   * Enable/disable trace messages with the TRACE system property.
   */
  private static boolean doTRACE =
      (System.getProperty("TRACE") != null);
  private void TRACE(String s)
  {
    // Trace goes to standard output, where it can mix with conversion output that CmdLine writes
    // there by default.
    System.out.println(s);
  }

  private ConverterFactory m_factory;
  private Configuration    m_configuration;
}
