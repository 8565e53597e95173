package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The licence check refuses every key, and the converters behind it end in its message.
 */
class LicenceTest
{
  @Test
  void everyKeyIsRefused() throws Exception
  {
    assertFalse(ConverterFactory.unlock("ANY-KEY-1234"));
    ConverterLicenseException ex = assertThrows(ConverterLicenseException.class, () -> ConverterFactory.isAuthorized(0));
    assertEquals(Translate.format("license.Refused", "0"), ex.getMessage());
    assertEquals(ex.getMessage(), new ConverterFactory().getLicenseMessage(0));
    assertFalse(ConverterFactory.getXQueryStatus());
  }

  @Test
  void licensedConvertersEndInTheRefusal()
  {
    ConverterFactory cf = new ConverterFactory();
    ConverterException mbox = assertThrows(ConverterException.class, () -> cf.newConvertToXML("MBox"));
    assertTrue(mbox.getMessage().startsWith("This feature requires a licence"), mbox.getMessage());

    // EDI itself is free; the EDIFACT dialect is not, so the refusal comes when UNH is read.
    StreamSource in = new StreamSource(new File("samples/ORDERS_D96A.edi"));
    ConverterException edi = assertThrows(ConverterException.class,
        () -> cf.newConvertToXML("EDI").convert(in, new StreamResult(new StringWriter())));
    assertTrue(edi.getMessage().contains("requires a licence"), edi.getMessage());
  }

  @Test
  void unknownConverterNameIsReported()
  {
    // Any name but EDI and SEF is checked before it is looked up, so the lookup runs behind the check.
    try (MockedStatic<ConverterFactory> licence = Mockito.mockStatic(ConverterFactory.class))
    {
      ConverterException ex = assertThrows(ConverterException.class, () -> new ConverterFactory().newConvertToXML("NoSuchThing"));
      assertEquals(Translate.format("convImpl.BadAdapter", "NoSuchThing"), ex.getMessage());
    }
  }
}
