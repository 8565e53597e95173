package com.ellefen.xmlconverter.utilities;

/**
 * A "converter:" or "adapter:" URL: converter:CONFIG[?TAIL]. CONFIG is the adapter name with its
 * options, e.g. "EDI:val=no:hipaa=yes", or the URL of a converter description, alone or after
 * the name ("converter:file:///x.conv"). TAIL, after the first '?', is the data to convert,
 * resolved against the base like any URL.
 */
public class AdapterUrl extends StUrl
{
    private final String m_configPart;
    private final String m_tailPart;
    private final StUrl m_tailUrl;
    private final String m_adapterPrefix;
    private final StUrl m_configUrl;

    /**
     * @param href the URL, starting with scheme and ':'
     */
    static AdapterUrl create(String href, String scheme, String base)
    {
        String rest = href.substring(scheme.length() + 1);
        int question = rest.indexOf('?');
        String configPart = question < 0 ? rest : rest.substring(0, question);
        String tailPart = question < 0 ? null : rest.substring(question + 1);
        StUrl tailUrl = tailPart == null || tailPart.length() == 0 ? null : StUrl.newInstance(tailPart, base);
        return new AdapterUrl(scheme, configPart, tailPart, tailUrl, base);
    }

    private AdapterUrl(String scheme, String configPart, String tailPart, StUrl tailUrl, String base)
    {
        super(scheme + ':' + configPart + (tailPart == null ? "" : "?" + (tailUrl == null ? tailPart : tailUrl.getCanonical())),
              scheme, null);
        m_configPart = configPart;
        m_tailPart = tailPart;
        m_tailUrl = tailUrl;
        String name = null;
        String config = null;
        if (isUrl(configPart))
        {
            config = configPart;
        }
        else
        {
            int colon = configPart.indexOf(':');
            String first = colon < 0 ? configPart : configPart.substring(0, colon);
            if (first.length() > 0 && first.indexOf('=') < 0)
            {
                name = first;
                if (colon >= 0 && isUrl(configPart.substring(colon + 1)))
                    config = configPart.substring(colon + 1);
            }
        }
        m_adapterPrefix = name;
        m_configUrl = config == null ? null : StUrl.newInstance(config, base);
    }

    /**
     * True for text that starts with a scheme followed by '/', as in "file:///" or "http://".
     */
    private static boolean isUrl(String s)
    {
        String scheme = schemeOf(s);
        return scheme != null && s.length() > scheme.length() + 1 && s.charAt(scheme.length() + 1) == '/';
    }

    /**
     * @return the adapter name, e.g. "EDI"; null when the URL names only a description file
     */
    public String getAdapterPrefix()
    {
        return m_adapterPrefix;
    }

    /**
     * @return everything between the scheme and the tail, e.g. "EDI:val=no"
     */
    public String getConfigPart()
    {
        return m_configPart;
    }

    /**
     * @return the URL of the converter description, or null when there is none
     */
    public StUrl getConfigUrl()
    {
        return m_configUrl;
    }

    /**
     * @return the data part after '?' as written, or null when there is none
     */
    public String getTailPart()
    {
        return m_tailPart;
    }

    /**
     * @return the data part resolved against the base, or null when there is none
     */
    public StUrl getTailUrl()
    {
        return m_tailUrl;
    }
}
