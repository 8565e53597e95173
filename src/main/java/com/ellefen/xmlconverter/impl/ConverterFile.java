package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The data of a converter URL with a tail, e.g. "converter:EDI:val=no?file:///in.edi": read, it
 * is the tail's native data converted to XML as it is read; written, the XML is converted to
 * native data into the tail when the stream is closed.
 */
public class ConverterFile
{
    private final String        m_configPart;
    private final String        m_tail;
    private final Configuration m_configuration;

    public ConverterFile(String canonicalUrl, Configuration configuration) throws ConverterException
    {
        StUrl url = StUrl.newInstance(canonicalUrl);
        StUrl tail = url instanceof AdapterUrl ? ((AdapterUrl) url).getTailUrl() : null;
        if (tail == null)
        {
            throw new ConverterException(Translate.format("convImpl.MissingTail", canonicalUrl, "ConverterFile"));
        }
        m_configPart = ((AdapterUrl) url).getConfigPart();
        m_tail = tail.getCanonical();
        m_configuration = configuration;
    }

    /**
     * The tail converted to XML: each read runs the conversion on until there is XML to read.
     */
    public InputStream getInputStream() throws ConverterException
    {
        try
        {
            Smart.SmartPullStreamResult xml = new Smart.SmartPullStreamResult();
            new ConvertToXMLImpl(m_configPart, m_configuration).convert(new StreamSource(m_tail), xml);
            return xml.getInputStream();
        }
        catch (ConverterLicenseException cle)
        {
            throw ConverterException.WrapAsConverterException(cle);
        }
    }

    /**
     * The stream to write XML into; closing it converts the XML into the tail.
     */
    public OutputStream getOutputStream() throws ConverterException
    {
        try
        {
            return new ConvertFromXMLImpl(m_configPart, m_configuration).getOutputStream(new StreamResult(m_tail));
        }
        catch (ConverterLicenseException cle)
        {
            throw ConverterException.WrapAsConverterException(cle);
        }
    }
}
