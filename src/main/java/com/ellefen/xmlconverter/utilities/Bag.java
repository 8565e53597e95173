package com.ellefen.xmlconverter.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A table of named values, kept in the order they were added. Its text form is that of
 * java.util.Properties.
 */
public class Bag extends LinkedHashMap<String, Object>
{
    public Bag()
    {
    }

    public Bag(int capacity)
    {
        super(Math.max(capacity, 1));
    }

    public Bag(Map<String, Object> copy)
    {
        super(copy);
    }

    /**
     * The value under key, typed as the caller expects it (most values are Strings).
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key)
    {
        return (T) super.get(key);
    }

    public Iterator<Map.Entry<String, Object>> entryIterator()
    {
        return entrySet().iterator();
    }

    /**
     * Adds the entries of a Properties text in UTF-8, in the order they appear. The caller closes
     * the stream.
     */
    public void load(InputStream in) throws IOException
    {
        Properties reader = new Properties()
        {
            public synchronized Object put(Object key, Object value)
            {
                return Bag.this.put((String) key, value);
            }
        };
        reader.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
