package com.ellefen.xmlconverter;

import java.io.OutputStream;

import javax.xml.transform.Source;

/**
 * A Source whose data the caller pushes: the job that converts it stores here the stream the
 * caller writes into, and the conversion runs when that stream is closed
 * (Converter.getOutputStream).
 */
public class OutputStreamSource implements Source
{
    private String       m_systemId;
    private OutputStream m_outputStream;

    public OutputStreamSource()
    {
    }

    /**
     * The stream to write the data into; null until a job has been started on this source.
     */
    public OutputStream getOutputStream()
    {
        return m_outputStream;
    }

    public void setOutputStream(OutputStream outputStream)
    {
        m_outputStream = outputStream;
    }

    public String getSystemId()
    {
        return m_systemId;
    }

    public void setSystemId(String systemId)
    {
        m_systemId = systemId;
    }
}
