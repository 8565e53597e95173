package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;
import com.ellefen.xmlconverter.impl.ConvertFromXMLImpl;
import com.ellefen.xmlconverter.impl.ConvertToXMLImpl;
import com.ellefen.xmlconverter.impl.SchemaGenImpl;
import com.ellefen.xmlconverter.utilities.FileHelpers;

import javax.xml.transform.Source;

/**
 * The ConverterFactory class is responsible for generating high 
 * level converters used to convert non-structured data to XML.
 */
public class ConverterFactory
{
  /**
   * Constructor for ConverterFactory().
   */
  public ConverterFactory()
  {
    // The resolver built here becomes FileHelpers' static resolver. It gets the factory's own
    // configuration object, not a copy.
    ConverterResolver cr = new ConverterResolver();
    m_configuration = new Configuration();

    // m_configuration is assigned above, so it is non-null by the time it is handed to the
    // resolver.
    cr.setConfiguration(m_configuration);
    cr.setFactory(this);
    FileHelpers.setStaticResolver(cr);
  }
  
  /**
   * Get the Configuration object that may be used to customize the functionality
   * of all instances of converters created by this ConverterFactory. Do not implement
   * a configuration change after one or more converter exist -- this will have no
   * affect on those converters. To customize less than all converters, use a
   * configuration copy.
   * @return the configuration used by this ConverterFactory
   */
  public Configuration getConfiguration()
  {
    return m_configuration;
  }
  
  /**
   * Return a new instance of the ConverterResolver class. This class
   * implements  javax.xml.transform.URIResolver interface.
   * It follows the Adapters URI naming conventions for data URIs.
   * @return the implementation of the javax.xml.transform.URIResolver class.
   */
  public ConverterResolver newResolver()
  {
    return (new ConverterResolver(this));
  }
  
  /**
   * Return a new instance of the ConvertToXML class. This class is used
   * to convert a data source to XML.
   * @param convStyle a String identifying the converter style (e.g., CSV) or a URL denoting
   * the appropriate converter. Valid prefixes are adapter:, converter:, schema: and file://
   * @return the ConvertToXML implementation.
   * @throws ConverterException if a failure occurs
   */
  public ConvertToXML newConvertToXML(String convStyle)
    throws ConverterException
  {
    try
    {
      // Each converter receives its own getCopy() result rather than the factory's object. That is
      // why, as documented above, changes made after creation do not reach existing converters.
      return new ConvertToXMLImpl(convStyle, m_configuration.getCopy());
    }
    catch (ConverterLicenseException cle)
    {
      // Only ConverterLicenseException is rewrapped here. Other ConverterExceptions from the
      // constructor propagate unchanged.
      throw ConverterException.WrapAsConverterException(cle);
    }
  }

  /**
   * Return a new instance of the ConvertToXML class.
   * This class is used to convert a data source to XML.
   * @param convStyle a Source identifying the <u>source</u> system identifier as
   * the converter style (e.g., CSV) or URL denoting
   * the appropriate schema to be used
   * @return the ConvertToXML implementation.
   * @throws ConverterException if a problem occurs
   */
  public ConvertToXML newConvertToXML(Source convStyle)
    throws ConverterException
  {
    try
    {
      // This Source overload follows the same rule: a fresh getCopy() per converter and the same
      // license wrapping.
      return new ConvertToXMLImpl(convStyle, m_configuration.getCopy());
    }
    catch (ConverterLicenseException cle)
    {
      throw ConverterException.WrapAsConverterException(cle);
    }
  }
  
  /**
   * Return a new instance of the ConvertFromXML class. This class is used
   * to convert XML to a formatted text data stream.
   * @param convStyle a String identifying the converter style (e.g., CSV) or a URL denoting
   * the appropriate converter. Valid prefixes are adapter:, converter:, and file://
   * @return the ConvertFromXML implementation.
   * @throws ConverterException if a failure occurs
   */
  public ConvertFromXML newConvertFromXML(String convStyle)
    throws ConverterException
  {
    try
    {
      return new ConvertFromXMLImpl(convStyle, m_configuration.getCopy());
    }
    catch (ConverterLicenseException cle)
    {
      throw ConverterException.WrapAsConverterException(cle);
    }
  }
  
  /**
   * Return a new instance of the SchemaGenerator class. This class is
   * used to create schemas that describe any of the components available
   * to the converter that implements this interface.
   * This is most obviously used to create an XML schema corresponding to
   * entries in an EDIFACT directory.
   * @param convStyle a String identifying the converter style that the returned
   *                    SchemaGenerator object will use.
   * @return the SchemaGenerator implementation.
   * @throws ConverterException if a failure occurs
   */
  public SchemaGenerator newSchemaGenerator(String convStyle)
    throws ConverterException
  {
    try
    {
      return new SchemaGenImpl(convStyle, m_configuration.getCopy());
    }
    catch (ConverterLicenseException cle)
    {
      throw ConverterException.WrapAsConverterException(cle);
    }
  }

  /**
   * Get a SchemaGenerator implementation based on a stylesheet, well-formed
   * converter XML file, or URI.
   * This will allow creation of the schema related to an EDI converter,
   * the message directory, and so on.
   * <BR>Valid prefixes are 'schema:', 'adapter:' 'converter:' and 'file://'.
   * @param sourceParms a stylesheet, well-formed converter XML file, or URI.
   * @return the SchemaGenerator implementation.
   * @throws ConverterException if a failure occurs
   */
  public SchemaGenerator newSchemaGenerator(Source sourceParms)
    throws ConverterException
  {
    try
    {
      return new SchemaGenImpl(sourceParms, m_configuration.getCopy());
    }
    catch (ConverterLicenseException cle)
    {
      throw ConverterException.WrapAsConverterException(cle);
    }
  }
  
  
  /**
   * Request an authorization-specific resource and return whether the request
   * succeeded.
   * @param key the unlock key
   * @return true if the status was modified, else false
   */
  public static boolean unlock(String key)
  {
    // The result of Manager.setStatus is returned as is.
    return (Manager.setStatus(key));
  }
  
  /**
   * Check whether the current authorization status allows a particular
   * resource.
   * @param resourceCode a constant, hard-coded value in the class definition
   * @throws ConverterException if access not permitted
   */
  public static void isAuthorized(int resourceCode)
    throws ConverterException
  {
    try
    {
      // Any Throwable, including Errors, becomes a ConverterLicenseException. Only its message is
      // kept; the original is not attached as a cause.
      Manager.checkStatus(resourceCode);
    }
    catch (Throwable err)
    {
      throw new ConverterLicenseException(err.getMessage());
    }
  }
  
  /**
   * Get the message associated with the current authorization failure
   * on a resource, or null if the access would be permitted. No exception will be thrown.
   * @param resourceCode a constant, hard-coded value in the class definition
   * @return message associated with the current authorization failure on an resource
   */
  public String getLicenseMessage(int resourceCode)
  {
    try
    {
      // null means the access is permitted. A failure whose Throwable has a null message also
      // yields null, so the two cases look the same.
      Manager.checkStatus(resourceCode);
    }
    catch (Throwable err)
    {
      return err.getMessage();
    }
    return null;
  }
  
  /**
   * getXQueryStatus - checks to see if XQuery is enabled.
   * @return true is XQuery is enabled; false otherwise.
   */
  public static boolean getXQueryStatus()
  {
    // 5 is the XQuery resource code
    return Manager.checkStatusQuiet(5);
  }
  
  private Configuration m_configuration;
}
