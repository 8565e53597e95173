package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static helpers for files, streams and XML parsing, and the resolver that code without a
 * factory of its own opens URLs with.
 */
public class FileHelpers
{
    private static volatile ConverterResolver s_resolver;

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] bufferStream(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    /**
     * A new namespace-aware SAX parser, which still reports qualified names.
     */
    public static XMLReader createXMLReader() throws SAXException
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * The folder of the running jar, or the classes folder when running from classes; the
     * current directory when neither can be found. User files such as CustomEDI/ are looked up
     * there.
     */
    public static String getBinDir()
    {
        try
        {
            File location = new File(FileHelpers.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (location.isFile() ? location.getParentFile() : location).getAbsolutePath();
        }
        catch (Exception e)
        {
            return new File(System.getProperty("user.dir")).getAbsolutePath();
        }
    }

    /**
     * Registers the resolver that getStaticResolver returns; ConverterFactory's constructor
     * registers its own, so the latest factory's resolver is used.
     */
    public static void setStaticResolver(ConverterResolver resolver)
    {
        s_resolver = resolver;
    }

    /**
     * @return the registered resolver, or the resolver of a new factory when none is registered
     */
    public static ConverterResolver getStaticResolver()
    {
        ConverterResolver resolver = s_resolver;
        if (resolver == null)
        {
            ConverterFactory factory = new ConverterFactory();
            resolver = s_resolver;
            if (resolver == null)
            {
                resolver = factory.newResolver();
                s_resolver = resolver;
            }
        }
        return resolver;
    }
}
