package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Carries the bytes a caller pushes into a conversion. Everything written to the output stream is
 * kept in memory; closing it tells the controller (bosClosed), which runs the conversion, and the
 * adapter then reads the bytes back from the input stream in the same thread.
 */
public class ByteBridge implements IConversionControllerNotifier, ICancellable
{
    private byte[] m_data = new byte[8192];
    private int m_count;
    private boolean m_closed;
    private IConversionController m_controller;
    private final OutputStream m_out = new BridgeOutputStream();
    private final InputStream m_in = new BridgeInputStream();

    /**
     * @param configuration the job's configuration; the bridge needs none of it
     */
    public ByteBridge(Configuration configuration)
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

    public OutputStream getOutputStream()
    {
        return m_out;
    }

    public InputStream getInputStream()
    {
        return m_in;
    }

    private class BridgeOutputStream extends OutputStream
    {
        public void write(int b) throws IOException
        {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            if (m_closed)
                throw new ConverterException(Translate.format("bridge.closed"));
            if (m_count + len > m_data.length)
                m_data = Arrays.copyOf(m_data, Math.max(m_data.length * 2, m_count + len));
            System.arraycopy(b, off, m_data, m_count, len);
            m_count += len;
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
                m_controller.bosClosed(ByteBridge.this);
        }
    }

    private class BridgeInputStream extends InputStream
    {
        private int m_pos;

        public int read()
        {
            return m_pos < m_count ? m_data[m_pos++] & 0xFF : -1;
        }

        public int read(byte[] b, int off, int len)
        {
            if (len == 0)
                return 0;
            if (m_pos >= m_count)
                return -1;
            int n = Math.min(len, m_count - m_pos);
            System.arraycopy(m_data, m_pos, b, off, n);
            m_pos += n;
            return n;
        }

        public int available()
        {
            return m_count - m_pos;
        }
    }
}
