package com.ellefen.xmlconverter.adapter;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * The base of every adapter. It holds what a job hands the adapter (configuration, listener,
 * source, result, XML writer, conversion controller) and the adapter parameters of the converter
 * URL, and it drives the adapter: initToXml or initToXsd, then next() until it returns false.
 * One instance serves one conversion at a time.
 */
public abstract class AdapterBase implements IDispatchable, IConversionControllerNotifier
{
    private final NameTable       m_nameTable;
    private Configuration         m_configuration;
    private ConverterListener     m_converterListener;
    private IConversionController m_controller;
    private Smart.SmartSource     m_source;
    private Smart.SmartResult     m_result;
    private XWriter               m_xw;
    private boolean               m_bom = true;

    // parameters of the converter URL, of the URLs prepended to it, and set by the adapter itself
    private String                m_configUrl;
    private String                m_prependedUrls;
    private Map<String, String>   m_urlParams = null;
    private Map<String, String>   m_setParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    // native streams handed out for this conversion, flushed by OnInputFinished
    private OutputStream          m_resultStream;
    private Writer                m_resultWriter;

    /**
     * Creates the name table first, so subclass field initialisers may intern names.
     */
    public AdapterBase()
    {
        m_nameTable = new NameTable();
    }

    // ---------------- description, overridden by the adapters ----------------

    /**
     * The adapter name used in converter URLs, e.g. "EDI".
     */
    public abstract String getUrlName();

    public String getDescription()
    {
        return getUrlName();
    }

    /**
     * Comma-separated file extensions of the native format; null when there are none.
     */
    public String getExtensions()
    {
        return null;
    }

    /**
     * The encoding of the native data, null when it is not fixed.
     */
    public String getNativeEncodingString()
    {
        return null;
    }

    public boolean requiresBinarySource()
    {
        return false;
    }

    public boolean requiresBinaryResult()
    {
        return false;
    }

    public boolean requiresSourceForSchema()
    {
        return true;
    }

    public boolean canToXml()
    {
        return true;
    }

    public boolean canFromXml()
    {
        return true;
    }

    public boolean canToXsd()
    {
        return false;
    }

    // ---------------- checks against the actual source or result ----------------

    /**
     * True when this adapter can convert the source to XML.
     */
    public boolean canToXml(Source source)
    {
        return getCanToXmlMsg(source) == null;
    }

    /**
     * Why the source cannot be converted to XML, or null when it can.
     */
    public String getCanToXmlMsg(Source source)
    {
        if (!canToXml())
            return Translate.format("convImpl.Unsupport1ToXml", getUrlName());
        if (source == null)
            return Translate.format("adapter.NoSource", getUrlName());
        if (requiresBinarySource() && isCharacterSource(source))
            return Translate.format("adapter.BinarySource", getUrlName(), sourceName(source));
        return null;
    }

    /**
     * True when this adapter can write its native data to the result.
     */
    public boolean canFromXml(Result result)
    {
        return getCanFromXmlMsg(result) == null;
    }

    /**
     * Why XML cannot be converted into the result, or null when it can.
     */
    public String getCanFromXmlMsg(Result result)
    {
        if (!canFromXml())
            return Translate.format("convImpl.Unsupport1FromXml", getUrlName());
        if (result == null)
            return Translate.format("adapter.NoResult", getUrlName());
        if (requiresBinaryResult() && isCharacterResult(result))
            return Translate.format("adapter.BinaryResult", getUrlName());
        return null;
    }

    /**
     * Null when an XML Schema can be written with this source (which may be null), otherwise
     * the reason why not.
     */
    public String canToXsd(Source source)
    {
        if (!canToXsd())
            return Translate.format("convImpl.SchemaAPI", getUrlName());
        if (source == null && requiresSourceForSchema())
            return Translate.format("adapter.NoSample", getUrlName());
        return null;
    }

    // ---------------- configuration and adapter parameters ----------------

    /**
     * The parameters every adapter reads, one "name|type|description|values" line each, joined
     * by '\n'. Adapters list their own after these; the name given does not narrow the list.
     */
    public static String getParametersList(String adapterName)
    {
        return "encoding|string|" + Translate.format("adapter.encoding") + "|";
    }

    public void setConfiguration(Configuration configuration)
    {
        m_configuration = configuration;
    }

    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    /**
     * The configuration part of the converter URL, e.g. "EDI:val=no:hipaa=yes"; null for none.
     */
    public void setConfigUrl(String configPart)
    {
        m_configUrl = configPart;
        m_urlParams = null;
    }

    /**
     * A converter description read from a configuration file. Adapters that read one (Flat)
     * override this; the others take none, and the base keeps nothing.
     */
    public void setConfigSource(Source configSource)
    {
    }

    /**
     * Adds the parameters of a converter URL ahead of the current ones: the URL's values apply
     * only where neither the converter URL nor the adapter has set the parameter.
     */
    protected void prependConfigUrl(String url)
    {
        if (url == null)
            return;
        m_prependedUrls = m_prependedUrls == null ? url : url + "\n" + m_prependedUrls;
        m_urlParams = null;
    }

    /**
     * The value of an adapter parameter, or null when it is not set. Values set with
     * setAdapterParam win over those of the converter URL, and those over prepended URLs.
     */
    public String getAdapterParam(String name) throws ConverterException
    {
        if (m_setParams.containsKey(name))
            return m_setParams.get(name);
        if (m_urlParams == null)
        {
            Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            if (m_prependedUrls != null)
            {
                for (String url : m_prependedUrls.split("\n"))
                    parseParams(url, params);
            }
            parseParams(m_configUrl, params);
            m_urlParams = params;
        }
        return m_urlParams.get(name);
    }

    /**
     * Sets a parameter for this adapter; a null value removes what was set.
     */
    public void setAdapterParam(String name, String value)
    {
        if (value == null)
            m_setParams.remove(name);
        else
            m_setParams.put(name, value);
    }

    /**
     * Reads "[converter:|adapter:][NAME:]key=value:key=value..." into params. A part without '='
     * that follows a value belongs to that value, so "user=file:///c:/x" keeps its colons; a
     * first part without '=' is the adapter name. Later keys replace earlier ones.
     */
    private static void parseParams(String url, Map<String, String> params)
    {
        if (url == null)
            return;
        if (url.regionMatches(true, 0, "converter:", 0, 10))
            url = url.substring(10);
        else if (url.regionMatches(true, 0, "adapter:", 0, 8))
            url = url.substring(8);
        String key = null;
        StringBuilder value = null;
        for (String part : url.split(":", -1))
        {
            int eq = part.indexOf('=');
            if (eq < 0)
            {
                if (value != null)
                    value.append(':').append(part);
                continue;
            }
            if (key != null)
                params.put(key, value.toString());
            key = part.substring(0, eq).trim();
            value = new StringBuilder(part.substring(eq + 1));
        }
        if (key != null)
            params.put(key, value.toString());
    }

    /**
     * Whether a byte order mark at the start of the native data is recognised when it is read as
     * text (the default); off, the bytes are decoded as they are.
     */
    public void setBOM(boolean bom)
    {
        m_bom = bom;
    }

    public NameTable getNameTable()
    {
        return m_nameTable;
    }

    // ---------------- problems ----------------

    public void setConverterListener(ConverterListener listener)
    {
        m_converterListener = listener;
    }

    /**
     * The listener of the current conversion, or null.
     */
    protected ConverterListener getConverterListener()
    {
        return m_converterListener;
    }

    /**
     * Passes a warning to the listener; without one it is dropped. A null e is ignored.
     */
    public void warning(ConverterException e) throws ConverterException
    {
        if (e == null)
            return;
        if (m_converterListener != null)
            m_converterListener.warning(e);
    }

    /**
     * Passes an error to the listener, which may throw it; without one it is thrown. A null e
     * is ignored.
     */
    public void error(ConverterException e) throws ConverterException
    {
        if (e == null)
            return;
        if (m_converterListener != null)
            m_converterListener.error(e);
        else
            throw e;
    }

    /**
     * Passes a fatal error to the listener, which may throw it; without one it is thrown. A null
     * e is ignored.
     */
    public void fatal(ConverterException e) throws ConverterException
    {
        if (e == null)
            return;
        if (m_converterListener != null)
            m_converterListener.fatalError(e);
        else
            throw e;
    }

    // ---------------- job control ----------------

    public void setConversionController(IConversionController controller)
    {
        m_controller = controller;
    }

    /**
     * Called by the adapter when the XML input has ended: flushes the native result and tells
     * the controller, if one manages this conversion, that it has finished.
     */
    protected void OnInputFinished() throws IOException
    {
        if (m_resultWriter != null)
            m_resultWriter.flush();
        if (m_resultStream != null)
            m_resultStream.flush();
        if (m_controller != null)
            m_controller.conversionFinished(this);
    }

    // ---------------- source ----------------

    public void setSource(Smart.SmartSource source)
    {
        m_source = source;
    }

    public Source getSource()
    {
        return m_source;
    }

    /**
     * True when the source supplies characters rather than bytes.
     */
    public boolean isSourceACharacterStream()
    {
        return isCharacterSource(m_source);
    }

    /**
     * The source as bytes.
     */
    public InputStream getSourceAsByteStream() throws IOException
    {
        InputStream in = null;
        if (m_source instanceof Smart.SmartPullStreamSource)
            in = ((Smart.SmartPullStreamSource) m_source).getByteStream();
        if (in == null)
            throw new ConverterException(Translate.format("adapter.NoByteStream", getUrlName(), sourceName(m_source)));
        return in;
    }

    /**
     * The source as characters. A byte source is decoded with the "encoding" parameter (UTF-8
     * when it is not set); a byte order mark, when recognised, selects the encoding and is
     * skipped.
     */
    public BufferedReader getSourceAsCharacterStream() throws IOException
    {
        if (!(m_source instanceof Smart.SmartPullStreamSource))
            throw new ConverterException(Translate.format("convImpl.UnsupportSource", sourceName(m_source)));
        Smart.SmartPullStreamSource source = (Smart.SmartPullStreamSource) m_source;
        if (isCharacterSource(source))
            return new BufferedReader(source.getCharacterStream(null, null));
        String encoding = getAdapterParam("encoding");
        InputStream in = new BufferedInputStream(getSourceAsByteStream());
        if (m_bom)
        {
            String bomEncoding = skipBOM(in);
            if (bomEncoding != null)
                encoding = bomEncoding;
        }
        return new BufferedReader(new InputStreamReader(in, encoding == null ? "UTF-8" : encoding));
    }

    /**
     * Skips a UTF-8 or UTF-16 byte order mark at the start of in.
     * @return the encoding it names, or null when there is none
     */
    private static String skipBOM(InputStream in) throws IOException
    {
        in.mark(3);
        int b0 = in.read();
        int b1 = in.read();
        if (b0 == 0xFE && b1 == 0xFF)
            return "UTF-16BE";
        if (b0 == 0xFF && b1 == 0xFE)
            return "UTF-16LE";
        if (b0 == 0xEF && b1 == 0xBB && in.read() == 0xBF)
            return "UTF-8";
        in.reset();
        return null;
    }

    // ---------------- result ----------------

    public void setResult(Smart.SmartResult result)
    {
        m_result = result;
        m_resultStream = null;
        m_resultWriter = null;
    }

    /**
     * True when the native result takes characters rather than bytes.
     */
    public boolean isResultACharacterStream()
    {
        return isCharacterResult(m_result);
    }

    public Writer getResultAsCharacterStream() throws IOException
    {
        if (m_resultWriter == null)
        {
            if (m_result instanceof Smart.SmartPushStreamResult)
                m_resultWriter = ((Smart.SmartPushStreamResult) m_result).getWriter();
            if (m_resultWriter == null)
            {
                String encoding = getAdapterParam("encoding");
                m_resultWriter = new OutputStreamWriter(getResultAsByteStream(),
                    encoding == null ? Charset.forName("UTF-8") : Charset.forName(encoding));
            }
        }
        return m_resultWriter;
    }

    public OutputStream getResultAsByteStream() throws IOException
    {
        if (m_resultStream == null)
        {
            if (m_result instanceof Smart.SmartPushStreamResult)
                m_resultStream = ((Smart.SmartPushStreamResult) m_result).getOutputStream();
            else if (m_result instanceof Smart.SmartPullStreamResult)
                m_resultStream = ((Smart.SmartPullStreamResult) m_result).getOutputStream();
            if (m_resultStream == null)
                throw new ConverterException(Translate.format("adapter.NoByteResult", getUrlName()));
        }
        return m_resultStream;
    }

    // ---------------- XML output and input ----------------

    public void setXWriter(XWriter xw)
    {
        m_xw = xw;
    }

    /**
     * Starts a conversion to XML into the writer set with setXWriter.
     */
    public void initToXml() throws Exception
    {
        initToXml(m_xw);
    }

    protected abstract void initToXml(XWriter xw) throws Exception;

    /**
     * Starts writing the XML Schema into the writer set with setXWriter; without one, into the
     * result as text.
     */
    public void initToXsd() throws Exception
    {
        initToXsd(m_xw, m_xw == null && m_result != null ? getResultAsCharacterStream() : null);
    }

    /**
     * Adapters that write schemas start here; by default schemas are not supported.
     */
    protected void initToXsd(XWriter xsd, Writer text) throws Exception
    {
        throw new ConverterException(Translate.format("convImpl.SchemaAPI", getUrlName()));
    }

    /**
     * The handler that receives the XML to convert to the native format.
     */
    public XHandler getXHandler() throws Exception
    {
        XHandler handler = getXHandlerImpl();
        if (handler == null)
            throw new ConverterException(Translate.format("convImpl.Unsupport1FromXml", getUrlName()));
        return handler;
    }

    protected abstract XHandler getXHandlerImpl() throws Exception;

    /**
     * Runs next() until it returns false. The XML stream is not ended here: the result ends it
     * when the job finishes.
     */
    public void runToEnd() throws Exception
    {
        while (next())
            ;
    }

    // ---------------- helpers ----------------

    private static boolean isCharacterSource(Source source)
    {
        return source instanceof Smart.SmartPullStreamSource
            && ((Smart.SmartPullStreamSource) source).isCharacterStream();
    }

    private static boolean isCharacterResult(Result result)
    {
        return result instanceof Smart.SmartPushStreamResult
            && ((Smart.SmartPushStreamResult) result).getWriter() != null;
    }

    private static String sourceName(Source source)
    {
        return source instanceof Smart.SmartSource ? ((Smart.SmartSource) source).getUserSourceName()
                                                   : String.valueOf(source == null ? null : source.getSystemId());
    }
}
