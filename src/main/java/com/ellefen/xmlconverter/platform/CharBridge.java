package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Carries the characters a caller pushes into a conversion, as ByteBridge does bytes: kept in
 * memory until the writer is closed, which tells the controller (bosClosed) to run the
 * conversion, and read back from the reader in the same thread.
 */
public class CharBridge implements IConversionControllerNotifier, ICancellable
{
    private final StringBuilder m_data = new StringBuilder();
    private boolean m_closed;
    private IConversionController m_controller;
    private final Writer m_writer = new BridgeWriter();
    private final Reader m_reader = new BridgeReader();

    /**
     * @param configuration the job's configuration; the bridge needs none of it
     */
    public CharBridge(Configuration configuration)
    {
    }

    public void setConversionController(IConversionController controller)
    {
        m_controller = controller;
    }

    /**
     * A cancelled job's bridge takes no more data, and closing it no longer runs the conversion.
     */
    public void cancel(Throwable cause)
    {
        m_closed = true;
    }

    public Writer getWriter()
    {
        return m_writer;
    }

    public Reader getReader()
    {
        return m_reader;
    }

    private class BridgeWriter extends Writer
    {
        public void write(char[] c, int off, int len) throws IOException
        {
            if (m_closed)
                throw new ConverterException(Translate.format("bridge.closed"));
            m_data.append(c, off, len);
        }

        public void flush()
        {
        }

        /**
         * The first close runs the conversion; later ones do nothing.
         */
        public void close() throws IOException
        {
            if (m_closed)
                return;
            m_closed = true;
            if (m_controller != null)
                m_controller.bosClosed(CharBridge.this);
        }
    }

    private class BridgeReader extends Reader
    {
        private int m_pos;

        public int read(char[] c, int off, int len)
        {
            if (len == 0)
                return 0;
            if (m_pos >= m_data.length())
                return -1;
            int n = Math.min(len, m_data.length() - m_pos);
            m_data.getChars(m_pos, m_pos + n, c, off);
            m_pos += n;
            return n;
        }

        public void close()
        {
        }
    }
}
