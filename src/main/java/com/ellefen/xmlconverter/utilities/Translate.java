package com.ellefen.xmlconverter.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Translate {
    // Constants
    private static final String FILENAME = "com/ellefen/xmlconverter/utilities/resources.xml";
    // Initialize static variables; the language is then taken from the default locale.
    private static String s_language = "en";
    private static HashMap s_resources = null;
    private static Exception s_exception = null;

    static {
        // The language is fixed when the class loads, unless setLanguage runs before the first
        // lookup.
        s_language = Locale.getDefault().getLanguage();
        // A default locale without a language falls back to English.
        if (s_language.length() == 0) {
            s_language = "en";
        }
    }
    static Class translateClass;

    // Prevent instantiation of class.
    protected Translate() {
    }

    private static String getFormat(String key) {
        if (key == null) {
            // A null key is looked up under the literal key "null".
            key = "null";
        }

        Exception e = null;
        String format = null;

        try {
            format = (String) loadResources().get(key);
        } catch (Exception ex) {
            e = ex;
        }
        if (e == null) {
            // A failure recorded by an earlier load is reported even when this call threw nothing.
            e = s_exception;
        }
        if (format == null) {
            // The fallback never returns null and keeps %1 to %5, so doSubstitution still shows
            // the arguments in the diagnostic text.
            format = "Unable to find a String resource: key=" + key + " for language " + s_language
                    + " arg1=%1, arg2=%2, arg3=%3, arg4=%4, arg5=%5";
            if (e != null) {
                format += "\nCaused by:\n" + e.toString();
            }
        }

        return format;

    }

    /**
     * Change the language.
     * This method can be used by callers who want to provide the language prior to the 
     * first call to one of the format methods.
     * Otherwise, a default will be used.
     * @param language Iso-639  two-letter language name, e.g. "en" for English or "fr" for French.   
     */
    public static synchronized void setLanguage(String language) {
        s_language = language;
        // Dropping the table makes the next lookup reload it for the new language.
        s_resources = null;
    }

    /**
     * Return the current language.
     * @return the Iso-639 two-letter code for the current language.
     */

    public static String getLanguage() {
        return s_language;
    }

    /**
     * Translate a resource key into a resource.
     * @param key An identifier used to lookup a string within a resource bundle.
     * @return The resource string associated with <code>key</code>.
     */
    public static String format(String key) {
        return getFormat(key);
    }

    /**
     * Translate a resource key into a resource.
     * @param key Identifier for a format string.
     * @param arg1 The value with which "%1" should be replaced
     * @return The resource string associated with <code>key</code>.
     */

    public static String format(String key, String arg1) {
        String format = getFormat(key);
        return doSubstitution(key, format, arg1, null, null, null, null);
    }


    /**
     * Translate a resource key into a resource.
     * @param key Identifier for a format string.
     * @param arg1 The value with which "%1" should be replaced
     * @param arg2 The value with which "%2" should be replaced
     * @return The resource string associated with <code>key</code>.
     */

    public static String format(String key, String arg1, String arg2) {
        String format = getFormat(key);
        return doSubstitution(key, format, arg1, arg2, null, null, null);
    }

    /**
     * Translate a resource key into a resource.
     * @param key Identifier for a format string.
     * @param arg1 The value with which "%1" should be replaced
     * @param arg2 The value with which "%2" should be replaced
     * @param arg3 The value with which "%3" should be replaced
     * @return The resource string associated with <code>key</code>.
     */

    public static String format(String key, String arg1, String arg2, String arg3) {
        String format = getFormat(key);
        return doSubstitution(key, format, arg1, arg2, arg3, null, null);
    }


    /**
     * Translate a resource key into a resource.
     * @param key Identifier for a format string.
     * @param arg1 The value with which "%1" should be replaced
     * @param arg2 The value with which "%2" should be replaced
     * @param arg3 The value with which "%3" should be replaced
     * @param arg4 The value with which "%4" should be replaced
     * @return The resource string associated with <code>key</code>.
     */

    public static String format(String key, String arg1, String arg2, String arg3, String arg4) {
        String format = getFormat(key);
        return doSubstitution(key, format, arg1, arg2, arg3, arg4, null);
    }

    /**
     * Translate a resource key into a resource.
     * @param key Identifier for a format string.
     * @param arg1 The value with which "%1" should be replaced
     * @param arg2 The value with which "%2" should be replaced
     * @param arg3 The value with which "%3" should be replaced
     * @param arg4 The value with which "%4" should be replaced
     * @param arg5 The value with which "%5" should be replaced
     * @return The resource string associated with <code>key</code>.
     */

    public static String format(String key, String arg1, String arg2, String arg3, String arg4, String arg5) {
        String format = getFormat(key);
        return doSubstitution(key, format, arg1, arg2, arg3, arg4, arg5);
    }

    /**
     * Substitute provided arguments into a format string.
     * "%1" to "%5" are replaced by the arguments and "%%" yields a percent sign.
     * Escape sequences can be introduced with a backslash. In particular:
     *    backslash followed by 'n' will generate a linebreak;
     *    two backslashes generate a single backslash.
     * @param   key     a resource key.
     * @param   format  an arbitrary format string.
     * @param   arg1    the value with which %1 will be replaced.
     * @param   arg2    the value with which %2 will be replaced.
     * @param   arg3    the value with which %3 will be replaced.
     * @param   arg4    the value with which %4 will be replaced.
     * @param   arg5    the value with which %5 will be replaced.

     * @return A resource string which was initialized with the parameters.
     */
    public static String doSubstitution(String key, String format, String arg1, String arg2, String arg3, String arg4, String arg5) {
        StrBuilder buf = new StrBuilder(500);

        for (int i = 0; i < format.length(); ++i) {
            char ch = format.charAt(i);

            // A '%' or '\\' as the last char has nothing to pair with and is copied literally.
            if ((ch == '%'|| ch == '\\') && i + 1 != format.length()) {
                boolean percent = ch == '%';
                // The char after the marker is consumed as well, so a pair not handled below, such
                // as "%x" or "\\t", yields nothing.
                ch = format.charAt(++i);
                if (percent) {
                    switch (ch) {
                        case '%':
                            buf.append('%');
                            break;
                        case '1':
                            // A null argument is written as "null" by StrBuilder.append(String).
                            // For example, "a%1b" with arg1 "X" gives "aXb".
                            buf.append(arg1);
                            break;
                        case '2':
                            buf.append(arg2);
                            break;
                        case '3':
                            buf.append(arg3);
                            break;
                        case '4':
                            buf.append(arg4);
                            break;
                        case '5':
                            buf.append(arg5);
                            break;
                    }
                } else switch (ch) {
                    case '\\':
                        buf.append(ch);
                        break;
                    case 'n':
                        // The platform line separator is used, for example "\r\n" on Windows.
                        buf.append(System.getProperty("line.separator"));
                        break;
                }

            } else {
                buf.append(ch);
            }

        }
        return buf.toString();
    }

    /**
     * Return the given message text unchanged.
     */

    public static String msgd(String format) {
        // With no arguments the text is returned as is, so "%%" and "\\n" are not processed here.
        return format;
    }

    /**
     * Substitute the given arguments into a literal message text.
     */
    public static String msgd(String format, String arg1) {
        return doSubstitution(null, format, arg1, null, null, null, null);
    }

    public static String msgd(String format, String arg1, String arg2) {
        return doSubstitution(null, format, arg1, arg2, null, null, null);
    }

    public static String msgd(String format, String arg1, String arg2, String arg3) {
        return doSubstitution(null, format, arg1, arg2, arg3, null, null);
    }

    public static String msgd(String format, String arg1, String arg2, String arg3, String arg4) {
        return doSubstitution(null, format, arg1, arg2, arg3, arg4, null);
    }

    public static String msgd(String format, String arg1, String arg2, String arg3, String arg4, String arg5) {
        return doSubstitution(null, format, arg1, arg2, arg3, arg4, arg5);
    }
    /**
     * Substitution value in msgd statement is an int,
     * which is converted to a String value.
     */
    public static String msgd(String format, int arg1) {
        return doSubstitution(null, format, makeString(arg1), null, null, null, null);
    }

    public static String makeString(int i) {
        return Integer.toString(i);
    }

    /**
     * Synchronized so that concurrent first lookups perform only one load, and a setLanguage
     * waits for it. Returns the table, so a later setLanguage cannot drop it under the lookup.
     */
    private static synchronized HashMap loadResources() {
        // A stored failure also stops further attempts, so a broken resource file is parsed only
        // once.
        if (s_resources != null || s_exception != null) {
            return s_resources;
        }
        // The map is published before parsing; the handler fills the map it is given.
        s_resources = new HashMap(250);

        s_exception = loadResources(s_language, s_resources);
        return s_resources;
    }

    private static Exception loadResources(String lang, HashMap res) {

        Exception exception = null;
        InputStream inputStream = null;
        boolean exceptionThrown = true;

        try {

            if (translateClass == null) {
                translateClass = classForName("com.ellefen.xmlconverter.utilities.Translate");
            }

            // ClassLoader resource paths are relative to the classpath root and take no leading
            // slash, which matches FILENAME.
            inputStream = translateClass.getClassLoader().getResourceAsStream(FILENAME);
            if (inputStream == null)
                throw new IOException("Unable to find language resources because of missing or unreachable " + FILENAME);

            XMLReader reader = FileHelpers.createXMLReader();
            // Create our input source.
            InputSource in = new InputSource();
            in.setByteStream(inputStream);
            // The system id gives the parser a base for relative references and a name in error
            // messages.
            in.setSystemId(FILENAME);

            // And our content handler.

            reader.setContentHandler(new ResourceContentHandler(lang, res));
            // And do the parsing!
            reader.parse(in);

            exceptionThrown = false;
        } catch (Exception e) {
            // Failures are returned rather than thrown, so that loadResources() can store them in
            // s_exception.
            return e;
        } finally {
            if (inputStream != null) {
                // A failure on close is ignored so that it cannot replace the parse outcome.
                try {
                    inputStream.close();
                } catch (Exception e) {
                    ;
                }
            }
        }

        if (exceptionThrown) {
            exception = new RuntimeException("Unexpected failure during loading of " + FILENAME);
        }
        return exception;

    }

    /**
     * Load a class by name, reporting a missing class as NoClassDefFoundError.
     */

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an Error, so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //****************************************
    // ResourceContentHandler
    // A SAX content handler used in loading/parsing resources.
    //****************************************
    private static class ResourceContentHandler implements ContentHandler {
        private String m_key = null;
        private StrBuilder m_sb = new StrBuilder(250);
        private HashMap m_res;
        private String m_lang;

        public ResourceContentHandler(String lang, HashMap res) {
            m_lang = lang;
            m_res = res;
        }

        public void startElement(String urn, String localName, String qname, Attributes attrs)
                throws SAXException {
            if (!localName.equals("text"))
                return;
            String lang = attrs.getValue("xml:lang");
            String key = attrs.getValue("key");
            // An entry is taken when it has no xml:lang or matches the current language. An "en"
            // entry is taken only while its key is still absent, as a fallback. A later accepted
            // entry for the same key replaces the earlier one and reports a duplicate.
            if (lang == null || lang.equals(m_lang) || (lang.equals("en") && !m_res.containsKey(key)))
                m_key = key;
        }

        public void characters(char[] ch, int i, int j) throws SAXException {
            if (m_key == null)
                return;
            // SAX may deliver one element's text in several chunks, so they are accumulated until
            // the element ends.
            m_sb.append(ch, i, j);
        }

        public void endElement(String urn, String localName, String qname) throws SAXException {
            if (m_key == null)
                return;
            // put returns the previous value, which signals that the key was already loaded.
            Object o = m_res.put(m_key, m_sb.toString());
            if (o != null)
                System.out.println("Warning: Duplicate key " + m_key + " in message table.");
            m_key = null;
            // The buffer is kept and reset, so its capacity is reused for the next entry.
            m_sb.setLength(0);
        }

        public void endDocument() throws org.xml.sax.SAXException {
        }

        public void endPrefixMapping(String s) throws org.xml.sax.SAXException {
        }

        public void ignorableWhitespace(char ach[], int i, int j) throws org.xml.sax.SAXException {
        }

        public void processingInstruction(String s, String s1) throws org.xml.sax.SAXException {
        }

        public void setDocumentLocator(org.xml.sax.Locator locator) {
        }

        public void skippedEntity(String s) throws org.xml.sax.SAXException {
        }

        public void startDocument() throws org.xml.sax.SAXException {
        }

        public void startPrefixMapping(String s, String s1) throws org.xml.sax.SAXException {
        }
    } // ResourceContentHandler
}
