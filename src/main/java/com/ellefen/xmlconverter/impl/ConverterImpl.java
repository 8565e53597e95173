/*
 * Builds conversion jobs for one fixed direction from an adapter description: either a converter
 * URL string or a flat-file configuration source. Each public constructor installs an
 * AdapterCreator, which builds the first adapter and buffers the adapter's configuration up front,
 * so every later request gets a new, configured adapter. convert takes the error handlers, a new
 * adapter and a copy of the configuration under the object's lock. It then checks that the adapter
 * accepts the given source or result and returns a SAXJob or a Job. The stylesheet overload wraps
 * that call in a JDK transform, analyze hands off to SchemaGenImpl, and the static getDialect
 * helpers run an EDI adapter against a discarding writer until the message's dialect is known.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.Conversion;
import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.OutputStreamSource;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;
import com.ellefen.xmlconverter.interfaces.IConverterStarter;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.XWriter2Null;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ErrorHandler;

public class ConverterImpl implements Converter, IConverterStarter
{
    /**
     * Direction codes held in m_direction; convert and CheckDirection pick their capability checks
     * by comparing against them.
     */
    public static final int TO_XML      = 1;
    public static final int FROM_XML    = 2;
    public static final int TO_SCHEMA   = 3;
    /**
     * Package-private, and validated exactly like TO_SCHEMA: both go through the adapter's
     * canToXsd checks and differ only in the message key CheckDirection reports.
     */
    static final int TO_XQUERY          = 4;

    private final int              m_direction;               // Job direction flag
    /**
     * Supplies every adapter this converter uses; each public or protected constructor sets it
     * after the private constructor, so it is never null once construction returns.
     */
    private ConverterImpl.AdapterCreator m_adapterCreator;
    /**
     * convert and the dialect pass never hand this object to an adapter; they take getCopy() of it
     * under the lock and configure the adapter with the copy.
     */
    protected final Configuration  m_configuration;           // Mutable configuration object.
    /**
     * At most one of the listener and the handler is non-null after a setter call, because setting
     * either one to a non-null value clears the other.
     */
    private ErrorListener          m_errorListener;
    private ErrorHandler           m_errorHandler;

    /**
     * Sets only the final fields; the calling constructor must install m_adapterCreator
     * afterwards, and FlatAdapterCreator reads m_direction, so the direction has to be set before
     * that creator is built.
     */
    private ConverterImpl(int direction, Configuration configuration)
    {
        m_direction = direction;
        m_configuration = configuration;
    }

    /**
     * The source is wrapped once and FlatAdapterCreator reads it fully right here, so it is not
     * read again by later conversions; FROM_XML is rejected by that creator.
     */
    public ConverterImpl(int direction, Source urlsrc, Configuration configuration)
                                                                   throws ConverterException
    {
        this(direction, configuration);
        m_adapterCreator = new FlatAdapterCreator(Smart.CreateSmartSource(urlsrc));
    }

    /**
     * StringUrlAdapterCreator parses the URL, checks authorization and the adapter's support for
     * the direction, and buffers any config file now, so a bad URL fails at construction rather
     * than at convert time.
     */
    public ConverterImpl(int direction, String adapterUrl, Configuration configuration)
                                                                   throws ConverterException
    {
        this(direction, configuration);
        m_adapterCreator = new StringUrlAdapterCreator(adapterUrl);
    }

    /**
     * A converter of another direction on owner's adapter, configuration and handlers; owner's
     * lock guards the adapters it hands out.
     */
    protected ConverterImpl(int direction, final ConverterImpl owner)
    {
        // Shares the owner's configuration object itself rather than a copy, and copies the
        // owner's handlers once, so later setter calls on either converter do not reach the other.
        this(direction, owner.getConfiguration());
        m_errorHandler = owner.getErrorHandler();
        m_errorListener = owner.getErrorListener();
        m_adapterCreator = new AdapterCreator()
        {
            protected AdapterBase createAdapter() throws ConverterException
            {
                // An adapter cached by peekAtAdapter on this converter is handed out exactly once
                // and the field is cleared. Otherwise the owner's creator is asked under the
                // owner's lock, because that creator mutates its own pre-built adapter field and
                // the owner's convert takes the same lock.
                AdapterBase peeked = m_adapter;
                m_adapter = null;
                if (peeked != null) return peeked;
                synchronized (owner) { return owner.m_adapterCreator.createAdapter(); }
            }
        };
    }

    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    protected int getDirection()
    {
        return m_direction;
    }

    /**
     * Passing null clears only the handler and leaves any listener in place.
     */
    public void setErrorHandler(ErrorHandler handler)
    {
        synchronized (this)
        {
            m_errorHandler = handler;
            if (handler != null) m_errorListener = null;
        }
    }

    public ErrorHandler getErrorHandler()
    {
        synchronized (this) { return m_errorHandler; }
    }

    /**
     * Mirrors setErrorHandler: a non-null listener clears the handler, while null clears only the
     * listener.
     */
    public void setErrorListener(ErrorListener listener)
    {
        synchronized (this)
        {
            m_errorListener = listener;
            if (listener != null) m_errorHandler = null;
        }
    }

    public ErrorListener getErrorListener()
    {
        synchronized (this) { return m_errorListener; }
    }

    /**
     * Always starts the adapter in its to-XML mode, whatever this converter's direction.
     */
    public void initTo(AdapterBase adapter) throws Exception
    {
        adapter.initToXml();
    }

    /**
     * peekAtAdapter builds and caches an adapter if none is pending, and the next createAdapter
     * call hands out that same adapter, so peeking wastes none. The lock is needed because the
     * peek writes the creator's field.
     */
    protected boolean requiresSource() throws ConverterException
    {
        synchronized (this) { return m_adapterCreator.peekAtAdapter().requiresSourceForSchema(); }
    }

    /**
     * The OutputStreamSource is passed as the input side of a normal conversion, and the caller
     * writes the data into the returned stream. The Conversion object that convert returns is not
     * kept.
     */
    public OutputStream getOutputStream(Result result) throws ConverterException
    {
        OutputStreamSource outSource = new OutputStreamSource();
        convert(outSource, result);
        return outSource.getOutputStream();
    }

    public Conversion convert(Source userSource, Result userResult) throws ConverterException
    {
        Configuration configuration = null;
        ErrorHandler errorHandler = null;
        ErrorListener errorListener = null;
        AdapterBase adapter = null;
        try
        {
            // take the handlers, a fresh adapter and a configuration copy under the lock
            synchronized (this)
            {
                // The snapshot is taken under the lock so that a concurrent setter cannot leave
                // this job with a handler from one state and a listener from another, and so that
                // two calls cannot both take the creator's single pre-built adapter.
                errorHandler = m_errorHandler;
                errorListener = m_errorListener;
                adapter = m_adapterCreator.createAdapter();
                configuration = m_configuration.getCopy();
            }
            // Configuring happens outside the lock because the adapter and the copy belong to this
            // call alone.
            adapter.setConfiguration(configuration);

            Smart.SmartSource source = Smart.CreateSmartSource(userSource);
            Smart.SmartResult result = Smart.CreateSmartResult(userResult);

            // TO_XML checks the source, FROM_XML checks the result, and TO_SCHEMA and TO_XQUERY
            // check the source through canToXsd, which returns an error message or null. Any other
            // direction value skips validation.
            if (m_direction == TO_XML)
            {
                if (!adapter.canToXml(source))
                {
                    throw new ConverterArgumentException(adapter.getCanToXmlMsg(source));
                }
            }
            else if (m_direction == FROM_XML)
            {
                if (!adapter.canFromXml(result))
                {
                    throw new ConverterArgumentException(adapter.getCanFromXmlMsg(result));
                }
            }
            else if (m_direction == TO_SCHEMA)
            {
                String error = adapter.canToXsd(source);
                if (error != null)
                {
                    throw new ConverterArgumentException(error);
                }
            }
            else if (m_direction == TO_XQUERY)
            {
                String error = adapter.canToXsd(source);
                if (error != null)
                {
                    throw new ConverterArgumentException(error);
                }
            }

            // SAX Sources get their own job type, so check for it first.
            if (source instanceof Smart.SmartSAXSource)
            {
                // A push source cannot be read on demand like a pull source, so it gets SAXJob;
                // every other wrapped source goes to Job. Both jobs keep a reference to this
                // converter.
                return new SAXJob(this, (Smart.SmartSAXSource) source, result, adapter, configuration, errorHandler, errorListener);
            }
            else // PULL Sources...
            {
                return new Job(this, source, result, adapter, configuration, errorHandler, errorListener);
            }
        }
        catch (ConverterLicenseException cle)
        {
            // Only license failures are rewrapped; other ConverterExceptions, including the
            // argument errors above, propagate unchanged.
            throw ConverterException.WrapAsConverterException(cle);
        }
    }

    /**
     * The stylesheet (JDK TrAX; null for none) is applied to the XML side: to the XML input
     * before it is converted from XML, otherwise to the XML the converter writes.
     */
    public Conversion convert(Source source, Result result, Source stylesheet) throws ConverterException
    {
        // A null stylesheet gives exactly the plain two-argument conversion.
        if (stylesheet == null)
            return convert(source, result);
        try
        {
            // A fresh factory per call. Stylesheet includes and imports resolve through the shared
            // resolver, and only the error listener, not the SAX handler, is given to the factory.
            TransformerFactory factory = TransformerFactory.newDefaultInstance();
            factory.setURIResolver(FileHelpers.getStaticResolver());
            ErrorListener errorListener = getErrorListener();
            if (errorListener != null)
                factory.setErrorListener(errorListener);
            // For FROM_XML the whole transformed XML is built in memory before conversion starts.
            // The new stream source keeps the original system id, or null if the source was null.
            if (m_direction == FROM_XML)
            {
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                Transformer transformer = factory.newTransformer(stylesheet);
                transformer.transform(source, new StreamResult(xml));
                return convert(new StreamSource(new ByteArrayInputStream(xml.toByteArray()),
                                                source == null ? null : source.getSystemId()), result);
            }
            // In the other directions the converter's XML output feeds a transformer handler,
            // which writes the transformed result. Setting the lexical handler also passes
            // comments and CDATA boundaries through to it.
            TransformerHandler handler = ((SAXTransformerFactory) factory).newTransformerHandler(stylesheet);
            handler.setResult(result);
            SAXResult xml = new SAXResult(handler);
            xml.setLexicalHandler(handler);
            return convert(source, xml);
        }
        catch (TransformerException e)
        {
            // Stylesheet compile and transform failures surface as ConverterException.
            throw ConverterException.WrapAsConverterException(e);
        }
    }

    /**
     * Writes to the result the XML Schema this converter derives from the source, by the job of
     * SchemaGenerator.getSchema(source, result).
     */
    public Conversion analyze(Source source, Result result) throws ConverterException
    {
        // A new schema generator is built on this converter for every call.
        return new SchemaGenImpl(this).convert(source, result);
    }

    /**
     * Returns "name,version" with either side left empty when unknown. For example, if result[0]
     * is "N" and result[1] is null, the string becomes "N,". Any ConverterException is swallowed
     * and "," is returned, so callers cannot tell a failure from a source with no dialect.
     */
    public static String getDialect(String url)
    {
        ConverterImpl conv;

        String result[] = new String[2];    // only name and version are returned
        String dialectVersion = ",";
        try
        {
            ConverterFactory factory = new ConverterFactory();
            conv = (ConverterImpl) factory.newConvertToXML("converter:EDI:val=no:hipaa=yes");
            conv.getConfiguration().setConverterListener(new IgnoreListener());
            conv.getDialect(new StreamSource(url), result);
            if (result[0] != null)
                dialectVersion = result[0] + dialectVersion;
            if (result[1] != null)
                dialectVersion = dialectVersion + result[1];
        }
        catch (ConverterException e) { }
        return dialectVersion;
    }

    /**
     * result is nulled first so no stale entries survive. strConfig is appended directly after the
     * fixed prefix, so it must start with its own separator, as in ":hipaa=yes". Failures are
     * swallowed, and because the private pass fills result only at its end, a failed run leaves
     * every entry null.
     */
    public static void getDialect(String url, String strConfig, String result[])
    {
        for (int i = 0; i < result.length; i++)
            result[i] = null;
        try
        {
            strConfig = "converter:EDI:val=no" + strConfig;
            ConverterFactory factory = new ConverterFactory();
            ConverterImpl conv = (ConverterImpl) factory.newConvertToXML(strConfig);
            conv.getConfiguration().setConverterListener(new IgnoreListener());
            conv.getDialect(new StreamSource(url), result);
        }
        catch (ConverterException e) { }
    }

    private void getDialect(Source src, String dialectVersion[]) throws ConverterException
    {
        Configuration configuration = null;
        EDI adapter = null;

        try
        {
            synchronized (this)
            {
                // The cast assumes the URL named an EDI adapter; any other adapter class throws,
                // and the catch below wraps that as a ConverterException.
                adapter = (EDI) m_adapterCreator.createAdapter();
                configuration = m_configuration.getCopy();
            }

            adapter.setConfiguration(configuration);
            adapter.setConverterListener(configuration.getConverterListener());
            Smart.SmartSource source = Smart.CreateSmartSource(src);


            adapter.setSource(source);

            // Only dialect detection is wanted, so the converted XML is written to a writer that
            // discards it.
            adapter.setXWriter(new XWriter2Null());

            String hipaaVersion = null;
            adapter.initToXml();
            // Reads item by item until a dialect with a message type is known, or until next()
            // reports no more input. The external header version is captured the first time any
            // dialect appears, because a later dialect may replace it.
            while (adapter.getDialect() == null || adapter.getDialect().getMessageType() == null)
            {
                boolean eof = adapter.next() ? false : true;
                if (hipaaVersion == null && adapter.getDialect() != null)
                    hipaaVersion = adapter.getDialect().getExternalHeaderVersion();
                if (eof)
                {
                    break;
                }
            }
            // No job runs here, so the source this pass opened is closed here.
            if (source instanceof IFinishable) ((IFinishable) source).finished();
            Dialect dialect = adapter.getDialect();
            if (dialect != null)
            {
                // Fills only as many slots as the caller gave, up to five. A two-slot array, for
                // example, receives the name and the external version.
                if (dialectVersion.length >= 1) dialectVersion[0] = dialect.getName();
                if (dialectVersion.length >= 2) dialectVersion[1] = dialect.getExternalVersion();
                if (dialectVersion.length >= 3) dialectVersion[2] = dialect.getFirstMessage();
                if (dialectVersion.length >= 4) dialectVersion[3] = dialect.getMessageName();
                if (dialectVersion.length >= 5) dialectVersion[4] = hipaaVersion;
            }
        }
        catch (Exception e)
        {
            throw ConverterException.WrapAsConverterException(e);
        }
    }

    /**
     * Checks the adapter's general capability for a direction, before any source or result exists;
     * it runs once, when a URL-based creator is built.
     */
    private static void CheckDirection(AdapterBase adapter, int _direction) throws ConverterException
    {
        if ((_direction == FROM_XML) &&
            !adapter.canFromXml())
        {
            throw new ConverterArgumentException(Translate.format("convImpl.Unsupport1FromXml", adapter.getUrlName()));
        }

        if ((_direction == TO_XML) &&
            !adapter.canToXml())
        {
            throw new ConverterArgumentException(Translate.format("convImpl.Unsupport1ToXml", adapter.getUrlName()));
        }

        if ((_direction == TO_SCHEMA) &&
            !adapter.canToXsd())
        {
            throw new ConverterArgumentException(Translate.format("convImpl.SchemaAPI", adapter.getUrlName()));
        }

       if ((_direction == TO_XQUERY) &&
            !adapter.canToXsd())
        {
            throw new ConverterArgumentException(Translate.format("convImpl.XQueryAPI", adapter.getUrlName()));
        }
    }

    /**
     * Discards every error and warning, so dialect probing of a malformed file reports nothing and
     * stops only at end of input or on a thrown exception.
     */
    private static class IgnoreListener implements ConverterListener
    {
        public void error(ConverterException e) throws ConverterException { }
        public void fatalError(ConverterException e) throws ConverterException { }
        public void warning(ConverterException e) throws ConverterException { }
    }

    /**
     * Non-static, so subclasses can read m_direction; every subclass hands out m_adapter first and
     * clears it.
     */
    private abstract class AdapterCreator
    {
        // adapter created ahead of time, handed out by the next createAdapter call
        protected AdapterBase m_adapter;

        protected abstract AdapterBase createAdapter() throws ConverterException;

        /**
         * Builds an adapter only when none is pending, so repeated peeks return the same instance
         * until createAdapter takes it.
         */
        protected AdapterBase peekAtAdapter() throws ConverterException
        {
            if (m_adapter == null)
            {
                m_adapter = createAdapter();
            }
            return m_adapter;
        }

        /**
         * Reads until read() returns -1 and returns the whole text; closing the reader is left to
         * the caller.
         */
        protected String bufferReader(Reader reader) throws IOException
        {
            StringWriter sw = new StringWriter();
            char buf[] = new char[4000];
            int len = 0;
            while ((len = reader.read(buf)) != -1)
            {
                sw.write(buf, 0, len);
            }
            sw.flush();
            return sw.toString();
        }

        /**
         * Returns byte[] when the byte stream can be read, otherwise a String from the character
         * stream. Any exception on the byte path falls through to the character path. Sources that
         * are not pull-stream sources are rejected.
         */
        protected Object bufferSource (Smart.SmartSource source) throws ConverterException, IOException
        {
            // try bytestream first
            if (source instanceof Smart.SmartPullStreamSource)
            {
                InputStream inStream = null;
                try
                {
                    inStream = ((Smart.SmartPullStreamSource)source).getByteStream();
                    return FileHelpers.bufferStream(inStream);
                }
                catch (Exception e) // can't use byte Stream
                {
                } //don't bother wrapping
                finally
                {
                    // Closed here whether buffering succeeded or not; close failures are ignored.
                    if (inStream != null)
                    {
                        try { inStream.close(); } catch (Exception e) { }
                    }
                }

               Reader reader = null;
               try
               {
                    reader = ((Smart.SmartPullStreamSource)source).getCharacterStream(null, null);
                    return bufferReader(reader); // throws
               }
               finally
               {
                  if (reader != null)
                  {
                     try { reader.close(); } catch (Exception e) { }
                  }
               }
            }

            throw new ConverterException(Translate.format("convImpl.UnsupportSource", source.getUserSourceName()));
        }
    }

    private class StringUrlAdapterCreator extends ConverterImpl.AdapterCreator
    {
        private String     m_configString;
        private byte[]     m_configBuffer;

        protected String   m_adapterName;

        protected StringUrlAdapterCreator(String url)
            throws ConverterException
        {
            final String prefix = "converter:";
            // An unprefixed description is treated as a converter URL. For example, "EDI:val=no"
            // becomes "converter:EDI:val=no".
            if (!url.startsWith("converter:") &&
                !url.startsWith("adapter:"))
            {
                url = prefix + url;
            }

            AdapterUrl adapterUrl = (AdapterUrl)StUrl.newInstance(url);

            // Anything after the configuration part of the URL is rejected rather than ignored.
            if (adapterUrl.getTailPart() != null)
            {
                throw new ConverterArgumentException(Translate.format("convImpl.TailIllegal", adapterUrl.getTailPart()));
            }

            // get the adapter: it's either explicitly in the passed-in URL,
            // or it defaults to ConvertToXML
            m_adapterName = adapterUrl.getAdapterPrefix();
            if (m_adapterName == null)
            {
                m_adapterName = "ConvertToXML";
            }

            // authorize the adapter...
            if (m_adapterName.compareToIgnoreCase("EDI") != 0 &&
                m_adapterName.compareToIgnoreCase("SEF") != 0)
            {
                ConverterFactory.isAuthorized(0);
            }

            // The first adapter is built now, so an unknown name fails at construction; it is kept
            // in m_adapter for the first createAdapter call.
            m_adapter = AdapterMap.getAdapterInstance(m_adapterName);

            if (m_adapter == null)
            {
                throw new ConverterException(Translate.format("convImpl.BadAdapter", m_adapterName));
            }

            // differentiate this adapter for conversion direction
            CheckDirection(m_adapter, getDirection());

            // get then config file found in the URL, if present
            if (adapterUrl.getConfigUrl() != null)
            {
                InputStream inServer = null;

                try // buffer it so we can reuse it later..
                {
                    inServer = FileHelpers.getStaticResolver().createInputStream(adapterUrl.getConfigUrl().getCanonical(), null);
                    if (inServer == null)
                        throw new ConverterException(Translate.format("convImpl.MissingConv", url, adapterUrl.getConfigUrl().getCanonical()));
                    m_configBuffer = FileHelpers.bufferStream(inServer);
                }
                catch (java.io.IOException e)
                {
                    throw new ConverterException(Translate.format("convImpl.MissingConv", url, adapterUrl.getConfigUrl().getCanonical()), e);
                }
                finally
                {
                    try
                    {
                        if (inServer != null) { inServer.close(); }
                    }
                    catch (Exception e) {}
                }
            }
            else
            {
                // Without a config file, the inline configuration text from the URL is applied to
                // each adapter through setConfigUrl.
                m_configString = adapterUrl.getConfigPart();
            }
        }

        protected AdapterBase createAdapter() throws ConverterException
        {
            AdapterBase retVal = null;

            // The adapter pre-built in the constructor or by a peek is reused once; after that,
            // each call makes a new instance by name.
            if (m_adapter != null)
            {
                retVal = m_adapter;
                m_adapter = null;
            }
            else
            {
                retVal = AdapterMap.getAdapterInstance(m_adapterName);
            }

            // A new ByteArrayInputStream over the same buffer is made per adapter, since a stream
            // can be consumed only once.
            if (m_configBuffer != null)
                retVal.setConfigSource(new StreamSource(new ByteArrayInputStream(m_configBuffer)));
            else
                retVal.setConfigUrl(m_configString);

            return retVal;
        }
    };

    private class FlatAdapterCreator extends ConverterImpl.AdapterCreator
    {
        private byte[]     m_configBufferStream;
        private String     m_configBufferString;

        protected FlatAdapterCreator(Smart.SmartSource config)
            throws ConverterException
        {
            // Flat conversions are always authorization-checked, and they support no FROM_XML
            // direction.
            ConverterFactory.isAuthorized(0);
            if (m_direction == FROM_XML)
            {
                throw new ConverterArgumentException(Translate.format("convImpl.Unsupport1FromXml", "Flat"));
            }

            m_configBufferStream = null;
            m_configBufferString = null;

            // buffer it up
            try
            {
                // Any failure, including the Error3 thrown for an unexpected buffer type, is
                // caught below and rethrown as Error3 wrapping the cause.
                Object bufObj = bufferSource(config);
                if (bufObj instanceof byte[])
                {
                    m_configBufferStream = (byte[])bufObj;
                }
                else if (bufObj instanceof String)
                {
                    m_configBufferString = (String)bufObj;
                }
                else
                {
                    throw new ConverterException(Translate.format("convImpl.Error3"));
                }
            }
            catch (Exception e)
            {
                throw new ConverterException(Translate.format("convImpl.Error3"), e);
            }
        }

        /**
         * Every adapter that is not pre-built is a new Flat. BOM output is turned off on each
         * adapter, including a reused one.
         */
        protected AdapterBase createAdapter() throws ConverterException
        {
            AdapterBase retVal = null;

            if (m_adapter != null)
            {
                retVal = m_adapter;
                m_adapter = null;
            }
            else
            {
                retVal = new Flat();
            }

            // the byte order mark has to get turned off for the flat adapter
            retVal.setBOM(false);

            // Byte and character configs each get a new stream per adapter over the same buffered
            // content.
            if (m_configBufferStream != null)
            {
                retVal.setConfigSource(new StreamSource(new ByteArrayInputStream(m_configBufferStream)));
            }
            else if (m_configBufferString != null)
            {
                retVal.setConfigSource(new StreamSource(new StringReader(m_configBufferString)));
            }
            return retVal;
        }
    }
}
