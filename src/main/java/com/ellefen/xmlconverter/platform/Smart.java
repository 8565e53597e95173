package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.OutputStreamSource;
import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterCancelledException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Wraps the Source and Result a caller hands to a converter. The wrapper's class tells the job how
 * the data moves (pulled from a stream, pushed by the caller, or passed as XML events); the wrapper
 * opens and closes what it opened itself, and supplies the XML writer and the XML reader the
 * adapter works with. Streams the caller opened are flushed but never closed.
 */
public class Smart
{
    /**
     * @return null for null, the source itself when it is already wrapped
     */
    public static SmartSource CreateSmartSource(Source source) throws ConverterException
    {
        if (source == null)
            return null;
        if (source instanceof SmartSource)
            return (SmartSource) source;
        SmartSource wrapped = null;
        if (source instanceof OutputStreamSource)
            wrapped = new SmartOutputStreamSource((OutputStreamSource) source);
        else if (source instanceof SAXSource)
            wrapped = new SmartSAXSource((SAXSource) source);
        else if (source instanceof StreamSource)
        {
            StreamSource ss = (StreamSource) source;
            if (ss.getInputStream() != null || ss.getReader() != null)
                wrapped = new SmartPullStreamSource(ss.getInputStream(), ss.getReader(), ss.getSystemId());
            else if (ss.getSystemId() != null)
                wrapped = new SmartUrlSource(ss.getSystemId());
        }
        if (wrapped == null)
            throw new ConverterArgumentException(Translate.format("convImpl.UnsupportSource", nameOf(source, source.getSystemId())));
        wrapped.m_userSourceName = nameOf(source, source.getSystemId());
        return wrapped;
    }

    /**
     * A StreamResult becomes a stream result, a SAXResult an XML result, and any other Result the
     * JDK's identity transformer can write to (DOMResult, StAXResult) an XML result through it.
     */
    public static SmartResult CreateSmartResult(Result result) throws ConverterException
    {
        if (result instanceof SmartResult)
            return (SmartResult) result;
        if (result instanceof StreamResult)
        {
            StreamResult sr = (StreamResult) result;
            if (sr.getOutputStream() != null || sr.getWriter() != null)
                return new SmartPushStreamResult(sr.getOutputStream(), sr.getWriter(), sr.getSystemId());
            if (sr.getSystemId() != null)
                return new SmartUrlResult(sr.getSystemId());
        }
        else if (result instanceof SAXResult)
        {
            SAXResult sr = (SAXResult) result;
            if (sr.getHandler() != null)
                return new SmartPushXmlResult(sr.getHandler(), sr.getLexicalHandler(), sr.getSystemId());
        }
        else if (result != null)
        {
            try
            {
                TransformerHandler th = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
                th.setResult(result);
                return new SmartPushXmlResult(th, th, result.getSystemId());
            }
            catch (Exception e)
            {
                throw new ConverterArgumentException(Translate.format("convImpl.UnsupportResult", nameOf(result, result.getSystemId())));
            }
        }
        throw new ConverterArgumentException(Translate.format("convImpl.UnsupportResult",
            result == null ? "null" : nameOf(result, result.getSystemId())));
    }

    private static String nameOf(Object o, String systemId)
    {
        return systemId != null ? systemId : o.getClass().getName();
    }

    /**
     * Ends the document of a result's XML writer, when one was made; a SAXException leaves as an
     * IOException.
     */
    private static void endStream(XWriter xwriter) throws IOException
    {
        try
        {
            if (xwriter != null)
                xwriter.endStream();
        }
        catch (SAXException e)
        {
            throw ConverterException.WrapAsIOException(e);
        }
    }

    // ---------------- sources ----------------

    /**
     * The base of every wrapped source.
     */
    public abstract static class SmartSource implements Source
    {
        private String m_systemId;
        private String m_userSourceName;

        public String getSystemId()
        {
            return m_systemId;
        }

        public void setSystemId(String systemId)
        {
            m_systemId = systemId;
        }

        /**
         * The name by which messages refer to the caller's source.
         */
        public String getUserSourceName()
        {
            return m_userSourceName != null ? m_userSourceName : nameOf(this, m_systemId);
        }

        /**
         * The sender that parses this source's XML and passes it to an XHandler. The sender is a
         * runner (IDispatchable) whether or not the result pulls, so pullResult makes no difference
         * here.
         */
        public abstract ISource2XHandler getXHandlerSender(boolean pullResult) throws ConverterException;
    }

    /**
     * A source read from an InputStream or a Reader that the caller supplies.
     */
    public static class SmartPullStreamSource extends SmartSource
    {
        protected InputStream m_inputStream;
        protected Reader m_reader;

        protected SmartPullStreamSource(InputStream inputStream, Reader reader, String systemId)
        {
            m_inputStream = inputStream;
            m_reader = reader;
            setSystemId(systemId);
        }

        /**
         * True when the source has only characters.
         */
        public boolean isCharacterStream()
        {
            return m_inputStream == null && m_reader != null;
        }

        /**
         * @return the bytes, or null when the source has only characters
         */
        public InputStream getByteStream() throws IOException
        {
            return m_inputStream;
        }

        /**
         * The characters, or the bytes decoded with encoding, else with defaultEncoding, else as
         * UTF-8.
         */
        public Reader getCharacterStream(String encoding, String defaultEncoding) throws IOException
        {
            if (isCharacterStream())
                return m_reader;
            InputStream in = getByteStream();
            if (in == null)
                throw new ConverterException(Translate.format("convImpl.UnsupportSource", getUserSourceName()));
            return new InputStreamReader(in, encoding != null ? encoding : defaultEncoding != null ? defaultEncoding : "UTF-8");
        }

        public ISource2XHandler getXHandlerSender(boolean pullResult) throws ConverterException
        {
            try
            {
                StreamSource ss = isCharacterStream() ? new StreamSource(m_reader) : new StreamSource(getByteStream());
                ss.setSystemId(getSystemId());
                return new StAXReader2XHandler(ss);
            }
            catch (Exception e)
            {
                throw ConverterException.WrapAsConverterException(e);
            }
        }
    }

    /**
     * A source known only by its URL. The stream is opened through the converter resolver, at the
     * start of the job or on first use, and closed when the job ends.
     */
    public static class SmartUrlSource extends SmartPullStreamSource implements IFinishable, ICancellable
    {
        protected SmartUrlSource(String systemId)
        {
            super(null, null, systemId);
        }

        public void CreateInputStream() throws IOException
        {
            if (m_inputStream != null)
                return;
            InputStream in = FileHelpers.getStaticResolver().createInputStream(getSystemId(), null);
            if (in == null)
                throw new ConverterException(Translate.format("convImpl.SysIdNotFound", getSystemId()));
            m_inputStream = in;
        }

        public boolean isCharacterStream()
        {
            return false;
        }

        public InputStream getByteStream() throws IOException
        {
            CreateInputStream();
            return m_inputStream;
        }

        public void finished() throws IOException
        {
            InputStream in = m_inputStream;
            m_inputStream = null;
            if (in != null)
                in.close();
        }

        public void cancel(Throwable cause)
        {
            try
            {
                finished();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * A SAXSource. Its XML is parsed by its own XMLReader (or a new one); converted to XML, its
     * InputSource supplies the bytes or characters, opening the system id when it has neither.
     */
    public static class SmartSAXSource extends SmartPullStreamSource implements IFinishable
    {
        private final SAXSource m_saxSource;
        private boolean m_opened;

        protected SmartSAXSource(SAXSource saxSource)
        {
            super(null, null, saxSource.getSystemId());
            m_saxSource = saxSource;
            InputSource in = saxSource.getInputSource();
            if (in != null)
            {
                m_inputStream = in.getByteStream();
                m_reader = in.getCharacterStream();
            }
        }

        public InputStream getByteStream() throws IOException
        {
            if (m_inputStream == null && m_reader == null && getSystemId() != null)
            {
                m_inputStream = FileHelpers.getStaticResolver().createInputStream(getSystemId(), null);
                m_opened = m_inputStream != null;
            }
            return m_inputStream;
        }

        public ISource2XHandler getXHandlerSender(boolean pullResult) throws ConverterException
        {
            return new SAXSender(m_saxSource);
        }

        public void finished() throws IOException
        {
            if (m_opened)
            {
                m_opened = false;
                m_inputStream.close();
            }
        }
    }

    /**
     * A source whose data the caller pushes into a stream after the job has started.
     */
    public abstract static class SmartPushStreamSource extends SmartSource
    {
        /**
         * The job reads the pushed data back through a bridge, so no sender is asked of this source.
         */
        public ISource2XHandler getXHandlerSender(boolean pullResult) throws ConverterException
        {
            throw new ConverterArgumentException(Translate.format("convImpl.UnsupportSource", getUserSourceName()));
        }
    }

    /**
     * A pushed source of characters. No Source of the API maps to it; a caller's own SmartSource
     * extends it and is handed the Writer to write into.
     */
    public abstract static class SmartTextWriterSource extends SmartPushStreamSource
    {
        public abstract void setCharacterStream(Writer writer);
    }

    /**
     * An OutputStreamSource: the job hands it the stream the caller writes into.
     */
    public static class SmartOutputStreamSource extends SmartPushStreamSource
    {
        private final OutputStreamSource m_userSource;

        protected SmartOutputStreamSource(OutputStreamSource userSource)
        {
            m_userSource = userSource;
            setSystemId(userSource.getSystemId());
        }

        public void setByteStream(OutputStream out)
        {
            m_userSource.setOutputStream(out);
        }
    }

    /**
     * A source whose XML the caller pushes as events, through the SAX handler or the StAX writer
     * taken from it after the job has started (ConvertFromXML.getContentHandler and
     * getXMLStreamWriter). Its sender passes each event on to the adapter at once; the sender
     * drives nothing, so the job waits for the end of the document, at which the adapter tells the
     * job that the input has ended. A failed event cancels the job.
     */
    public static class SmartPushXmlSource extends SmartSource
    {
        private final PushSender m_sender = new PushSender();

        public SmartPushXmlSource()
        {
        }

        public ISource2XHandler getXHandlerSender(boolean pullResult)
        {
            return m_sender;
        }

        /**
         * The handler that takes the caller's SAX events; it is also a LexicalHandler.
         */
        public ContentHandler getContentHandler()
        {
            return m_sender;
        }

        /**
         * A StAX writer whose calls become the SAX events of getContentHandler.
         */
        public XMLStreamWriter getXMLStreamWriter()
        {
            return new StAXWriter2SAX(m_sender, m_sender);
        }
    }

    // ---------------- results ----------------

    /**
     * The base of every wrapped result.
     */
    public abstract static class SmartResult implements Result
    {
        private String m_systemId;

        public String getSystemId()
        {
            return m_systemId;
        }

        public void setSystemId(String systemId)
        {
            m_systemId = systemId;
        }

        /**
         * The writer that takes the converter's XML output.
         */
        public abstract XWriter getXWriter() throws ConverterException;

        /**
         * True when the result takes XML events only, not text.
         */
        public boolean isXmlOnly()
        {
            return false;
        }
    }

    /**
     * A result written to an OutputStream or a Writer. Its XML writer is ended when the job
     * finishes; the caller's stream is flushed and left open.
     */
    public static class SmartPushStreamResult extends SmartResult implements IFinishable
    {
        protected OutputStream m_outputStream;
        private final Writer m_writer;
        private XWriter2Text m_xwriter;

        protected SmartPushStreamResult(OutputStream outputStream, Writer writer, String systemId)
        {
            m_outputStream = outputStream;
            m_writer = outputStream == null ? writer : null;
            setSystemId(systemId);
        }

        /**
         * @return the caller's Writer, or null when the result takes bytes
         */
        public Writer getWriter()
        {
            return m_writer;
        }

        /**
         * @return the stream, or null when the result takes characters
         */
        public OutputStream getOutputStream() throws IOException
        {
            return m_outputStream;
        }

        public XWriter getXWriter() throws ConverterException
        {
            try
            {
                if (m_xwriter == null)
                    m_xwriter = m_writer != null ? new XWriter2Text(m_writer) : new XWriter2Text(getOutputStream(), "UTF-8");
                return m_xwriter;
            }
            catch (IOException e)
            {
                throw ConverterException.WrapAsConverterException(e);
            }
        }

        public void finished() throws IOException
        {
            endStream(m_xwriter);
            if (m_writer != null)
                m_writer.flush();
            if (m_outputStream != null)
                m_outputStream.flush();
        }
    }

    /**
     * A result known only by its URL. The stream is opened through the converter resolver, at the
     * start of the job or on first use, and closed when the job ends.
     */
    public static class SmartUrlResult extends SmartPushStreamResult implements ICancellable
    {
        protected SmartUrlResult(String systemId)
        {
            super(null, null, systemId);
        }

        public void CreateOutputStream() throws IOException
        {
            if (m_outputStream == null)
                m_outputStream = FileHelpers.getStaticResolver().createOutputStream(getSystemId(), null);
        }

        public OutputStream getOutputStream() throws IOException
        {
            CreateOutputStream();
            return m_outputStream;
        }

        public void finished() throws IOException
        {
            try
            {
                super.finished();
            }
            finally
            {
                close();
            }
        }

        public void cancel(Throwable cause)
        {
            try
            {
                close();
            }
            catch (IOException e)
            {
            }
        }

        private void close() throws IOException
        {
            OutputStream out = m_outputStream;
            m_outputStream = null;
            if (out != null)
                out.close();
        }
    }

    /**
     * A result that takes SAX events: a SAXResult, or another Result behind the JDK's identity
     * transformer.
     */
    public static class SmartPushXmlResult extends SmartResult implements IFinishable
    {
        private final ContentHandler m_handler;
        private final LexicalHandler m_lexicalHandler;
        private SAXWriter m_xwriter;

        protected SmartPushXmlResult(ContentHandler handler, LexicalHandler lexicalHandler, String systemId)
        {
            m_handler = handler;
            m_lexicalHandler = lexicalHandler;
            setSystemId(systemId);
        }

        public XWriter getXWriter() throws ConverterException
        {
            if (m_xwriter == null)
                m_xwriter = new SAXWriter(m_handler, m_lexicalHandler);
            return m_xwriter;
        }

        public boolean isXmlOnly()
        {
            return true;
        }

        public void finished() throws IOException
        {
            endStream(m_xwriter);
        }
    }

    /**
     * Runs a pulled conversion for its result, one runner step per pull. When the runner has no
     * more, the result's XML writer is ended and the controller told that the conversion has
     * finished; when a step fails, or the reader stops before the end, the controller is told of
     * the failure, and every later pull throws it.
     */
    static class Puller
    {
        private final IConversionControllerNotifier m_owner;
        private IDispatchable m_runner;
        private IConversionController m_controller;
        private XWriter m_xwriter;
        private Throwable m_failure;
        private boolean m_done;

        Puller(IConversionControllerNotifier owner)
        {
            m_owner = owner;
        }

        /**
         * @return false once the conversion has ended
         */
        boolean pull() throws Exception
        {
            if (m_failure != null)
                throw ConverterException.WrapAsIOException(m_failure);
            if (m_done)
                return false;
            try
            {
                if (m_runner != null && m_runner.next())
                {
                    if (m_xwriter != null)
                        m_xwriter.flush();
                    return true;
                }
                m_done = true;
                endStream(m_xwriter);
                if (m_controller != null)
                    m_controller.conversionFinished(m_owner);
                return false;
            }
            catch (Exception e)
            {
                fail(e);
                throw e;
            }
        }

        private void fail(Exception e)
        {
            if (m_failure != null)
                return;
            m_failure = e;
            if (m_controller != null)
                m_controller.conversionException(m_owner, e);
        }

        /**
         * A conversion left before its end is cancelled.
         */
        void close()
        {
            if (!m_done)
                fail(new ConverterCancelledException());
        }

        void cancel(Throwable cause)
        {
            if (m_failure == null && !m_done)
                m_failure = cause != null ? cause : new ConverterCancelledException();
        }
    }

    /**
     * A result read as a stream, each read driving the runner while nothing is left to read:
     * converted to XML, the XML text (ConverterFile.getInputStream); converted from XML, the
     * native output. What the conversion writes is kept until it is read.
     */
    public static class SmartPullStreamResult extends SmartResult implements IConversionControllerNotifier, ICancellable
    {
        private final Puller m_puller = new Puller(this);
        private byte[] m_data = new byte[8192];
        private int m_start;
        private int m_count;
        private final OutputStream m_out = new PullOutputStream();
        private final InputStream m_in = new PullInputStream();
        private XWriter2Text m_xwriter;

        public SmartPullStreamResult()
        {
        }

        /**
         * @param runner the runner whose next() produces more output; null when the conversion is
         *               driven from elsewhere, and the stream then holds what has been written
         * @param configuration the job's configuration; the result needs none of it
         */
        public void setRunner(IDispatchable runner, Configuration configuration)
        {
            m_puller.m_runner = runner;
        }

        public void setConversionController(IConversionController controller)
        {
            m_puller.m_controller = controller;
        }

        public void cancel(Throwable cause)
        {
            m_puller.cancel(cause);
        }

        /**
         * The stream that takes the output of the conversion.
         */
        public OutputStream getOutputStream() throws IOException
        {
            return m_out;
        }

        /**
         * The stream the caller reads; closing it before its end cancels the conversion.
         */
        public InputStream getInputStream()
        {
            return m_in;
        }

        /**
         * The XML as UTF-8 text.
         */
        public XWriter getXWriter() throws ConverterException
        {
            try
            {
                if (m_xwriter == null)
                {
                    m_xwriter = new XWriter2Text(getOutputStream(), "UTF-8");
                    m_puller.m_xwriter = m_xwriter;
                }
                return m_xwriter;
            }
            catch (IOException e)
            {
                throw ConverterException.WrapAsConverterException(e);
            }
        }

        private class PullOutputStream extends OutputStream
        {
            public void write(int b)
            {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len)
            {
                if (m_count + len > m_data.length)
                {
                    // the bytes read are dropped before the array grows
                    System.arraycopy(m_data, m_start, m_data, 0, m_count - m_start);
                    m_count -= m_start;
                    m_start = 0;
                    if (m_count + len > m_data.length)
                        m_data = Arrays.copyOf(m_data, Math.max(m_data.length * 2, m_count + len));
                }
                System.arraycopy(b, off, m_data, m_count, len);
                m_count += len;
            }
        }

        private class PullInputStream extends InputStream
        {
            /**
             * @return false when nothing is left and the conversion has ended
             */
            private boolean fill() throws IOException
            {
                try
                {
                    while (m_start == m_count && m_puller.pull())
                        ;
                }
                catch (Exception e)
                {
                    throw ConverterException.WrapAsIOException(e);
                }
                return m_start < m_count;
            }

            public int read() throws IOException
            {
                return fill() ? m_data[m_start++] & 0xFF : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                if (len == 0)
                    return 0;
                if (!fill())
                    return -1;
                int n = Math.min(len, m_count - m_start);
                System.arraycopy(m_data, m_start, b, off, n);
                m_start += n;
                return n;
            }

            public int available()
            {
                return m_count - m_start;
            }

            public void close()
            {
                m_puller.close();
            }
        }
    }

    /**
     * A result read as XML events through a StAX reader (ConvertToXML.getXMLStreamReader and
     * SchemaGenerator.getXMLStreamReader), each read driving the runner while no event is left to
     * read. The job ends when the reader reaches the end of the document.
     */
    public static class SmartPullXmlResult extends SmartResult implements IConversionControllerNotifier, ICancellable
    {
        private final Puller m_puller = new Puller(this);
        private XWriter2StAX m_reader;

        public SmartPullXmlResult()
        {
        }

        public void setRunner(IDispatchable runner)
        {
            m_puller.m_runner = runner;
        }

        public void setConversionController(IConversionController controller)
        {
            m_puller.m_controller = controller;
        }

        public void cancel(Throwable cause)
        {
            m_puller.cancel(cause);
        }

        /**
         * @param nameTable the adapter's name table, whose names the writer receives
         * @param isNew true when the table was made for this job; either way the writer interns
         *              each name in it
         */
        public XWriter getXWriter(NameTable nameTable, boolean isNew) throws ConverterException
        {
            if (m_reader == null)
            {
                m_reader = new XWriter2StAX(m_puller, nameTable);
                m_puller.m_xwriter = m_reader;
            }
            return m_reader;
        }

        public XWriter getXWriter() throws ConverterException
        {
            return getXWriter(new NameTable(), true);
        }

        public boolean isXmlOnly()
        {
            return true;
        }

        /**
         * The reader of the XML the conversion writes; closing it before its end cancels the
         * conversion.
         */
        public XMLStreamReader getXMLStreamReader() throws ConverterException
        {
            return (XMLStreamReader) getXWriter();
        }
    }

    // ---------------- XML senders and writers ----------------

    /**
     * Passes SAX events to an XHandler. An exception of the handler leaves as the SAXException
     * that failed() makes of it.
     */
    private abstract static class XHandlerForwarder implements ISource2XHandler, ContentHandler, LexicalHandler
    {
        private XHandler m_xhandler;

        public void setXHandler(XHandler xhandler)
        {
            m_xhandler = xhandler;
        }

        /**
         * The handler the next event goes to.
         */
        protected XHandler target() throws Exception
        {
            return m_xhandler;
        }

        protected SAXException failed(Exception e)
        {
            return ConverterException.WrapAsSAXException(e);
        }

        public void setDocumentLocator(Locator locator) { m_xhandler.setDocumentLocator(locator); }

        public void startDocument() throws SAXException
        {
            try { target().startDocument(); } catch (Exception e) { throw failed(e); }
        }

        public void endDocument() throws SAXException
        {
            try { target().endDocument(); } catch (Exception e) { throw failed(e); }
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException
        {
            try { target().startPrefixMapping(prefix, uri); } catch (Exception e) { throw failed(e); }
        }

        public void endPrefixMapping(String prefix) throws SAXException
        {
            try { target().endPrefixMapping(prefix); } catch (Exception e) { throw failed(e); }
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
        {
            try { target().startElement(uri, localName, qName, atts); } catch (Exception e) { throw failed(e); }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            try { target().endElement(uri, localName, qName); } catch (Exception e) { throw failed(e); }
        }

        public void characters(char[] ch, int start, int length) throws SAXException
        {
            try { target().characters(ch, start, length); } catch (Exception e) { throw failed(e); }
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
        {
            try { target().ignorableWhitespace(ch, start, length); } catch (Exception e) { throw failed(e); }
        }

        public void processingInstruction(String target, String data) throws SAXException
        {
            try { target().processingInstruction(target, data); } catch (Exception e) { throw failed(e); }
        }

        public void skippedEntity(String name) throws SAXException
        {
            try { target().skippedEntity(name); } catch (Exception e) { throw failed(e); }
        }

        public void startDTD(String name, String publicId, String systemId) throws SAXException
        {
            try { target().startDTD(name, publicId, systemId); } catch (Exception e) { throw failed(e); }
        }

        public void endDTD() { m_xhandler.endDTD(); }

        public void startEntity(String name) { m_xhandler.startEntity(name); }

        public void endEntity(String name) { m_xhandler.endEntity(name); }

        public void startCDATA() throws SAXException
        {
            try { target().startCDATA(); } catch (Exception e) { throw failed(e); }
        }

        public void endCDATA() { m_xhandler.endCDATA(); }

        public void comment(char[] ch, int start, int length) throws SAXException
        {
            try { target().comment(ch, start, length); } catch (Exception e) { throw failed(e); }
        }
    }

    /**
     * Parses a SAXSource with its own XMLReader, or a new one, and passes the events to an
     * XHandler. The whole document is parsed by the first next().
     */
    private static class SAXSender extends XHandlerForwarder implements IDispatchable
    {
        private final SAXSource m_source;
        private boolean m_done;

        SAXSender(SAXSource source)
        {
            m_source = source;
        }

        public boolean next() throws Exception
        {
            if (m_done)
                return false;
            m_done = true;
            XMLReader reader = m_source.getXMLReader();
            if (reader == null)
                reader = FileHelpers.createXMLReader();
            reader.setContentHandler(this);
            try
            {
                reader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
            }
            catch (SAXException e)
            {
                // a reader without lexical events still delivers the content
            }
            InputSource in = m_source.getInputSource();
            if (in == null)
                in = new InputSource(m_source.getSystemId());
            reader.parse(in);
            return false;
        }

        public void runToEnd() throws Exception
        {
            while (next())
                ;
        }
    }

    /**
     * The sender of SmartPushXmlSource: the caller's events go to the XHandler as they come. The
     * first failure is reported to the controller, which cancels the job; a cancelled job's
     * sender refuses every later event.
     */
    private static class PushSender extends XHandlerForwarder implements IConversionControllerNotifier, ICancellable
    {
        private IConversionController m_controller;
        private Throwable m_failure;

        public void setConversionController(IConversionController controller)
        {
            m_controller = controller;
        }

        public void cancel(Throwable cause)
        {
            if (m_failure == null)
                m_failure = cause != null ? cause : new ConverterCancelledException();
        }

        protected XHandler target() throws Exception
        {
            if (m_failure != null)
                throw ConverterException.WrapAsSAXException(m_failure);
            return super.target();
        }

        protected SAXException failed(Exception e)
        {
            if (m_failure == null)
            {
                m_failure = e;
                if (m_controller != null)
                    m_controller.conversionException(this, e);
            }
            return super.failed(e);
        }
    }

    /**
     * An XWriter that sends SAX events. A start tag is held back until its attributes are complete;
     * attributes named xmlns or xmlns:p become prefix mappings of their element.
     */
    private static class SAXWriter implements XWriter
    {
        private final ContentHandler m_handler;
        private final LexicalHandler m_lexicalHandler;
        private final AttributesImpl m_attributes = new AttributesImpl();
        private final List<String[]> m_open = new ArrayList<String[]>();      // uri, local, qname per element
        private final List<List<String[]>> m_mappings = new ArrayList<List<String[]>>(); // prefix and outer uri, per element
        private final Map<String, String> m_inScope = new HashMap<String, String>();
        private List<String[]> m_pendingMappings = new ArrayList<String[]>();
        private String[] m_pending;           // start tag not yet sent
        private String m_prefix;              // namespace of the elements, set by namespace()
        private String m_uri = "";
        private boolean m_started;
        private boolean m_ended;

        SAXWriter(ContentHandler handler, LexicalHandler lexicalHandler)
        {
            m_handler = handler;
            m_lexicalHandler = lexicalHandler;
        }

        private void start() throws SAXException
        {
            if (m_ended)
                throw new SAXException(Translate.format("xwriter.ended"));
            if (!m_started)
            {
                m_started = true;
                m_handler.startDocument();
            }
        }

        private void declare(String prefix, String uri) throws SAXException
        {
            m_handler.startPrefixMapping(prefix, uri);
            m_pendingMappings.add(new String[] { prefix, m_inScope.put(prefix, uri) });
        }

        /**
         * Sends the start tag held back, if any.
         */
        private void flushStartTag() throws SAXException
        {
            if (m_pending == null)
                return;
            // attribute namespaces are known only now that the element's mappings are complete
            for (int i = 0; i < m_attributes.getLength(); i++)
            {
                String qname = m_attributes.getQName(i);
                int colon = qname.indexOf(':');
                if (colon > 0)
                {
                    String uri = m_inScope.get(qname.substring(0, colon));
                    m_attributes.setURI(i, uri == null ? "" : uri);
                    m_attributes.setLocalName(i, qname.substring(colon + 1));
                }
            }
            m_handler.startElement(m_pending[0], m_pending[1], m_pending[2], m_attributes);
            m_open.add(m_pending);
            m_mappings.add(m_pendingMappings);
            m_pendingMappings = new ArrayList<String[]>();
            m_attributes.clear();
            m_pending = null;
        }

        public void namespace(String prefix, String uri) throws SAXException
        {
            start();
            flushStartTag();
            m_prefix = prefix == null ? "" : prefix;
            m_uri = uri == null ? "" : uri;
            declare(m_prefix, m_uri);
        }

        public void startElement(String name) throws SAXException
        {
            start();
            flushStartTag();
            String qname = m_prefix == null || m_prefix.length() == 0 || name.indexOf(':') >= 0 ? name : m_prefix + ':' + name;
            m_pending = new String[] { m_uri, name, qname };
        }

        public void attribute(String name, String value) throws SAXException
        {
            if (m_pending == null)
                throw new SAXException(Translate.format("xwriter.noStartTag", name));
            if (name.equals(XMLConstants.XMLNS_ATTRIBUTE))
                declare("", value);
            else if (name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ':'))
                declare(name.substring(6), value);
            else
                m_attributes.addAttribute("", name, name, "CDATA", value);
        }

        public void characters(CharSequence text) throws SAXException
        {
            String s = text.toString();
            characters(s.toCharArray(), 0, s.length());
        }

        public void characters(char[] text, int offset, int length) throws SAXException
        {
            start();
            flushStartTag();
            m_handler.characters(text, offset, length);
        }

        public void comment(String text) throws SAXException
        {
            start();
            flushStartTag();
            if (m_lexicalHandler != null)
                m_lexicalHandler.comment(text.toCharArray(), 0, text.length());
        }

        public void indent(boolean on, int count, char ch, String eol)
        {
            // events carry no layout
        }

        public void endElement() throws SAXException
        {
            start();
            flushStartTag();
            if (m_open.isEmpty())
                throw new SAXException(Translate.format("xwriter.noElement"));
            String[] e = m_open.remove(m_open.size() - 1);
            m_handler.endElement(e[0], e[1], e[2]);
            for (String[] mapping : m_mappings.remove(m_mappings.size() - 1))
            {
                m_handler.endPrefixMapping(mapping[0]);
                if (mapping[1] == null)
                    m_inScope.remove(mapping[0]);
                else
                    m_inScope.put(mapping[0], mapping[1]);
            }
        }

        public void leave(int depth) throws SAXException
        {
            flushStartTag();
            while (m_open.size() > depth)
                endElement();
        }

        public void endStream() throws SAXException
        {
            if (m_ended)
                return;
            start();
            leave(0);
            m_ended = true;
            m_handler.endDocument();
        }

        public void flush()
        {
            // events are sent at once
        }

        public ContentHandler getContentHandler()
        {
            return m_handler;
        }
    }
}
