/*
 * Defines an IOException subtype that can carry an error code, plus static helpers that turn any
 * exception into the type an API expects. Each Wrap helper except the EDI one checks its input in
 * this order. A license exception becomes a fresh exception that holds only its message. An
 * exception already of the target type is returned as is, and a direct cause of that type is
 * unwrapped. Anything else is wrapped under the translated convImpl.Error message, with the
 * original chained as the cause. The private getMessage supplies the text placed into that wrapper
 * message.
 */
package com.ellefen.xmlconverter.exception;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Converter exception with an optional error code, plus helpers that wrap
 * arbitrary exceptions as the exception types used by the various APIs,
 * chaining the original exception as the cause.
 */

public class ConverterException extends IOException
{
  public ConverterException(String message)
  {
    super(message);
  }
  
  /**
   * Builds the message with getMessage, so a runtime exception's class name is kept in the text,
   * and then chains e as the cause.
   */
  public ConverterException(Exception e)
  {
    super(getMessage(e));
    initCause(e);
  }
  
  public ConverterException(String message, Throwable e)
  {
    super(message);
    initCause(e);
  }
  
  /**
   * Only this constructor sets the error code; every other one leaves getErrorCode() returning
   * null.
   */
  public ConverterException(String errorCode, String message)
  {
    super(message);
    m_errorCode = errorCode;
  }
  
  public static ConverterException WrapAsConverterException(Exception e)
  {
    // The replacement keeps only the message and has no cause, so the license exception itself is
    // not passed on.
    if (e instanceof ConverterLicenseException)
      return new ConverterException(e.getMessage());
    if (e instanceof ConverterException)
      return (ConverterException)e;
    // Only one level of cause is checked, so a ConverterException nested deeper gets wrapped
    // again.
    if (e.getCause() instanceof ConverterException)
      return (ConverterException)e.getCause();
    // Unlike the other helpers, this one also unwraps the exception embedded in a SAXException.
    if ((e instanceof SAXException)&&(((SAXException)e).getException() instanceof ConverterException))
      return (ConverterException)((SAXException)e).getException();
    // For example, an IllegalStateException with the message "bad" contributes
    // "java.lang.IllegalStateException: bad" to the translated convImpl.Error message.
    return new ConverterException(Translate.format("convImpl.Error",getMessage(e)),e);
  }
  
  public static IOException WrapAsIOException(Throwable e)
  {
    if (e instanceof ConverterLicenseException)
      return new IOException(e.getMessage());
    if (e instanceof java.io.IOException)
      return (java.io.IOException)e;
    if (e.getCause() instanceof java.io.IOException)
      return (java.io.IOException)e.getCause();
    // The IOException is built from the message alone, and the cause is attached afterwards with
    // initCause.
    java.io.IOException rc = new java.io.IOException(Translate.format("convImpl.Error",getMessage(e)));
    rc.initCause(e);
    return rc;
  }

  public static TransformerException WrapAsTransformerException(Throwable e)
  {
    if (e instanceof ConverterLicenseException)
      return new TransformerException(e.getMessage());
    if (e instanceof TransformerException)
      return (TransformerException)e;
    if (e.getCause() instanceof TransformerException)
      return (TransformerException)e.getCause();
    return new TransformerException(Translate.format("convImpl.Error",getMessage(e)),e);
  } 
  
  public static XMLStreamException WrapAsXMLStreamException(Throwable e)
  {
    if (e instanceof ConverterLicenseException)
      return new XMLStreamException(e.getMessage());
    if (e instanceof XMLStreamException)
      return (XMLStreamException)e;
    if (e.getCause() instanceof XMLStreamException)
      return (XMLStreamException)e.getCause();
    return new XMLStreamException(Translate.format("convImpl.Error",getMessage(e)),e);
  } 
  
  public static SAXException WrapAsSAXException(Throwable e)
  {
    if (e instanceof ConverterLicenseException)
      return new SAXException(e.getMessage());
    if (e instanceof SAXException)
      return (SAXException)e;
    if (e.getCause() instanceof SAXException)
      return (SAXException)e.getCause();
    SAXException rc = new SAXException(Translate.format("convImpl.Error",getMessage(e)));
    rc.initCause(e);
    return rc;
  }  
  
  public static SAXParseException WrapAsSAXParseException(Throwable e)
  {
    // A SAXParseException needs a locator; a fresh LocatorImpl supplies one with no real source
    // position.
    if (e instanceof ConverterLicenseException)
      return new SAXParseException(e.getMessage(), new LocatorImpl());
    if (e instanceof SAXParseException)
      return (SAXParseException)e;
    if (e.getCause() instanceof SAXParseException)
      return (SAXParseException)e.getCause();
    SAXParseException rc = new SAXParseException(Translate.format("convImpl.Error",getMessage(e)), new LocatorImpl());
    rc.initCause(e);
    return rc;
  }
  
  /**
   * Takes Exception rather than Throwable, so an Error cannot be passed here.
   */
  public static RuntimeException WrapAsRuntimeException(Exception e)
  {
    if (e instanceof ConverterLicenseException)
      return new RuntimeException(e.getMessage());
    if (e instanceof RuntimeException)
      return (RuntimeException)e;
    if (e.getCause() instanceof RuntimeException)
      return (RuntimeException)e.getCause();
    return new RuntimeException(Translate.format("convImpl.Error",getMessage(e)),e);
  }
  
  public static EDIConverterException WrapAsEDIConverterException(Throwable e)
  {
    // There is no license branch here: anything that is not already an EDIConverterException,
    // directly or as a cause, goes to the EDIConverterException(Throwable) constructor.
    if (e instanceof EDIConverterException)
      return (EDIConverterException)e;
    if (e.getCause() instanceof EDIConverterException)
      return (EDIConverterException)e.getCause();
    return new EDIConverterException(e);
  }
  
  /** 
   * Helper to build the message used when wrapping an exception.
   * @param e The exception to return the message string from
   * @return The exception's message, if it exists and isn't a runtime exception,
   *         otherwise the exception's message prepended with the exception class's name.
   *         If there is no exception message, just the exception class name is returned
   */
  private static String getMessage(Throwable e)
  {
    String message = e.getMessage();
    // With no message, only the bare class name is returned, for example
    // "java.lang.NullPointerException".
    if (message==null)
      return e.getClass().getName();
    // For example, an IllegalArgumentException with the message "x" gives
    // "java.lang.IllegalArgumentException: x", while an IOException with the message "disk full"
    // stays "disk full".
    if (e instanceof RuntimeException)
      return new StringBuffer().append(e.getClass().getName()).append(": ").append(message).toString();
    else 
      return message;
  }
  
  /**
   * Returns null unless the (errorCode, message) constructor was used.
   */
  public String getErrorCode() { return m_errorCode; }
  
  private String m_errorCode = null;
}
