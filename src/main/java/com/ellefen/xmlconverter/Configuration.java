package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.adapter.edi.Extender;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings a factory hands to its converters and a converter hands to each job: the listener
 * that receives conversion problems, the EDI extender and named string properties. A converter
 * and each of its jobs work on their own copy, so a change reaches only what is created later.
 */
public class Configuration
{
    private ConverterListener   m_converterListener;
    private Extender            m_extender;
    private Map<String, String> m_properties = new HashMap<String, String>();

    public Configuration()
    {
    }

    /**
     * The copy shares the listener and the extender and has its own property map.
     */
    public Configuration getCopy()
    {
        Configuration copy = new Configuration();
        synchronized (this)
        {
            copy.m_converterListener = m_converterListener;
            copy.m_extender = m_extender;
            copy.m_properties.putAll(m_properties);
        }
        return copy;
    }

    public synchronized ConverterListener getConverterListener()
    {
        return m_converterListener;
    }

    public synchronized void setConverterListener(ConverterListener listener)
    {
        m_converterListener = listener;
    }

    public synchronized Extender getExtender()
    {
        return m_extender;
    }

    public synchronized void setExtender(Extender extender)
    {
        m_extender = extender;
    }

    /**
     * Returns the property, or defaultValue when it is not set.
     */
    public synchronized String getProperty(String name, String defaultValue)
    {
        String value = m_properties.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * A null value removes the property.
     */
    public synchronized void setProperty(String name, String value)
    {
        if (value == null)
            m_properties.remove(name);
        else
            m_properties.put(name, value);
    }
}
